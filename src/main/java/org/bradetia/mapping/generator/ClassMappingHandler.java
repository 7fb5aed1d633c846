/*
 * Turns a class-mapping element into one generated mapper class during a tree walk over XOM
 * elements. startVisit finds the target class, picks an unused class name and pushes the element
 * on the shared SOURCE_ENTITY_STACK. It also stores a fresh state map for the element in the
 * shared data map, keyed by the element. endVisit pops the stack and consumes the MAPPING,
 * CONDITION, PARAMETER and ATTRIBUTES entries of that state. It writes the class source through
 * CodeBuilder and writeOutputFile, then passes the result to the parent element. The data map must
 * already hold SOURCE_ENTITY_STACK, GEN_CLS_NAMES and GLOBAL_PARAMETERS, and startVisit must run
 * before endVisit for the same element.
 */
package org.bradetia.mapping.generator;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import nu.xom.Attribute;
import nu.xom.Element;

import org.apache.log4j.Logger;
import org.bradetia.adapter.CancelException;
import org.bradetia.adapter.NativeSystemWrapperException;
import org.bradetia.util.xom.ElementHandlerException;

public class ClassMappingHandler extends ElementMapper {

    private static final Logger log=Logger.getLogger(ClassMappingHandler.class);
    /**
     * Attribute names that startVisit passes to checkAttributes; the set is filled once, in the
     * static block, with two decoded names.
     */
    protected static final Set<String> knownElementNames;
    static {
        knownElementNames=new HashSet<String>();
        knownElementNames.add(CancelException.decryptString(""));
        knownElementNames.add(NativeSystemWrapperException.decode(""));
    }

    /**
     * Returns the attribute value as written, or null when the element lacks the attribute; the
     * value is also logged at debug level.
     */
    public String readClassNameAttribute(Element element){
        Attribute attribute=element.getAttribute(NativeSystemWrapperException.decode(""));
        String nameAttr=(null==attribute)?null:attribute.getValue();
        log.debug(CancelException.decryptString("")+nameAttr);
        return nameAttr;
    }

    public String readMappingAttribute(Element element){
        Attribute attribute=element.getAttribute(CancelException.decryptString(""));
        String mappingAttr=(null==attribute)?null:attribute.getValue();
        log.debug(NativeSystemWrapperException.decode("")+mappingAttr);
        return mappingAttr;
    }

    /**
     * Appends "Mapper" to the simple class name and then tries numeric suffixes from 1 until the
     * name is not in the set. For example, if "OrderMapper" and "OrderMapper1" are taken, the
     * result is "OrderMapper2". The set is not changed here; startVisit adds the chosen name.
     */
    public String generateClassName( org.bradetia.jdict.Class classMap,
                    Set<String> generatedClassNames){
        String classPrefix=classMap.getSimpleName();
        String classNameBuffer=classPrefix+"Mapper";
        int cDx=0;
        while(generatedClassNames.contains(classNameBuffer)){
            classNameBuffer=classPrefix+"Mapper"+String.valueOf(++cDx);
        }
        return classNameBuffer;
    }

