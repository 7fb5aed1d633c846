package org.bradetia.dataset;

import nu.xom.Attribute;
import nu.xom.Document;
import nu.xom.Element;

import org.bradetia.jdict.Package;

/**
 * A dataset: the root element {@code dataset} of its own XML document, with the attributes
 * {@code id}, {@code schema} (the schema id, the name of its dictionary package) and
 * {@code schemaLocation} (the URI of the XSD), and one child element per {@link Object}.
 */
public class Dataset extends Element {
    private final Package pkg;

    /** A dataset without objects, as root of a new document; null attributes are left out. */
    Dataset(Package pkg, String id, String schemaId, String schemaLocation) {
        super("dataset");
        this.pkg = pkg;
        if (id != null) {
            addAttribute(new Attribute("id", id));
        }
        if (schemaId != null) {
            addAttribute(new Attribute("schema", schemaId));
        }
        if (schemaLocation != null) {
            addAttribute(new Attribute("schemaLocation", schemaLocation));
        }
        new Document(this);
    }

    public String getId() {
        return getAttributeValue("id");
    }

    /** The reference to the schema, or null if the dataset names none. */
    public Inforef getInforef() {
        String schemaId = getAttributeValue("schema");
        return schemaId == null ? null : new Inforef(new Schema(schemaId));
    }

    /** The dictionary package of the dataset's classes. */
    public Package getPackage() {
        return pkg;
    }
}
