package org.bradetia.jdict;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A package of the type dictionary: the classes of one XML namespace.
 */
public class Package {
    private final String name;
    private final String xmlnsPrefix;
    private final Map<String, Class> classes = new LinkedHashMap<>();

    Package(String name, String xmlnsPrefix) {
        this.name = name;
        this.xmlnsPrefix = xmlnsPrefix;
    }

    /** The dotted Java package name. */
    public String getName() {
        return name;
    }

    /** The prefix the schema binds to its target namespace, or null. */
    public String getXMLNSPrefix() {
        return xmlnsPrefix;
    }

    public Class[] getClasses() {
        return classes.values().toArray(new Class[0]);
    }

    /** The class with this simple name, or null. */
    public Class findClass(String simpleName) {
        return classes.get(simpleName);
    }

    /** Adds a class; a class of the same simple name already present is kept. */
    void addClass(Class cls) {
        classes.putIfAbsent(cls.getSimpleName(), cls);
    }
}