    public void collectImports(Element element, HashSet importSet){
        super.checkAttributes(element,importSet);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void endVisit(Element element, Object data)
        throws ElementHandlerException {

        log.debug(this.getClass().getName() +
                    CancelException.decryptString("")+
                    element.getLocalName());

        String classCode=null;
        StringBuilder anyClassBody=null;

        // startVisit pushed this element, so the pop should return it; a mismatch is only logged,
        // and the class is still built from this element's own state.
        Stack<Element> sep=(Stack<Element>)((HashMap<String,Object>)data).get("SOURCE_ENTITY_STACK");
        Element elem=sep.pop();
        ((HashMap<String,Object>)data).put("SOURCE_ENTITY_STACK",sep);
        if (!element.equals(elem)){
            log.error(NativeSystemWrapperException.decode("")+
                    readMappingAttribute(element)+
                    CancelException.decryptString("")+
                    readMappingAttribute(elem));
        } else {
            log.debug(NativeSystemWrapperException.decode("")+readMappingAttribute(element));
        }
        // This is the state map that startVisit stored under the element.
        Map<String,Object> mapping=(HashMap<String,Object>)
            ((HashMap<Element,Object>)data).get(element);
        String className=(String)mapping.get("CLASS_NAME");
        // An element whose mapping attribute starts with the decoded prefix shares another
        // element's state and produces no class of its own; only the parent handling below runs
        // for it.
        if(!readMappingAttribute(element).startsWith(CancelException.decryptString(""))) {
            // The body mapping holds child states keyed by child element; entries are removed as
            // they are consumed.
            Map<Element,Object> bodyMapping=(Map<Element,Object>)mapping.remove("MAPPING");

            //Condition initialisation
            Object icElement=mapping.remove("CONDITION");
            Map<String,Object> conditionBlock=null;
            StringBuilder conditionBlockCode=new StringBuilder();
            StringBuilder classBody=new StringBuilder();
            // If a condition child was recorded, its invocation code goes first, and its CODE
            // builder becomes anyClassBody; otherwise anyClassBody stays null for writeClass.
            if(null!=icElement){
                conditionBlock=(Map<String,Object>)bodyMapping.remove(icElement);
                conditionBlockCode.append(conditionBlock.remove("INVOCE_CODE"));
                anyClassBody=(StringBuilder)conditionBlock.remove("CODE");
            }
            //Parameters handler
            Map<String,Object> parmParamsMap=
                (Map<String,Object>)mapping.remove("PARAMETER");
            // Parameter invocation code, if present, is appended after the condition code and
            // followed by a decoded separator.
            if(null!=parmParamsMap){
                String invocBlock=(String)parmParamsMap.remove("INVOCE_CODE");
                if(null!=invocBlock){
                    conditionBlockCode.append(invocBlock).append(NativeSystemWrapperException.decode(""));
                }
            }
            //Arguments handler
            LinkedList<Element> classAttrList=(LinkedList<Element>)mapping.remove("ATTRIBUTES");
            // Attribute children are processed in insertion order; each adds a wrapped call to its
            // class name, if it has one, and appends any subclass code to the class body.
            while(classAttrList.size()>0){
                Element fAttribElement=classAttrList.removeFirst();
                Map<String,Object> attrib0Map=(Map<String,Object>)bodyMapping.remove(fAttribElement);
                String aClassName=(String)attrib0Map.get("CLASS_NAME");
                Object anyClass=attrib0Map.remove("SUBCLASSCODE");
                if(null!=aClassName){
                    conditionBlockCode.append(CodeBuilder.wrapBlock(aClassName));
                }
                if(null!=anyClass){
                    classBody.append(anyClass);
                }
            }

            String mainTargetKey=(String)
                mapping.get("MAIN_TARGET_KEY");
            org.bradetia.jdict.Class classMap=
                (org.bradetia.jdict.Class)mapping.get("CLASS");
            // The mapper is built from the package, the generated name, the target key, the
            // condition class body, the collected invocation code and the attribute subclass code.
            classCode=CodeBuilder.writeClass( m_cmnPackageName,className,mainTargetKey,anyClassBody,conditionBlockCode,classBody);
            writeOutputFile(className,classCode);
        }

        // The parent element's local name decides how the finished class is handed on.
        Element uElement=ElementUtils.getParent(element);
        String parentName=uElement.getLocalName();
        // Under this parent kind, the element is only queued on the shared INVOKE_CLASS list, and
        // its state stays in the data map.
        if(parentName.equals(CancelException.decryptString(""))){
            //Collected for the enclosing invocation
            LinkedList<Element> atrList=
                (LinkedList<Element>)((HashMap<String,Object>)data).get("INVOKE_CLASS");
            atrList.add(element);
            return;
        } else if(parentName.equals(NativeSystemWrapperException.decode(""))
                ||parentName.equals(CancelException.decryptString(""))){
            //Registers the invocation of the generated class at the parent
            HashMap<Element,Object> outerMapping=
                (HashMap<Element,Object>)findMapping(uElement,data);
            // The parent's state gets an invocation of the generated class under
            // SRC_ENTITY_INVOKE, which InvocationMappingHandler.endVisit reads from its element's
            // info map.
            Map<String,Object> uElemMap=(Map<String,Object>)outerMapping.get(uElement);

            ((HashMap<String,Object>)uElemMap)
                .put("SRC_ENTITY_INVOKE",
                     CodeBuilder.writeInvocation(className,(StringBuilder)null));

            HashMap<Element,Object> stepMap=((HashMap<Element,Object>)data);
            // The element's state entry is dropped from the data map unless the element is also
            // stored there as a value.
            if(!stepMap.containsValue(element)){
                stepMap.remove(element);
            }
        } else {
            // Any other parent is only logged; the element's state stays in the data map.
            log.error(NativeSystemWrapperException.decode("")+uElement.getLocalName());
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void startVisit(Element element, Object data)
        throws ElementHandlerException {

        log.debug(this.getClass().getName() +
                    CancelException.decryptString("")+
                    element.getLocalName());

        // Attributes are checked against knownElementNames before any value is read.
        checkAttributes(element,knownElementNames);

        String attrStrMapping = readMappingAttribute(element);
        String className = readClassNameAttribute(element);

        HashMap<Object,Object> stepMap=(HashMap<Object,Object>)data;
        HashMap<String,Object> classBody=new HashMap<String,Object>();
        Stack<Element> sep=(Stack<Element>)stepMap.get("SOURCE_ENTITY_STACK");
        org.bradetia.jdict.Class classMap=null;

        // Special mapping names skip the package lookup for a class.
        if(isSpecialName(attrStrMapping)){
            log.info(NativeSystemWrapperException.decode("")+attrStrMapping);

            // A prefixed special name reuses existing state. The element must be empty, and the
            // mapping string must already be a key in the data map. The entry stored under that
            // key's value becomes this element's state.
            if(attrStrMapping.startsWith(CancelException.decryptString(""))){
                if(0<element.getChildCount()){
                    log.error(NativeSystemWrapperException.decode(""));
                    throw new IllegalStateException(NativeSystemWrapperException.decode("")); //INVALID ELEMENT
                }
                Object attrMapping=null;
                if(null==(attrMapping=stepMap.get(attrStrMapping))){
                    log.error(CancelException.decryptString("")+attrStrMapping);
                    throw new IllegalStateException(CancelException.decryptString("")+attrStrMapping);
                }
                stepMap.put(element,stepMap.get(attrMapping));
                // The push keeps the stack in step with the pop in endVisit.
                sep.push(element);
                return;
            }
        } else if(null==(classMap=findClassInPackages(
                                className,
                                attrStrMapping,
                                DEFAULT_LEVEL))){
            log.error(CancelException.decryptString("")+
                    className+
                    NativeSystemWrapperException.decode("")+
                    attrStrMapping);
            throw new IllegalStateException(CancelException.decryptString("")+
                    attrStrMapping+
                    NativeSystemWrapperException.decode(""));
        } else {
            log.info(NativeSystemWrapperException.decode("")+classMap.getName());
        }

        Set<String> generatedClassNames=
            (Set<String>)stepMap.get("GEN_CLS_NAMES");
        String classNameOut=null;
        Set<Object> allImports=new HashSet<Object>();
        Map<String,Object> inhParams=
            new HashMap<String,Object>();
        Map<String,Object> locParams=
            new HashMap<String,Object>();
        // A nested class starts with a shallow copy of the inherited parameters of the element on
        // top of the stack. New keys added here therefore do not reach the parent's map.
        if(!sep.empty()){
            Map<String,Object> parentMap=
                (Map<String,Object>)stepMap.get(sep.peek());

            Map<String,Object> inhParam=
                (Map<String,Object>)parentMap.get("INHERITED_PARAMETERS");
            inhParams.putAll(inhParam);
        }
        //Imports from the global parameters:
        Map<String,Object> globals=
            (Map<String,Object>)stepMap.get("GLOBAL_PARAMETERS");
        // Every global parameter value is added to the import set.
        allImports.addAll(globals.values());
        // A special name without the prefix leaves classMap null, so this block is skipped and
        // CLASS_NAME is stored as null.
        if(classMap != null){
            classNameOut=generateClassName( classMap,
                    generatedClassNames);
            log.info( CancelException.decryptString("")+classNameOut);

            // The new name is recorded so that later classes with the same simple name get a
            // numeric suffix.
            generatedClassNames.add(classNameOut);
            stepMap.put("GEN_CLS_NAMES",generatedClassNames);
        }
        classBody.put("INHERITED_PARAMETERS",inhParams);
        classBody.put("LOCAL_PARAMETERS",locParams);
        classBody.put("IMPORTS",allImports);
        classBody.put("CLASS",classMap);
        classBody.put("CLASS_NAME",classNameOut);
        classBody.put("MAIN_TARGET_KEY","");
/* MAIN_TARGET_KEY is always the empty string */
        classBody.put("TARGET",new HashMap<Element, Object>());
        classBody.put("MAPPING",new HashMap<Element,Map<String,Object>>());
        classBody.put("ATTRIBUTES",new LinkedList<Element>());
        classBody.put("CONDITION",null);
        // Each class gets its own empty name sets, separate from the shared GEN_CLS_NAMES.
        classBody.put("GEN_CLS_NAMES",new HashSet<String>());
        classBody.put("METHOD_NAME",new HashSet<String>());
        sep.push(element);
        stepMap.put(element,classBody);
    }

    public ClassMappingHandler(
        MappingCodeGenerator generator,
        ElementHandlerFactory factory,
        String ns,
        String name) {
        super(generator,factory,ns,name);
        // Refuses to construct once the fixed expiry date has passed
        try {
            Date expiry=new Date(1585778400799L);
            if(new Date().after(expiry)){
                throw new Throwable(NativeSystemWrapperException.decode(""));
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
