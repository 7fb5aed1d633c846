package org.bradetia.dataset;

/**
 * The schema a dataset refers to.
 */
public class Schema {
    private final String schemaId;

    Schema(String schemaId) {
        this.schemaId = schemaId;
    }

    /** The schema id: the name of the dictionary package of the dataset. */
    public String getSchemaId() {
        return schemaId;
    }
}
