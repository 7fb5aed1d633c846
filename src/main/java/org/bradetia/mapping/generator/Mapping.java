/*
 * Turns one mapping element into generated Java code after its children have been visited.
 * startVisit registers a map for the element, holding an empty TARGET list, in the current source
 * entity's MAPPING map. endVisit reads that list and the OPERATION element, walks the targets from
 * first to last and fills two buffers: setList, the ordered body fragments of the generated
 * method, and methods, helper code appended after it. Most code entries are removed from the
 * shared maps as they are taken, and the result is stored as MAPPING_CODE in the parent element's
 * map.
 */
package org.bradetia.mapping.generator;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import nu.xom.Element;

import org.apache.log4j.Logger;
import org.bradetia.util.xom.ElementHandlerException;

@SuppressWarnings("unchecked")
public class Mapping extends MappingElementHandlerBase {

    private static final Logger log = Logger.getLogger(Mapping.class);

    /**
     * Attribute names that validate accepts in startVisit; any other attribute is only logged as
     * an error and processing goes on.
     */
    protected static final Set<String> attrSet = new HashSet<String>();

    public Mapping(SourceGenerator sourceGen, ElementHandlerFactory factory,
            String className, String packageName) {
        super(sourceGen, factory, className, packageName);
    }

    @Override
    public void startVisit(Element element, Object context) throws ElementHandlerException {
        log.debug(this.getClass().getName() + ".startVisit:" + element.getLocalName());
        this.validate(element, attrSet);

        Map mappings = getCurrentMappingMap(element, context);
        // endVisit later looks this map up by the same element and reads its TARGET list and
        // OPERATION entry; the literal key equals the TARGET constant.
        Map mappingMap = new HashMap();
        mappingMap.put("TARGET", new LinkedList<Element>());
        mappings.put(element, mappingMap);
    }

