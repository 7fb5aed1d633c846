package org.bradetia.jdict;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import nu.xom.Builder;
import nu.xom.Element;
import nu.xom.ParsingException;

import org.apache.log4j.Logger;
import org.bradetia.jdict.xom.XmlSchemaAnalysisHandler;

/**
 * The type dictionary: packages of classes read from W3C XML Schema files. Each target namespace
 * gives a package, complex types give classes, their elements and attributes give fields. XSD
 * built-in types map to shared classes of java.lang, java.math and java.util.
 */
public class TypeDictionary {
    private static final Logger log = Logger.getLogger(XmlSchemaAnalysisHandler.class);
    private static final String XSD = "http://www.w3.org/2001/XMLSchema";
    private static final Map<String, Package> BUILT_IN_PACKAGES = new HashMap<>();
    private static final Map<String, Class> BUILT_IN_TYPES = new HashMap<>();

    static {
        for (Package pkg : new Package[] {Class.JAVA_LANG, Class.JAVA_MATH, Class.JAVA_UTIL}) {
            BUILT_IN_PACKAGES.put(pkg.getName(), pkg);
        }
        builtIn(Class.OBJECT, "anyType");
        builtIn(Class.STRING, "string normalizedString token language Name NCName NMTOKEN NMTOKENS"
                + " ID IDREF IDREFS ENTITY ENTITIES QName NOTATION anyURI anySimpleType duration"
                + " gYear gYearMonth gMonth gMonthDay gDay base64Binary hexBinary");
        builtIn(new Class(Class.JAVA_LANG, "Boolean", true, false), "boolean");
        builtIn(new Class(Class.JAVA_LANG, "Integer", true, false), "int unsignedShort");
        builtIn(new Class(Class.JAVA_LANG, "Long", true, false), "long unsignedInt");
        builtIn(new Class(Class.JAVA_LANG, "Short", true, false), "short unsignedByte");
        builtIn(new Class(Class.JAVA_LANG, "Byte", true, false), "byte");
        builtIn(new Class(Class.JAVA_LANG, "Double", true, false), "double");
        builtIn(new Class(Class.JAVA_LANG, "Float", true, false), "float");
        builtIn(new Class(Class.JAVA_MATH, "BigDecimal", true, false), "decimal");
        builtIn(new Class(Class.JAVA_MATH, "BigInteger", true, false), "integer"
                + " nonNegativeInteger nonPositiveInteger positiveInteger negativeInteger unsignedLong");
        builtIn(new Class(Class.JAVA_UTIL, "Date", true, false), "dateTime date time");
    }

    private final Map<String, Package> packages = new LinkedHashMap<>();
    private final Map<String, Package> byNamespace = new HashMap<>();
    /** schema root element -> its target namespace ("" for none) */
    private final Map<Element, String> schemaNs = new HashMap<>();
    /** schema URI -> its target namespace */
    private final Map<URI, String> loaded = new HashMap<>();
    /** "{ns}name" -> global xs:complexType or xs:simpleType */
    private final Map<String, Element> types = new HashMap<>();
    /** "{ns}name" -> global xs:element */
    private final Map<String, Element> elements = new HashMap<>();
    /** xs:complexType or enumerated xs:simpleType -> its class */
    private final Map<Element, Class> classes = new HashMap<>();
    private String packagePrefix;
    private boolean keepLoUpC;

    /** An empty dictionary. */
    public TypeDictionary() {
    }

    /**
     * Reads an XSD file and the schemas it imports or includes into the dictionary.
     *
     * @param xsd           the schema
     * @param packagePrefix the prefix of the new package names ("" for none)
     * @param keepLoUpC     true to keep XML names as they are, false to turn them into Java names
     * @return the package of the schema's target namespace
     */
    public Package readSchema(URI xsd, String packagePrefix, boolean keepLoUpC) {
        this.packagePrefix = packagePrefix;
        this.keepLoUpC = keepLoUpC;
        List<Element> schemas = new ArrayList<>();
        String ns = load(xsd.normalize(), null, schemas);
        for (Element schema : schemas) {
            for (Element child : xsChildren(schema)) {
                String name = child.getLocalName();
                if (name.equals("complexType") || name.equals("simpleType")) {
                    classOf(child, child.getAttributeValue("name"));
                } else if (name.equals("element")) {
                    elementType(child);
                }
            }
        }
        return byNamespace.get(ns);
    }

    public Package[] getPackages() {
        return packages.values().toArray(new Package[0]);
    }

    /** The package of this qualified name (also java.lang, java.math, java.util), or null. */
    public Package findPackage(String qualifiedName) {
        Package pkg = packages.get(qualifiedName);
        return pkg != null ? pkg : BUILT_IN_PACKAGES.get(qualifiedName);
    }

