/*
 * Holds one object's state in plain collections, joins its set in the constructor and leaves it
 * through detach, which the set calls on removal or replacement. toXML writes the state as an
 * object element, referring to other objects only by full POID, and fromXML reads it back,
 * resolving each reference first in the own set and then across the registry. ObjectSet.load
 * creates every object of a document before calling fromXML on any, so references between objects
 * of one document resolve whatever their order.
 */
package org.bradetia.jeb;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import nu.xom.Attribute;
import nu.xom.Element;
import nu.xom.Elements;

import org.apache.log4j.Logger;
import org.bradetia.binding.BoundObjectInstance;
import org.bradetia.binding.InvalidOIDException;
import org.bradetia.binding.ObjectInstance;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.InformationObject;
import org.bradetia.binding.erm.Instance;
import org.bradetia.binding.erm.KeyValue;

/**
 * The generic early-bound object: an ERM information object or, when its POID names the type
 * {@link KeyValue}, a key/value pair. Creator, description, common name, key and value are the
 * simple attributes of these names. Objects are ordered by the full ids of their POIDs.
 */
public final class GenericObject implements EarlyBoundObject, InformationObject, KeyValue, ObjectInstance {
    private static final Logger log = Logger.getLogger(GenericObject.class);

    private final POID poid;
    private POID basePOID;
    /**
     * Null once the set has dropped this object; setSimpleAttribute then throws and remove does
     * nothing.
     */
    private ObjectSet objectSet;
    /**
     * Insertion order is kept, so toXML writes attributes in the order first set; setting an
     * existing name again keeps its place.
     */
    private final Map<String, String> simpleAttributes = new LinkedHashMap<>();
    private final Map<String, List> listAttributes = new LinkedHashMap<>();
    /**
     * Not final, because setContributors swaps in a fresh copy.
     */
    private List<String> contributors = new ArrayList<>();
    private final List<InformationObject> parents = new ArrayList<>();
    /**
     * A target added twice is kept once, as far as the targets' equals tells them apart, and toXML
     * writes them in insertion order.
     */
    private final Set<Instance> targets = new LinkedHashSet<>();

    /** Creates an object and adds it to the set, replacing an object of the same POID. */
    public GenericObject(ObjectSet objectSet, POID poid) {
        // poid must be assigned before the add below, since the set keys the object by getPOID();
        // any older object of the same POID is detached there.
        this.poid = poid;
        this.objectSet = objectSet;
        objectSet.add(this);
    }

    @Override
    public POID getPOID() {
        return poid;
    }

    @Override
    public ObjectSet getObjectSet() {
        return objectSet;
    }

    @Override
    public POID getBaseObjectPOID() {
        return basePOID;
    }

    @Override
    public boolean isExtended() {
        return basePOID != null;
    }

    @Override
    public void setSimpleAttribute(String name, String value) throws ObjectNotLoadedException {
        // Only this path checks; setCreator, setKey and setValue write through set even on a
        // detached object.
        if (objectSet == null) {
            throw new ObjectNotLoadedException("object " + poid + " is in no object set");
        }
        set(name, value);
    }

    @Override
    public List getListAttribute(String name) {
        return listAttributes.get(name);
    }

    @Override
    public void setListAttribute(String name, List values) {
        if (values == null) {
            listAttributes.remove(name);
        } else {
            // Stored as a copy, so later changes to the caller's list don't reach this object.
            listAttributes.put(name, new ArrayList(values));
        }
    }

    @Override
    public String getVersion() {
        return poid.getVersion();
    }

    @Override
    public String getCreator() {
        return simpleAttributes.get("creator");
    }

    @Override
    public void setCreator(String creator) {
        set("creator", creator);
    }

    @Override
    public String getDescription() {
        return simpleAttributes.get("description");
    }

    @Override
    public String getCommonName() {
        return simpleAttributes.get("commonName");
    }

    @Override
    public String getKey() {
        return simpleAttributes.get("key");
    }

    @Override
    public void setKey(String key) {
        set("key", key);
    }

    @Override
    public String getValue() {
        return simpleAttributes.get("value");
    }

    @Override
    public void setValue(String value) {
        set("value", value);
    }

    @Override
    public List<InformationObject> getParents() {
        return parents;
    }

    @Override
    public Set<Instance> getTargets() {
        return targets;
    }

    @Override
    public List<String> getContributors() {
        return contributors;
    }

    @Override
    public void setContributors(List<String> contributors) {
        // Null gives an empty list, so toXML and fromXML can always iterate and append.
        this.contributors = contributors == null ? new ArrayList<>() : new ArrayList<>(contributors);
    }

    @Override
    public void remove() {
        if (objectSet != null) {
            // The set detaches this object, so a second call finds objectSet null and does
            // nothing.
            objectSet.remove(this);
        }
    }

    @Override
    public int compareTo(ObjectInstance other) {
        // other must be a BoundObjectInstance or the cast throws; the full ID strings are compared
        // in String order.
        return poid.getFullID().compareTo(((BoundObjectInstance) other).getPOID().getFullID());
    }

    @Override
    public String toString() {
        return poid.toString();
    }

    /** Called by the set when it drops this object. */
    void detach() {
        objectSet = null;
    }

