package org.bradetia.mapping;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.bradetia.dataset.Dataset;
import org.bradetia.dataset.TypedElement;
import org.bradetia.jeb.ObjectSet;
import org.bradetia.util.TimeStamp;

/**
 * abstract classes to map from a {@link org.bradetia.dataset.Dataset} to an
 * {@link org.bradetia.jeb.ObjectSet}.
 */
public abstract class Ds2OsMapper extends MapperBase {
    /**
     * Static, so every Ds2OsMapper instance logs under this one category.
     */
    private static Logger log = Logger.getLogger("org.bradetia.mapping.Ds2OsMapper");
    private Dataset srcDs = null;

    /**
     * create a new Ds2OsMapper.
     *
     * @param source    the source dataset this mapper will in turn be
     *                  operating on.
     * @param srcFilter a list or <tt>Class</tt> names of object
     *                  classes in the source dataset to include in this mapping or
     *                  <tt>null</tt> to include all classes.
     * @param dataSrcId id of this this mapping's data source
     *                  (e.g., flight leg ID).
     * @param defTime   the default timestamp, in ANSI format,
     *                  <tt>YYYY-MM-DD HH:MM:SS.mmm</tt>.
     * @param defUserId id of the user executing this mapping.
     * @param context   contextual information: parent objects,
     *                  flags, containers etc
     * @throws MappingException on error
     */
    public Ds2OsMapper(Dataset source, List srcFilter, String dataSrcId, String defTime, String defUserId, Object context)
            throws MappingException {
        // The TimeStamp is built from the ANSI string here, before the filter is filled. Filter
        // entries are added one by one once the base exists.
        super(dataSrcId, new TimeStamp(defTime), defUserId, context);
        // Every entry is cast to String, so a list holding Class objects or other types fails with
        // ClassCastException before srcDs is set.
        for (Object aSrcFilter : srcFilter) {
            addSrcFilterEntry((String) aSrcFilter);
        }
        srcDs = source;
    }

    /**
     * create a new Ds2OsMapper.
     *
     * @param source    the source dataset this mapper will in turn be
     *                  operating on.
     * @param srcFilter a set of <tt>Class</tt> names of object
     *                  classes in the source dataset to include in this mapping or
     *                  <tt>null</tt> to include all classes.
     * @param dataSrcId id of this this mapping's data source
     *                  (e.g., flight leg ID).
     * @param defTime   the default timestamp, in ANSI format,
     *                  <tt>YYYY-MM-DD HH:MM:SS.mmm</tt>.
     * @param defUserId id of the user executing this mapping.
     * @param context   contextual information: parent objects,
     *                  flags, containers etc
     * @throws MappingException on error
     */
    public Ds2OsMapper(Dataset source, Set srcFilter, String dataSrcId, String defTime, String defUserId, Object context)
            throws MappingException {
        // The set is copied into a list, so filter order follows the set's iteration order. The
        // timestamp is handed to the base as a string.
        super(new ArrayList(srcFilter), dataSrcId, defTime, defUserId, context);
        srcDs = source;
    }

    /**
     * gets the source dataset this mapper is operating on.
     *
     * @return the source dataset this mapper is operating on.
     */
    public Dataset getSource() {
        return srcDs;
    }

    /**
     * controller to walk the source dataset and apply subclass-defined
     * per-object mappings.
     *
     * @param destination the destination object set
     * @return the object set argument
     * @throws MappingException on error
     */
    public ObjectSet map(ObjectSet destination) throws MappingException {
        if (log.isDebugEnabled()) {
            log.debug("processing dataset ...");
        }
        // A HashSet drops repeated classes, so each class is visited once, but in no defined
        // order.
        Set classes = new HashSet<>();
        classes.addAll(Arrays.asList(srcDs.getPackage().getClasses()));
        for (org.bradetia.jdict.Class cls : (Collection<org.bradetia.jdict.Class>) classes) {
            String clsName = cls.getSimpleName();
            // Matching is by simple name only. A null filter admits every class.
            if (getSrcFilter() != null && !getSrcFilter().contains(clsName)) continue;
            if (log.isDebugEnabled()) {
                log.debug("\tclass " + clsName);
            }
            Iterator iter = cls.getExtent().iterator();
            while (iter.hasNext()) {
                TypedElement te = (TypedElement) iter.next();
                // Extents may hold typed elements other than objects. Only dataset Objects reach
                // mapObject.
                if (!(te instanceof org.bradetia.dataset.Object)) continue;
                org.bradetia.dataset.Object obj = (org.bradetia.dataset.Object) te;
                if (log.isDebugEnabled()) {
                    log.debug("\t\tobject " + obj.getId());
                }
                mapObject(obj, destination);
            }
        }
        // The argument itself is filled in place and returned, so calls can be chained.
        return destination;
    }

    /**
     * override this abstract method in subclasses to map source objects to
     * destination objects.
     *
     * @param obj the source object to be mapped
     * @param dst the destination object set
     * @throws MappingException on error
     */
    protected abstract void mapObject(org.bradetia.dataset.Object obj,
                                      ObjectSet dst) throws MappingException;
}
