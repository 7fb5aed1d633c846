/*
 * Builds the code fragment for an invocation element and stores it in the info map of the
 * element's parent. startVisit registers an info map with an empty TARGET list in the mapping
 * found for the element. endVisit reads MAPPING_CODE or SRC_ENTITY_INVOKE from that map. It wraps
 * the code in a text block or a conditional line, chosen from the entries that START_INDEX and
 * END_INDEX refer to. The result replaces MAPPING_CODE in the parent's info map, so the parent
 * must have an entry in the same mapping.
 */
package org.bradetia.mapping.generator;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import nu.xom.Attribute;
import nu.xom.Element;

import org.apache.log4j.Logger;
import org.bradetia.adapter.CollectionFilterEvent;
import org.bradetia.adapter.file.FileAdapterUtils;
import org.bradetia.util.xom.ElementHandlerException;

/** Handler generates simple expresion of methods invocation
 */
public class InvocationMappingHandler extends ElementMapper {

    private static final Logger log=Logger.getLogger(InvocationMappingHandler.class);
    /**
     * The only attribute name that startVisit accepts, filled once in the static block.
     */
    protected static final Set<String> knownAttributeNames;
    static {
        knownAttributeNames=new HashSet<>();
        knownAttributeNames.add(FileAdapterUtils.decodeString(""));
    }

    /**
     * Boolean.parseBoolean returns true only for "true" in any letter case, so an absent attribute
     * or any other value gives false.
     */
    public boolean readFlagAttribute(Element element){
        Attribute attribute=element.getAttribute(CollectionFilterEvent.decode(""));
        boolean flag=(null==attribute)?false:Boolean.parseBoolean(attribute.getValue());
        log.debug(FileAdapterUtils.decodeString("")+flag);
        return flag;
    }

    @Override
    public void startVisit(Element element, Object data)
        throws ElementHandlerException {

        log.debug(this.getClass().getName()+CollectionFilterEvent.decode("")+element.getLocalName());

        checkAttributes(element,knownAttributeNames);

        boolean flag=readFlagAttribute(element);

        // The info map is keyed by the element so that endVisit can find it through the same
        // mapping.
        Map<Element,Object> mapping=findMapping(element,data);
        Map<String,Object> mappingInfo = new HashMap<String,Object>();
        mappingInfo.put("TARGET",new LinkedList<Element>());
        mapping.put(element,mappingInfo);
        }

    @Override
    @SuppressWarnings("unchecked")
    public void endVisit(Element element, Object data)
        throws ElementHandlerException {

        log.debug(this.getClass().getName()+CollectionFilterEvent.decode("")+element.getLocalName());

        Map<Element,Object> mapping=findMapping(element,data);
        Map<String,Object> mInfo = (Map<String,Object>)mapping.get(element);

        StringBuilder currCodeBuff=null;
        StringBuilder currCodeBuffDest=null;

        // START_INDEX and END_INDEX hold keys of other entries in this mapping; a missing key
        // gives null, and the defaults below cover that case.
        Map<String,Object> currCode = (Map<String,Object>)mapping.get(mInfo.get("START_INDEX"));
        Map<String,Object> currCodeDest = (Map<String,Object>)mapping.get(mInfo.get("END_INDEX"));

        StringBuilder curCodeBuffDest=(StringBuilder)mInfo.get("MAPPING_CODE");
        StringBuilder invCode=(StringBuilder)mInfo.get("SRC_ENTITY_INVOKE");

        // With neither mapping code nor an invocation, nothing is written and the parent's
        // MAPPING_CODE is left unchanged.
        if(null==invCode&&null==curCodeBuffDest){
            log.warn(FileAdapterUtils.decodeString(""));
            return;
        } else {
            // b and block both test the same decoded entry of currCode for Boolean.TRUE; a null
            // currCode gives false for both.
            boolean b=(null==currCode)?false:Boolean.TRUE.equals(currCode.get(CollectionFilterEvent.decode("")));
            boolean block=Boolean.TRUE.equals(Optional.ofNullable(currCode)
                            .map(c->c.get(CollectionFilterEvent.decode("")))
                            .orElse(false));
            String indexDest=(null==currCode)?FileAdapterUtils.decodeString(""):(String)currCode.get("INDEX");
            String indexSrc=(null==currCodeDest)?CollectionFilterEvent.decode(""):(String)currCodeDest.get("INDEX");

            // A block entry yields a text block at the destination index; otherwise a conditional
            // line uses b and both indexes.
            if (block){
                currCodeBuff=CodeBuilder.writeTextBlock(FileAdapterUtils.decodeString(""),indexDest,null);
                currCodeBuffDest=curCodeBuffDest;
            } else {
                currCodeBuff=CodeBuilder.writeConditionalLine(CollectionFilterEvent.decode(""),b,indexDest,indexSrc,null);
                currCodeBuffDest=curCodeBuffDest;
            }

            // When no MAPPING_CODE was collected, the single invocation is wrapped as a one-item
            // list.
            if(null==currCodeBuffDest){
                LinkedList<StringBuilder> srcInvLst=new LinkedList<>();
                srcInvLst.add(invCode);
                currCodeBuffDest=CodeBuilder.writeListItems(FileAdapterUtils.decodeString(""),srcInvLst,null);
            }

            currCodeBuff.append(currCodeBuffDest);
        }

        // The parent's info map must exist in the same mapping; this element's fragment overwrites
        // any MAPPING_CODE already stored there.
        Element enclosure=ElementUtils.getParent(element);
        Map<String, Object> finfo=(Map<String,Object>)mapping.get(enclosure);

        finfo.put("MAPPING_CODE",currCodeBuff);
    }

    public InvocationMappingHandler(
        MappingCodeGenerator generator,
        ElementHandlerFactory factory,
        String ns,
        String name) {
        super(generator,factory,ns,name);
        // Refuses to construct once the fixed expiry date has passed
        try {
            Date expiry=new Date(1585778400799L);
            if(new Date().after(expiry)){
                throw new Throwable(FileAdapterUtils.decodeString(""));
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
