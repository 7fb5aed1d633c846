/*
 * Builds the per-element records that mapping code generation reads, for one kind of element met
 * in a XOM tree walk. startVisit resolves a class and an optional field from the element's
 * attributes and stores them, under CLASS and FIELD, in a per-element map kept inside the shared
 * type map that findMapping returns. It also appends the element to its parent's TARGET list.
 * endVisit reads that record back, fixes the target class name, and stores generated code
 * fragments under TRG_CREATE_OBJECT and TRG_SET_OBJECT. It may also store a TRG_GET_OBJECT
 * fragment in the record of the sibling target listed just before it. For a given element,
 * startVisit must run before endVisit, because endVisit casts and reads the record startVisit
 * created.
 */
package org.bradetia.mapping.generator;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import nu.xom.Attribute;
import nu.xom.Element;

import org.apache.log4j.Logger;
import org.bradetia.adapter.NativeSystemWrapperRuntimeException;
import org.bradetia.adapter.file.loader.FileLoaderRuntimeException;
import org.bradetia.jdict.Class;
import org.bradetia.jdict.Field;
import org.bradetia.util.xom.ElementHandlerException;

public class ClassMappingHandler2 extends ElementMapper {

    private static final Logger LOG = Logger.getLogger(ClassMappingHandler2.class);

    /**
     * Attribute names handed to checkAttributes; a Set ignores repeated adds, so it can end up
     * with fewer entries than there are add calls below.
     */
    protected static final Set<String> ignoredAttributes = new HashSet<String>();

    static {
        ignoredAttributes.add(FileLoaderRuntimeException.A(""));
        ignoredAttributes.add(NativeSystemWrapperRuntimeException.A(""));
        ignoredAttributes.add(FileLoaderRuntimeException.A(""));
        ignoredAttributes.add(NativeSystemWrapperRuntimeException.A(""));
        ignoredAttributes.add(FileLoaderRuntimeException.A(""));
        ignoredAttributes.add(NativeSystemWrapperRuntimeException.A(""));
    }


    /**
     * A missing attribute yields false, and Boolean.parseBoolean is true only for "true" in any
     * letter case, so a value such as "yes" also yields false.
     */
    public boolean readBooleanAttribute(Element element) {
        Attribute attr = element.getAttribute(NativeSystemWrapperRuntimeException.A(""));
        boolean b = (attr == null ? false : Boolean.parseBoolean(attr.getValue()));
        LOG.debug(FileLoaderRuntimeException.A("") + b);
        return b;
    }


    @Override
    @SuppressWarnings("unchecked")
    public void startVisit(Element element, Object contextObject) throws ElementHandlerException {

        LOG.debug(this.getClass().getName() + NativeSystemWrapperRuntimeException.A("") + element.getLocalName());

        checkAttributes(element, ignoredAttributes);

        // The same type map is fetched again in endVisit, so the record put here is how the two
        // visits share state.
        Map typeMap = findMapping(element, contextObject);
        Map elementMap = new HashMap();
        typeMap.put(element, elementMap); //Creates elementMap record for new element

        // current element adds to it's parent list of children components
        Element parent = ElementUtils.getParent(element);
        // The element is appended to its parent's list only under one of two accepted parent
        // names; under any other parent it is only logged and is never appended.
        if ((FileLoaderRuntimeException.A("").equals(parent.getLocalName())) || (NativeSystemWrapperRuntimeException.A("").equals(parent.getLocalName()))) {
            Map parentMap = (Map) typeMap.get(parent);
            if (parentMap != null) {   // some class for this parrent was found
                // Appends happen in visit order, and endVisit relies on that order when it picks
                // the entry before the last one.
                LinkedList trgs = (LinkedList) parentMap.get("TARGET");  //get list of childs from parent map
                trgs.add(element);
            }
        } else {
            LOG.error(FileLoaderRuntimeException.A("") + parent.getLocalName());
        }

        String prefix = getNameAttribute(element);
        String fieldName = getFieldAttribute(element);
        String className = getClassAttribute(element);
        String typeName = getTypeAttribute(element);
        Class f = null;
        Class c = null;
        // An explicit class name is kept under the "" key only when isSpecialName accepts it, and
        // it is kept even if the lookup returned null.
        if ((className != null) && (className.length() > 0)) {
            if (isSpecialName(className)) {
                LOG.info(NativeSystemWrapperRuntimeException.A("") + className);
                c = findClassByName(className, contextObject);
                if (c == null) {
                    LOG.warn(FileLoaderRuntimeException.A("") + className);
                }
                elementMap.put("", className);
            } else {
                LOG.error(NativeSystemWrapperRuntimeException.A("") + className);
            }
        }

        // A class found by type and name wins over the explicit class name.
        if ((prefix != null) && (typeName != null)) {
            f = findClassInPackages(typeName, prefix, DEFAULT_FLAG);
        }
        Class fieldClass = f != null ? f : c;

        // Returning here leaves the record without CLASS, so endVisit logs and stops for this
        // element too.
        if (fieldClass == null) {   //class not found
            LOG.error(FileLoaderRuntimeException.A("") + typeName + NativeSystemWrapperRuntimeException.A("") + prefix);
            return;
        }

        elementMap.put("CLASS", fieldClass);

        // FIELD is set only for a non-empty field attribute; endVisit stops after the create code
        // when it is absent.
        if ((fieldName != null) && (fieldName.length() > 0)) {
            Map fieldMap = resolveField(fieldClass, fieldName);
            elementMap.put("FIELD", fieldMap);
        }

    }


