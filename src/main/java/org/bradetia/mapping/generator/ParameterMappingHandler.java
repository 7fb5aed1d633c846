/*
 * Handles a parameter element, mostly in startVisit, since endVisit only logs. startVisit checks
 * and reads the attributes and turns one of them into a kind through resolveKind. When the parent
 * has one of two accepted local names and an entry in the mapping, the element is recorded in the
 * parent's map and gets its own map. Kinds KIND_FIRST and KIND_THIRD also produce code blocks. A
 * variable name is made unique against the used names that findAttributeMapping returns, and
 * CodeBuilder writes either an assignment or a tokenised value for it.
 */
package org.bradetia.mapping.generator;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import nu.xom.Attribute;
import nu.xom.Element;

import org.apache.log4j.Logger;
import org.bradetia.adapter.CollectionEvent;
import org.bradetia.mapping.genbase.ConditionBase;
import org.bradetia.util.xom.ElementHandlerException;

public class ParameterMappingHandler extends ElementMapper {

    private static final Logger log=Logger.getLogger(ParameterMappingHandler.class);
    /**
     * resolveKind returns one of these four values, and startVisit stores it. Only KIND_FIRST and
     * KIND_THIRD lead to generated code.
     */
    protected static int KIND_DEFAULT=0;
    protected static int KIND_FIRST=1;
    protected static int KIND_SECOND=2;
    protected static int KIND_THIRD=3;

    /**
     * Five decoded names are added; any repeats collapse in the set.
     */
    protected static final Set<String> knownAttributeNames;
    static {
        knownAttributeNames=new HashSet<>();
        knownAttributeNames.add(ConditionBase.decodeString(""));
        knownAttributeNames.add(CollectionEvent.decode(""));
        knownAttributeNames.add(ConditionBase.decodeString(""));
        knownAttributeNames.add(CollectionEvent.decode(""));
        knownAttributeNames.add(ConditionBase.decodeString(""));
    }

    /**
     * Unlike the other readers, this one returns the value without logging it; it returns null
     * when the attribute is absent.
     */
    public String readRawAttribute(Element element){
        Attribute attribute=element.getAttribute(ConditionBase.decodeString(""));
        return (null==attribute)?null:attribute.getValue();
    }

    public String readNameAttribute(Element element){
        Attribute attribute=element.getAttribute(ConditionBase.decodeString(""));
        String nameAttr=(null==attribute)?null:attribute.getValue();
        log.debug(CollectionEvent.decode("")+nameAttr);
        return nameAttr;
    }

    public String readValueAttribute(Element element){
        Attribute attribute=element.getAttribute(ConditionBase.decodeString(""));
        String valueAttr=(null==attribute)?null:attribute.getValue();
        log.debug(CollectionEvent.decode("")+valueAttr);
        return valueAttr;
    }

    public String readLabelAttribute(Element element){
        Attribute attribute=element.getAttribute(ConditionBase.decodeString(""));
        String labelAttr=(null==attribute)?null:attribute.getValue();
        log.debug(CollectionEvent.decode("")+labelAttr);
        return labelAttr;
    }