    /** The class of this package and simple name, or null. */
    public Class findClass(String packageName, String simpleName) {
        Package pkg = findPackage(packageName);
        return pkg == null ? null : pkg.findClass(simpleName);
    }

    public int getNoOfPackages() {
        return packages.size();
    }

    private static void builtIn(Class cls, String xsdNames) {
        for (String name : xsdNames.split(" ")) {
            BUILT_IN_TYPES.put(name, cls);
        }
    }

    /**
     * Parses a schema not read yet, makes its package, indexes its global types and elements and
     * loads its imports and includes.
     *
     * @return the target namespace of the schema
     */
    private String load(URI uri, String includingNs, List<Element> schemas) {
        if (loaded.containsKey(uri)) {
            return loaded.get(uri);
        }
        log.info("reading schema " + uri);
        Element schema;
        try {
            schema = new Builder().build(uri.toString()).getRootElement();
        } catch (ParsingException | IOException e) {
            throw new IllegalArgumentException("cannot read schema " + uri, e);
        }
        String ns = schema.getAttributeValue("targetNamespace");
        if (ns == null) {
            // an included schema without namespace takes the one of the including schema
            ns = includingNs != null ? includingNs : "";
        }
        loaded.put(uri, ns);
        schemaNs.put(schema, ns);
        schemas.add(schema);
        if (!byNamespace.containsKey(ns)) {
            addPackage(schema, ns, uri);
        }
        for (Element child : xsChildren(schema)) {
            String kind = child.getLocalName();
            String name = child.getAttributeValue("name");
            if (kind.equals("complexType") || kind.equals("simpleType")) {
                types.put(key(ns, name), child);
            } else if (kind.equals("element")) {
                elements.put(key(ns, name), child);
            } else if (kind.equals("import") || kind.equals("include")) {
                String location = child.getAttributeValue("schemaLocation");
                if (location == null) {
                    log.warn("no schemaLocation in " + kind + " of " + uri);
                } else {
                    load(uri.resolve(location), kind.equals("include") ? ns : null, schemas);
                }
            }
        }
        return ns;
    }

    /**
     * Makes the package of a namespace: the prefix, a dot and the last segment of the namespace
     * (of the file name if there is no namespace).
     */
    private void addPackage(Element schema, String ns, URI uri) {
        String last = "";
        String source = ns.isEmpty() ? uri.getPath().replaceFirst("\\.[^./]*$", "") : ns;
        for (String segment : source.split("[/:#]")) {
            if (!segment.isEmpty() && Character.isLetter(segment.charAt(0))) {
                last = segment;
            }
        }
        if (!keepLoUpC) {
            last = javaName(last, false).toLowerCase();
        }
        String name = packagePrefix.isEmpty() ? last : packagePrefix + "." + last;
        String xmlnsPrefix = null;
        for (int i = 0; i < schema.getNamespaceDeclarationCount(); i++) {
            String prefix = schema.getNamespacePrefix(i);
            if (!prefix.isEmpty() && ns.equals(schema.getNamespaceURI(prefix))) {
                xmlnsPrefix = prefix;
            }
        }
        Package pkg = packages.get(name);
        if (pkg == null) {
            pkg = new Package(name, xmlnsPrefix);
            packages.put(name, pkg);
        }
        byNamespace.put(ns, pkg);
        log.debug("namespace " + ns + " -> package " + name + ", prefix " + xmlnsPrefix);
    }

    /** The class of a type definition (global or anonymous); name names a new class. */
    private Class classOf(Element def, String name) {
        Class cls = classes.get(def);
        if (cls != null) {
            return cls;
        }
        if (def.getLocalName().equals("simpleType")) {
            return simpleClass(def, name);
        }
        cls = new Class(packageOf(def), javaName(name, true), false, false);
        cls.abstractType = "true".equals(def.getAttributeValue("abstract"));
        classes.put(def, cls);
        log.debug("class " + cls);
        addFields(cls, def, false);
        return cls;
    }

    /** An enumeration gives an enum class; any other simple type its base's Java value class. */
    private Class simpleClass(Element def, String name) {
        Element restriction = xsChild(def, "restriction");
        if (restriction == null) {
            return Class.STRING; // list or union
        }
        if (xsChild(restriction, "enumeration") != null) {
            Class cls = new Class(packageOf(def), javaName(name, true), false, true);
            classes.put(def, cls);
            log.debug("enum " + cls);
            return cls;
        }
        String base = restriction.getAttributeValue("base");
        if (base != null) {
            return typeOf(restriction, base);
        }
        Element inner = xsChild(restriction, "simpleType");
        return inner == null ? Class.STRING : classOf(inner, name);
    }

