package org.bradetia.dataset;

import nu.xom.Element;

/**
 * An object of a dataset: a child element of the {@link Dataset}, named by the simple name of its
 * dictionary class, with the attribute {@code id}.
 */
public class Object extends Element implements TypedElement {
    private final org.bradetia.jdict.Class type;

    /** A deep copy of an element read from a dataset document, as an object of the class. */
    Object(org.bradetia.jdict.Class type, Element source) {
        super(source);
        this.type = type;
    }

    public String getId() {
        return getAttributeValue("id");
    }

    /** The dictionary class of this object. */
    org.bradetia.jdict.Class getType() {
        return type;
    }
}
