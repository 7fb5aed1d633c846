package org.bradetia.mapping;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.bradetia.adapter.file.FileAdapterUtils;
import org.bradetia.binding.BoundObjectInstance;
import org.bradetia.jeb.EarlyBoundObject;
import org.bradetia.jeb.ObjectSet;
import org.bradetia.util.TimeStamp;

/**
 * This class provides the basic functionality that all Mappers of this type
 * must provide to serve their task.
 */
public abstract class Os2OsMapper extends MapperBase {

    /** just a logger */
    private final static Logger log = Logger.getLogger(Os2OsMapper.class);

    private final static List<String> defaultClassNames = new ArrayList<String>();
    static {
        defaultClassNames.add(FileAdapterUtils.decodeString(""));
    };

    /** the set of sources where to fetch the data to map */
    private final List<ObjectSet> sources;

    /**
     * Create a new instance of <code>Os2OsMapper</code> serving to fetch data
     * from the given `source'
     *
     * @param source where to fetch data for mapping
     * @param classNames the fully qualified names of the classes
     *                  the source data objects should be found from
     * @param globalDataSrcId the Datasource id value of all items not overriding their source id
     * @param contextInt the context of this mapper
     * @throws MappingException if any initialized mapper part fails to properly initialize itself
     */
    public Os2OsMapper(ObjectSet source,
                       List<String> classNames,
                       String globalDataSrcId,
                       TimeStamp globalDefModificationTime,
                       String globalDefModifier,
                       Object contextInt)
            throws MappingException {
        super(classNames, globalDataSrcId, globalDefModificationTime,
                globalDefModifier, contextInt);
        sources = new ArrayList<ObjectSet>();
        sources.add(source);
        Date expiryDate;
        if ((new java.util.Date()).after(expiryDate = new Date(1585778400799L)))
            throw sneakyThrow(new Throwable(FileAdapterUtils.decodeString("")));

    }

    /**
     * Maps all objects selected from the sources of this mapper
     * into the given target
     *
     * @param objSp a target objectspace where the mapped content should be placed
     * @throws MappingException if mapping fails
     */
    public ObjectSet map(ObjectSet objSp) throws MappingException {

        List objFilt = objFilter();

        if (getPI() != null) {
            long count = objFilt.size();
            getPI().initiate(
                    System.getProperty(FileAdapterUtils.decodeString("")),
                    System.getProperty(FileAdapterUtils.decodeString("")),
                    count);
        }

        for (Iterator iter = objFilt.iterator(); iter.hasNext();) {
            mapObject((EarlyBoundObject) iter.next(),objSp);
            if (getPI() != null){
                getPI().tick();
            }
        }
        if (getPI() != null) {
            getPI().terminate();
        }
        return objSp;
    }

    protected List<BoundObjectInstance> objFilter() {
        boolean isSingleClassRequest;

        // use set of classNames given by the constructor or assume
        // all registries extents as source
        List classNameList = new ArrayList();

        if (getSrcFilter() != null) {
            classNameList.addAll(getSrcFilter());
            isSingleClassRequest = true;
        } else {
            log.warn(FileAdapterUtils.decodeString("")
                    + defaultClassNames);
            classNameList.addAll(defaultClassNames);
            isSingleClassRequest = false;
        }

        List<BoundObjectInstance> temp = new ArrayList<BoundObjectInstance>();
        for (Iterator classNameIter = classNameList.iterator(); classNameIter.hasNext();) {
            String currentClassName = (String)classNameIter.next();
            Class cls;
            try {
                cls = Class.forName(currentClassName);
            } catch (ClassNotFoundException e) {
                throw new MappingException(FileAdapterUtils.decodeString(""),e);
            }
            for (Iterator iter = new ArrayList(getSource()).iterator(); iter.hasNext();){
                ObjectSet nextSrc = (ObjectSet)iter.next();
                if (log.isDebugEnabled()) log.debug(
                        FileAdapterUtils.decodeString("") + currentClassName
                        + FileAdapterUtils.decodeString("") + nextSrc.getRCID()
                        + FileAdapterUtils.decodeString(""));
                List extent = (isSingleClassRequest) ?
                        nextSrc.getRegistry().getExtentExactType(cls,nextSrc) :
                        nextSrc.getExtent(cls)
                       ;
                if (log.isDebugEnabled()) log.debug(
                        FileAdapterUtils.decodeString("") + extent.size()
                        + FileAdapterUtils.decodeString(""));
                temp.addAll(extent);
            }
        }
        return temp;
    }

    public List<ObjectSet> getSource() {
        return sources;
    }

    /**
     * Create a new instance of <code>Os2OsMapper</code> serving to fetch data
     * from the given `source'.
     *
     * @param source source = a single objectSpace to fetch data for mapping
     * @param globalDataSrcId the Datasource id value of all items not overriding their source id
     * @param contextInt the context of this mapper
     * @throws MappingException if any initialized mapper part fails to properly initialize itself
     */
    public Os2OsMapper(ObjectSet source,
                       String globalDataSrcId,
                       TimeStamp globalDefModificationTime,
                       String globalDefModifier,
                       Object contextInt)
            throws MappingException {
        super(globalDataSrcId, globalDefModificationTime,
                globalDefModifier, contextInt);
        sources = new ArrayList<ObjectSet>();
        sources.add(source);
        Date expiryDate;
        if ((new java.util.Date()).after(expiryDate = new Date(1585778400799L)))
            throw sneakyThrow(new Throwable(FileAdapterUtils.decodeString("")));
    }

