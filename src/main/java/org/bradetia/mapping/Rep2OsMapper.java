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
import org.bradetia.dataset.Repository;
import org.bradetia.dataset.TypedElement;
import org.bradetia.jeb.ObjectSet;
import org.bradetia.util.TimeStamp;

/**
 * abstract class for mapping from a {@link Repository} of
 * {@link org.bradetia.dataset.Dataset} to an {@link org.bradetia.jeb.ObjectSet}.
 */
public abstract class Rep2OsMapper extends MapperBase {
    private static Logger log = Logger.getLogger("org.bradetia.mapping.Rep2OsMapper");
    /**
     * Protected, so subclasses read the repository directly. objFilter uses both this field and
     * getSource().
     */
    protected Repository srcRep = null;

    /**
     * create a new Rep2OsMapper.
     *
     * @param source    the source repository this mapper will in turn be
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
    public Rep2OsMapper(Repository source, Set srcFilter, String dataSrcId, String defTime, String defUserId, Object context)
            throws MappingException {
        // The set is copied to a list in iteration order. The timestamp goes to the base as a
        // string.
        super(new ArrayList(srcFilter), dataSrcId, defTime, defUserId, context);
        srcRep = source;
    }

    /**
     * create a new Rep2OsMapper.
     *
     * @param source    the source repository this mapper will in turn be
     *                  operating on.
     * @param srcFilter a set of <tt>Class</tt> names of object
     *                  classes in the source dataset to include in this mapping or
     *                  <tt>null</tt> to include all classes.
     * @param dataSrcId id of this this mapping's data source
     *                  (e.g., flight leg ID).
     * @param defTime   the default timestamp
     * @param defUserId id of the user executing this mapping.
     * @param context   contextual information: parent objects,
     *                  flags, containers etc
     * @throws MappingException on error
     */
    public Rep2OsMapper(Repository source, Set srcFilter, String dataSrcId, TimeStamp defTime, String defUserId, Object context)
            throws MappingException {
        // Delegates to the list constructor, so every filter entry must be a String.
        this(source, new ArrayList(srcFilter), dataSrcId, new TimeStamp(defTime), defUserId, context);
    }

    /**
     * create a new Rep2OsMapper.
     *
     * @param source    the source repository this mapper will in turn be
     *                  operating on.
     * @param srcFilter a list of <tt>Class</tt> names of object classes in
     *                  the source repository to include in this mapping or
     *                  <tt>null</tt> to include all classes.
     * @param dataSrcId id of this this mapping's data source
     *                  (e.g., flight leg ID).
     * @param defTime   the default timestamp
     * @param defUserId id of the user executing this mapping.
     * @param context   contextual information: parent objects, flags etc
     * @throws MappingException on error
     */
    public Rep2OsMapper(Repository source, List srcFilter, String dataSrcId, TimeStamp defTime, String defUserId, Object context)
            throws MappingException {
        super(dataSrcId, new TimeStamp(defTime), defUserId, context);
        // Entries are cast to String. Other element types fail with ClassCastException.
        for (Object aSrcFilter : srcFilter) {
            addSrcFilterEntry((String) aSrcFilter);
        }
        srcRep = source;
    }

    /**
     * gets the source repository this mapper is operating on.
     *
     * @return the source repository this mapper is operating on.
     */
    public Repository getSource() {
        return srcRep;
    }

    /**
     * controller to walk the source repository and apply subclass-defined
     * per-object mappings.
     *
     * @param destination the destination object set
     * @return the object set argument
     * @throws org.bradetia.mapping.MappingException on error
     */
    public ObjectSet map(ObjectSet destination) throws MappingException {
        // The full object list is built before any mapping starts. This fixes the progress total
        // up front, and objects added to the repository during mapping are not visited.
        List objList = objFilter();
        if (getPI() != null) {
            long nObj = objList.size();
            getPI().initiate(System.getProperty("org.bradetia.mapping.progress.title"),
                    System.getProperty("org.bradetia.mapping.progress.prefix"),
                    nObj);
        }
        // Objects are visited in objFilter order: class by class, with the first occurrence kept.
        Iterator dIter = objList.iterator();
        while (dIter.hasNext()) {
            org.bradetia.dataset.Object obj = (org.bradetia.dataset.Object) dIter.next();
            mapObject(obj, destination);
            // One tick per mapped object. If mapObject throws, terminate is not called.
            if (getPI() != null) {
                getPI().tick();
            }
        }
        if (getPI() != null) {
            getPI().terminate();
        }
        return destination;
    }

    /**
     * implements object filtering on the source repository.
     *
     * @return the list of objects which are subject to mapping
     */
    protected List objFilter() {
        // Gathers the classes of every dataset's package. The HashSet holds each class once, in no
        // defined order.
        Iterator dIter = getSource().getDatasets().iterator();
        Set classes = new HashSet();
        while (dIter.hasNext()) {
            Dataset ds = (Dataset) dIter.next();
            classes.addAll(Arrays.asList(ds.getPackage().getClasses()));
        }
        ArrayList objList = new ArrayList();
        for (org.bradetia.jdict.Class cls : (Collection<org.bradetia.jdict.Class>) classes) {
            String clsName = cls.getSimpleName();
            // Matching is by simple name only. A null filter admits every class.
            if (getSrcFilter() != null && !getSrcFilter().contains(clsName)) continue;
            if (log.isDebugEnabled()) {
                log.debug("filtering " + clsName + " ...");
            }
            Iterator iter = srcRep.getExtent(cls).iterator();
            while (iter.hasNext()) {
                TypedElement te = (TypedElement) iter.next();
                if (!(te instanceof org.bradetia.dataset.Object)) continue;
                org.bradetia.dataset.Object obj = (org.bradetia.dataset.Object) te;
                if (log.isDebugEnabled()) {
                    log.debug("      object " + obj.getId());
                }
                // ArrayList.contains is a linear equals scan, so deduplication costs up to
                // n(n-1)/2 comparisons, about 50 million for 10,000 objects. An object reached
                // through several classes keeps its first position.
                if (!objList.contains(obj)) {
                    objList.add(obj);
                }
            }
        }
        return objList;
    }

    /**
     * subclass must implement this mapping operation. Can assume that
     * object satisfies filter constraints.
     *
     * @param obj         source object in repository
     * @param destination the destination object set
     * @throws org.bradetia.mapping.MappingException on mapping error
     */
    protected abstract void mapObject(org.bradetia.dataset.Object obj,
                                      ObjectSet destination) throws MappingException;
}
