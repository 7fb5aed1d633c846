/*
 * Handles an element whose only allowed attribute is the boolean sequential. startVisit checks the
 * attributes against attrSet and reads sequential, which defaults to false when it is absent.
 * endVisit only logs, so this handler adds nothing to the shared context.
 */
package org.bradetia.mapping.generator;

import java.util.HashSet;
import java.util.Set;

import nu.xom.Attribute;
import nu.xom.Element;

import org.apache.log4j.Logger;
import org.bradetia.util.xom.ElementHandlerException;

public class MultipleAttr extends MappingElementHandlerBase {

  private final static Logger log = Logger.getLogger(MultipleAttr.class);

  protected final static Set<String> attrSet = new HashSet<String>();
  static {
    attrSet.add("sequential");
  }




  public MultipleAttr(SourceGenerator sourceGen, ElementHandlerFactory factory, String className, String packageName) {
    super(sourceGen, factory, className, packageName);
  }

  public boolean getSequential(Element element) {
    Attribute att = element.getAttribute("sequential");
    boolean sequential = false;
    // Boolean.parseBoolean ignores case and yields false for any value other than "true", so
    // "TRUE" reads as true and "yes" reads as false.
    sequential = att == null ? sequential : Boolean.parseBoolean(att.getValue());
    log.debug("\t Attribute sequential: " + sequential);
    return sequential;
  }

  @Override
  public void startVisit(Element element, Object context) throws ElementHandlerException {
    log.debug(this.getClass().getName() + ".startVisit: " + element.getLocalName());
    validate(element, attrSet);
    getSequential(element);

  }


  @Override
  public void endVisit(Element element, Object context) throws ElementHandlerException {
    log.debug(this.getClass().getName() + ".endVisit: " + element.getLocalName());

  }

}