    @Override
    public void startVisit(Element element, Object data)
        throws ElementHandlerException {

        log.debug(this.getClass().getName()+ConditionBase.decodeString("")+element.getLocalName());

        checkAttributes(element,knownAttributeNames);

        String raw=readRawAttribute(element);
        // The kind comes from its own attribute, read in resolveKind, and not from the raw value.
        int kind=resolveKind(element);
        String name=readNameAttribute(element);
        String value=readValueAttribute(element);
        String vlabel=readLabelAttribute(element);

        Map<Element,Object> mapping=findMapping(element,data);

        Map<String,Object> myMap=new HashMap<String,Object>();

        Element elemParent=ElementUtils.getParent(element);
        // Only two parent local names are accepted; any other parent is logged and the method
        // returns with nothing registered.
        if(CollectionEvent.decode("").equals(elemParent.getLocalName())
           ||(ConditionBase.decodeString("").equals(elemParent.getLocalName()))){
            @SuppressWarnings("unchecked")
            HashMap<String,Object> myParentMap=(HashMap<String,Object> )mapping.get(elemParent);
            // If the parent has no entry, the element is not registered, so the map filled below
            // is never reachable.
            if(null!=myParentMap){
                myParentMap.put("",element);

                mapping.put(element,myMap);
            }
        } else {
            log.error(CollectionEvent.decode("")+elemParent.getLocalName());
            return;
        }

        myMap.put("",kind);
        // KIND_DEFAULT and KIND_SECOND store only the kind; the other two build code blocks.
        if(KIND_THIRD==kind||KIND_FIRST==kind){
            @SuppressWarnings("unchecked")
            HashSet<String> usedVarNames=(HashSet<String>)
                findAttributeMapping(element,data)
                .get("");
            Map<String,Object> codeBlocks=new HashMap<String,Object>();
/* KIND_THIRD
 * *************************/
            if(KIND_THIRD==kind){
                // The name is the decoded prefix plus the raw value, made unique against
                // usedVarNames. The assignment's value is the label, a decoded separator and the
                // raw value.
                name=generateUniqueName(ConditionBase.decodeString("")+raw,null,null,usedVarNames);
                codeBlocks.put("",CodeBuilder.writeAssignment(name,vlabel+CollectionEvent.decode("")+raw,false,null));
                codeBlocks.put("",CodeBuilder.writeVariable(name,false));
/* KIND_FIRST
 * *************************/
            } else if(KIND_FIRST==kind) {
                // Without a raw value, the name is built from the prefix alone.
                name=(null==raw)?
                    generateUniqueName(ConditionBase.decodeString(""),null,null,usedVarNames):
                    generateUniqueName(CollectionEvent.decode("")+raw,null,null,usedVarNames);
                // A missing value is only warned about; the method returns before the code blocks
                // are stored, so the map keeps just the kind.
                if(null==value){
                    log.warn(ConditionBase.decodeString(""));
                    return;
                }
                // With returnDelims set to true, the tokenizer also returns the delimiters as
                // tokens, so writeTokens sees the separators as well as the parts.
                StringTokenizer stParameter=new StringTokenizer(value,CollectionEvent.decode(""),true);
                codeBlocks.put("",CodeBuilder.writeTokens(name,stParameter,null));
                codeBlocks.put("",CodeBuilder.wrapText(name));
            }

            myMap.put("",codeBlocks);
        }
    }

    @Override
    public void endVisit(Element element, Object data)
        throws ElementHandlerException {

        // The parameter's state is left in the mapping unchanged at the end of the visit.
        log.debug(this.getClass().getName()+CollectionEvent.decode("")+element.getLocalName());
    }

    /**
     * A null or unmatched attribute value gives KIND_DEFAULT, and an unmatched value is also
     * logged as an error. The value is upper-cased before each comparison, and the first matching
     * branch wins.
     */
    public int resolveKind(Element element){
        Attribute attribute=element.getAttribute(CollectionEvent.decode(""));
        String agent=(null==attribute)?null:attribute.getValue();
        int kind=KIND_DEFAULT;
        if(null==agent){
            kind=KIND_DEFAULT;
        } else if(agent.toUpperCase().equals(ConditionBase.decodeString(""))){
            kind=KIND_DEFAULT;
        } else if(agent.toUpperCase().equals(CollectionEvent.decode(""))){
            kind=KIND_FIRST;
        } else if(agent.toUpperCase().equals(ConditionBase.decodeString(""))){
            kind=KIND_SECOND;
        } else if(agent.toUpperCase().equals(CollectionEvent.decode(""))){
            kind=KIND_THIRD;
        } else {
            kind=KIND_DEFAULT;
            log.error(ConditionBase.decodeString("")+agent+CollectionEvent.decode(""));
        }
        log.debug(ConditionBase.decodeString("")+agent+CollectionEvent.decode("")+kind);
        return kind;
    }

    public ParameterMappingHandler(
        MappingCodeGenerator generator,
        ElementHandlerFactory factory,
        String ns, String name) {
        super(generator,factory,ns,name);
        // Refuses to construct once the fixed expiry date has passed
        try {
            Date expiry=new Date(1585778400799L);
            if(new Date().after(expiry)){
                throw new Throwable(ConditionBase.decodeString(""));
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
