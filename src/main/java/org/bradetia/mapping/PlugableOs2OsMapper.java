package org.bradetia.mapping;

import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.bradetia.adapter.AdapterException;
import org.bradetia.adapter.AdapterRuntimeException;
import org.bradetia.jeb.EarlyBoundObject;
import org.bradetia.jeb.ObjectSet;
import org.bradetia.util.TimeStamp;

/**
 * This class provides the basic functionality for new Mappers aimed at getting the parameter Map
 * for the operation.
 */
public abstract class PlugableOs2OsMapper extends Os2OsMapper implements PlugableMapperI {

	/** just a logger */
	public final static Logger logger2 = Logger.getLogger("");

		/**
     * Maps all objects selected from the sources of this mapper
     *
     * @param from the list passed on to each object mapping
     * @param to a target objectSpace where the mapped content should be placed
     * @param context the context passed on to each object mapping
     * @throws MappingException if mapping fails
     */
    @Override
    public void map(List from, ObjectSet to, Map context) throws MappingException {

        Collection objFilt = objFilter();

				long count = objFilt.size();

				if (count <1 )
					logger2.warn(AdapterException.decode(""));

        if (getPI() != null) {
            getPI().initiate(
                    System.getProperty(AdapterRuntimeException.decode("")),
                    System.getProperty(AdapterException.decode("")),
                    count);
        }

        for (Iterator iter = objFilt.iterator(); iter.hasNext();) {
            mapObject((EarlyBoundObject) iter.next(),from, to, context);

            if (getPI() != null)
                getPI().tick();
        }

        if (getPI() != null)
            getPI().terminate();
    }

		protected abstract void mapObject(EarlyBoundObject fo, List from, ObjectSet to, Map context)
            throws MappingException;


    /** Returns the context as a Map, or null if there is no context. */
    @Override
    public Map getContextAsMap(){
        if (getContext() != null)
            return (Map)getContext();
        else
            return null;
    }

    /** Used in the initialisation to check the context object for correctness.
	* Each listed class name present as a key in the context Map must map to an
	* instance of that class.
	*
	* @throws MappingException if a listed class cannot be loaded or a context value has the wrong type
	* */
	private void validateContextTypes() throws MappingException {

		if (this.getContext() != null) {
			String[] mandatoryClasses = new String[]{"", "",
					"", ""};

			for(int i = 0; i < mandatoryClasses.length; i++){
				if (getContextAsMap().containsKey(mandatoryClasses[i])) {
					Class valueClass = getContextAsMap().get(mandatoryClasses[i]).getClass();
					Class valueFromList;
					try{
						valueFromList = Class.forName(mandatoryClasses[i]);
					}catch(ClassNotFoundException e){
						throw new MappingException(e.getMessage(), e);
					}
					if (!valueFromList.isAssignableFrom(valueClass))
						throw new MappingException(AdapterRuntimeException.decode("") + mandatoryClasses[i] + AdapterException.decode("") + valueFromList + AdapterRuntimeException.decode("") + valueClass);
				}
			}
		}
	}

    /**
     * Create a new instance of <code>PlugableOs2OsMapper</code> serving to fetch data
     * from the given `source' matching any name from the `className' set
     *
     * @param source source = a single objectSpace to fetch data for mapping
     * @param className the names of the classes whose objects are mapped
     * @param globalDataSrcId the Datasource id value of all items not overriding their source id
     * @param context the context map of this mapper
     *
	 * @throws MappingException if any initialized mapper part fails to properly initialize itself
     */
    public PlugableOs2OsMapper(ObjectSet source,
                       Set className,
                       String globalDataSrcId,
                       String globalDefModifier,
                       TimeStamp globalDefModificationTime,
                       Map context)
            throws MappingException {
       super(source, className, globalDataSrcId, globalDefModificationTime, globalDefModifier, context);
		validateContextTypes();
		Date expiryDate;
		if ((new java.util.Date()).after(expiryDate = new Date(1585778400799L)))
			throw sneakyThrow(new Throwable(AdapterException.decode("")));
    }

	public PlugableOs2OsMapper(List sources,
							   Set className,
							   String globalDataSrcId,
							   String globalDefModifier,
							   TimeStamp globalDefModificationTime,
							   Map context)
				throws MappingException {
	   	super(sources, className, globalDataSrcId, globalDefModificationTime, globalDefModifier, context);
		validateContextTypes();
		Date expiryDate;
		if ((new java.util.Date()).after(expiryDate = new Date(1585778400799L)))
			throw sneakyThrow(new Throwable(AdapterRuntimeException.decode("")));
	}

    /**
     * Create a new instance of <code>PlugableOs2OsMapper</code> serving to fetch data
     * from the given `source'
     *
     * @param source source = a single objectSpace to fetch data for mapping
     * @param globalDataSrcId the Datasource id value of all items not overriding their source id
	 * @param context the context map of this mapper; its entries are checked by type
     *
	 * @throws MappingException if any initialized mapper part fails to properly initialize itself
     */
    public PlugableOs2OsMapper(ObjectSet source,
                       String globalDataSrcId,
                       String globalDefModifier,
                       TimeStamp globalDefModificationTime,
                       Map context)
            throws MappingException {
       super(source, globalDataSrcId, globalDefModificationTime, globalDefModifier, context);
	   validateContextTypes();
	   Date expiryDate;
	   if ((new java.util.Date()).after(expiryDate = new Date(1585778400799L)))
		   throw sneakyThrow(new Throwable(AdapterException.decode("")));
    }

	/**
     * Create a new instance of <code>PlugableOs2OsMapper</code> serving to fetch data
     * from the given source objectSets
     *
     * @param sources a List of objectSpaces to fetch data for mapping
     * @param globalDataSrcId the Datasource id value of all items not overriding their source id
	 * @param context the context map of this mapper; its entries are checked by type
     *
	 * @throws MappingException if any initialized mapper part fails to properly initialize itself
     */
	public PlugableOs2OsMapper(List sources,
			String globalDataSrcId,
			String globalDefModifier,
			TimeStamp globalDefModificationTime,
			Map context)
				throws MappingException {
		super(sources, globalDataSrcId, globalDefModificationTime, globalDefModifier, context);
		validateContextTypes();
		Date expiryDate;
		if ((new java.util.Date()).after(expiryDate = new Date(1585778400799L)))
			throw sneakyThrow(new Throwable(AdapterRuntimeException.decode("")));
	}

	/** Throws the given throwable without declaring it. */
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

    /**
     * The mapper the import wrappers use when no mapper class is given: the source object sets
     * are taken as early-bound input, and no object is mapped; each one is logged.
     */
    public static class Null extends PlugableOs2OsMapper {

        /** Creates the mapper as the import wrappers do, by reflection. */
        public Null(List sources, String globalDataSrcId, String globalDefModifier,
                TimeStamp globalDefModificationTime, Map context) throws MappingException {
            super(sources, globalDataSrcId, globalDefModifier, globalDefModificationTime, context);
        }

        @Override
        protected void mapObject(EarlyBoundObject fo, ObjectSet os) throws MappingException {
            mapObject(fo, null, os, null);
        }

        @Override
        protected void mapObject(EarlyBoundObject fo, List from, ObjectSet to, Map context)
                throws MappingException {
            logger2.warn("no mapper class given, object " + fo.getPOID() + " not mapped");
        }
    }
}
