/*
 * Records an operation element under its parent mapping or range. For template and concat
 * operations it also pre-generates a helper method and its invocation. startVisit parses the type,
 * ignoring case, into one of the integer constants and links the parent's mapping map to this
 * element under OPERATION. It then registers a new operation map for the element and fills it with
 * the type and, where needed, a CODE map holding CODE and INVOCE_CODE text from the source
 * generator. endVisit only logs.
 */
package org.bradetia.mapping.generator;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import nu.xom.Attribute;
import nu.xom.Element;

import org.apache.log4j.Logger;
import org.bradetia.util.xom.ElementHandlerException;

public class Operation extends MappingElementHandlerBase {

  private final static Logger log = Logger.getLogger(Operation.class);

  /**
   * Operation kinds, compared by value with ==; ASSIGN is also the fallback for missing or unknown
   * types.
   */
  protected static int ASSIGN = 0;
  protected static int CONCAT = 1;
  protected static int CREATE_INSTANCE = 2;
  protected static int TEMPLATE = 3;
    
  protected final static Set<String> attrSet = new HashSet<String>();
  static {
    attrSet.add("name");
    attrSet.add("type");
    attrSet.add("result_type");
    attrSet.add("path");
    attrSet.add("parameters");
  }

  public Operation(SourceGenerator sourceGen, ElementHandlerFactory factory, String className, String packageName) {
    super(sourceGen, factory, className, packageName);
  }

  
  public String getResultType(Element element) {
    Attribute att = element.getAttribute("result_type");
    String type = att == null ? null : att.getValue();
    log.debug("\t Attribute result_type: " + type);
    return type;
  }

  public String getName(Element element) {
    Attribute att = element.getAttribute("name");
    String name = att == null ? null : att.getValue();
    return name;
  }

  public int getType(Element element) {
    Attribute att = element.getAttribute("type");
    String typeString = att == null ? null : att.getValue();
    int type;
    // A missing type means ASSIGN. Matching ignores case, so "concat" gives CONCAT (1), and an
    // unknown value such as "copy" logs an error and also gives ASSIGN.
    if (typeString == null) {
      type = ASSIGN;

    }
    else if (typeString.toUpperCase().equals("ASSIGN")) {
      type = ASSIGN;
    }
    else if (typeString.toUpperCase().equals("CONCAT")) {
      type = CONCAT;
    }
    else if (typeString.toUpperCase().equals("CREATE_INSTANCE")) {
      type = CREATE_INSTANCE;
    }
    else if (typeString.toUpperCase().equals("TEMPLATE")) {
      type = TEMPLATE;
    }
    else {
      type = ASSIGN;
      log.error("Illegal parameter Type: " + typeString + " - use ASSIGN");
    }
    log.debug("\t Attribute type: " + typeString + "-" + type);
    return type;
  }

  public String getPath(Element element) {
    Attribute att = element.getAttribute("path");
    String path =(att == null) ? null : att.getValue();

    log.debug("\t Attribute path: " + path);
    return path;
  }

  public String getParameters(Element element) {
    Attribute att = element.getAttribute("parameters");
    String parameter = att == null ? null : att.getValue();
    log.debug("\t Attribute parameter: " + parameter);
    return parameter;
  }

    @Override
    public void startVisit(Element element, Object context) throws ElementHandlerException {
        log.debug(this.getClass().getName() + ".startVisit: " + element.getLocalName());
        validate(element, attrSet);
        String name = getName(element);
        int typ = getType(element);
        getResultType(element);
        String para = getParameters(element);
        String path = getPath(element);
        Map mappings = getCurrentMappingMap(element, context);
        Map opMap = new HashMap();

        Element parent = factory.getParent(element);
        // Operations are accepted only directly below mapping or range; any other parent logs an
        // error and returns before opMap is filled.
        if (!"mapping".equals(parent.getLocalName()) && !"range".equals(parent.getLocalName())) {
            log.error("illegal parent of operation: " + parent.getLocalName());
            return;
        }
        Map parentMap = (HashMap) mappings.get(parent);
        // The operation map is linked in only when the parent already has a mapping map; otherwise
        // opMap is still filled but never stored in mappings.
        if (parentMap != null) {
            parentMap.put("OPERATION", element);
            mappings.put(element, opMap);
        }

        opMap.put("OPERATION", typ);
        if (typ == TEMPLATE || typ == CONCAT) {
            Map attMapping = getAttributeMapping(element, context);
            // Method names are drawn against the METHOD_NAME set of the current attribute mapping,
            // such as the one ObjAttr.startVisit creates.
            Set methodNames = (HashSet) attMapping.get("METHOD_NAME");
            Map createCode = new HashMap();
            if (typ == TEMPLATE) {
                String cmName = getMethodName("call" + name, null, null, methodNames);
                // The template call target is path and name joined by a dot. For example, path
                // "util" and name "Fmt" give the target "util.Fmt" and a method name based on
                // "callFmt".
                createCode.put("CODE", sourceGenerator.getTemplate(
                        cmName, path + "." + name, false, null));
                createCode.put("INVOCE_CODE", sourceGenerator.getTemplateInvoke(cmName, false));

            }
            else if (typ == CONCAT) {
                // An unnamed concat operation uses the plain "concat" prefix for its method name.
                String cmName = name == null ?
                    getMethodName("concat", null, null, methodNames) :
                    getMethodName("concat" + name, null, null, methodNames);
                // Without parameters this returns before CODE is put, leaving only the OPERATION
                // entry in opMap.
                if(para == null) {
                    log.warn("CONCAT needs Parameters");
                    return;
                }
                // returnDelims is true, so "a,b" yields the tokens "a", "," and "b", and the
                // generator sees the separators as well as the values.
                StringTokenizer tok = new StringTokenizer(para, ",", true);
                createCode.put("CODE", sourceGenerator.getConcatMethod(cmName, tok, null));
                createCode.put("INVOCE_CODE", sourceGenerator.getConcatInvoke(cmName));

            }
            opMap.put("CODE", createCode);
        }
    }


    @Override
    public void endVisit(Element element, Object context) throws ElementHandlerException {
        log.debug(this.getClass().getName() + ".endVisit: " + element.getLocalName());

    }

}
