package org.bradetia.util.xom;

import nu.xom.Element;
import nu.xom.Elements;

/**
 * Walks an element tree depth-first: for each element, starting with the root, the handler's
 * <code>startVisit</code>, then the child elements in document order, then its
 * <code>endVisit</code>. Every call gets the same context object.
 */
public class TreeWalker {

    private final Element root;

    private final ElementHandler handler;

    private final Object ctx;

    /**
     * @param root    the element to start at
     * @param handler the handler of all elements
     * @param ctx     the context object handed to every call
     */
    public TreeWalker(Element root, ElementHandler handler, Object ctx) {
        this.root = root;
        this.handler = handler;
        this.ctx = ctx;
    }

    /** Walks the tree. */
    public void walk() {
        walk(root);
    }

    private void walk(Element el) {
        handler.startVisit(el, ctx);
        Elements children = el.getChildElements();
        for (int i = 0; i < children.size(); i++) {
            walk(children.get(i));
        }
        handler.endVisit(el, ctx);
    }
}
