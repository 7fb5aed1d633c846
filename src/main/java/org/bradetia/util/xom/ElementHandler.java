package org.bradetia.util.xom;

import nu.xom.Element;

/**
 * Handles the elements met by a {@link TreeWalker}.
 */
public interface ElementHandler {

    /**
     * Called for an element before its child elements.
     *
     * @param el  the element
     * @param ctx the context object given to the walker
     */
    void startVisit(Element el, Object ctx) throws ElementHandlerException;

    /**
     * Called for an element after its child elements.
     *
     * @param el  the element
     * @param ctx the context object given to the walker
     */
    void endVisit(Element el, Object ctx) throws ElementHandlerException;
}
