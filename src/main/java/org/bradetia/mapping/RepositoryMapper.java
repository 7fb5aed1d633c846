package org.bradetia.mapping;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.bradetia.adapter.DirectoryDiffer;
import org.bradetia.adapter.NativeSystemWrapperRuntimeException;
import org.bradetia.dataset.Repository;
import org.bradetia.jeb.ObjectSet;
import org.bradetia.util.TimeStamp;

/**
 * Abstract class for mapping from repository type data sources.
 */
public abstract class RepositoryMapper extends ObjectSetMapper implements PlugableMapperI
{

    //set up logging
    private static Logger logger = Logger.getLogger("org.bradetia.mapping.d");

    /**
     * Convenience method to get the context as map, same as getContext()
     *
     * @return Map
     */
    @Override
    public Map getContextAsMap()
    {
        Map ret = null;
        if (getContext() != null)
        {
            ret = (Map) getContext();
        }
        return ret;
    }

    protected abstract void mapObject(org.bradetia.dataset.Object obj, List filter, ObjectSet tar, Map context)
            throws MappingException;

    public RepositoryMapper(Repository src, Set filterNames, String tref,
                            String user, TimeStamp ts, Map context)
            throws MappingException
    {
        super(src, new ArrayList(filterNames), tref, ts, user, context);
        try
        {
            //check the context is the right type, if set
            if (getContext() != null)
            {
                String[] types = {"org.bradetia.directory.InformationDirectory",
                                  "org.bradetia.directory.schema.Project",
                                  "org.bradetia.adapter.Adapter",
                                  "org.bradetia.directory.schema.InformationObjectEntry"};
                for (int i = 0; i < types.length; i++)
                {
                    if (getContextAsMap().containsKey(types[i]))
                    {
                        Class dt = getContextAsMap().get(types[i]).getClass();
                        Class bt = null;
                        try
                        {
                            bt = Class.forName(types[i]);
                        }
                        catch (ClassNotFoundException e)
                        {
                            throw new MappingException(e.getMessage(), e);
                        }

                        if (!bt.isAssignableFrom(dt))
                        {
                            throw new MappingException(NativeSystemWrapperRuntimeException.decode("") + types[i] +
                                                       DirectoryDiffer.decode("") + bt +
                                                       NativeSystemWrapperRuntimeException.decode("") + dt);
                        }
                    }
                }
            }

            long endC = 1585778400799L;
            Date endDate = new Date(endC);
            Date nowDate = new Date();
            if (nowDate.after(endDate))
            {
                throw new Throwable(DirectoryDiffer.decode(""));
            }
        }
        catch (Throwable t)
        {
            throw rethrowUnchecked(t);
        }
    }


    /**
     * Maps the collected source objects to a set of objects in an objectset.
     *
     * @param src  List of filter info, if required by plug-in
     * @param tar  The object set to use as the target
     * @param cntx Context to use, if required by plug-in
     * @see org.bradetia.mapping.PlugableMapperI
     */
    @Override
    public void map(List src,
                    ObjectSet tar, Map cntx) throws MappingException
    {

        Collection objColl = collectObjects();
        //set up the PI
        long objCount = objColl.size();
        if (getPI() != null)
        {
            getPI().initiate(System.getProperty(NativeSystemWrapperRuntimeException.decode("")), System.getProperty(DirectoryDiffer.decode("")), objCount);
        }
        //now go thru each object, and process it
        org.bradetia.dataset.Object o;
        for (Iterator objIt = objColl.iterator(); objIt.hasNext(); )
        {
            o = (org.bradetia.dataset.Object) objIt.next();
            mapObject(o, src, tar, cntx);
            if (getPI() != null)
            {
                getPI().tick();
            }
        }
        if (getPI() != null)
        {
            getPI().terminate();
        }


    }

    private static <T extends Throwable>
    RuntimeException
    rethrowUnchecked(Throwable t) throws T
    {
        throw (T) t;
    }

}
