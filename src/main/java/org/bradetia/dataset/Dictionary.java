package org.bradetia.dataset;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.bradetia.jdict.Package;
import org.bradetia.jdict.TypeDictionary;

/**
 * The schemas known to repositories: a type dictionary, and the location each package was loaded
 * from.
 */
public class Dictionary {
    private final TypeDictionary types = new TypeDictionary();
    private final Map<Package, URI> locations = new HashMap<>();

    public Dictionary() {
    }

    /** A new empty repository of this dictionary. */
    public Repository addRepository() {
        return new Repository(this);
    }

    /** The package of this name, or null. */
    public synchronized Package findPackage(String name) {
        return types.findPackage(name);
    }

    /**
     * Loads an XSD and the schemas it imports.
     *
     * @param keepLoUpC true to keep XML names as they are, false to turn them into Java names
     * @return the package of the schema's target namespace
     * @throws ClassNotFoundException declared for callers; not thrown here
     * @throws DictionaryException    if the schema cannot be read
     */
    public Package loadSchema(URL url, boolean keepLoUpC) throws ClassNotFoundException, DictionaryException {
        try {
            return load(url.toURI(), "", keepLoUpC);
        } catch (URISyntaxException | RuntimeException e) {
            throw new DictionaryException("cannot load schema " + url + ": " + e.getMessage(), e);
        }
    }

    /** Loads an XSD with a package name prefix; failures are thrown as RuntimeException. */
    synchronized Package load(URI uri, String prefix, boolean keepLoUpC) {
        Package pkg = types.readSchema(uri, prefix, keepLoUpC);
        if (pkg != null) {
            locations.putIfAbsent(pkg, uri);
        }
        return pkg;
    }

    /** The URI the package was loaded from, or null. */
    synchronized URI getLocation(Package pkg) {
        return locations.get(pkg);
    }
}
