package org.bradetia.mapping;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.bradetia.dataset.Repository;
import org.bradetia.jeb.ObjectSet;
import org.bradetia.util.TimeStamp;

/**
 * a base class for mapping from {@link Repository} datasets to an
 * {@link org.bradetia.jeb.ObjectSet} which can be used as a plug-in in GUI
 * contexts using a {@link PlugableMapperView}.
 *
 * @see PlugableMapperView
 * @see PlugableMapperI
 */
public abstract class PlugableRep2OsMapper extends Rep2OsMapper implements PlugableMapperI {
    private static Logger log = Logger.getLogger("org.bradetia.mapping.PlugableRep2OsMapper");

    /**
     * create a new {@link PlugableRep2OsMapper} to be used as a plug-in within
     * a {@link PlugableMapperView}.
     *
     * @param source    the {@link Repository} this mapper will map from
     * @param srcFilter a set of {@link org.bradetia.jdict.Class}
     *                  instances objects in the source {@link Repository}  must belong to in order to be
     *                  mapped
     * @param dataSrcId an identifier for the data this mapper is operating on (e.g., a flight leg name)
     * @param defUserId a default user to assign to objects in the destination object set
     * @param defTime   a default timestamp to assign to objects in the destination object set
     * @param context   contextual information in which this mapper is operating
     * @throws MappingException if construction fails
     */
    public PlugableRep2OsMapper(Repository source, Set srcFilter, String dataSrcId,
                                String defUserId, TimeStamp defTime, Map context) throws MappingException {
        // Calls the Rep2OsMapper list constructor. The set is copied to a list in its iteration
        // order, and its entries must be Strings.
        super(source, new ArrayList(srcFilter), dataSrcId, defTime, defUserId, context);
        // Type checks run only when a context is given.
        if (getContext() != null) {
            // Each key is a fully qualified class name. A value stored under a key must be an
            // instance of that class; keys absent from the map are not checked.
            String[] keys = {
                    "org.bradetia.directory.InformationDirectory",
                    "org.bradetia.directory.schema.Project",
                    "org.bradetia.adapter.Adapter",
                    "org.bradetia.directory.schema.InformationObjectEntry"
            };
            for (int i = 0; i < keys.length; i++) {
                if (getContextAsMap().containsKey(keys[i])) {
                    Class actCls = getContextAsMap().get(keys[i]).getClass();
                    Class reqCls = null;
                    try {
                        // The class is loaded only when its key is present. If it is not on the
                        // classpath, construction fails with a MappingException wrapping the
                        // cause.
                        reqCls = Class.forName(keys[i]);
                    } catch (ClassNotFoundException cnfe) {
                        throw new MappingException(cnfe.getMessage(), cnfe);
                    }
                    // isAssignableFrom accepts subclasses and implementations of the required
                    // type, not just the exact class.
                    if (!reqCls.isAssignableFrom(actCls)) {
                        throw new MappingException("context entry PlugableMapperI."
                                + keys[i] + "has invalid type\n(required: "
                                + reqCls + ", found: " + actCls);
                    }
                }
            }
        }
    }

    /**
     * gets contextual information to be used during the mapping process.
     * Default behavior is to return the same Map which was passed to the
     * underlying {@link #PlugableRep2OsMapper(org.bradetia.dataset.Repository, java.util.Set, String, String, org.bradetia.util.TimeStamp, java.util.Map)}
     * constructor.
     *
     * @return the same Map which was passed to the underlying {@link #PlugableRep2OsMapper(org.bradetia.dataset.Repository, java.util.Set, String, String, org.bradetia.util.TimeStamp, java.util.Map)}
     *         constructor.
     */
    @Override
    public Map getContextAsMap() {
        // Returns the context cast to Map. Null stays null, and a context that is not a Map throws
        // ClassCastException.
        return getContext() != null ? (Map) getContext() : null;
    }

    /**
     * maps source objects to destination objects.
     *
     * @param ioAndEventId map backing the corresponding <tt>InformationObjectAndEvent</tt> store
     * @param destination  the destination object set
     * @param destKey      the destination key
     * @throws MappingException on error
     */
    @Override
    public void map(List ioAndEventId, ObjectSet destination, Map destKey) throws MappingException {
        Collection srcObj = objFilter();
        // The total is fixed before the loop, so the progress indicator gets exactly one tick per
        // object in srcObj.
        long nSrcObj = srcObj.size();
        if (getPI() != null) {
            // Title and prefix come from system properties and are null when those are not set.
            getPI().initiate(System.getProperty("org.bradetia.mapping.progress.title"),
                    System.getProperty("org.bradetia.mapping.progress.prefix"),
                    nSrcObj);
        }
        Iterator srcObjIter = srcObj.iterator();
        while (srcObjIter.hasNext()) {
            org.bradetia.dataset.Object obj = (org.bradetia.dataset.Object) srcObjIter.next();
            mapObject(obj, ioAndEventId, destination, destKey);
            // If mapObject throws, the loop ends early and terminate is not called.
            if (getPI() != null) {
                getPI().tick();
            }
        }
        if (getPI() != null) {
            getPI().terminate();
        }
    }

    /**
     * subclasses must override this abstract method to provide actual mapping
     * functionality for source object <tt>obj</tt> to a destination objects.
     *
     * @param obj         the source object to map
     * @param ioAndEventId map backing the corresponding <tt>InformationObjectAndEvent</tt> store
     * @param destination the destination object set
     * @param destKey     the destination key
     * @throws MappingException on error
     */
    protected abstract void mapObject(org.bradetia.dataset.Object obj,
                                      List ioAndEventId, ObjectSet destination,
                                      Map destKey) throws MappingException;
}
