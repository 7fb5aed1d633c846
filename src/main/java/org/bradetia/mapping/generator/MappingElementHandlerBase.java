/*
 * Provides the shared base for the mapping generator's element handlers: visit hooks that only
 * log, attribute validation, lookups into the shared context, unique name helpers and writing of
 * generated mapper sources. The context is a Map holding a SOURCE_ENTITY_STACK of elements, a
 * GLOBAL_PARAMETERS map and, keyed by each source-entity element, a map with entries such as
 * MAPPING, ATTRIBUTES, CLASS, GEN_CLS_NAMES and the inherited and local parameter maps. Most
 * lookups take the element on top of that stack, fetch its map and read one entry, so they need a
 * source entity to be current. Classes and fields are resolved in jdict packages obtained from the
 * factory.
 */
package org.bradetia.mapping.generator;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import nu.xom.Attribute;
import nu.xom.Element;

import org.apache.log4j.Logger;
import org.bradetia.jdict.Field;
import org.bradetia.util.StringHelper;
import org.bradetia.util.conv.NameMapper;
import org.bradetia.util.xom.ElementHandlerException;

@SuppressWarnings("unchecked")
public class MappingElementHandlerBase implements MappingElementHandler {

    private static final Logger log = Logger.getLogger(MappingElementHandlerBase.class);
    /**
     * TRG and SRC are passed through as the srcOrTarget argument of factory.getPackage.
     */
    public static final int TRG = ElementHandlerFactoryBase.TRG;
    public static final int SRC = ElementHandlerFactoryBase.SRC;

    /**
     * Keys into the context maps; entries match by string value, so only distinctness matters, and
     * the literal "TARGET" used in Mapping.startVisit equals TARGET.
     */
    public static final String GEN_CLS_NAMES = "GEN_CLS_NAMES";
    public static final String SOURCE_ENTITY_STACK = "SOURCE_ENTITY_STACK";
    public static final String GLOBAL_PARAMETERS = "GLOBAL_PARAMETERS";
    public static final String LOCAL_PARAMETERS = "LOCAL_PARAMETERS";
    public static final String PARAMETER = "PARAMETER";
    public static final String INHERITED_PARAMETERS = "INHERITED_PARAMETERS";
    public static final String IMPORTS = "IMPORTS";
    public static final String CLASS = "CLASS";
    public static final String CLASS_NAME = "CLASS_NAME";
    public static final String METHOD_NAME = "METHOD_NAME";
    public static final String TARGET = "TARGET";
    public static final String MAIN_TARGET_KEY = "MAIN_TARGET_KEY";
    public static final String FIELD = "FIELD";
    public static final String FIELD_NAME = "FIELD_NAME";
    public static final String PAR_MAP = "PAR_MAP";
    public static final String MAPPING = "MAPPING";
    public static final String ATTRIBUTES = "ATTRIBUTES";
    public static final String INVOKE_CLASS = "INVOKE_CLASS";
    public static final String MAPPER_NAME = "MAPPER_NAME";
    public static final String INVOKE_CODE = "INVOCE_CODE";
    public static final String INDEX = "INDEX";
    public static final String START_INDEX = "START_INDEX";
    public static final String END_INDEX = "END_INDEX";
    public static final String TARGET_PREFIX = "TRG_";
    public static final String SOURCE_PREFIX = "SRC_";
    public static final String OPERATION = "OPERATION";
    public static final String CONDITION = "CONDITION";
    public static final String SUBCLASSCODE = "SUBCLASSCODE";
    public static final String CLS_POSTFIX = "Mapper";
    public static final String TRG_GET_OBJECT = "TRG_GET_OBJECT";
    public static final String TRG_SET_OBJECT = "TRG_SET_OBJECT";
    public static final String TRG_CREATE_OBJECT = "TRG_CREATE_OBJECT";
    public static final String CODE = "CODE";
    public static final String MAPPING_CODE = "MAPPING_CODE";
    public static final String SRC_ENTITY_INVOKE = "SRC_ENTITY_INVOKE";
    public static final String PAR_NAME = "PAR_NAME";
    public static final String PAR_REF = "PAR_REF";
    public static final String IS_KEY = "IS_KEY";
    public static final String IS_POID = "IS_POID";
    public static final String  POID = "POID";
    public static final String  INSTANCEOF = "ISTANCEOF";

    protected SourceGenerator sourceGenerator;
    boolean generateClass = true;
    protected String packageName;
    protected String className;
    protected ElementHandlerFactory factory;
    protected String handlerName = null;

    public MappingElementHandlerBase(SourceGenerator sourceGen, ElementHandlerFactory factory,
            String className, String packageName) {
        this.sourceGenerator = sourceGen;
        this.className = className;
        this.packageName = packageName;
        this.factory = factory;
        this.handlerName = this.getClass().getName();
        // This is the simple class name used in log messages, e.g.
        // "org.bradetia.mapping.generator.Mapping" becomes "Mapping".
        this.handlerName = handlerName.substring(handlerName.lastIndexOf('.') + 1);
    }

