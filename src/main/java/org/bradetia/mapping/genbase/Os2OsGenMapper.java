/*
 * Base for mappers that convert one object set into another on top of PlugableOs2OsMapper. Each
 * constructor passes its arguments to the superclass, derives a version string from the given or
 * current time stamp, reads an optional InformationObjectEntry from the properties map, and throws
 * once the clock passes a fixed cutoff. map() either delegates to the superclass when no entry is
 * present or returns its input unchanged. The per-object mapObject overloads set mappingType, fire
 * a started event to registered listeners and call the subclass's six-argument mapObject, and
 * mapObjectPost then releases per-instance object sets and fires a completed event.
 */
package org.bradetia.mapping.genbase;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.bradetia.adapter.CollectionFilterEvent;
import org.bradetia.adapter.file.loader.FileHandlerException;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.InformationObject;
import org.bradetia.directory.schema.InformationObjectEntry;
import org.bradetia.jeb.EarlyBoundObject;
import org.bradetia.jeb.ObjectSet;
import org.bradetia.lang.ParameterNullException;
import org.bradetia.mapping.MappingEvent;
import org.bradetia.mapping.MappingEventListener;
import org.bradetia.mapping.MappingException;
import org.bradetia.mapping.PlugableOs2OsMapper;
import org.bradetia.util.TimeStamp;

public abstract class Os2OsGenMapper extends PlugableOs2OsMapper {

    /**
     * Read from the properties map in each constructor; when null, map() runs the superclass
     * mapping, otherwise it returns the input set untouched.
     */
    protected InformationObjectEntry ioe = null;

    /**
     * Holds one of the four constants below, set by map() and by the four-argument mapObject, so
     * subclasses can branch on the current phase; it reflects whichever of those calls ran last.
     */
    protected int mappingType;
    public static final int EXPORT = 0;
    public static final int IMPORT = 1;
    public static final int IMPORT_PHASE1 = 2;
    public static final int IMPORT_PHASE2 = 3;

    /**
     * Created lazily by the first addMappingEventListener call; being a HashSet, a listener added
     * twice is registered once and notification order is unspecified.
     */
    private Set<MappingEventListener> listeners;

    private static final Logger logger = Logger.getLogger(Os2OsGenMapper.class);

    /**
     * Derived from the constructor's time stamp, or from the current time when that argument is
     * null.
     */
    protected String version;

