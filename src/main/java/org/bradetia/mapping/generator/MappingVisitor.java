/*
 * Extends ElementHandler with a callback that receives an element, a related element, its
 * MappingHandler and the shared data object.
 */
package org.bradetia.mapping.generator;

import nu.xom.Element;

import org.bradetia.util.xom.ElementHandler;
import org.bradetia.util.xom.ElementHandlerException;

public abstract interface MappingVisitor
  extends ElementHandler
{
  public abstract void visitMapping(Element element, Element related, MappingHandler handler, Object dataObject)
    throws ElementHandlerException;
}