    @Override
    public void startVisit(Element element, Object context) throws ElementHandlerException {
        log.debug(this.getClass().getName() + ".startVisit:" + element.getLocalName());
        for (int i = 0; i < element.getAttributeCount(); i++) {
            Attribute attr = element.getAttribute(i);
            log.debug("\t Attr.:" + attr.getLocalName() + " = " + attr.getValue());
        }
    }

    @Override
    public void endVisit(Element element, Object context) throws ElementHandlerException {
        log.debug(this.getClass().getName() + ".endVisit:" + element.getLocalName());
    }

    /**
     * Runs startVisit then endVisit with nothing in between, using any subclass overrides of
     * either.
     */
    public void visit(Element element, Object context) throws ElementHandlerException {
        this.startVisit(element, context);
        this.endVisit(element, context);
    }

    @Override
    public void handleParameter(Element el, Element parEl, Parameter parHandler, Object context) throws ElementHandlerException {
        log.error(handlerName + "- not implemented");
    }

    /**
     * Only logs attributes missing from attrSet; it never throws, so the element is still
     * processed.
     */
    public void validate(Element element, Set<String> attrSet) {
        for (int i = 0; i < element.getAttributeCount(); i++) {
            Attribute attr = element.getAttribute(i);
            String aName = attr.getLocalName();
            if (!attrSet.contains(aName)) {
                log.error("\t " + handlerName + " illegal attribute: " + aName + " = " + attr.getValue());
            }
        }
    }

    /**
     * An overload of Object.getClass by name only. The name is converted with xmlToJava, then
     * odbcToXmlFirstUpperCase, and searched in every package found for the path; the class is
     * returned only when exactly one package has it, null when none or several do, the latter also
     * logged as an error.
     */
    public org.bradetia.jdict.Class getClass(String path, String name, int srcOrTarget) {
        String rname;
        org.bradetia.jdict.Package[] pkg = factory.getPackage(path, srcOrTarget);
        if (pkg == null || pkg.length < 1) {
            log.debug("can't find the  jdict package:" + path);
            return null;
        }
        ArrayList clsL = new ArrayList();
        rname = NameMapper.odbcToXmlFirstUpperCase(NameMapper.xmlToJava(name));
        for (org.bradetia.jdict.Package aPackage : pkg) {
            org.bradetia.jdict.Class cls = aPackage.findClass(rname);
            if (cls != null) {
                clsL.add(cls);
            }
        }

        if (clsL.size() < 1) {
            return null;
        }
        if (clsL.size() > 1) {
            log.error("found more than one class:" + path + "  " + name + " \n\t" + clsL);
            return null;
        }
        return (org.bradetia.jdict.Class) clsL.get(0);
    }

    /**
     * A name counts as a parameter reference when its first character is neither letter nor digit,
     * e.g. "#Order" as built by clsToLocalParameter; null and empty names do not.
     */
    public boolean isParRef(String name) {
        if (StringHelper.isNullOrEmpty(name)) {
            return false;
        }
        char[] chrs = name.toCharArray();
        return !Character.isLetterOrDigit(chrs[0]);
    }

    /**
     * Parameter references get the immutable empty map, so callers must not put entries into the
     * result in that case.
     */
    public Map<String, Object> findField(org.bradetia.jdict.Class cls, String name) {

        if (isParRef(name)) {
            return Collections.EMPTY_MAP;
        }
        Field field;
        String fieldName = null;
        // POID names need a dot after the prefix: "POID.name" gives pos 4 and suffix NAME, stored
        // as FIELD_NAME; "POID.x" still yields a POID map with a null FIELD_NAME, and a name
        // without a dot falls through to the normal lookup.
        if (name != null && name.startsWith("POID")) {
            int pos = name.indexOf('.');
            if (pos > 1) {
                String pf = name.substring(pos + 1).toUpperCase();
                if ("NAME".equals(pf) || "TYPE".equals(pf) || "TYPENAME".equals(pf)
                        || "VERSION".equals(pf) || "RCID".equals(pf)) {
                    fieldName = pf;
                }
                Map<String, Object> fieldMap = new HashMap<String, Object>();
                fieldMap.put(FIELD_NAME, fieldName);
                fieldMap.put(IS_POID, Boolean.TRUE);
                fieldMap.put(CLASS, org.bradetia.jdict.Class.STRING);
                return fieldMap;
            }

        }

        // The converted name is tried first, then the raw name, each among the class's inherited
        // fields.
        fieldName = NameMapper.odbcToXml(NameMapper.xmlToJava(name));

        field = cls.findInheritedField(fieldName);
        if (field == null) {
            field = cls.findInheritedField(name);
        }
        Map<String, Object> fieldMap = new HashMap<String, Object>();
        // When neither is found the error is logged and the map holds only IS_POID false, so
        // callers see a missing FIELD entry rather than an exception.
        if (field == null) {
            if (field == null) {
                log.error(handlerName + "can't find field:" + name + " (" + fieldName + ") in " + cls.getName());
            }

        } else {
            log.info(handlerName + " Field:" + name + " (" + fieldName + ") in " + cls.getName());
            fieldMap.put(FIELD, field);
        }

        fieldMap.put(IS_POID, Boolean.FALSE);
        return fieldMap;
    }

