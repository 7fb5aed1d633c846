package org.bradetia.jdict;

/**
 * A field of a dictionary class: an XSD element or attribute.
 */
public class Field {
    private final String name;
    private final Class type;
    private final Class declaringClass;
    private final String uri;

    Field(String name, Class type, Class declaringClass, String uri) {
        this.name = name;
        this.type = type;
        this.declaringClass = declaringClass;
        this.uri = uri;
    }

    public String getName() {
        return name;
    }

    /** The field type; for a repeated element the collection class. */
    public Class getType() {
        return type;
    }

    public Class getDeclaringClass() {
        return declaringClass;
    }

    /** The XML namespace URI of the element or attribute ("" for none). */
    public String getURI() {
        return uri;
    }

    @Override
    public String toString() {
        return declaringClass.getSimpleName() + "." + name + " : " + type;
    }
}