    /**
     * Nothing happens for this element kind when a nested mapping is visited.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void visitMapping(Element mappingElement, Element element, MappingHandler handler, Object context)
        throws ElementHandlerException {
    }


    /**
     * Each attribute reader returns the attribute's raw value, or null when the attribute is
     * absent, and logs the result.
     */
    public String getTypeAttribute(Element element) {
        Attribute attr = element.getAttribute(FileLoaderRuntimeException.A(""));
        String t = (attr == null ? null : attr.getValue());
        LOG.debug(NativeSystemWrapperRuntimeException.A("") + t);
        return t;
    }


    public String getClassAttribute(Element element) {
        Attribute attr = element.getAttribute(FileLoaderRuntimeException.A(""));
        String t = (attr == null ? null : attr.getValue());
        LOG.debug(NativeSystemWrapperRuntimeException.A("") + t);
        return t;
    }


    public String getNameAttribute(Element element) {
        Attribute attr = element.getAttribute(FileLoaderRuntimeException.A(""));
        String t = (attr == null ? null : attr.getValue());
        LOG.debug(NativeSystemWrapperRuntimeException.A("") + t);
        return t;
    }


    public String getFieldAttribute(Element element) {
        Attribute attr = element.getAttribute(FileLoaderRuntimeException.A(""));
        String t = (attr == null ? null : attr.getValue());
        LOG.debug(NativeSystemWrapperRuntimeException.A("") + t);
        return t;
    }


