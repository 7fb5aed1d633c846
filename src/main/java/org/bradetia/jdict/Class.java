package org.bradetia.jdict;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A class of the type dictionary: a complex type, an enumeration, a simple (Java value) type or
 * a collection of another class.
 */
public class Class {
    static final Package JAVA_LANG = new Package("java.lang", null);
    static final Package JAVA_MATH = new Package("java.math", null);
    static final Package JAVA_UTIL = new Package("java.util", null);

    /** The entry for java.lang.Object (xs:anyType). */
    public static final Class OBJECT = new Class(JAVA_LANG, "Object", false, false);
    /** The entry for java.lang.String. */
    public static final Class STRING = new Class(JAVA_LANG, "String", true, false);

    private final Package pkg;
    private final String simpleName;
    private final boolean simpleType;
    private final boolean enumeration;
    private final Class componentType;
    /** An abstract complex type: it is no implementor. */
    boolean abstractType;
    private Class superclass;
    private final List<Class> subclasses = new ArrayList<>();
    private final Map<String, Field> fields = new LinkedHashMap<>();
    private Class collectionType;
    private final Collection<Object> extent = new ArrayList<>();

    /** Creates a class and adds it to its package. */
    Class(Package pkg, String simpleName, boolean simpleType, boolean enumeration) {
        this.pkg = pkg;
        this.simpleName = simpleName;
        this.simpleType = simpleType;
        this.enumeration = enumeration;
        this.componentType = null;
        pkg.addClass(this);
    }

    /** Creates the collection class of a component class; it is in no package's class list. */
    private Class(Class componentType) {
        this.pkg = JAVA_UTIL;
        this.simpleName = "List";
        this.simpleType = false;
        this.enumeration = false;
        this.componentType = componentType;
    }

    public String getSimpleName() {
        return simpleName;
    }

    /** The qualified name. */
    public String getName() {
        return pkg.getName() + "." + simpleName;
    }

    public Package getPackage() {
        return pkg;
    }

    /** True for a Java value type (XSD built-in or simple type without enumeration). */
    public boolean isSimpleType() {
        return simpleType;
    }

    /** True for a simple type with enumeration facets. */
    public boolean isEnum() {
        return enumeration;
    }

    /** Always false: the XSD reader makes no arrays. */
    public boolean isArray() {
        return false;
    }

    /** True for the class of a repeated element. */
    public boolean isCollection() {
        return componentType != null;
    }

    /** Always false: the XSD reader makes no maps. */
    public boolean isMap() {
        return false;
    }

    /** The element type of a collection, otherwise null. */
    public Class getComponentType() {
        return componentType;
    }

    /** The declared fields. */
    public Field[] getFields() {
        return fields.values().toArray(new Field[0]);
    }

    /** The fields of all supertypes, then the declared ones. */
    public List<Field> getInheritedFields() {
        List<Field> all = superclass == null ? new ArrayList<>() : superclass.getInheritedFields();
        all.addAll(fields.values());
        return all;
    }

    /** The declared field of this name, or null. */
    public Field findField(String name) {
        return fields.get(name);
    }

    /** The field of this name declared here or in a supertype, or null. */
    public Field findInheritedField(String name) {
        Field field = fields.get(name);
        return field != null || superclass == null ? field : superclass.findInheritedField(name);
    }

    /** This class and all its subtypes, transitively, that are not abstract. */
    public Set<Class> getAllImplementors() {
        Set<Class> all = new LinkedHashSet<>();
        if (!abstractType) {
            all.add(this);
        }
        for (Class sub : subclasses) {
            all.addAll(sub.getAllImplementors());
        }
        return all;
    }

    /**
     * The instances of this class in the loaded datasets. The collection is live: the dataset
     * repository adds and removes the instances.
     */
    public Collection<Object> getExtent() {
        return extent;
    }

    /** Field name to accessor suffix: the first letter upper-cased. */
    public static String mapFieldName2MethodName(String fieldName) {
        if (fieldName.isEmpty()) {
            return fieldName;
        }
        return Character.toUpperCase(fieldName.charAt(0)) + fieldName.substring(1);
    }

    void setSuperclass(Class superclass) {
        this.superclass = superclass;
        superclass.subclasses.add(this);
    }

    void addField(Field field) {
        fields.put(field.getName(), field);
    }

    /** The collection class whose component is this class. */
    Class collectionOf() {
        if (collectionType == null) {
            collectionType = new Class(this);
        }
        return collectionType;
    }

    @Override
    public String toString() {
        return componentType == null ? getName() : getName() + "<" + componentType + ">";
    }
}
