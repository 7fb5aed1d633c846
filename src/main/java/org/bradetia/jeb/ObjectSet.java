package org.bradetia.jeb;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import nu.xom.Attribute;
import nu.xom.Document;
import nu.xom.Element;
import nu.xom.Elements;
import nu.xom.Serializer;

import org.apache.log4j.Logger;
import org.bradetia.binding.InvalidOIDException;
import org.bradetia.binding.POID;

/**
 * A set of early-bound objects identified by their POIDs, created by an {@link ObjectSetRegistry}.
 * As XML the set is an element {@code objectset} with the attribute {@code rcid} and one element
 * {@code object} per object (see {@link GenericObject}).
 */
public class ObjectSet {
    private static final Logger log = Logger.getLogger(ObjectSet.class);

    /** How the set is used. */
    public enum OpMode {
        DEFAULT, ORIGINAL, REPLICA
    }

    /** How object versions are kept. */
    public enum VersioningModel {
        DEFAULT
    }

    private final ObjectSetRegistry registry;
    private final String implementationName;
    private String rcid;
    private final URL url;
    private final OpMode opMode;
    private final Map<POID, GenericObject> objects = new LinkedHashMap<>();
    private Set keySet = new HashSet();

    ObjectSet(ObjectSetRegistry registry, String implementationName, String rcid, URL url, OpMode opMode) {
        this.registry = registry;
        this.implementationName = implementationName;
        this.rcid = rcid;
        this.url = url;
        this.opMode = opMode;
    }

    public String getRCID() {
        return rcid;
    }

    public ObjectSetRegistry getRegistry() {
        return registry;
    }

    public OpMode getOpMode() {
        return opMode;
    }

    /** The name of the binding implementation, e.g. "TGEB". */
    public String getImplementationName() {
        return implementationName;
    }

    /** The URL the set was loaded from, or null. */
    public URL getURL() {
        return url;
    }

    /** The root objects of the set. */
    public Set getKeySet() {
        return keySet;
    }

    public void setKeySet(Set keySet) {
        this.keySet = keySet;
    }

    /** The objects that are instances of cls or of its subtypes, or whose POID names cls. */
    public List getExtent(Class cls) {
        List<GenericObject> extent = new ArrayList<>();
        for (GenericObject object : objects.values()) {
            if (cls.isInstance(object) ? object.hasType(cls) : cls.getName().equals(object.getPOID().getTypeName())) {
                extent.add(object);
            }
        }
        return extent;
    }

    /** Writes the set as XML; the stream is flushed, not closed. */
    public void save(OutputStream out) throws IOException {
        Serializer serializer = new Serializer(out, "UTF-8");
        serializer.setIndent(2);
        serializer.write(toDocument());
        serializer.flush();
    }

    /** Writes the set as XML to the URL it was loaded from. */
    public void save() throws IOException {
        if (url == null) {
            throw new IOException("object set " + rcid + " has no URL");
        }
        if ("file".equals(url.getProtocol())) {
            try (OutputStream out = Files.newOutputStream(file(url))) {
                save(out);
            }
        } else {
            URLConnection connection = url.openConnection();
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                save(out);
            }
        }
    }

    /**
     * The file of a file: URL; a relative one ("file:dir/x") is taken from the working directory,
     * as java.net.URL does.
     */
    static Path file(URL url) throws IOException {
        try {
            return Paths.get(url.toURI().getSchemeSpecificPart());
        } catch (URISyntaxException e) {
            throw new IOException("bad file URL " + url, e);
        }
    }

    /** Copies every object of this set into the target set. */
    public void replicate(ObjectSet target, String adapterId) {
        log.debug("replicating " + objects.size() + " objects of " + rcid + " to " + target.getRCID()
                + " for " + adapterId);
        target.load(toDocument());
    }

    /** Drops all objects and the set itself from its registry. */
    public void remove() {
        registry.removeSet(this);
        clear();
    }

    /** Drops all objects; the set stays usable. */
    public void clear() {
        for (GenericObject object : objects.values()) {
            object.detach();
        }
        objects.clear();
        keySet.clear();
    }

    /** Drops the set from its registry; the set and its objects stay usable. */
    public void release() {
        registry.removeSet(this);
    }

    @Override
    public String toString() {
        return rcid;
    }

    /** The object of this POID, or null. */
    GenericObject get(POID poid) {
        return objects.get(poid);
    }

    void add(GenericObject object) {
        GenericObject old = objects.put(object.getPOID(), object);
        if (old != null && old != object) {
            old.detach();
            keySet.remove(old);
        }
    }

    void remove(GenericObject object) {
        if (objects.get(object.getPOID()) == object) {
            objects.remove(object.getPOID());
        }
        keySet.remove(object);
        object.detach();
    }

    private Document toDocument() {
        Element root = new Element("objectset");
        if (rcid != null) {
            root.addAttribute(new Attribute("rcid", rcid));
        }
        for (GenericObject object : objects.values()) {
            root.appendChild(object.toXML());
        }
        return new Document(root);
    }

    /**
     * Adds the objects of a document written by {@link #save(OutputStream)}; a set without RCID
     * takes the one of the document.
     *
     * @throws JEBException if an object has an invalid POID
     */
    void load(Document document) {
        Element root = document.getRootElement();
        if (rcid == null) {
            rcid = root.getAttributeValue("rcid");
        }
        Elements elements = root.getChildElements("object");
        try {
            List<GenericObject> loaded = new ArrayList<>();
            for (int i = 0; i < elements.size(); i++) {
                loaded.add(new GenericObject(this, new POID(elements.get(i).getAttributeValue("poid"))));
            }
            for (int i = 0; i < elements.size(); i++) {
                loaded.get(i).fromXML(elements.get(i));
            }
        } catch (InvalidOIDException e) {
            throw new JEBException(e.getMessage(), e);
        }
    }
}
