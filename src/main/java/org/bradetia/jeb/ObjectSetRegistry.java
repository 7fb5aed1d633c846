package org.bradetia.jeb;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nu.xom.Builder;
import nu.xom.Document;
import nu.xom.ParsingException;

import org.bradetia.binding.BoundObjectInstance;
import org.bradetia.binding.POID;

/**
 * A named registry of object sets. The sets are made by the binding implementations "TGEB" and
 * "OSEB", which both hold {@link GenericObject}s and read and write the same XML. A registry
 * whose last set is removed is forgotten by name.
 */
public class ObjectSetRegistry {
    private static final Map<String, ObjectSetRegistry> REGISTRIES = new HashMap<>();
    private static final String[] IMPLEMENTATIONS = {"TGEB", "OSEB"};

    private final String name;
    private final List<ObjectSet> sets = new ArrayList<>();

    private ObjectSetRegistry(String name) {
        this.name = name;
    }

    /** The registry of this name, created when not known. */
    public static synchronized ObjectSetRegistry getInstance(String name) {
        return REGISTRIES.computeIfAbsent(name, ObjectSetRegistry::new);
    }

    /**
     * A new empty object set.
     *
     * @param implName the binding implementation
     * @param rcid     the RCID of the set
     * @param options  not used
     * @throws NoSuchImplementationException if the implementation is not known
     */
    public ObjectSet getInstance(String implName, String rcid, ObjectSet.OpMode opMode,
            ObjectSet.VersioningModel versioningModel, Map options) throws IOException {
        return newSet(implName, rcid, null, opMode);
    }

    /**
     * An object set loaded from the XML at a URL; a null URL, or a file: URL whose file does not
     * exist yet, gives an empty set.
     *
     * @throws NoSuchImplementationException if the implementation is not known
     */
    public ObjectSet getInstance(String implName, URL source, ObjectSet.OpMode opMode,
            ObjectSet.VersioningModel versioningModel, Map options) throws IOException {
        ObjectSet set = newSet(implName, null, source, opMode);
        if (source != null && !("file".equals(source.getProtocol()) && Files.notExists(ObjectSet.file(source)))) {
            try (InputStream in = source.openStream()) {
                set.load(new Builder().build(in));
            } catch (ParsingException | RuntimeException e) {
                set.remove();
                throw new IOException("cannot load object set " + source + ": " + e.getMessage(), e);
            } catch (IOException e) {
                set.remove();
                throw e;
            }
        }
        return set;
    }

    /**
     * An object set loaded from XML read from a reader.
     *
     * @throws NoSuchImplementationException if the implementation is not known
     */
    public ObjectSet getInstance(String implName, Reader source, ObjectSet.OpMode opMode,
            ObjectSet.VersioningModel versioningModel, Map options) throws IOException {
        ObjectSet set = newSet(implName, null, null, opMode);
        try {
            set.load(new Builder().build(source));
        } catch (ParsingException | RuntimeException e) {
            set.remove();
            throw new IOException("cannot load object set: " + e.getMessage(), e);
        } catch (IOException e) {
            set.remove();
            throw e;
        }
        return set;
    }

    /** The object of this POID in any set of the registry, or null. */
    public synchronized BoundObjectInstance lookup(POID poid) {
        for (ObjectSet set : sets) {
            BoundObjectInstance object = set.get(poid);
            if (object != null) {
                return object;
            }
        }
        return null;
    }

    /** The objects of the set whose POID names exactly the class cls. */
    public List getExtentExactType(Class cls, ObjectSet set) {
        List<Object> extent = new ArrayList<>();
        for (Object object : set.getExtent(cls)) {
            if (cls.getName().equals(((BoundObjectInstance) object).getPOID().getTypeName())) {
                extent.add(object);
            }
        }
        return extent;
    }

    synchronized void removeSet(ObjectSet set) {
        sets.remove(set);
        if (sets.isEmpty()) {
            synchronized (ObjectSetRegistry.class) {
                REGISTRIES.remove(name, this);
            }
        }
    }

    private synchronized ObjectSet newSet(String implName, String rcid, URL url, ObjectSet.OpMode opMode) {
        for (String implementation : IMPLEMENTATIONS) {
            if (implementation.equals(implName)) {
                ObjectSet set = new ObjectSet(this, implName, rcid, url, opMode);
                sets.add(set);
                return set;
            }
        }
        throw new NoSuchImplementationException("no binding implementation " + implName);
    }
}