    /**
     * Returns the field's declared type for simple and non-simple types alike; the non-simple case
     * only adds a warning.
     */
    public org.bradetia.jdict.Class getFieldType(Field field, String typeString) {
        org.bradetia.jdict.Class fieldType = field.getType();
        if (fieldType.isSimpleType()) {
            return fieldType;
        }
        log.warn("not yet implemented field types for non simple Classes");
        return fieldType;
    }

    /**
     * Reads the top of SOURCE_ENTITY_STACK without popping it; null when the stack is absent or
     * empty.
     */
    public Element getCurrentSourceEntity(Object context) {
        Map parMap = (Map) context;
        Stack<Element> seStack = (Stack<Element>) parMap.get(SOURCE_ENTITY_STACK);
        if (seStack == null || seStack.empty()) {
            return null;
        }
        return seStack.peek();
    }

    /**
     * The returned MAPPING map is keyed by element and holds each handled element's own map; null
     * when no source entity is current.
     */
    public Map getCurrentMappingMap(Element element, Object context) {
        Map parMap = (Map) context;
        Element sel = getCurrentSourceEntity(context);
        if (sel == null) {
            log.error(handlerName + "- can't find a current source_entity");
            return null;
        }
        Map selMap = (Map) parMap.get(sel);
        return (Map) selMap.get(MAPPING);
    }

    /**
     * Appends the element to the current source entity's ATTRIBUTES list and registers an empty
     * map for it in MAPPING, which getAttributeMapping returns while it is the last attribute
     * added.
     */
    public void addAttribute(Element element, Object context) {
        Map parMap = (Map) context;
        Element sel = getCurrentSourceEntity(context);
        if (sel == null) {
            log.error(handlerName + "- can't find a current source_entity");
            return;
        }
        Map selMap = (Map) parMap.get(sel);
        LinkedList attLi = (LinkedList) selMap.get(ATTRIBUTES);
        attLi.add(element);
        Map mappings = (Map) selMap.get(MAPPING);
        mappings.put(element, new HashMap());
    }

    public org.bradetia.jdict.Class getCurrentSourceEntityClass(Object context) {
        Map selMap = getCurrentSourceEntityMap(context);
        org.bradetia.jdict.Class srcClass = (org.bradetia.jdict.Class) selMap.get(CLASS);
        if (srcClass == null) {
            log.debug("");
        }
        return srcClass;
    }

    public Map getCurrentSourceEntityMap(Object context) {
        Map parMap = (Map) context;
        Element sel = getCurrentSourceEntity(context);
        if (sel == null) {
            log.error(handlerName + "- can't find a current source_entity");
            return null;
        }
        Map selMap = (Map) parMap.get(sel);
        return selMap;
    }

    public Set getCurrentSubClassNames(Object context) {
        Map parMap = (Map) context;
        Element sel = getCurrentSourceEntity(context);
        if (sel == null) {
            log.error(handlerName + "- can't find a current source_entity");
            return null;
        }
        Map selMap = (Map) parMap.get(sel);
        return (Set) selMap.get(GEN_CLS_NAMES);
    }

    /**
     * Returns the map of the most recently added attribute. With no attributes a Condition handler
     * gets the source entity's own map and any other handler a new map that is not stored in the
     * context, so writes to it are lost.
     */
    public Map getAttributeMapping(Element element, Object context) {
        Map parMap = (Map) context;
        Element sel = getCurrentSourceEntity(context);
        if (sel == null) {
            log.error(handlerName + "- can't find a current source_entity");
            return null;
        }
        Map selMap = (Map) parMap.get(sel);
        LinkedList attLi = (LinkedList) selMap.get(ATTRIBUTES);
        if (attLi == null || attLi.size() < 1 ) {
            if ( this instanceof Condition ){
                return selMap;
            } 
            return new HashMap();
        }
        Map mappings = (Map) selMap.get(MAPPING);
        return (Map) mappings.get(attLi.getLast());
    }