    /** The class of a type QName as written on el. */
    private Class typeOf(Element el, String qname) {
        int colon = qname.indexOf(':');
        String ns = el.getNamespaceURI(colon < 0 ? "" : qname.substring(0, colon));
        String local = qname.substring(colon + 1);
        if (XSD.equals(ns)) {
            Class cls = BUILT_IN_TYPES.get(local);
            return cls != null ? cls : Class.STRING;
        }
        Element def = types.get(key(ns, local));
        if (def == null) {
            log.warn("unknown type " + qname + ", taken as Object");
            return Class.OBJECT;
        }
        return classOf(def, local);
    }

    /** The class of an element declaration: its type, its anonymous type or Object. */
    private Class elementType(Element element) {
        String type = element.getAttributeValue("type");
        if (type != null) {
            return typeOf(element, type);
        }
        Element anonymous = xsChild(element, "complexType");
        if (anonymous == null) {
            anonymous = xsChild(element, "simpleType");
        }
        return anonymous == null ? Class.OBJECT : classOf(anonymous, element.getAttributeValue("name"));
    }

    /** Adds the fields of the content below parent; many is true inside a repeated particle. */
    private void addFields(Class cls, Element parent, boolean many) {
        for (Element child : xsChildren(parent)) {
            switch (child.getLocalName()) {
                case "sequence":
                case "choice":
                case "all":
                    addFields(cls, child, many || isRepeated(child));
                    break;
                case "complexContent":
                case "simpleContent":
                    addFields(cls, child, many);
                    break;
                case "extension":
                case "restriction":
                    // a simpleContent base is the value type, not a supertype
                    if (parent.getLocalName().equals("complexContent")) {
                        cls.setSuperclass(typeOf(child, child.getAttributeValue("base")));
                    }
                    // a complexContent restriction repeats content of its base
                    if (child.getLocalName().equals("extension")
                            || parent.getLocalName().equals("simpleContent")) {
                        addFields(cls, child, many);
                    }
                    break;
                case "element":
                    addElement(cls, child, many || isRepeated(child));
                    break;
                case "attribute":
                    addAttribute(cls, child);
                    break;
                default:
                    break;
            }
        }
    }

    private void addElement(Class cls, Element element, boolean many) {
        String name;
        String uri;
        Class type;
        String ref = element.getAttributeValue("ref");
        if (ref != null) {
            int colon = ref.indexOf(':');
            uri = element.getNamespaceURI(colon < 0 ? "" : ref.substring(0, colon));
            name = ref.substring(colon + 1);
            Element global = elements.get(key(uri, name));
            if (global == null) {
                log.warn("unknown element " + ref + " in " + cls);
                return;
            }
            type = elementType(global);
        } else {
            name = element.getAttributeValue("name");
            uri = schemaNs.get(element.getDocument().getRootElement());
            type = elementType(element);
        }
        if (many) {
            type = type.collectionOf();
        }
        cls.addField(new Field(javaName(name, false), type, cls, uri));
    }

    private void addAttribute(Class cls, Element attribute) {
        String name = attribute.getAttributeValue("name");
        if (name == null) {
            log.warn("attribute reference skipped in " + cls);
            return;
        }
        String type = attribute.getAttributeValue("type");
        Element anonymous = xsChild(attribute, "simpleType");
        Class cl = type != null ? typeOf(attribute, type)
                : anonymous != null ? classOf(anonymous, name) : Class.STRING;
        String uri = schemaNs.get(attribute.getDocument().getRootElement());
        cls.addField(new Field(javaName(name, false), cl, cls, uri));
    }

    private Package packageOf(Element def) {
        return byNamespace.get(schemaNs.get(def.getDocument().getRootElement()));
    }

    private static boolean isRepeated(Element particle) {
        String max = particle.getAttributeValue("maxOccurs");
        return max != null && (max.equals("unbounded") || Integer.parseInt(max) > 1);
    }

    private static String key(String ns, String name) {
        return "{" + ns + "}" + name;
    }

    private static List<Element> xsChildren(Element parent) {
        List<Element> list = new ArrayList<>();
        for (Element child : parent.getChildElements()) {
            if (XSD.equals(child.getNamespaceURI())) {
                list.add(child);
            }
        }
        return list;
    }

    private static Element xsChild(Element parent, String localName) {
        return parent.getFirstChildElement(localName, XSD);
    }

    /**
     * An XML name as Java name: '_', '-', '.' and other non-letters start a new word
     * ("hull_form" gives "hullForm", or "HullForm" with upper). Kept as it is with keepLoUpC.
     */
    private String javaName(String xmlName, boolean upper) {
        if (keepLoUpC) {
            return xmlName;
        }
        StringBuilder sb = new StringBuilder();
        boolean newWord = upper;
        for (char c : xmlName.toCharArray()) {
            if (Character.isLetterOrDigit(c)) {
                sb.append(newWord ? Character.toUpperCase(c) : c);
                newWord = false;
            } else {
                newWord = true;
            }
        }
        if (!upper && sb.length() > 0) {
            sb.setCharAt(0, Character.toLowerCase(sb.charAt(0)));
        }
        return sb.toString();
    }
}
