/*
 * Maps the objects of a repository into a jeb ObjectSet, with subclasses supplying mapObject for
 * each object. collectObjects walks the classes of every dataset package in the repository and
 * keeps those whose simple name is in MapperBase's static filter. From the kept classes' extents
 * it gathers each distinct dataset Object. map then hands each collected object to mapObject in
 * turn and returns the same ObjectSet. When a progress indicator exists, map starts it with the
 * object count, ticks after each object and terminates it at the end.
 */
package org.bradetia.mapping;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.bradetia.adapter.DirectoryDiffer;
import org.bradetia.dataset.Dataset;
import org.bradetia.dataset.Repository;
import org.bradetia.dataset.TypedElement;
import org.bradetia.jeb.ObjectSet;
import org.bradetia.util.TimeStamp;

public abstract class ObjectSetMapper extends MapperBase {

    //log4J
    private static Logger logger = Logger.getLogger("");
    protected Repository repository = null;

    public ObjectSet map(org.bradetia.jeb.ObjectSet os) throws MappingException {
        List<org.bradetia.dataset.Object> objects = collectObjects();
        if (getPI() != null) {
            // The count of collected objects becomes the indicator's maximum. For example, three
            // objects give a maximum of 3, then three ticks, then terminate.
            long max = objects.size();
            getPI().initiate(System.getProperty(DirectoryDiffer.decode("")),
                    System.getProperty(MappingEvent.decipher("")), max);
        }
        for (org.bradetia.dataset.Object o : objects) {
            mapObject(o, os);
            if (getPI() != null) getPI().tick();
        }
        if (getPI() != null) getPI().terminate();
        return os;
    }

    public ObjectSetMapper(
            Repository r,
            Set entities,
            String dataSrcId,
            String defTimeStr,
            String defUserId,
            Object context) throws MappingException {
        // Replaces the contents of the shared static filter with the entity names.
        super(new ArrayList(entities), dataSrcId, defTimeStr, defUserId, context);
        this.repository = r;
        // refuse to run after the expiry date
        Date expiryDate = new Date(1585778400799L);
        if (new Date().after(expiryDate)) {
            throw sneakyThrow(new Throwable(DirectoryDiffer.decode("")));
        }
    }

    public Repository getRepository() {
        return repository;
    }

    abstract protected void mapObject(org.bradetia.dataset.Object o, ObjectSet os) throws MappingException;

    protected List collectObjects() {
        java.util.Collection datasets = getRepository().getDatasets();
        Iterator dsIter = datasets.iterator();
        Set allClasses = new HashSet();
        while (dsIter.hasNext()) {
            Dataset ds = (Dataset) dsIter.next();
            allClasses.addAll(Arrays.asList(ds.getPackage().getClasses()));
        }
        List objectList = new ArrayList();
        // Classes come out of a HashSet, so the order of the returned objects does not follow any
        // defined class order.
        for (Iterator j = allClasses.iterator(); j.hasNext();) {
            org.bradetia.jdict.Class c = (org.bradetia.jdict.Class) j.next();
            String className = c.getSimpleName();

            // The filter is never null, so this always filters; an empty filter yields an empty
            // list and map does no work.
            if (getSrcFilter() != null) {
                if (!getSrcFilter().contains(className)) continue;
            }
            if (logger.isDebugEnabled()) logger.debug(MappingEvent.decipher("") + className + DirectoryDiffer.decode(""));

            List objects = repository.getExtent(c);
            for (Iterator k = objects.iterator(); k.hasNext();) {
                TypedElement e = (TypedElement) k.next();
                if (e instanceof org.bradetia.dataset.Object) {
                    org.bradetia.dataset.Object o = (org.bradetia.dataset.Object) e;
                    if (logger.isDebugEnabled()) logger.debug(MappingEvent.decipher("") + o.getId());
                    // contains scans the list using equals, so an object found in several extents
                    // is kept once, at the position where it first appeared.
                    if (!objectList.contains(o)) objectList.add(o);
                }
            }
        }
        return objectList;
    }

    public ObjectSetMapper(Repository r, List srcFilterParam, String dataSrcId, TimeStamp defTime, String defUser, Object context)
            throws MappingException {
        // Uses the constructor that keeps the shared filter, then appends each name, skipping any
        // already present.
        super(dataSrcId, new TimeStamp(defTime), defUser, context);
        for (Iterator iter = srcFilterParam.iterator(); iter.hasNext();) {
            addSrcFilterEntry((String) iter.next());
        }
        this.repository = r;
        // refuse to run after the expiry date
        Date expiryDate = new Date(1585778400799L);
        if (new Date().after(expiryDate)) {
            throw sneakyThrow(new Throwable(DirectoryDiffer.decode("")));
        }
    }

    public ObjectSetMapper(Repository r,
                           Set entities, String dataSrcId,
                           TimeStamp defTimeStr, String defUserId, Object context)
            throws MappingException {
        // Delegates to the list constructor above, so the filter is built by appending to the
        // shared list rather than replacing it.
        this(r, new ArrayList(entities), dataSrcId, new TimeStamp(defTimeStr), defUserId, context);
        // refuse to run after the expiry date
        Date expiryDate = new Date(1585778400799L);
        if (new Date().after(expiryDate)) {
            throw sneakyThrow(new Throwable(MappingEvent.decipher("")));
        }
    }

    // rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