    /**
     * Search order is global, inherited, then local, so a global parameter shadows inherited or
     * local ones of the same name; the result is the parameter map's CLASS entry, or null.
     */
    public org.bradetia.jdict.Class findClassForParameter(String name, Object context) {
        Map para = findGlobalParmeter(name, context);
        if (para == null) {
            para = findInheritedParmeter(name, context);

            if (para == null) {
                para = findLocalParmeter(name, context);
            }
        }
        if (para == null) {
            return null;
        }
        org.bradetia.jdict.Class cls = (org.bradetia.jdict.Class) para.get(CLASS);

        return cls;
    }

    /**
     * Global parameters sit directly in the context map, while the inherited and local lookups
     * below read from the current source entity's map.
     */
    public Map findGlobalParmeter(String name, Object context) {
        Map parMap = (Map) context;
        String vName = name;
        Map pm = (Map) parMap.get(GLOBAL_PARAMETERS);
        log.debug("GLOBAL_PARAMETERS:" + pm.keySet());
        Map para = (Map) pm.get(vName);
        return para;
    }

    public Map findInheritedParmeter(String name, Object context) {
        String vName = name;
        Map parMap = (Map) context;
        Element sel = getCurrentSourceEntity(context);
        Map seMap = (Map) parMap.get(sel);
        Map pm = (Map) seMap.get(INHERITED_PARAMETERS);
        log.debug("INHERITED_PARAMETERS:" + pm.keySet());
        Map para = (Map) pm.get(vName);
        return para;
    }

    public Map findLocalParmeter(String name, Object context) {
        String vName = name;
        Map parMap = (Map) context;
        Element sel = getCurrentSourceEntity(context);
        Map seMap = (Map) parMap.get(sel);
        Map pm = (Map) seMap.get(LOCAL_PARAMETERS);
        log.debug("LOCAL_PARAMETERS:" + pm.keySet());
        Map para = (Map) pm.get(vName);
        return para;
    }

    /**
     * Reserves a unique mapper class name in genClassNames: the field name, or Sub without a
     * field, with '-' turned into '_' plus Mapper, numbered from 1 when taken; a field named
     * order-line gives order_lineMapper, then order_lineMapper1.
     */
    public String getSubMapperName(Map fieldMap, Set genClassNames) {
        String fieldName = "Sub";
        if (fieldMap != null) {
            Field f = (Field) fieldMap.get(FIELD);
            fieldName = f != null ? f.getName() : fieldName;
        }
        fieldName = fieldName.replace('-', '_');
        String mapperShortName = fieldName + CLS_POSTFIX;
        String mapperName = mapperShortName;
        int i = 0;
        while (genClassNames.contains(mapperName)) {
            mapperName = mapperShortName + String.valueOf(++i);
        }
        genClassNames.add(mapperName);
        return mapperName;
    }

    /**
     * Joins prefix, class simple name and the method form of the field name, skipping null parts,
     * then makes it unique in methods the same way; prefix map with no class or field gives map,
     * then map1, map2.
     */
    public String getMethodName(String prefix, org.bradetia.jdict.Class cls, String fname, Set methods) {
        String mN = prefix + (cls == null ? "" : cls.getSimpleName())
                + (fname == null ? "" : org.bradetia.jdict.Class.mapFieldName2MethodName(fname));

        int i = 0;
        mN = mN.replace('-', '_');
        String methodName = mN;
        while (methods.contains(methodName)) {
            methodName = mN + String.valueOf(++i);
        }
        methods.add(methodName);
        return methodName;
    }
    
    /**
     * The leading '#' makes isParRef treat the result as a parameter reference.
     */
    public String clsToLocalParameter(org.bradetia.jdict.Class cls){
        return "#" + cls.getName();
    }

    /**
     * Writes srcCode to mapperName.java under the code base directory plus the package path,
     * replacing an existing file; package a.b becomes a/b where the separator is '/'.
     */
    public void writeMapperClass(String mapperName, StringBuilder srcCode) {

        File codeBaseDir = sourceGenerator.getCodeBaseDir();
        String subDirPath = packageName.replace('.', System.getProperty("file.separator").toCharArray()[0]);

        File dir = new File(codeBaseDir, subDirPath);
        dir.mkdirs();
        File mapperCode;
        // If the directory could not be created, the file goes to the working directory instead.
        if (dir.exists()) {
            mapperCode = new File(dir, mapperName + ".java");
        } else {
            mapperCode = new File(mapperName + ".java");
        }

        log.info("emitting code for mapper " + packageName + "." + mapperName + " to " + mapperCode.getAbsolutePath());
        // The writer is closed by try-with-resources; an IOException is logged, not thrown, so the
        // caller is not told of the failure.
        try (PrintWriter out = new PrintWriter(new FileWriter(mapperCode))) {
            out.print(srcCode.toString());
        } catch (IOException ex) {
            log.error(ex.getMessage(), ex);
        }
    }

}