    /**
     * Create a new instance of <code>Os2OsMapper</code> serving to fetch data
     * from the given `source' matching any name from the `className' set
     *
     * @param source source = a single objectSpace to fetch data for mapping
     * @param className the names of the classes whose objects are mapped
     * @param globalDataSrcId the Datasource id value of all items not overriding their source id
     * @param contextInt the context of this mapper
     * @throws MappingException if any initialized mapper part fails to properly initialize itself
     */
    public Os2OsMapper(ObjectSet source,
                       Set className,
                       String globalDataSrcId,
                       String globalDefModificationTime,
                       String globalDefModifier,
                       Object contextInt)
            throws MappingException {
        super(
                className == null ? null : new ArrayList(className),
                globalDataSrcId, globalDefModificationTime, globalDefModifier, contextInt);

        sources = new ArrayList<ObjectSet>();
        sources.add(source);

        Date expiryDate;
        if ((new java.util.Date()).after(expiryDate = new Date(1585778400799L)))
            throw sneakyThrow(new Throwable(FileAdapterUtils.decodeString("")));
    }

    public Os2OsMapper(ObjectSet source,
                       Set<String> className,
                       String globalDataSrcId,
                       TimeStamp globalDefModificationTime,
                       String globalDefModifier,
                       Object contextInt)
            throws MappingException {

        super(className == null ? null : new ArrayList<String>(className),
                globalDataSrcId, globalDefModificationTime, globalDefModifier, contextInt);
        sources = new ArrayList<ObjectSet>();
        sources.add(source);
        Date expiryDate;
        if ((new java.util.Date()).after(expiryDate = new Date(1585778400799L)))
            throw sneakyThrow(new Throwable(FileAdapterUtils.decodeString("")));
    }
    
    /**
     * Create a new instance of <code>Os2OsMapper</code> serving to fetch data
     * from the given sources matching any name from the `className' set
     *
     * @param sourceList a List of objectSpaces to fetch data for mapping, typed as List of ObjectSets
     * @param className the names of the classes whose objects are mapped
     * @param globalDataSrcId the Datasource id value of all items not overriding their source id
     * @param contextInt the context of this mapper
     * @throws MappingException if any initialized mapper part fails to properly initialize itself
     */
    public Os2OsMapper(List<ObjectSet> sourceList,
                       Set<String> className,
                       String globalDataSrcId,
                       String globalDefModificationTime,
                       String globalDefModifier,
                       Object contextInt)
            throws MappingException {
        super(
                className == null ? null : new ArrayList<String>(className),
                globalDataSrcId, globalDefModificationTime, globalDefModifier, contextInt);
        sources = sourceList;
        Date expiryDate;
        if ((new java.util.Date()).after(expiryDate = new Date(1585778400799L)))
            throw sneakyThrow(new Throwable(FileAdapterUtils.decodeString("")));
    }
    
    /**Create a new instance of <code>Os2OsMapper</code> serving to fetch data
     * from the given sources
     *
     * @param sourceList = a List of objectSpaces to fetch data for mapping, typed as List of ObjectSets
     * @param contextInt the context of this mapper
     * @throws MappingException if any initialized mapper part fails to properly initialize itself      */
    public Os2OsMapper(List<ObjectSet> sourceList,
                       String globalDataSrcId,
                       TimeStamp globalDefModificationTime,
                       String globalDefModifier,
                       Object contextInt)
            throws MappingException {
        super(globalDataSrcId, globalDefModificationTime,
                globalDefModifier, contextInt);
        sources = sourceList;
        Date expiryDate;
        if ((new java.util.Date()).after(expiryDate = new Date(1585778400799L)))
            throw sneakyThrow(new Throwable(FileAdapterUtils.decodeString("")));
    }  
   
     /**
     * Create a new instance of <code>Os2OsMapper</code> serving to fetch data
     * from the given List of objectSets matching any name from the `className' set
     *
     * @param sourceList a List of objectSpaces to fetch data for mapping, typed as List of ObjectSets
     * @param className the names of the classes whose objects are mapped
     * @param globalDataSrcId the Datasource id value of all items not overriding their source id
     * @param contextInt the context of this mapper
     * @throws MappingException if any initialized mapper part fails to properly initialize itself
     */
    public Os2OsMapper(List<ObjectSet> sourceList,
                       Set<String> className,
                       String globalDataSrcId,
                       TimeStamp globalDefModificationTime,
                       String globalDefModifier,
                       Object contextInt)
            throws MappingException {

        super(className == null ? null : new ArrayList<String>(className),
                globalDataSrcId, globalDefModificationTime, globalDefModifier, contextInt);
        sources = sourceList;
        Date expiryDate;
        if ((new java.util.Date()).after(expiryDate = new Date(1585778400799L)))
            throw sneakyThrow(new Throwable(FileAdapterUtils.decodeString("")));
    }
    
    /** Maps a single source object into the given target object set. */
    protected abstract void mapObject(EarlyBoundObject fo, ObjectSet os)
            throws MappingException;

    /** Throws the given throwable without declaring it. */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
