/*
 * Contract for the helper that creates target objects during mapping and tracks where they go: the
 * object set currently written to, a map of destination object sets, and the list of objects to
 * submit. The two createInstance methods differ in whether a new object is built from an object
 * set or from a source object plus an id.
 */
package org.bradetia.mapping.genbase;

import java.util.List;
import java.util.Map;

import org.bradetia.jeb.EarlyBoundObject;
import org.bradetia.jeb.ObjectSet;
import org.bradetia.mapping.MappingException;

public interface TargetObjectSetHandler {

    List getSubmitList();

    EarlyBoundObject createInstance(Class sourceClass,
                                             Class targetClass,
                                             ObjectSet objectSet) throws MappingException;

    void setCurrentOs(ObjectSet objectSet);

    EarlyBoundObject createInstance(Class sourceClass,
                                             Class targetClass,
                                             EarlyBoundObject source,
                                             String type,
                                             boolean bind) throws MappingException;

    ObjectSet getObjectSet() throws MappingException;

    ObjectSet getCurrentOs();

    void setDstOsMap(Map dstOsMap);

    Map getDstOsMap();

    void setSubmitList(List submitList);
}