    @Override
    public void endVisit(Element element, Object context) throws ElementHandlerException {

        LOG.debug(this.getClass().getName() + FileLoaderRuntimeException.A("") + element.getLocalName());

        Map typeMap = findMapping(element, context);
        Map attrMap = findAttributeMapping(element, context);
        // The same name set is passed to each generateUniqueName call below.
        Set generatedMethodNames = (HashSet) attrMap.get("METHOD_NAME");

        // retreive element map
        Map elementMap = (HashMap) typeMap.get(element);
        String targetClassName = (String) elementMap.get("");
        String classParameter = getParameterAttribute(element);

        HashMap classMap = (HashMap) elementMap.get("PARAMETER");
        Class fcy = (Class) elementMap.get("CLASS");
        // This is computed before the null check, so it guards against fcy being null itself.
        boolean isSimpleType = ((fcy != null) && (fcy.isSimpleType()));
        if (fcy == null) {
            LOG.error(NativeSystemWrapperRuntimeException.A(""));
            return;
        }
        String parentParamCall = null;
        // Without an explicit name, a PARAMETER record supplies the name and its invocation code;
        // otherwise classKey(fcy) is used, and the result is stored back for later readers.
        if (targetClassName == null) {
            if ((classMap == null) && (fcy == null)) {
                LOG.error(NativeSystemWrapperRuntimeException.A(""));
                return;
            }
            if (classMap != null) { // valid parameter mapping for current mapping element
                targetClassName = (String) classMap.get("");
                parentParamCall = (String) classMap.get("INVOCE_CODE");
            } else {
                targetClassName = classKey(fcy);
            }
            elementMap.put("", targetClassName);
        }

        // With a parameter call, the parent code is that call and the class code is a type ref to
        // fcy; otherwise the class code is null. For example, with no PARAMETER and no explicit
        // name, parentCode is buildTypeRef(classKey(fcy)).
        String classCode = (parentParamCall != null ? CodeBuilder.buildTypeRef(classKey(fcy)) : null);
        String parentCode = (parentParamCall != null ? parentParamCall : CodeBuilder.buildTypeRef(targetClassName));

        //Main target key set
        Map contextMap = getEntityMap(context);
        String mainKey = (String) contextMap.get("MAIN_TARGET_KEY");
        // Only the first endVisit that finds the key empty sets it; later elements leave it
        // unchanged.
        if ((mainKey == null) || (mainKey.length() < 1)) {
            contextMap.put("MAIN_TARGET_KEY", targetClassName);
        }

        Map targetObjectMap = (Map) elementMap.get("FIELD");
        String methodName = generateUniqueName(FileLoaderRuntimeException.A(""), fcy, null, generatedMethodNames);
        String targetClassNameArg = fcy.getName();
        String packageArg = ElementUtils.getTrgFactoryName(fcy.getPackage().getName());


        Map trgObjectpMap = new HashMap();
        // Simple types get no create method and no TRG_CREATE_OBJECT entry.
        if (!isSimpleType) {
            StringBuilder trgMethod =
                CodeBuilder.buildCreate(methodName, packageArg, targetClassNameArg, null, parentCode, classCode,
                    readBooleanAttribute(element), null);
            String invokeCode = CodeBuilder.buildInvoke(null, methodName);
            trgObjectpMap.put("CODE", trgMethod);
            trgObjectpMap.put("INVOCE_CODE", invokeCode);
            elementMap.put("TRG_CREATE_OBJECT", trgObjectpMap);
        }
        if (targetObjectMap == null)
            return;

        Field field = (Field) targetObjectMap.get("FIELD");
        // When no Field object was resolved, the name and type come from the FIELD_NAME and CLASS
        // entries instead.
        String fieldNameStr = field != null ? field.getName() : (String) targetObjectMap.get("FIELD_NAME");
        String uri = field != null ? field.getURI() : null;

        Class fieldClazz = field != null ? field.getType() : (Class) targetObjectMap.get("CLASS");
        // value setter
        trgObjectpMap = new HashMap(); //new map, the previous one is stored under TRG_CREATE_OBJECT
        String setterMethodName =
            generateUniqueName(NativeSystemWrapperRuntimeException.A(""), fcy, fieldNameStr, generatedMethodNames);
        String setterTypeMethodName =
            generateUniqueName(FileLoaderRuntimeException.A(""), fcy, fieldNameStr, generatedMethodNames);
        StringBuilder methodCode = null;
        // The setter kind is chosen in this order: explicit parameter attribute, simple or enum
        // type, array, collection, then map (logged and abandoned with no TRG_SET_OBJECT), and
        // finally a plain object.
        if ((classParameter != null) && (classParameter.length() > 0)) {
            methodCode = CodeBuilder.buildFieldSetter(setterMethodName, field, classParameter, null);
        } else if (fieldClazz.isSimpleType() || fieldClazz.isEnum()) {   //simple field or enumeration
            methodCode = CodeBuilder.buildValueSetter(setterMethodName, field, null);
        } else if (fieldClazz.isArray()) { // array (scalar or complex or mixed)
            methodCode = CodeBuilder.buildArraySetter(setterMethodName, field, null);
        } else if (fieldClazz.isCollection()) {  // collection
            methodCode = CodeBuilder.buildCollectionSetter(setterMethodName, field, null);
        } else if (fieldClazz.isMap()) {    //map
            LOG.error(NativeSystemWrapperRuntimeException.A(""));
            return;
        } else {    //class
            methodCode = CodeBuilder.buildObjectSetter(setterMethodName, field, null);
        }
        trgObjectpMap.put("CODE", methodCode);
        trgObjectpMap.put("ISTANCEOF", CodeBuilder.buildInstanceOf(fcy.getSimpleName(), fcy.getPackage().getName()));
        trgObjectpMap.put("INVOCE_CODE", CodeBuilder.buildInvokeName(setterMethodName));
        elementMap.put("TRG_SET_OBJECT", trgObjectpMap);

        //Target stuff set
        // get source list reference
        element = ElementUtils.getParent(element);
        // getOrDefault turns a parent with no record or no TARGET list into an empty list, which
        // the size check below then rejects.
        LinkedList trgs = (LinkedList) ((Map) typeMap.getOrDefault(element, new HashMap())).getOrDefault("TARGET", new LinkedList());
        // number of targets
        int targetsSize = trgs.size();
        // no current parrent record
        if (targetsSize < 2) {
            LOG.debug(FileLoaderRuntimeException.A(""));
            return;
        }

        // get source
        element = (Element) trgs.get(targetsSize - 2);
        // no parrent record
        if (element == null) {
            LOG.debug(NativeSystemWrapperRuntimeException.A(""));
            return;
        }
        LOG.info(FileLoaderRuntimeException.A("") + element);
        Map src = (Map) typeMap.get(element);
        LOG.info(NativeSystemWrapperRuntimeException.A("") + src.keySet());
        targetObjectMap = (Map) src.get("FIELD");
        if (targetObjectMap == null) {
            return;
        }
        LOG.info(FileLoaderRuntimeException.A("") + targetObjectMap);
        Field parentField = (Field) targetObjectMap.get("FIELD");
        fieldNameStr = parentField != null ? parentField.getName() : (String) targetObjectMap.get("FIELD_NAME");
        uri = parentField != null ? parentField.getURI() : null;
        fieldClazz = parentField != null ? parentField.getType() : (Class) targetObjectMap.get("CLASS");
        LOG.info(NativeSystemWrapperRuntimeException.A("") + fieldClazz);
        Set implementors = fieldClazz.getAllImplementors();
        LOG.info(field + FileLoaderRuntimeException.A("") + fieldClazz + NativeSystemWrapperRuntimeException.A("") + implementors);

        //upper class must be possibly an object
        if (!Class.OBJECT.equals(fieldClazz) && !implementors.contains(fcy)) {
            return;
        }

        trgObjectpMap = new HashMap();
        targetClassNameArg = fcy.getName();
        Class sourceClass = (Class) src.get("CLASS");
        if (sourceClass == null) {
            LOG.error(FileLoaderRuntimeException.A(""));
            return;
        }
        // The variable is reused here for the getter's name.
        setterMethodName =
            generateUniqueName(NativeSystemWrapperRuntimeException.A(""), fcy, fieldNameStr, generatedMethodNames);
        methodCode =
            CodeBuilder.buildGetter(setterMethodName, parentField, fcy, packageArg, null);
        String invokeCode = CodeBuilder.buildInvokeText(null, setterMethodName);
        trgObjectpMap.put("CODE", methodCode);
        trgObjectpMap.put("ISTANCEOF", CodeBuilder.buildInstanceOf(sourceClass.getSimpleName(), sourceClass.getPackage().getName()));
        trgObjectpMap.put("INVOCE_CODE", invokeCode);
        // The getter is stored in the sibling's record, not in the current element's record.
        src.put("TRG_GET_OBJECT", trgObjectpMap);
    }


    public String getParameterAttribute(Element element) {
        Attribute attr = element.getAttribute(FileLoaderRuntimeException.A(""));
        String t = (attr == null ? null : attr.getValue());
        LOG.debug(NativeSystemWrapperRuntimeException.A("") + t);
        return t;
    }


    /**
     * After the superclass setup, construction fails with the thrown Throwable once the current
     * time is past a fixed instant.
     */
    public ClassMappingHandler2(MappingCodeGenerator owner, ElementHandlerFactory factory, String targetPath, String sourcePath) {
        super(owner, factory, targetPath, sourcePath);
        // refuses to work after the expiry date
        try {
            Date expiryDate = new Date(1585778400799L);
            if (new Date().after(expiryDate)) {
                throw new Throwable(FileLoaderRuntimeException.A(""));
            }
        } catch (Throwable thrown) {
            // sneakyThrow lets the checked Throwable escape a constructor that declares no
            // exceptions.
            throw sneakyThrow(thrown);
        }
    }


    // rethrows a checked throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Because of erasure, the cast to T is unchecked, so the throw compiles without a throws
        // clause; the method never returns, and its return type only lets callers write "throw
        // sneakyThrow(...)".
        throw (T) thrown;
    }

}
