/*
 * Generates the sub mapper code for an object-valued attribute mapping. startVisit resolves the
 * target class and field and stores them in the attribute's mapping map under FIELD, CLASS and
 * CLASS_NAME, together with an empty METHOD_NAME set. endVisit reads those entries back, plus
 * MAPPING_CODE, SRC_ENTITY_INVOKE and PARAMETER when present. It then picks a parameter, null,
 * inverse, enum or object mapper from the source generator and stores the generated text under
 * SUBCLASSCODE. Both visits must run in that order on the same element and context.
 */
package org.bradetia.mapping.generator;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import nu.xom.Attribute;
import nu.xom.Element;

import org.apache.log4j.Logger;
import org.bradetia.jdict.Field;
import org.bradetia.util.xom.ElementHandlerException;

public class ObjAttr extends MappingElementHandlerBase {
    
  private final static Logger log = Logger.getLogger(ObjAttr.class);

  /**
   * Attribute names that validate accepts on this element.
   */
  protected final static Set<String> attrSet = new HashSet<String>();
  static {
    attrSet.add("name");
    attrSet.add("inverse");
    attrSet.add("obj_name");
    attrSet.add("obj_path");
    attrSet.add("optional");
  }


  public ObjAttr(SourceGenerator sourceGen, ElementHandlerFactory factory, String className, String packageName) {
    super(sourceGen, factory, className, packageName);
  }

  public String getName(Element element) {
    Attribute att = element.getAttribute("name");
    String name = (att == null) ? null : att.getValue();
    log.debug("\t Attribute name: " + name);
    return name;
  }

  public String getObjName(Element element) {
    Attribute attr = element.getAttribute("obj_name");
    String objName =(attr == null) ? null : attr.getValue();
    log.debug("\t Attribute obj_name: " + objName);
    return objName;
  }

  public String getObjPath(Element element) {
    Attribute att = element.getAttribute("obj_path");
    String objPath = (att == null) ? null : att.getValue();

    log.debug("\t Attribute obj_path: " + objPath);
    return objPath;
  }



  public boolean getOptional(Element element) {
    Attribute att = element.getAttribute("optional");
    boolean optional = false;
    optional = att == null ? optional : Boolean.parseBoolean(att.getValue());
    log.debug("\t Attribute optional: " + optional);
    return optional;
  }


  public boolean getInverse(Element element) {
    Attribute att = element.getAttribute("inverse");
    boolean inverse = (att == null) ? false : Boolean.parseBoolean(att.getValue());
    log.debug("\t Attribute inverse: " + inverse);
    return inverse;
  }


  @Override
  public void startVisit(Element element, Object context) throws ElementHandlerException {
    log.debug(this.getClass().getName() + ".startVisit:" + element.getLocalName());
    validate(element, attrSet);
    String name = getName(element);
    boolean inv = getInverse(element);
    String objName = getObjName(element);
    String objPath = getObjPath(element);
    getOptional(element);

    org.bradetia.jdict.Class srcClass = getCurrentSourceEntityClass(context);
    org.bradetia.jdict.Class cls = null;
    // A parameter reference skips the class lookup, so cls stays null. Otherwise an explicit class
    // is looked up only when both obj_path and obj_name are given.
    if(isParRef(name)) {
      log.info("found parameter reference in obj_attr: " + name);
    }
    else if(objPath != null && objName != null) {
      cls = getClass(objPath, objName, SRC);
      if(cls != null) {
        log.info("found jdict class for obj_attr: " + cls.getName());
      }
      else {
        log.error("could not find jdict class for obj_attr: " + objPath + ":" + objName);
      }
    }

    Map fieldMap = null;
    addAttribute(element, context);
    Map tmap = getAttributeMapping(element, context);
    // An inverse reference looks the field up on the referenced class; any other reference looks
    // it up on the current source entity class. A forward reference without an explicit class
    // takes the field's declared type as its class.
    if (inv && cls == null) {
      log.error("obj_name and obj_path must be set for inverse references");
    }
    else if(inv) {
      fieldMap = findField(cls, name);
    }
    else {
      fieldMap = findField(srcClass, name);
      if(cls == null && fieldMap != null) {
        Field field = (Field) fieldMap.get("FIELD");
        if(field != null) {
          cls = field.getType();
        }
      }
    }
    // Each attribute gets its own empty METHOD_NAME set, which Operation.startVisit passes to
    // getMethodName when naming generated helper methods.
    tmap.put("METHOD_NAME", new HashSet());
    tmap.put("FIELD", fieldMap);

    // The sub mapper name is derived from the resolved field map and the sub class names already
    // held in the current context.
    String clsName = getSubMapperName(fieldMap, getCurrentSubClassNames(context));
    tmap.put("CLASS_NAME", clsName);
    tmap.put("CLASS", cls);
  }


