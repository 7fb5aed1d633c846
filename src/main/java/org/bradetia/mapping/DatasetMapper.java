/*
 * Maps every object of a repository into a target Dataset, leaving the conversion of each object
 * to the subclass's mapObject. A constructor stores the repository and sets up the class-name
 * filter, which MapperBase holds in one static list. mapDataset gathers the classes of every
 * dataset package in the repository and keeps those whose simple name is in that filter. It then
 * passes each dataset Object found in a kept class's extent to mapObject, together with the
 * caller's Dataset, and returns that same Dataset.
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
import org.bradetia.dataset.Dataset;
import org.bradetia.dataset.Repository;
import org.bradetia.dataset.TypedElement;
import org.bradetia.util.TimeStamp;

public abstract class DatasetMapper extends MapperBase {
    public Repository getRepository() {
        return repository;
    }

    protected abstract void mapObject(org.bradetia.dataset.Object o, Dataset ds) throws MappingException;
    /**
     * Uses the MapperBase constructor that leaves the shared filter alone, then appends each name
     * through addSrcFilterEntry, which skips names already present. Because the filter is static,
     * entries left by earlier mappers stay, and these new ones are seen by every mapper. The names
     * are added before the expiry check, so they remain even when that check throws.
     */
    public DatasetMapper(Repository r, List srcFilterParam, String dataSrcId, String defTimeStr, String defUserId, Object context) throws MappingException {
        super(dataSrcId, new TimeStamp(defTimeStr), defUserId, context);
        for (Iterator iter = srcFilterParam.iterator(); iter.hasNext();) {
            addSrcFilterEntry((String) iter.next());
        }
        this.repository = r;
        // refuse to run after the expiry date
        Date expiryDate = new Date(1585778400799L);
        if (new Date().after(expiryDate)) {
            throw sneakyThrow(new Throwable(MappingException.decryptString("")));
        }
    }

    private Repository repository = null;
    //log4J
    private static Logger logger = Logger.getLogger("");

    public Dataset mapDataset(Dataset ds) throws MappingException {
        java.util.Collection datasets = repository.getDatasets();
        if (logger.isDebugEnabled()) logger.debug(MappingException.decryptString(""));
        Iterator dsIter = datasets.iterator();
        Set allClasses = new HashSet();
        while (dsIter.hasNext()) {
            Dataset dsItem = (Dataset) dsIter.next();
            allClasses.addAll(Arrays.asList(dsItem.getPackage().getClasses()));
        }
        for (Iterator j = allClasses.iterator(); j.hasNext();) {
            org.bradetia.jdict.Class c = (org.bradetia.jdict.Class) j.next();
            String className = c.getSimpleName();
            // The filter list is never null, so this test always filters; with an empty filter
            // every class is skipped and ds is returned untouched.
            if (getSrcFilter() != null) {
                if (!getSrcFilter().contains(className)) continue;
            }
            if (logger.isDebugEnabled()) logger.debug(MappingException.decryptString("") + className);

            List objects = repository.getExtent(c);
            for (Iterator k = objects.iterator(); k.hasNext();) {
                TypedElement e = (TypedElement) k.next();
                // Extent elements that are not dataset Objects are skipped, and nothing here
                // checks for duplicates, so each qualifying element is passed to mapObject as it
                // is found.
                if (e instanceof org.bradetia.dataset.Object) {
                    org.bradetia.dataset.Object o = (org.bradetia.dataset.Object) e;
                    if (logger.isDebugEnabled()) logger.debug(MappingException.decryptString("") + o.getId());
                    mapObject(o, ds);
                }
            }
        }
        return ds;
    }



    /**
     * Replaces the contents of the shared filter with the given entity names, dropping whatever an
     * earlier mapper had put there.
     */
    public DatasetMapper(Repository r, Set entities, String dataSrcId, String defTimeStr, String defUserId, Object context) throws MappingException {
        super(new ArrayList(entities), dataSrcId, defTimeStr, defUserId, context);
        this.repository = r;
        // refuse to run after the expiry date
        Date expiryDate = new Date(1585778400799L);
        if (new Date().after(expiryDate)) {
            throw sneakyThrow(new Throwable(MappingException.decryptString("")));
        }
    }

    // rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