    /**
     * False if cls is one of the ERM types this object does not stand for: it is a
     * {@link KeyValue} if its POID names that type, otherwise an {@link InformationObject}.
     */
    boolean hasType(Class<?> cls) {
        boolean keyValue = KeyValue.class.getName().equals(poid.getTypeName());
        // For a POID type name equal to KeyValue's class name, hasType(KeyValue.class) is true and
        // hasType(InformationObject.class) false; for any other type name these two swap, and
        // every other class gives true.
        return cls == KeyValue.class ? keyValue : cls != InformationObject.class || !keyValue;
    }

    private void set(String name, String value) {
        // Removing on null keeps null values out of the map, so toXML never writes a null text.
        if (value == null) {
            simpleAttributes.remove(name);
        } else {
            simpleAttributes.put(name, value);
        }
    }

    /** The XML element of this object; references are written as POIDs. */
    Element toXML() {
        // Child order is fixed: attributes, lists, contributors, parents, then targets; fromXML
        // accepts them in any order.
        Element object = new Element("object");
        object.addAttribute(new Attribute("poid", poid.getFullID()));
        if (basePOID != null) {
            object.addAttribute(new Attribute("base", basePOID.getFullID()));
        }
        for (Map.Entry<String, String> attr : simpleAttributes.entrySet()) {
            Element attribute = named("attribute", attr.getKey());
            attribute.appendChild(attr.getValue());
            object.appendChild(attribute);
        }
        for (Map.Entry<String, List> attr : listAttributes.entrySet()) {
            Element list = named("list", attr.getKey());
            for (Object item : attr.getValue()) {
                // Bound objects become references; any other item is written as String.valueOf
                // text, so an Integer 5 is read back as the String "5".
                if (item instanceof BoundObjectInstance) {
                    list.appendChild(ref("ref", (BoundObjectInstance) item));
                } else {
                    Element value = new Element("value");
                    value.appendChild(String.valueOf(item));
                    list.appendChild(value);
                }
            }
            object.appendChild(list);
        }
        for (String contributor : contributors) {
            Element element = new Element("contributor");
            element.appendChild(contributor);
            object.appendChild(element);
        }
        for (InformationObject parent : parents) {
            object.appendChild(ref("parent", parent));
        }
        for (Instance target : targets) {
            object.appendChild(ref("target", target));
        }
        return object;
    }

    /**
     * Reads the content of an object element written by {@link #toXML()}. References are
     * resolved in the set and then in its registry; unknown ones are dropped with a warning.
     */
    void fromXML(Element object) throws InvalidOIDException {
        String base = object.getAttributeValue("base");
        // No base attribute clears basePOID; a malformed one throws InvalidOIDException out of
        // this method.
        basePOID = base == null ? null : new POID(base);
        Elements children = object.getChildElements();
        for (int i = 0; i < children.size(); i++) {
            Element child = children.get(i);
            switch (child.getLocalName()) {
                case "attribute":
                    set(child.getAttributeValue("name"), child.getValue());
                    break;
                case "list":
                    List<Object> values = new ArrayList<>();
                    Elements items = child.getChildElements();
                    for (int j = 0; j < items.size(); j++) {
                        Element item = items.get(j);
                        // Refs that resolve to null are dropped from the list instead of being
                        // kept as null entries.
                        Object value = item.getLocalName().equals("ref") ? resolve(item) : item.getValue();
                        if (value != null) {
                            values.add(value);
                        }
                    }
                    // A second list element of the same name replaces the first one's values.
                    listAttributes.put(child.getAttributeValue("name"), values);
                    break;
                case "contributor":
                    // Appended, not replaced, so reading into an object that already has
                    // contributors adds to them.
                    contributors.add(child.getValue());
                    break;
                case "parent":
                    Object parent = resolve(child);
                    // A resolved object that is not an InformationObject is skipped without a
                    // warning; only a failed lookup warns, in resolve.
                    if (parent instanceof InformationObject) {
                        parents.add((InformationObject) parent);
                    }
                    break;
                case "target":
                    Object target = resolve(child);
                    if (target instanceof Instance) {
                        targets.add((Instance) target);
                    }
                    break;
                default:
                    // Unknown elements are skipped so the rest of the object still loads.
                    log.warn("unknown element " + child.getLocalName() + " in object " + poid);
                    break;
            }
        }
    }

    private BoundObjectInstance resolve(Element reference) throws InvalidOIDException {
        POID ref = new POID(reference.getAttributeValue("poid"));
        // Needs objectSet set; the own set is tried first, then lookup walks the registry's sets
        // in order, which may include this set again.
        BoundObjectInstance found = objectSet.get(ref);
        if (found == null) {
            found = objectSet.getRegistry().lookup(ref);
        }
        if (found == null) {
            log.warn("object " + poid + ": reference to unknown object " + ref + " dropped");
        }
        return found;
    }

    private static Element named(String elementName, String name) {
        Element element = new Element(elementName);
        element.addAttribute(new Attribute("name", name));
        return element;
    }

    private static Element ref(String elementName, BoundObjectInstance target) {
        Element element = new Element(elementName);
        // Only the full ID is written, so reading needs the target to exist in the set or its
        // registry.
        element.addAttribute(new Attribute("poid", target.getPOID().getFullID()));
        return element;
    }
}
