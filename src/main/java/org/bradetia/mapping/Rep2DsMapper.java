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
import org.bradetia.util.TimeStamp;

/**
 * abstract class for between {@link Repository} datasets to a
 * {@link org.bradetia.dataset.Dataset}.
 */
public abstract class Rep2DsMapper extends MapperBase {
    private static Logger log = Logger.getLogger("org.bradetia.mapping.Ds2OsMapper");

    private Repository srcRep = null;

    /**
     * create a new Rep2DsMapper.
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
    public Rep2DsMapper(Repository source, Set srcFilter, String dataSrcId, String defTime, String defUserId, Object context)
            throws MappingException {
        // The set is copied to a list in its iteration order and handed to the base.
        super(new ArrayList(srcFilter), dataSrcId, defTime, defUserId, context);
        srcRep = source;
    }

    /**
     * create a new Rep2DsMapper.
     *
     * @param source    the source repository this mapper will in turn be
     *                  operating on.
     * @param srcFilter a list of <tt>Class</tt> names of object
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
    public Rep2DsMapper(Repository source, List srcFilter, String dataSrcId, String defTime, String defUserId, Object context)
            throws MappingException {
        super(dataSrcId, new TimeStamp(defTime), defUserId, context);
        // Every entry is cast to String. Other element types fail with ClassCastException.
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
     * @param dstDs the destination data set
     * @return the destination data set argument
     * @throws MappingException on error
     */
    public Dataset map(Dataset dstDs) throws MappingException {
        Iterator dIter = srcRep.getDatasets().iterator();
        if (log.isDebugEnabled()) {
            log.debug("processing datasets ...");
        }
        // Classes from every dataset's package are merged. A class shared by several datasets is
        // visited once, in no defined order.
        Set classes = new HashSet();
        while (dIter.hasNext()) {
            Dataset ds = (Dataset) dIter.next();
            classes.addAll(Arrays.asList(ds.getPackage().getClasses()));
        }
        for (org.bradetia.jdict.Class cls : (Collection<org.bradetia.jdict.Class>) classes) {
            String clsName = cls.getSimpleName();
            // Matching is by simple name only. A null filter admits every class.
            if (getSrcFilter() != null && !getSrcFilter().contains(clsName)) continue;
            if (log.isDebugEnabled()) {
                log.debug("\tclass " + clsName);
            }
            // The extent is taken from the repository rather than from one dataset, so it spans
            // all datasets.
            Iterator iter = srcRep.getExtent(cls).iterator();
            while (iter.hasNext()) {
                TypedElement te = (TypedElement) iter.next();
                // Only dataset Objects are mapped. Other typed elements in an extent are skipped.
                if (!(te instanceof org.bradetia.dataset.Object)) continue;
                org.bradetia.dataset.Object obj = (org.bradetia.dataset.Object) te;
                if (log.isDebugEnabled()) {
                    log.debug("\t\tobject " + obj.getId());
                }
                // Objects are not deduplicated across classes here, unlike Rep2OsMapper.objFilter,
                // and no progress indicator is driven.
                mapObject(obj, dstDs);
            }
        }
        // The argument is filled in place and returned.
        return dstDs;
    }

    /**
     * subclass must implement this mapping operation. Can assume that
     * object satisfies filter constraints.
     *
     * @param obj   source object in repository
     * @param dstDs the Dataset object to populate
     * @throws MappingException on mapping error
     */
    protected abstract void mapObject(org.bradetia.dataset.Object obj, Dataset dstDs) throws MappingException;
}