  @Override
  public void endVisit(Element element, Object context) throws ElementHandlerException {
    log.debug(this.getClass().getName() + ".endVisit:" + element.getLocalName());

    boolean inv = getInverse(element);
    String name = getName(element);


    Map tmap = getAttributeMapping(element, context);
    Map fieldMap = (Map) tmap.get("FIELD");
    String clsName = (String) tmap.get("CLASS_NAME");
    org.bradetia.jdict.Class cls = (org.bradetia.jdict.Class)tmap.get("CLASS");
    Map parMap = (Map) tmap.get("PARAMETER");
    // parCode is the INVOCE_CODE text that Parameter.endVisit stores under PARAMETER; it is null
    // when no parameter was declared for this mapping.
    String parCode = parMap == null ? null : (String) parMap.get("INVOCE_CODE");

    // remove rather than get, so the collected mapping code is taken out of tmap as it is
    // consumed.
    StringBuilder mapBuff = (StringBuilder) tmap.remove("MAPPING_CODE");
    StringBuilder buff = new StringBuilder();
    // Parameter references return here, before cls is used, since cls stays null for them.
    if(isParRef(name)) {
      // With no collected mapping code, a single "mapping" method is built around the
      // SRC_ENTITY_INVOKE entry.
      if(mapBuff == null) {
        LinkedList ml = new LinkedList();
        Object sm = tmap.get("SRC_ENTITY_INVOKE");
        ml.add(sm);
        mapBuff = sourceGenerator.getSingleMappingMethod("mapping", ml, mapBuff);
      }
      sourceGenerator.getParameterMapper(clsName, name, mapBuff, parCode, buff);
      tmap.put("SUBCLASSCODE", buff);
      return;
    }
    // When no field was resolved, a null mapper is generated under the same sub mapper class name.
    if(fieldMap == null) {
      sourceGenerator.getNullMapper(clsName, null, parCode, buff);
      tmap.put("SUBCLASSCODE", buff);
      return;
    }
     if(mapBuff == null) {
        LinkedList ml = new LinkedList();
        Object sm = tmap.get("SRC_ENTITY_INVOKE");
        ml.add(sm);
        mapBuff = sourceGenerator.getSingleMappingMethod("mapping", ml, mapBuff);
      }

    Field field = (Field) fieldMap.get("FIELD");
    String fclsName = cls.getName();
    // An inverse reference turns the field name into its method name and uses the referenced class
    // name. A forward reference branches on whether the field type is an enum.
    if (inv) {
      String fn = org.bradetia.jdict.Class.mapFieldName2MethodName(field.getName());
      sourceGenerator.getInverseObjectMapper(clsName, fn, fclsName, parCode, mapBuff, buff);
      tmap.put("SUBCLASSCODE", buff);
    }
    else {
      if (field.getType().isEnum()) {
        sourceGenerator.getEnumMapper(clsName, field, parCode, mapBuff, buff);
        tmap.put("SUBCLASSCODE", buff);
      }
      else {
        if(mapBuff == null) {
          LinkedList ml = new LinkedList();
          Object sm = tmap.get("SRC_ENTITY_INVOKE");
          ml.add(sm);
          mapBuff = sourceGenerator.getSingleMappingMethod("mapping", ml, mapBuff);
        }


        // Object mappers additionally receive the source implementation supplied by the factory.
        sourceGenerator.getObjectMapper(clsName, field, factory.getSrcImpl(), parCode, mapBuff, buff);
        tmap.put("SUBCLASSCODE", buff);
      }
    }
  }


}
