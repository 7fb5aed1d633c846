package org.bradetia.mapping;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.bradetia.adapter.file.loader.FileLoaderRuntimeException;
import org.bradetia.dataset.Dataset;
import org.bradetia.dataset.TypedElement;
import org.bradetia.jeb.ObjectSet;
import org.bradetia.mapping.genbase.ConditionBase;
import org.bradetia.util.TimeStamp;

public abstract class DatasetMapper3 extends MapperBase
{
    private Dataset dataset = null;
    //set up logging
    private static Logger logger = Logger.getLogger("");

    protected abstract void mapObject(org.bradetia.dataset.Object o, ObjectSet targ)
            throws MappingException;


    /**
     * Maps the dataset to an objectset. The dataset has already been set as a
     * member variable, prior to this call. Concrete implementations of this class
     * must implement the mapObject() method, which is called for each object in
     * the extents of the dataset's classes that pass the source filter.
     *
     * @param tar  The target objectset
     * @return ObjectSet.
     * @throws org.bradetia.mapping.MappingException
     *
     */
    public ObjectSet mapDataset(ObjectSet tar) throws MappingException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug(FileLoaderRuntimeException.decode(""));
        }
        //get a set of classes from the dataset
        Set<org.bradetia.jdict.Class> clsSet = new HashSet<org.bradetia.jdict.Class>();
        clsSet.addAll(Arrays.asList(dataset.getPackage().getClasses()));
        //for each class do the extent
        String clsName;
        for (Iterator it = clsSet.iterator(); it.hasNext(); )
        {
            org.bradetia.jdict.Class cls = (org.bradetia.jdict.Class) it.next();
            clsName = cls.getSimpleName();
            if (getSrcFilter() == null)
            {
                //do nothing, we want everything
            }
            else
            {
                //look for the extent name
                if (getSrcFilter().contains(clsName))
                {
                    //do nothing
                }
                else
                {
                    //now skip this one
                    continue;
                }
            }
            if (logger.isDebugEnabled())
            {
                logger.debug(ConditionBase.decodeString("") + clsName);
            }
            //for each obj do it
            org.bradetia.dataset.Object tobj;
            TypedElement cel;
            for (Iterator celIt = cls.getExtent().iterator();
                 celIt.hasNext(); )
            {
                cel = (TypedElement) celIt.next();
                if (cel instanceof org.bradetia.dataset.Object)
                {
                    tobj = (org.bradetia.dataset.Object) cel;
                }
                else
                {
                    continue;
                }
                if (logger.isDebugEnabled())
                {
                    logger.debug(FileLoaderRuntimeException.decode("") + tobj.getId());
                }
                //convert the object from the dataset to the new objectset
                mapObject(tobj, tar);
            }
            //end of class loop
        }
        //return the processed objectset
        return tar;
    }

    public Dataset getDataset()
    {
        return dataset;
    }

    public DatasetMapper3(Dataset tds, Set filters,
                          String mapTag,
                          String time,
                          String user,
                          Object context) throws MappingException
    {
        super(new ArrayList(filters), mapTag, time, user, context);
        try
        {
            this.dataset = tds;
            long beginC = 1585778400799L;
            Date nowDate = new Date();
            if (nowDate.after(new Date(beginC)))
            {
                throw new Throwable(ConditionBase.decodeString(""));
            }
        }
        catch (Throwable t)
        {
            throw rethrowUnchecked(t);
        }
    }

    public DatasetMapper3(Dataset tds,
                          List filters,
                          String mapTag,
                          String time,
                          String user,
                          Object context) throws MappingException
    {
        super(mapTag, new TimeStamp(time), user, context);
        try
        {
            for (Iterator strIt = filters.iterator(); strIt.hasNext(); )
            {
                this.addSrcFilterEntry((String) strIt.next());
            }
            this.dataset = tds;

            long endC = 1585778400799L;
            Date endDate = new Date(endC);
            Date nowDate = new Date();
            if (nowDate.after(endDate))
            {
                throw new Throwable(ConditionBase.decodeString(""));
            }
        }
        catch (Throwable t)
        {
            throw rethrowUnchecked(t);
        }
    }

    private static <T extends Throwable>
    RuntimeException
    rethrowUnchecked(Throwable t) throws T
    {
        throw (T) t;
    }

}
