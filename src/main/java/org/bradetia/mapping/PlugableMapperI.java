package org.bradetia.mapping;

import java.util.List;
import java.util.Map;

import org.bradetia.jeb.ObjectSet;

/**
 * Defines the 'plugable' mapper extension. We add the capability to initialize with external 'context'.
 */
public interface PlugableMapperI {

    /** Context key for an information object entry. */
	public static final String CONTEXT_IOE = "org.bradetia.directory.schema.InformationObjectEntry";

    /** Context key for an information directory. */
    public static final String CONTEXT_INFODIR = "org.bradetia.directory.InformationDirectory";

    /** Context key for a project. */
    public static final String CONTEXT_PROJECT = "org.bradetia.directory.schema.Project";

    /** Context key for an adapter. */
    public static final String CONTEXT_ADAPTER = "org.bradetia.adapter.Adapter";


    /**
     * Performs a mapping operation.
     *
     * @param from - a List of source objects
     * @param to - An objectSet to store mapped fields
     * @param context the context of the mapping
     * @throws MappingException if this mapping instance fails to complete the task
     */
    public void map(List from, ObjectSet to, Map context) throws MappingException;

    /** To map the source data into the given ObjectSet.
     */
    public ObjectSet map(ObjectSet from) throws MappingException;


    /** To return the context as a Map.
     *
     * @return a @link Map object where the keys are context names (Strings) and values
     * the objects registered with the context name */
     public Map getContextAsMap();

}