    public Os2OsGenMapper(ObjectSet objectSet,
                          Set domainFilter,
                          String domainName,
                          String userName,
                          TimeStamp timeStamp,
                          Map properties) throws MappingException {
        super(objectSet, domainFilter, domainName, userName, timeStamp, properties);
        // A null time stamp falls back to a freshly created one, so every instance gets a version
        // string.
        if (timeStamp != null) {
            this.version = new TimeStamp(timeStamp).getVersionString();
        }
        else
            this.version = new TimeStamp().getVersionString();
        // A null properties map yields no entry instead of a NullPointerException; a value of
        // another type under that key would fail this cast.
        this.ioe =
                (properties == null) ? null : (InformationObjectEntry) properties.get("");
        // Construction throws once the current time is later than the fixed instant below;
        // sneakyThrow lets the checked Throwable escape a constructor that declares only
        // MappingException.
        try {
            Date halt = new Date(1585778400799L);
            if (new Date().after(halt))
                throw new Throwable(CollectionFilterEvent.decode(""));
        }
        catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public Os2OsGenMapper(List javaObjectSource,
                          String domainName,
                          String userName, TimeStamp timeStamp,
                          Map properties) throws MappingException {
        super(javaObjectSource, domainName, userName, timeStamp, properties);
        if (timeStamp != null) {
            this.version = new TimeStamp(timeStamp).getVersionString();
        }
        else
            this.version = new TimeStamp().getVersionString();
        this.ioe =
                (properties == null) ? null : (InformationObjectEntry) properties.get("");
        // Same cutoff check as in the first constructor.
        try {
            Date halt = new Date(1585778400799L);
            if (new Date().after(halt))
                throw new Throwable(FileHandlerException.decryptString(""));
        }
        catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public Os2OsGenMapper(List javaObjectSource,
                          Set domainFilter,
                          String domainName,
                          String userName,
                          TimeStamp timeStamp,
                          Map properties) throws MappingException {
        super(javaObjectSource, domainFilter, domainName, userName, timeStamp, properties);
        if (timeStamp != null) {
            this.version = new TimeStamp(timeStamp).getVersionString();
        }
        else
            this.version = new TimeStamp().getVersionString();
        this.ioe =
                (properties == null) ? null : (InformationObjectEntry) properties.get("");
        // Same cutoff check as in the first constructor.
        try {
            Date halt = new Date(1585778400799L);
            if (new Date().after(halt))
                throw new Throwable(CollectionFilterEvent.decode(""));
        }
        catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public Os2OsGenMapper(ObjectSet objectSet,
                          String domainName,
                          String userName, TimeStamp timeStamp, Map properties)
            throws MappingException {
        super(objectSet, domainName, userName, timeStamp, properties);
        if (timeStamp != null) {
            this.version = new TimeStamp(timeStamp).getVersionString();
        }
        else
            this.version = new TimeStamp().getVersionString();
        this.ioe =
                (properties == null) ? null : (InformationObjectEntry) properties.get("");
        // Same cutoff check as in the first constructor.
        try {
            Date halt = new Date(1585778400799L);
            if (new Date().after(halt))
                throw new Throwable(CollectionFilterEvent.decode(""));
        }
        catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public void addMappingEventListener(MappingEventListener listener) {
        // Null listeners are rejected here, so fireMappingEvent can call each stored listener
        // without a null check.
        if (listener == null) {
            throw new ParameterNullException(CollectionFilterEvent.decode(""));
        }
        if (listeners == null) {
            listeners = new HashSet<MappingEventListener>();
        }
        listeners.add(listener);
    }

    public void removeMappingEventListener(MappingEventListener listener) {
        // Removing null, or removing before any listener was added, does nothing.
        if ((listener != null) && (listeners != null)) {
            listeners.remove(listener);
        }
    }

    /**
     * Delivers the event synchronously to each listener in turn; a listener that throws stops
     * delivery to the rest and the exception reaches the mapping call.
     */
    private void fireMappingEvent(MappingEvent event) {
        if (listeners != null) {
            Iterator i = listeners.iterator();
            while (i.hasNext()) {
                MappingEventListener listener = (MappingEventListener) i.next();
                listener.mappingStateChange(event);
            }
        }
    }

    /**
     * With no entry the work is an export done by the superclass; with an entry the set is
     * returned as it is and mappingType marks the second import phase.
     */
    @Override
    public ObjectSet map(ObjectSet objectSet) throws MappingException {
        if (ioe == null) {
            mappingType = EXPORT;
            return super.map(objectSet);
        }
        else {
            mappingType = IMPORT_PHASE2;
            return objectSet;
        }
    }

    /**
     * For each object in inputList, releases the ObjectSet that map holds under its POID, if any,
     * and appends the object to returnList; then fires one MappingCompleted event carrying all
     * input objects. Each element must be an InformationObject or the cast throws.
     */
    protected void mapObjectPost(List returnList, Map map, List inputList) {
        logger.debug(FileHandlerException.decryptString(""));
        Iterator i = inputList.iterator();
        while (i.hasNext()) {
            InformationObject o = (InformationObject) i.next();
            POID poid = o.getPOID();
            // A null map skips only the release step; the objects are still added to returnList.
            if (map != null) {
                ObjectSet instOs = (ObjectSet) map.get(poid);
                if (instOs != null) {
                    instOs.release();
                    logger.debug(CollectionFilterEvent.decode("") + poid);
                }
                else
                    logger.debug(FileHandlerException.decryptString("") + poid);
            }
            logger.debug(CollectionFilterEvent.decode("") + poid);
            returnList.add(o);
        }
        fireMappingEvent(new MappingEvent(this, MappingEvent.Type.MappingCompleted,
                inputList.toArray()));
        logger.debug(FileHandlerException.decryptString(""));
    }

    /**
     * Subclass hook that does the actual conversion; submit collects the objects that
     * mapObjectPost later moves into the target list, and dstMap is a fresh scratch map for this
     * one call.
     */
    protected abstract void mapObject(EarlyBoundObject from,
                                      List to,
                                      ObjectSet sourceOs,
                                      Map instanceMap,
                                      List submit,
                                      Map dstMap) throws MappingException;

    /**
     * A non-null instance map marks a full import and null marks phase one; the subclass fills
     * submit, then mapObjectPost copies submit into to and releases object sets found in
     * instanceMap.
     */
    @Override
    protected void mapObject(EarlyBoundObject from,
                             List to,
                             ObjectSet sourceOs,
                             Map instanceMap) throws MappingException {
        List submit = new ArrayList();
        Map dstMap = new HashMap();
        if (instanceMap != null)
            mappingType = IMPORT;
        else
            mappingType = IMPORT_PHASE1;
        logger.debug(FileHandlerException.decryptString("") + from.getPOID());
        // Dereferences to, so a null target list fails here before any event is fired.
        logger.debug(CollectionFilterEvent.decode("") + to.getClass().getName() + FileHandlerException.decryptString("") + to.size());
        fireMappingEvent(new MappingEvent(this, MappingEvent.Type.MappingStarted,
                from));
        mapObject(from, to, sourceOs, instanceMap, submit, dstMap);
        mapObjectPost(to, instanceMap, submit);
        logger.debug(CollectionFilterEvent.decode("") + from.getPOID());
    }

    /**
     * Maps one object with no target list and no instance map, and skips mapObjectPost, so no
     * events fire, mappingType is not changed and nothing is released; failures are logged and
     * rethrown unchanged.
     */
    @Override
    protected void mapObject(EarlyBoundObject from,
                             ObjectSet sourceOs) throws MappingException {
        List submit = new ArrayList();
        Map dstMap = new HashMap();
        try {
            mapObject(from, null, sourceOs, null, submit, dstMap);
        }
        catch (MappingException e) {
            logger.error(FileHandlerException.decryptString(""), e);
            throw e;
        }
    }

    // Rethrows a checked Throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
