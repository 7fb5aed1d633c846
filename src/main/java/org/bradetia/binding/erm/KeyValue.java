package org.bradetia.binding.erm;

/**
 * An ERM key/value pair. Implementations are also early-bound objects.
 */
public interface KeyValue extends Instance {

    String getKey();

    void setKey(String key);

    String getValue();

    void setValue(String value);
}
