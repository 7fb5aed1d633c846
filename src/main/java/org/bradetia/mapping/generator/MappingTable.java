/*
 * Drives generation of the base mapper class for a whole mapping table. startVisit seeds the
 * shared context map with the collections that later handlers fill: generated class names, the
 * source entity stack, global parameters, imports, parameter and mapper name maps, and the
 * INVOKE_CLASS list. endVisit runs after the nested handlers have filled those collections. It
 * drains INVOKE_CLASS into source type declarations and invoke code, then writes one mapper class.
 * endVisit casts the seeded entries without null checks, so startVisit must run first on the same
 * context Map.
 */
package org.bradetia.mapping.generator;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import nu.xom.Element;

import org.apache.log4j.Logger;
import org.bradetia.util.StringHelper;
import org.bradetia.util.conv.NameMapper;
import org.bradetia.util.xom.ElementHandlerException;

public class MappingTable extends MappingElementHandlerBase {

  private final static Logger log = Logger.getLogger(MappingTable.class);

  protected final static Set<String> attrSet = new HashSet<String>();

  public MappingTable(SourceGenerator sourceGen, ElementHandlerFactory factory, String className, String packageName) {
    super(sourceGen, factory, className, packageName);
  }
    
  // initialise the shared context used while generating the mapper classes
  public void startVisit(Element element, Object context) throws ElementHandlerException {
    log.debug(this.getClass().getName() + ".startVisit: " + element.getLocalName());
    validate(element, attrSet);
    String mapperName = getBaseMapperName();
    Map map = (Map) context;
    log.info("BaseMapperName: " + mapperName);
    Set<String> names = new HashSet<String>();
    // Seeding the set with the base mapper name records it among the generated class names before
    // any sub mapper is named.
    names.add(mapperName);
    map.put("GEN_CLS_NAMES", names);
    log.debug("Initialising src_entity stack");
    Stack srcEntityStack = new Stack();
    map.put("SOURCE_ENTITY_STACK", srcEntityStack);
    Map globalParams = new HashMap();
    map.put("GLOBAL_PARAMETERS", globalParams);
    map.put("IMPORTS", new HashSet());
    map.put("PAR_MAP", new HashMap());
    map.put("MAPPER_NAME", new HashMap());
    map.put("INVOKE_CLASS", new LinkedList());
  }

  public void endVisit(Element element, Object context) throws ElementHandlerException {
    log.debug(this.getClass().getName() + ".endVisit: " + element.getLocalName());
    Map map = (Map) context;
    Stack srcEntityStack = (Stack) map.get("SOURCE_ENTITY_STACK");
    log.info("src_entity stack size = " + srcEntityStack.size() + ": " + srcEntityStack);

    LinkedList srcEntityClasses = (LinkedList) map.get("INVOKE_CLASS");
    Map mapper = (Map) map.get("MAPPER_NAME");
    StringBuilder srcObjTypes = new StringBuilder();
    StringBuilder invoke = new StringBuilder();
    // Each INVOKE_CLASS entry is a key into the context whose value is a map holding CLASS and
    // CLASS_NAME. removeFirst keeps the list order and leaves the list empty afterwards.
    while (!srcEntityClasses.isEmpty()) {
      Map srcEntityMap = (Map) map.get(srcEntityClasses.removeFirst());
      String mapperName = (String) srcEntityMap.get("CLASS_NAME");
      org.bradetia.jdict.Class cls = (org.bradetia.jdict.Class) srcEntityMap.get("CLASS");
      String srcClassName = cls == null ? null : cls.getName();
      // An entry with no resolved class contributes nothing. An entry with a class but an empty
      // mapper name still declares its source type but gets no invoke code.
      if (srcClassName == null) {
        continue;
      }
      sourceGenerator.addSrcObjTypes(srcClassName, srcObjTypes);
      if (StringHelper.isNullOrEmpty(mapperName)) {
        continue;
      }
      sourceGenerator.addMainSrcEntityCode(srcClassName, mapperName, invoke);

    }

    // write code
    String mapperName = getBaseMapperName();
    StringBuilder code = sourceGenerator.createBaseMapper(packageName, mapperName, srcObjTypes, invoke, "");
    writeMapperClass(mapperName, code);
  }

  public String getBaseMapperName() {
    // A null or empty package falls back to the fixed name "BaseMapper".
    if (packageName == null || packageName.length() < 1) {
      log.error("packageName is not specified, using BaseMapper");
      return "BaseMapper";
    } else {
      // Only the last package segment is used: for "a.b.orders" pos is 3 and name is "orders".
      // With no dot pos is -1 and the whole package name is kept. The segment is then converted by
      // NameMapper and suffixed with "Mapper".
      int pos = packageName.lastIndexOf('.');
      String name = packageName.substring(pos + 1);
      String rname = NameMapper.odbcToXmlFirstUpperCase(NameMapper.xmlToJava(name));
      return rname + "Mapper";
    }

  }
    
}
