/*
 * Extends the element handler contract with a callback receiving an element, a parameter element,
 * its Parameter handler and the context.
 */
package org.bradetia.mapping.generator;

import nu.xom.Element;

import org.bradetia.util.xom.ElementHandler;
import org.bradetia.util.xom.ElementHandlerException;

public interface MappingElementHandler extends ElementHandler {

    public void handleParameter(Element el, Element parEl, Parameter parHandler, Object context) throws ElementHandlerException;
}
