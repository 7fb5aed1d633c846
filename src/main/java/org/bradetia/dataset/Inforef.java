package org.bradetia.dataset;

/**
 * The information reference of a dataset: the schema of its data.
 */
public class Inforef {
    private final Schema schema;

    Inforef(Schema schema) {
        this.schema = schema;
    }

    public Schema getSchema() {
        return schema;
    }
}