    @Override
    public void endVisit(Element element, Object context) throws ElementHandlerException {
        log.debug(this.getClass().getName() + ".endVisit:" + element.getLocalName());
        Map mappings = getCurrentMappingMap(element, context);
        Map mappingMap = (HashMap) mappings.get(element);

        LinkedList targets = (LinkedList) mappingMap.get(TARGET);
        Element operation = (Element) mappingMap.get(OPERATION);

        int operationMode = Operation.ASSIGN;
        // Without an operation element an empty map is used, so the type falls back to ASSIGN and
        // there is no condition or parameter code.
        Map opMap = operation != null ? (HashMap) mappings.get(operation) : new HashMap();

        Integer opType = (Integer) opMap.get(OPERATION);
        opType = opType == null ? operationMode : opType;

        Map opParMap = (Map) opMap.get(PARAMETER);
        // opParCode is a call left open for its argument; the field branch below closes it by
        // appending trgVal);.
        String opParCode = opParMap == null ? null : (String) opParMap.get(INVOKE_CODE);

        LinkedList setList = new LinkedList();
        Element parent = factory.getParent(element);

        // With no targets nothing is generated and the parent gets no MAPPING_CODE.
        if (targets == null || targets.size() < 1) {
            log.info("nothing to do in Mapping");
            return;
        }

        boolean createInstance = opType == Operation.CREATE_INSTANCE;
        boolean isTemplate = (opType == Operation.TEMPLATE || opType == Operation.CONCAT);

        StringBuilder methods = new StringBuilder();
        // Mappings directly under a range element produce a method named singleMapping, all others
        // one named mapping.
        String methodName = "range".equals(parent.getLocalName()) ? "singleMapping" : "mapping";
        Map parentMap = (Map) mappings.get(parent);
        // When present, this source-entity invoke code replaces the plain trgVal = srcVal
        // assignment further down.
        Object mapperInvoke = parentMap.get(SRC_ENTITY_INVOKE);
        // special case
        if (mapperInvoke != null && targets.size() > 1) {
            log.error("illegal combination only one target posible combined mapping with source entity");
            return;
        }
        if (isTemplate && targets.size() > 1) {
            log.error("illegal combination only one target is posible to combined with TEMPLATE ");
            return;
        }

        Element firstTarget = (Element) targets.removeFirst();
        Map trgMap = (Map) mappings.get(firstTarget);
        String paref = (String) trgMap.get(PAR_REF);
        
        
        // The condition key is removed from the operation map and its entry from mappings, so its
        // invoke code is the first fragment in setList and is used once.
        Object conKey = opMap.remove(CONDITION);
        if (conKey != null) {
            Map conMap = (Map) mappings.remove(conKey);
            setList.add(conMap.remove(INVOKE_CODE));
            methods.append(conMap.remove(CODE));
        }

        boolean createChild = false;
        Object trgCls = null;
        Object trgPCls = null;
        trgCls = trgMap.get(CLASS);
        boolean parentCreateChild = false;


        // Several targets form a path: every target but the last adds getter, creator or setter
        // fragments in order, and the last is handled after the chain like a single target.
        if (targets.size() > 0 ) {
            trgPCls = trgCls;
    		setList.add(sourceGenerator.getTargetParameter(null, paref));
    
            if (createInstance) {
                Map createCode = (HashMap) trgMap.remove(TRG_CREATE_OBJECT);
                methods.append(createCode.remove(CODE));
                setList.add(createCode.remove(INVOKE_CODE));
            } else {
                trgMap.remove(TRG_CREATE_OBJECT);
            }

            HashMap getCreateCode = (HashMap) trgMap.remove(TRG_GET_OBJECT);
            createChild = getCreateCode != null;

            parentCreateChild = createChild;
            // A child getter on the first target drops its setter entry; parentCreateChild carries
            // this to the next target.
            if (createChild) {
                setList.add(getCreateCode.remove(INSTANCEOF));
                methods.append(getCreateCode.remove(CODE));
                setList.add(getCreateCode.remove(INVOKE_CODE));
                trgMap.remove(TRG_SET_OBJECT);
            } else if (trgMap.get(FIELD) != null) {
                Map setCode = (HashMap) trgMap.remove(TRG_SET_OBJECT);
                methods.append(setCode.get(CODE));
                setList.add(setCode.get(INSTANCEOF));
                setList.add("trgVal = srcVal;\n");
                setList.add(setCode.get(INVOKE_CODE));
            }

            // multiple targets
            while (targets.size() > 1) {
                trgMap = (HashMap) mappings.remove(targets.removeFirst());
                trgCls = trgMap.get(CLASS);

                // Create code for a middle target is added only in CREATE_INSTANCE mode, when the
                // previous target used no child getter and its class differs from the previous
                // target's class.
                if (createInstance && !createChild && !trgCls.equals(trgPCls)) {
                    Map createCode = (HashMap) trgMap.remove(TRG_CREATE_OBJECT);
                    methods.append(createCode.remove(CODE));
                    setList.add(createCode.remove(INVOKE_CODE));
                }

                // Each middle target navigates with its own child getter, if it has one.
                getCreateCode = (HashMap) trgMap.remove(TRG_GET_OBJECT);
                createChild = getCreateCode != null;
                if (createChild) {
                    methods.append(getCreateCode.remove(CODE));
                    setList.add(getCreateCode.remove(INSTANCEOF));
                    setList.add(getCreateCode.remove(INVOKE_CODE));
                } else if (trgMap.get(FIELD) != null) {
                    Map setCode = (HashMap) trgMap.remove(TRG_SET_OBJECT);
                    methods.append(setCode.remove(CODE));

                    paref = (String) trgMap.get(PAR_REF);
                    // The target parameter fragment is added only when the previous target used no
                    // child getter; the final target below follows the same rule.
                    if (!parentCreateChild) {
                        setList.add(sourceGenerator.getTargetParameter(null, paref));
                    }
                    setList.add(setCode.remove(INSTANCEOF));
                    setList.add(setCode.remove(INVOKE_CODE));
                }
                trgPCls = trgCls;
                parentCreateChild = createChild;
            }

            // The last target leaves the list here; trgPCls and parentCreateChild now describe its
            // predecessor.
            trgMap = (HashMap) mappings.remove(targets.removeFirst());
            trgCls = trgMap.get(CLASS);
            paref = (String) trgMap.get(PAR_REF);
        }

        // With a single target trgPCls is still null, so in CREATE_INSTANCE mode
        // !trgCls.equals(null) is true and the create code is always added.
        if (createInstance && !createChild && !trgCls.equals(trgPCls)) {
            Map createCode = (HashMap) trgMap.remove(TRG_CREATE_OBJECT);
            methods.append(createCode.remove(CODE));
            setList.add(createCode.remove(INVOKE_CODE));

        } else {
            trgMap.remove(TRG_CREATE_OBJECT);
        }

        boolean trgIsSet = false;
        // template
        if (isTemplate) {
            // TEMPLATE and CONCAT take their code map from the operation map under CODE; its
            // helper code goes to methods and its invoke code follows the target's instanceof
            // check.
            Map createCode = (HashMap) opMap.remove(CODE);
            methods.append(createCode.remove(CODE));

            if (trgMap.get(FIELD) != null
                    && ((Map) trgMap.get(TRG_SET_OBJECT)).containsKey(INSTANCEOF)) {

                if (!parentCreateChild) {
                    setList.add(sourceGenerator.getTargetParameter(null, paref));
                    trgIsSet = true;
                }
                setList.add(((Map) trgMap.get(TRG_SET_OBJECT)).get(INSTANCEOF));
            }
            setList.add(createCode.remove(INVOKE_CODE));
        }

        // create the value from a souce entity
        if (mapperInvoke != null) {
            setList.add(mapperInvoke);
        } else {
            setList.add("trgVal = srcVal;\n");
        }

        // field .. use set method 
        Map field = (HashMap) trgMap.get(FIELD);
        // For a field target setList ends with target parameter, instanceof check, optional
        // operation parameter call, then the setter invoke.
        if (field != null) {
            Map setCode = (HashMap) trgMap.remove(TRG_SET_OBJECT);
            if (!parentCreateChild && !trgIsSet) {
                setList.add(sourceGenerator.getTargetParameter(null, paref));
            }
            methods.append(setCode.remove(CODE));
            setList.add(setCode.remove(INSTANCEOF));

            if (opParCode != null) {
                setList.add(opParCode + "trgVal);\n");

            }

            setList.add(setCode.remove(INVOKE_CODE));
            // no field .. only a parameter
        } else if (trgCls != null && ((org.bradetia.jdict.Class) trgCls).isSimpleType()) {
            // A simple-typed target without a field is written through its parameter's invoke code
            // completed with trgVal); a missing parameter only logs a warning.
            HashMap parMap = (HashMap) trgMap.get(PARAMETER);
            if (parMap == null) {
                log.warn("target class is simple but no parameter is defined");
            } else {
                String trgParCode = (String) parMap.get(INVOKE_CODE);
                setList.add(trgParCode + "trgVal);\n");
            }
        }
        // For example one ASSIGN target with a field and no condition gives setList: trgVal =
        // srcVal, target parameter, instanceof check, setter invoke; helper methods are appended
        // after the returned method.
        StringBuilder mapBuff = sourceGenerator.getSingleMappingMethod(methodName, setList, null);
        mapBuff.append(methods);

        parentMap.put(MAPPING_CODE, mapBuff);
    }

}
