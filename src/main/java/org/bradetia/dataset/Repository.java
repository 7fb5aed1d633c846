package org.bradetia.dataset;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import nu.xom.Builder;
import nu.xom.Element;
import nu.xom.Elements;
import nu.xom.ParsingException;

import org.apache.log4j.Logger;
import org.bradetia.jdict.Package;

/**
 * A repository of datasets whose classes are in the packages of a {@link Dictionary}. The objects
 * of the datasets are kept in the extents of their dictionary classes.
 */
public class Repository {
    private static final Logger log = Logger.getLogger(Repository.class);

    private final Dictionary dictionary;
    private final List<Dataset> datasets = new ArrayList<>();
    private boolean autoload;

    public Repository(Dictionary dictionary) {
        this.dictionary = dictionary;
    }

    public Dictionary getDictionary() {
        return dictionary;
    }

    /**
     * Whether importData loads the schema of a dataset that is not in the dictionary from the
     * dataset's schemaLocation (with the XML names kept as they are).
     */
    public void autoloadSchema(boolean autoload) {
        this.autoload = autoload;
    }

    /** A copy of the list of datasets. */
    public Collection getDatasets() {
        return new ArrayList<>(datasets);
    }

    /** A new empty dataset of the package. */
    public Dataset addDataset(Package pkg, String id) {
        URI location = dictionary.getLocation(pkg);
        Dataset dataset = new Dataset(pkg, id, pkg.getName(), location == null ? null : location.toString());
        datasets.add(dataset);
        return dataset;
    }

    /**
     * Removes a dataset and its objects from the class extents.
     *
     * @throws RepositoryException if the dataset is not in this repository
     */
    public void removeDataset(Dataset dataset) throws RepositoryException {
        if (!datasets.remove(dataset)) {
            throw new RepositoryException("dataset " + dataset.getId() + " is not in this repository");
        }
        Map<org.bradetia.jdict.Class, Set<Object>> byClass = new HashMap<>();
        Elements children = dataset.getChildElements();
        for (int i = 0; i < children.size(); i++) {
            if (children.get(i) instanceof Object) {
                Object object = (Object) children.get(i);
                byClass.computeIfAbsent(object.getType(), c -> new HashSet<>()).add(object);
            }
        }
        for (Map.Entry<org.bradetia.jdict.Class, Set<Object>> entry : byClass.entrySet()) {
            entry.getKey().getExtent().removeAll(entry.getValue());
        }
    }

    /** The objects of exactly this class in the datasets of this repository. */
    public List getExtent(org.bradetia.jdict.Class cls) {
        List<TypedElement> extent = new ArrayList<>();
        for (java.lang.Object element : cls.getExtent()) {
            if (element instanceof Object && datasets.contains(((Object) element).getParent())) {
                extent.add((Object) element);
            }
        }
        return extent;
    }

    /**
     * Adds the dataset of an XML document, plain or gzip-compressed. A relative URI is taken
     * from the working directory. Failures are thrown as UncheckedIOException (reading) or
     * IllegalArgumentException (content).
     */
    public void importData(URI uri) {
        uri = new File("").toURI().resolve(uri);
        try (InputStream in = new BufferedInputStream(uri.toURL().openStream())) {
            in.mark(2);
            boolean gzip = in.read() == 0x1f && in.read() == 0x8b;
            in.reset();
            Element root = new Builder().build(gzip ? new GZIPInputStream(in) : in, uri.toString()).getRootElement();
            addDataset(root, uri);
        } catch (IOException e) {
            throw new UncheckedIOException("cannot read dataset " + uri + ": " + e.getMessage(), e);
        } catch (ParsingException e) {
            throw new IllegalArgumentException("cannot parse dataset " + uri + ": " + e.getMessage(), e);
        }
    }

    /** Adds the dataset of the file of this name; source tells where the name comes from. */
    public void importData(String fileName, String source) {
        log.debug("importing " + fileName + " from " + source);
        importData(new File(fileName).toURI());
    }

    private void addDataset(Element root, URI uri) {
        String schemaId = root.getAttributeValue("schema");
        String location = root.getAttributeValue("schemaLocation");
        URI schemaURI = location == null ? null : uri.resolve(location);
        Package pkg = schemaId == null ? null : dictionary.findPackage(schemaId);
        if (pkg == null && autoload && schemaURI != null) {
            int dot = schemaId == null ? -1 : schemaId.lastIndexOf('.');
            pkg = dictionary.load(schemaURI, dot < 0 ? "" : schemaId.substring(0, dot), true);
            if (pkg != null && !pkg.getName().equals(schemaId)) {
                log.warn("schema " + schemaURI + " gives package " + pkg.getName() + ", not " + schemaId);
            }
        }
        if (pkg == null) {
            throw new IllegalArgumentException("schema " + schemaId + " of dataset " + uri + " is not loaded");
        }
        Dataset dataset = new Dataset(pkg, root.getAttributeValue("id"), schemaId,
                schemaURI == null ? null : schemaURI.toString());
        Elements children = root.getChildElements();
        for (int i = 0; i < children.size(); i++) {
            Element child = children.get(i);
            org.bradetia.jdict.Class cls = pkg.findClass(child.getLocalName());
            if (cls == null) {
                log.warn("dataset " + uri + ": no class " + child.getLocalName() + " in " + pkg.getName());
                dataset.appendChild(child.copy());
            } else {
                Object object = new Object(cls, child);
                dataset.appendChild(object);
                cls.getExtent().add(object);
            }
        }
        datasets.add(dataset);
        log.debug("imported dataset " + dataset.getId() + " of " + pkg.getName() + " from " + uri);
    }
}
