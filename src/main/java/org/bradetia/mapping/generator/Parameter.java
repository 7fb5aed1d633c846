/*
 * Registers a named parameter on its parent element and builds the code that initialises it.
 * endVisit does the work: the scope attribute selects the context's global parameter map, or the
 * current source entity's local or inherited map, together with the matching init code. The
 * parameter name is mapped to the parent's entity map, which gets a PARAMETER entry holding
 * INVOCE_CODE and PAR_NAME. ObjAttr.endVisit later reads that entry as its parameter code.
 * startVisit only validates the attributes and parses scope.
 */
package org.bradetia.mapping.generator;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import nu.xom.Attribute;
import nu.xom.Element;

import org.apache.log4j.Logger;
import org.bradetia.util.xom.ElementHandlerException;

public class Parameter extends MappingElementHandlerBase {
  
  private final static Logger log = Logger.getLogger(Parameter.class);

  /**
   * Scope kinds, compared with ==; GLOBAL is both the default and the fallback.
   */
  protected static int GLOBAL = 0;
  protected static int INHERITED = 1;
  protected static int LOCAL = 2;
    

  protected final static Set<String> attrSet = new HashSet<String>(3);
  static {
    attrSet.add("name");
    attrSet.add("scope");
    attrSet.add("type");
  }

  public Parameter(SourceGenerator sourceGen, ElementHandlerFactory factory, String className, String packageName) {
    super(sourceGen, factory, className, packageName);
  }

  
  public String getName(Element element) {
    Attribute att = element.getAttribute("name");
    String name = att == null ? null : att.getValue();
    log.debug("\t Attribute name: " + name);
    return name;
  }

  public int getScope(Element element) {
    Attribute att = element.getAttribute("scope");
    String typeString = att == null ? null : att.getValue();
    int type;
    // A missing scope means GLOBAL. Matching ignores case, and an unknown value such as "session"
    // logs an error and still returns GLOBAL.
    if (typeString == null) {
      type = GLOBAL;

    }
    else if (typeString.toUpperCase().equals("INHERITED")) {
      type = INHERITED;
    }
    else if (typeString.toUpperCase().equals("LOCAL")) {
      type = LOCAL;
    }
    else if (typeString.toUpperCase().equals("GLOBAL")) {
      type = GLOBAL;
    }
    else {
      type = GLOBAL;
      log.error("Illegal parameter Type: " + typeString + " - assuming GLOBAL");
    }
    log.debug("\t Attribute type: " + typeString + "-" + type);
    return type;
  }

  public String getType(Element element) {
    Attribute att = element.getAttribute("type");
    String type = att == null ? null : att.getValue();
    log.debug("\t Attribute type: " + type);
    return type;
  }


  public void startVisit(Element element, Object context)
    throws ElementHandlerException {
    log.debug(this.getClass().getName() + ".startVisit: " + element.getLocalName());
    validate(element, attrSet);
    getScope(element);

  }//startVisit

  public void endVisit(Element element, Object context)
    throws ElementHandlerException {
        log.debug(this.getClass().getName() + ".endVisit: " + element.getLocalName());
        Element parent = factory.getParent(element);
        factory.getHandler(parent);
        int scope = getScope(element);
        String name = getName(element);
        // A parameter without a name is dropped with an error before any map is touched.
        if(name == null || name.length() < 1) {
            log.error("Parameter NAME missing");
            return;
        }
        String type = getType(element);
        Map contMap = (Map) context;
        Element sel = getCurrentSourceEntity(context);
        Map selMap = (HashMap) contMap.get(sel);
        Map globalMap = (HashMap) contMap.get("GLOBAL_PARAMETERS");
        // selMap is the current source entity's map and must already hold LOCAL_PARAMETERS and
        // INHERITED_PARAMETERS; GLOBAL_PARAMETERS is the map MappingTable.startVisit created.
        Map localMap = (HashMap) selMap.get("LOCAL_PARAMETERS");
        Map inheritedMap = (HashMap) selMap.get("INHERITED_PARAMETERS");

        Map parameterMap;
        String setCode;
        if (scope == GLOBAL) {
            parameterMap = globalMap;
            setCode = sourceGenerator.getGlobalParameterInit(name);
        }
        else if(scope == LOCAL) {
            parameterMap = localMap;
            setCode = sourceGenerator.getLocalParameterInit(name);
        }
        else {
            parameterMap = inheritedMap;
            setCode = sourceGenerator.getInheritedParameterInit(name);
        }
        String vName = name;
        Map entityMap;
        // Under a source_entity the entity map is the context entry for that element; under any
        // other parent it is the parent's entry in the current mapping map.
        if ("source_entity".equals(parent.getLocalName())) {
            entityMap = (Map) contMap.get(parent);
            // A MAPPER_REF parameter directly under source_entity only records the parent element
            // under "@" plus its name, such as "@orders", and returns without registering a
            // parameter.
            if ("MAPPER_REF".equals(type)) {
                contMap.put("@"+name, parent);
                log.debug("defining a mapper reference to " + parent.getLocalName());
                return;
            }
        }
        else {
            entityMap = getCurrentMappingMap(element, context);
            entityMap = (HashMap) entityMap.get(parent);
        }

        // HashMap.put replaces earlier values, so a repeated name in the same scope, or a second
        // parameter on the same entity, overwrites the previous entry and the last one wins.
        parameterMap.put(vName, entityMap);
        Map pmap = new HashMap();
        pmap.put("INVOCE_CODE", setCode);
        pmap.put("PAR_NAME", vName);

        entityMap.put("PARAMETER", pmap);

  }//endVisit

}
