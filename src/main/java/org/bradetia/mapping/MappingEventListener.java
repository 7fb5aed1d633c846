package org.bradetia.mapping;

public interface MappingEventListener {
    public void mappingStateChange(MappingEvent me);
}
