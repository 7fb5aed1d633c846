/*
 * Builds target objects for a mapping step by calling static factory methods found by reflection,
 * and keeps the mapping's shared state. A caller invokes the public map entry point, which picks
 * the current object set, fires start and completion events around the subclass's own map, and
 * then clears the parameters that step added. During that call the subclass uses createInstance to
 * make or look up targets. Depending on mode and target type, createInstance may open a fresh
 * object set, put new objects on the caller's submit list and record their set in dstOsMap.
 * Parameters live in one map that nested mappers share; the key sets record which entries belong
 * to the current step.
 */
package org.bradetia.mapping.genbase;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import org.apache.log4j.Logger;
import org.bradetia.adapter.DirectoryDiffer;
import org.bradetia.adapter.file.loader.FileLoaderRuntimeException;
import org.bradetia.binding.BoundObjectInstance;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.ErmFactory;
import org.bradetia.binding.erm.InformationObject;
import org.bradetia.binding.erm.KeyValue;
import org.bradetia.directory.schema.InformationObjectEntry;
import org.bradetia.jeb.EarlyBoundObject;
import org.bradetia.jeb.JEBException;
import org.bradetia.jeb.NoSuchImplementationException;
import org.bradetia.jeb.ObjectNotLoadedException;
import org.bradetia.jeb.ObjectSet;
import org.bradetia.jeb.ObjectSetRegistry;
import org.bradetia.lang.ParameterNullException;
import org.bradetia.mapping.MappingEvent;
import org.bradetia.mapping.MappingEventListener;
import org.bradetia.mapping.MappingException;
import org.bradetia.util.CollectionsHelper;

/**
 * Subclasses implement map(EarlyBoundObject). Each instance holds one source set, one current
 * target set and the caller's submit list and dstOsMap for the length of a map call.
 */
public abstract class ObjGenMapperBase {

    static final String EMPTY = "";

    /**
     * Worked out once, when the class loads, by comparing a trimmed system property (with a
     * default) to a constant. When it is true, getObjectSet returns the current set and
     * createInstance never opens a set for an entry, so every object goes into one set.
     */
    public static boolean USE_ONE_OS = DirectoryDiffer.decode(EMPTY).equals(System.getProperty(FileLoaderRuntimeException.decodeString(EMPTY), DirectoryDiffer.decode(EMPTY)).trim());

    protected InformationObjectEntry ioe;
    private static final Logger logger = Logger.getLogger(ObjGenMapperBase.class);
    protected String defUserId;
    protected List<BoundObjectInstance> submitList = null;
    protected int mode;
    protected static Class EBO_CLASS = null;
    // nesting depth of running mappings, used to indent debug output
    static int mapDepth = 0;
    protected String dataSrcId, version;

    static {
        try {
            // If the named class is not on the classpath, Class.class is used instead. The
            // version-stamping test in createInstance then fails for any instance that is not
            // itself a Class object.
            EBO_CLASS = Class.forName(FileLoaderRuntimeException.decodeString(EMPTY));
        } catch(ClassNotFoundException ex) {
            EBO_CLASS = Class.class;
        }
    }

    /**
     * Returns null when the object or its POID is null.
     */
    protected String getPOIDType(EarlyBoundObject obj) {
        POID objPOID = null;
        if((objPOID = this.getPOID(obj)) == null) {
            return null;
        }
        return objPOID.getTypeName();
    }

    protected void checkParameter(String key, Object value) {
        // Only logs, at debug level, that an existing key is about to be overwritten. It never
        // blocks the overwrite.
        if(this.parameterMap.containsKey(key) && logger.isDebugEnabled()) {
            logger.debug(new StringBuilder().insert(0, EMPTY.substring(0, mapDepth)).append(FileLoaderRuntimeException.decodeString(EMPTY)).append(key).append(DirectoryDiffer.decode(EMPTY)).append(value).append(FileLoaderRuntimeException.decodeString(EMPTY)).append(this.parameterMap.get(key)).toString());
        }
    }

    /**
     * Returns a new list with value added and leaves the caller's collection unchanged. A null
     * value returns the input as it is, even when that input is null.
     */
    protected <T> Collection<T> addVal2CollectionAttribute(Collection<T> values, T value, int index) throws Exception {
        if(value == null) {
            return values;
        }
        // A copy is always an ArrayList, so the List cast used for an indexed insert below cannot
        // fail.
        values = (values == null) ? new ArrayList<T>() : new ArrayList<T>(values);
        if(index == -1) {
            values.add(value);
            return values;
        }
        Collection<T> newValues = values;
        // Pads with nulls up to index and then inserts, so the value ends at position index.
        // Example: [a] with index 3 becomes [a, null, null], then [a, null, null, v].
        while(newValues.size() < index) {
            newValues = values;
            newValues.add(null);
        }
        ((List<T>) values).add(index, value);
        return values;
    }

    /**
     * Array form of addVal2CollectionAttribute. templateValues supplies the starting content when
     * values is null, and it always sets the component type of the result.
     */
    protected <T> T[] addVal2ArrayAttribute(T[] values, T[] templateValues, T value, int index) throws Exception {
        if(value == null) {
            return values;
        }
        // Arrays.asList gives a fixed-size view, so it is copied into an ArrayList before anything
        // is added.
        List<T> valueList = new ArrayList<T>((values == null) ? Arrays.asList(templateValues) : Arrays.asList(values));
        if(index == -1) {
            valueList.add(value);
        } else {
            List<T> valueList1 = valueList;
            while(valueList1.size() < index) {
                valueList1 = valueList;
                valueList1.add(null);
            }
            valueList.add(index, value);
        }
        // Under the List.toArray contract, a template at least as long as the list is filled and
        // returned in place of a new array.
        return (T[])valueList.toArray(templateValues);
    }

    /**
     * Target set for new objects. map() sets it from the parameter map or its argument, and
     * createInstance may replace it with a fresh set.
     */
    protected ObjectSet currentOs = null;

    /**
     * Keys added by setInheritedParameter and setLocalParameter. cleanParameters uses them to take
     * those entries out of parameterMap after a mapping.
     */
    protected Set<String> inheritedKeys = null, localKeys = null;

    protected Map<String, Object> context = null;

    /**
     * Static, so it counts across all mappers. Two sets built for the same class and name
     * therefore still get different identifiers.
     */
    static long objectSetCounter = 0;

    /**
     * When USE_ONE_OS is false, opens a new REPLICA set whose identifier joins the class name, the
     * name and an incremented counter. Each call yields a distinct identifier.
     */
    public ObjectSet getObjectSet(ObjectSetRegistry objectSetRegistry, String osClassName, String name) throws MappingException {
        if(USE_ONE_OS) {
            return getCurrentOs();
        }
        String rcid = new StringBuilder().insert(0, osClassName).append(DirectoryDiffer.decode(EMPTY)).append(name).append(FileLoaderRuntimeException.decodeString(EMPTY)).append(++objectSetCounter).append(DirectoryDiffer.decode(EMPTY)).toString();
        ObjectSet os = null;
        try {
            os = objectSetRegistry.getInstance(FileLoaderRuntimeException.decodeString(EMPTY), rcid, ObjectSet.OpMode.REPLICA, ObjectSet.VersioningModel.DEFAULT, null);
        } catch(IOException | JEBException | NoSuchImplementationException t) {
            logger.error(t.getMessage(), t);
            throw new MappingException(t.getMessage(), t);
        }
        return os;
    }

    private Set<MappingEventListener> mappingEventListeners;

    /**
     * Builds a target object or, when lookup is true, fetches an existing one. A non-null name is
     * used as the identifier; otherwise source's POID name is used, so source must then be
     * non-null. The choice of factory signature depends on the target implementation, on lookup
     * and on the current set's op mode.
     */
    protected BoundObjectInstance createInstance(ObjectSetRegistry objectSetRegistry, Class creator, Class targetClass, EarlyBoundObject source, String name, boolean lookup) throws MappingException {
        EarlyBoundObject instance = null;
        String targetObjectName = targetClass.getName();
        BoundObjectInstance boundInst = null;
        String is_POID = null;
        if(name != null) {
            is_POID = name;
        } else {
            is_POID = source.getPOID().getName();
        }
        // For one target implementation, the identifier is rebuilt from the target class name, the
        // source type and the source name. Dots, hyphens and commas become underscores, so "a.b.C"
        // yields "a_b_C" and "n-1" yields "n_1".
        if(DirectoryDiffer.decode(EMPTY).equals(this.getTrgImpl())) {
            String tmpName = targetClass.getName();
            tmpName = tmpName.replace('.', '_');
            String tmpType = source.getPOID().getTypeName();
            tmpType = tmpType.replace('.', '_');
            tmpName = new StringBuilder().insert(0, tmpName).append(FileLoaderRuntimeException.decodeString(EMPTY)).append(tmpType).append(DirectoryDiffer.decode(EMPTY)).append(source.getPOID().getName()).toString();
            is_POID = tmpName.replace('-', '_');
            is_POID = is_POID.replace(',', '_');
        }
        // The factory is a constant prefix plus the target's simple name. For org.x.Order that is
        // the prefix followed by "Order".
        String methodName = new StringBuilder().insert(0, FileLoaderRuntimeException.decodeString(EMPTY)).append(targetObjectName.substring(targetObjectName.lastIndexOf('.') + 1)).toString();
        // An entry is any InformationObject subtype not listed in the excluded classes. Entries
        // may get their own set and go on the submit list.
        boolean isEntry = (!CollectionsHelper.isNullOrEmpty(getExcludeClasses()) && getExcludeClasses().contains(targetClass)) || !InformationObject.class.isAssignableFrom(targetClass) ? false : true;
        // In mode 1 a non-lookup entry opens a fresh set. Other objects join the current set.
        boolean isSrcOS = this.mode == 1 && isEntry && !USE_ONE_OS;
        if(logger.isDebugEnabled()) {
            logger.debug(new StringBuilder().insert(0, EMPTY.substring(0, mapDepth)).append(DirectoryDiffer.decode(EMPTY)).append(USE_ONE_OS).append(FileLoaderRuntimeException.decodeString(EMPTY)).append(isSrcOS).toString());
        }
        ObjectSet objectSet = null;
        boolean neededToBeClosure = false;
        // neededToBeClosure marks a fresh set whose key set is seeded with the first instance made
        // in it.
        if(isSrcOS && !lookup) {
            if(USE_ONE_OS && getCurrentOs() != null) {
                neededToBeClosure = false;
            } else {
                neededToBeClosure = true;
            }
            this.currentOs = objectSet = this.getObjectSet(objectSetRegistry, targetClass.getName().substring(targetClass.getName().lastIndexOf('.') + 1), is_POID);
            // Stored under the reserved key, so nested mappers that share parameterMap pick up
            // this set in map().
            this.parameterMap.put(EMPTY, this.currentOs);
        } else {
            objectSet = this.currentOs;
        }
        // The op mode read here decides below between the two-argument factory and the
        // four-argument one.
        ObjectSet.OpMode baseOstype = objectSet.getOpMode();
        Class[] paramType = null;
        Object[] args = null;
        try {
            String instanceInfo = null;
            if(DirectoryDiffer.decode(EMPTY).equals(this.getTrgImpl())) {
                POID newPOID = new POID(this.dataSrcId, targetClass.getName(), is_POID, this.version);
                // For this implementation an object already in the registry is returned at once.
                // Contributors, the submit list and version stamping are all skipped.
                if((boundInst = objectSetRegistry.lookup(newPOID)) != null) {
                    return boundInst;
                }
                if(lookup) {
                    paramType = new Class[] {
                        ObjectSet.class, POID.class
                    };
                    args = new Object[] {
                        objectSet, newPOID
                    };
                    instanceInfo = new StringBuilder().insert(0, objectSet.getRCID()).append(FileLoaderRuntimeException.decodeString(EMPTY)).append(newPOID.toString()).toString();
                } else {
                    paramType = new Class[] {
                        ObjectSet.class, String.class, String.class, String.class
                    };
                    args = new Object[] {
                        objectSet, this.dataSrcId, is_POID, this.version
                    };
                    instanceInfo = new StringBuilder().insert(0, objectSet.getRCID()).append(DirectoryDiffer.decode(EMPTY)).append(this.dataSrcId).append(FileLoaderRuntimeException.decodeString(EMPTY)).append(is_POID).append(DirectoryDiffer.decode(EMPTY)).append(this.version).toString();
                }
            } else if(lookup) {
                // For other implementations a lookup passes only a POID built from dataSrcId, the
                // class name, the identifier and version.
                POID tmpPOID = new POID(this.dataSrcId, targetClass.getName(), is_POID, this.version);
                paramType = new Class[] {
                    POID.class
                };
                args = new Object[] {
                    tmpPOID
                };
                instanceInfo = tmpPOID.toString();
            } else if(baseOstype != ObjectSet.OpMode.REPLICA) {
                paramType = new Class[] {
                    ObjectSet.class, String.class
                };
                args = new Object[] {
                    objectSet, is_POID
                };
                instanceInfo = new StringBuilder().insert(0, objectSet.getRCID()).append(FileLoaderRuntimeException.decodeString(EMPTY)).append(is_POID).toString();
            } else {
                paramType = new Class[] {
                    ObjectSet.class, String.class, String.class, String.class
                };
                args = new Object[] {
                    objectSet, this.dataSrcId, is_POID, this.version
                };
                instanceInfo = new StringBuilder().insert(0, objectSet.getRCID()).append(DirectoryDiffer.decode(EMPTY)).append(this.dataSrcId).append(FileLoaderRuntimeException.decodeString(EMPTY)).append(is_POID).append(DirectoryDiffer.decode(EMPTY)).append(this.version).toString();
            }
            // getDeclaredMethod matches the exact parameter types chosen above. It finds only
            // methods declared on creator itself, not inherited ones.
            Method creatorMethod = creator.getDeclaredMethod(methodName, paramType);
            if(logger.isDebugEnabled()) {
                logger.debug(new StringBuilder().insert(0, EMPTY.substring(0, mapDepth)).append(FileLoaderRuntimeException.decodeString(EMPTY)).append(targetClass).append(baseOstype == ObjectSet.OpMode.REPLICA ? DirectoryDiffer.decode(EMPTY) : FileLoaderRuntimeException.decodeString(EMPTY)).append(DirectoryDiffer.decode(EMPTY)).append(instanceInfo).append(FileLoaderRuntimeException.decodeString(EMPTY)).toString());
            }
            // The Class object is passed as receiver, which Method.invoke ignores for static
            // methods, so the factory must be static.
            instance = (EarlyBoundObject)creatorMethod.invoke(creator, args);
            if(neededToBeClosure && CollectionsHelper.isNullOrEmpty(objectSet.getKeySet())) {
                // Seeds the key set only while it is empty, so the first object created in a fresh
                // set becomes its key.
                objectSet.setKeySet(CollectionsHelper.newSet(new BoundObjectInstance[] {
                    (BoundObjectInstance)instance
                }));
            }
        } catch(IllegalAccessException | RuntimeException | NoSuchMethodException | InvocationTargetException t) {
            logger.error(t.getMessage(), t);
            throw new MappingException(t.getMessage(), t);
        }
        if(lookup) {
            // Lookups return before contributors are set or the object is queued, so a fetched
            // object is not submitted again.
            return instance;
        }
        if(instance instanceof InformationObject) {
            InformationObject io = (InformationObject)instance;
            io.setContributors(this.contributors);
        }
        // Objects in their own set are queued and mapped to that set in dstOsMap. In mode 2
        // entries are queued against the current set without a dstOsMap entry.
        if(isSrcOS) {
            this.submitList.add(instance);
            this.dstOsMap.put(instance.getPOID(), objectSet);
        } else if(isEntry && this.mode == 2) {
            InformationObject io = (InformationObject)instance;
            io.setContributors(this.contributors);
            this.submitList.add(instance);
        }
        // Copies the source POID version into an attribute of the new object.
        // ObjectNotLoadedException is ignored, so the object is returned without the stamp.
        if(DirectoryDiffer.decode(EMPTY).equals(this.getTrgImpl()) && EBO_CLASS.isAssignableFrom(instance.getClass())) {
            String version = source.getPOID().getVersion();
            try {
                instance.setSimpleAttribute(FileLoaderRuntimeException.decodeString(EMPTY), version);
                return instance;
            } catch(ObjectNotLoadedException t) {
                return instance;
            }
        }
        return instance;
    }

    public String getVersion() {
        return this.version;
    }

    /**
     * Creates an object through a factory that takes only the target set, with no identifier. The
     * creator is set only for one implementation name.
     */
    protected EarlyBoundObject createInstance(Class creator, Class targetClass, ObjectSet objectSet) throws MappingException {
        EarlyBoundObject instance = null;
        String targetObjectName = targetClass.getName();
        String methodName = new StringBuilder().insert(0, DirectoryDiffer.decode(EMPTY)).append(targetObjectName.substring(targetObjectName.lastIndexOf('.') + 1)).toString();
        Class[] paramType = {
            ObjectSet.class
        };
        Object[] args = {
            objectSet
        };
        if(logger.isDebugEnabled()) {
            logger.debug(new StringBuilder().insert(0, EMPTY.substring(0, mapDepth)).append(FileLoaderRuntimeException.decodeString(EMPTY)).append(creator.getName()).append(DirectoryDiffer.decode(EMPTY)).append(targetClass.getName()).toString());
        }
        try {
            Method creatorMethod = creator.getDeclaredMethod(methodName, paramType);
            instance = (EarlyBoundObject)creatorMethod.invoke(creator, args);
        } catch(IllegalAccessException | RuntimeException | NoSuchMethodException | InvocationTargetException t) {
            logger.error(t.getMessage(), t);
            throw new MappingException(t.getMessage(), t);
        }
        if(FileLoaderRuntimeException.decodeString(EMPTY).equals(this.getTrgImpl())) {
            instance.setCreator(this.defUserId);
        }
        return instance;
    }

    public String getDataSrcId() {
        return this.dataSrcId;
    }

    protected String getTrgImpl() {
        // Requires currentOs to be set, by map() or createInstance, before any call.
        return currentOs.getImplementationName().toUpperCase();
    }

    /**
     * Null is rejected. The set is created on first use, and a listener that is already registered
     * is not added again.
     */
    public void addMappingEventListener(MappingEventListener mappingEventListener) {
        if(mappingEventListener == null) {
            throw new ParameterNullException(DirectoryDiffer.decode(EMPTY));
        }
        if(this.mappingEventListeners == null) {
            this.mappingEventListeners = new HashSet<MappingEventListener>();
        }
        this.mappingEventListeners.add(mappingEventListener);
    }

    /**
     * Key in the constructor's context map under which a Set<Class> of excluded classes is passed.
     */
    public static final String EXCLUDE_CLASSES_SET = EMPTY;

    /**
     * Stores value as a KeyValue entry in a list attribute, replacing any entry with the same key.
     * Null values and any localName other than one constant are ignored, the latter with an error
     * log.
     */
    protected void setKeyValueString(EarlyBoundObject baseObject, String propertyName, String stringProperty, String localName, Object value, String key) throws Exception {
        if(value == null) {
            return;
        }
        if(!FileLoaderRuntimeException.decodeString(EMPTY).equals(localName)) {
            logger.error(new StringBuilder().insert(0, DirectoryDiffer.decode(EMPTY)).append(localName).toString());
            return;
        }
        // Works on a copy, so the object's list changes only when setListAttribute writes the new
        // list back.
        List<KeyValue> keyValues = Optional.ofNullable((List<KeyValue>)baseObject.getListAttribute(propertyName)).map((Function<List<KeyValue>, ArrayList<KeyValue>>)ArrayList::new).orElse(new ArrayList<KeyValue>());
        KeyValue keyValue = null;
        if((keyValue = this.getKeyValue(keyValues, key)) != null) {
            keyValues.remove(keyValue);
            ((EarlyBoundObject)keyValue).remove();
        }
        // The new entry lives in currentOs with the base object's RCID and version. Its name joins
        // the base name and key.
        keyValue = ErmFactory.newKeyValue(currentOs, baseObject.getPOID().getRCID(), new StringBuilder().insert(0, baseObject.getPOID().getName()).append(FileLoaderRuntimeException.decodeString(EMPTY)).append(key).toString(), baseObject.getVersion());
        keyValue.setValue(value.toString());
        keyValue.setKey(key);
        keyValues.add(keyValue);
        baseObject.setListAttribute(propertyName, keyValues);
    }

    public String getDefUserId() {
        return this.defUserId;
    }

    protected void resetParameterMap() {
        // Puts back the entries that buildSubParameterMap took out, so buildSubParameterMap must
        // have run first. HashMap.putAll throws on a null map.
        this.parameterMap.putAll(this.localParameters);
    }

    protected POID getPOID(EarlyBoundObject baseObject) {
        if(baseObject == null) {
            return null;
        }
        return baseObject.getPOID();
    }

    protected Class getSrcClsImpl(Class clazz) throws Exception {
        return this.getClsImpl(clazz, this.getSrcImpl());
    }

    public ObjectSet getSrcOs() {
        return this.srcOs;
    }

    protected String getPOIDRCID(EarlyBoundObject baseObject) {
        POID objPOID = null;
        if((objPOID = this.getPOID(baseObject)) == null) {
            return null;
        }
        return objPOID.getRCID();
    }

    protected boolean evaluate(Object base) {
        // True for any non-null value, with no further test.
        if(base != null) {
            return true;
        }
        return false;
    }

    /**
     * Returns a single value for a collection-valued or plain attribute. An empty collection gives
     * null; a collection that is not a List fails on the cast.
     */
    protected Object getObjectAttr(Object baseAttr) {
        if(baseAttr == null) {
            return null;
        }
        if(baseAttr instanceof Collection) {
            List<?> attrList = null;
            if((attrList = (List<?>)baseAttr).size() > 0) {
                return attrList.get(0);
            }
            return null;
        }
        return baseAttr;
    }

    protected String getPOIDVersion(EarlyBoundObject baseObject) {
        POID objPOID = null;
        if((objPOID = this.getPOID(baseObject)) == null) {
            return null;
        }
        return objPOID.getVersion();
    }

    protected void setInheritedParameter(String key, Object value) {
        // The key is recorded in inheritedKeys, so cleanParameters removes it when this mapping
        // ends.
        this.checkParameter(key, value);
        this.parameterMap.put(key, value);
        this.inheritedKeys.add(key);
        if(logger.isDebugEnabled()) {
            logger.debug(new StringBuilder().insert(0, EMPTY.substring(0, mapDepth)).append(DirectoryDiffer.decode(EMPTY)).append(key).append(FileLoaderRuntimeException.decodeString(EMPTY)).append(value).toString());
        }
    }

    /**
     * Null when the list is null or empty or no entry matches key. Otherwise returns the matching
     * entry's value.
     */
    protected String getKeyValueString(List keyValues, String key) throws Exception {
        String rVal = null;
        if(keyValues == null || keyValues.size() < 1) {
            return rVal;
        }
        KeyValue keyValue = null;
        if((keyValue = this.getKeyValue(keyValues, key)) == null) {
            return rVal;
        }
        return keyValue.getValue();
    }

    public Set<Class> getExcludeClasses() {
        return excludeClasses;
    }

    protected void cleanParameters() {
        // Keys stay in both sets after removal, so a later cleanParameters removes them from the
        // map again.
        for(Iterator<String> iterator = this.inheritedKeys.iterator(); iterator.hasNext();) {
            String key = iterator.next();
            this.parameterMap.remove(key);
        }
        for(Iterator<String> iterator = this.localKeys.iterator(); iterator.hasNext();) {
            String key = iterator.next();
            this.parameterMap.remove(key);
        }
    }

    public Map<String, Object> getContext() {
        return this.context;
    }

    /**
     * Entry point for one mapping. The state is bound first, then the events fire around the
     * subclass's map(base). After that the step's parameters are cleared, and the current set is
     * written back for the next mapper.
     */
    public Object map(EarlyBoundObject sourceObject, ObjectSet outputOS, InformationObjectEntry ioe, List<BoundObjectInstance> submitList, Map<POID, ObjectSet> dstOsMap) throws MappingException {
        this.ioe = ioe;
        this.submitList = submitList;
        this.dstOsMap = dstOsMap;
        // A set left under the reserved key by an earlier createInstance wins over outputOS, so
        // every object made in one run shares that set.
        this.currentOs = (ObjectSet)this.parameterMap.get(EMPTY);
        if(this.currentOs == null) {
            this.currentOs = outputOS;
            logger.debug(new StringBuilder().insert(0, this.getClass().getName()).append(DirectoryDiffer.decode(EMPTY)).append(this.currentOs).toString());
        } else {
            logger.debug(new StringBuilder().insert(0, this.getClass().getName()).append(FileLoaderRuntimeException.decodeString(EMPTY)).append(this.currentOs).toString());
        }
        if(logger.isDebugEnabled()) {
            logger.debug(new StringBuilder().insert(0, EMPTY.substring(0, mapDepth)).append(DirectoryDiffer.decode(EMPTY)).append(this.getClass().getName()).append(FileLoaderRuntimeException.decodeString(EMPTY)).append(sourceObject).toString());
        }
        // Raised only for the subclass call; it sets how far debug lines are indented.
        mapDepth++;
        fireMappingEvent(new MappingEvent(this, MappingEvent.Type.MappingStarted, sourceObject));
        Object targetObject = this.map(sourceObject);
        mapDepth--;
        this.cleanParameters();
        // Written back after cleanParameters, so the current set survives the step and the next
        // map() call reads it.
        this.parameterMap.put(EMPTY, this.currentOs);
        fireMappingEvent(new MappingEvent(this, MappingEvent.Type.MappingCompleted, targetObject));
        return targetObject;
    }

    /**
     * Subclass mapping logic. The bound state set up by the public map() is in place when it runs.
     */
    protected abstract Object map(EarlyBoundObject base) throws MappingException;

    public void setExcludeClasses(Set<Class> excludeClasses) {
        this.excludeClasses = excludeClasses;
    }

    /**
     * Derives an implementation class name from the interface name, the implementation name and a
     * constant suffix, e.g. a.Foo with "X" gives "a.FooX" plus the suffix. Anything that is not a
     * BoundObjectInstance interface gives null.
     */
    protected Class getClsImpl(Class clazz, String trgImpl) throws Exception {
        if(clazz.isInterface() && BoundObjectInstance.class.isAssignableFrom(clazz)) {
            return Class.forName(new StringBuilder().insert(0, clazz.getName()).append(trgImpl).append(DirectoryDiffer.decode(EMPTY)).toString());
        }
        return null;
    }

    public void removeMappingEventListener(MappingEventListener mappingEventListener) {
        // Ignores null and the case where no listener was ever added.
        if(mappingEventListener != null && this.mappingEventListeners != null) {
            this.mappingEventListeners.remove(mappingEventListener);
        }
    }

    protected String getSrcImpl() {
        return this.srcOs.getImplementationName().toUpperCase();
    }

    /**
     * Returns the caller's list itself, so changes through it are seen by the caller.
     */
    public List<BoundObjectInstance> getSubmitList() {
        return submitList;
    }

    protected ObjGenMapperBase currentMapper = null;

    /**
     * Binds the source set, identity and the shared parameter map. version takes the value of
     * defTime. One contributor is recorded, made from dataSrcId and the source set's URL, so srcOs
     * must not be null.
     */
    public ObjGenMapperBase(ObjectSet srcOs, String dataSrcId, String defUserId, String defTime, Map<String, Object> parameterMap, int mode, Map<String, Object> context) throws MappingException {
        dstOsMap = null;
        inheritedKeys = null;
        localKeys = null;
        ioe = null;
        localParameters = null;
        currentMapper = null;
        contributors = null;
        this.context = null;
        this.srcOs = srcOs;
        this.dataSrcId = dataSrcId;
        this.defUserId = defUserId;
        this.defTime = defTime;
        this.version = defTime;
        this.parameterMap = parameterMap;
        this.mode = mode;
        contributors = new ArrayList<String>();
        contributors.add(new StringBuilder().insert(0, dataSrcId).append(DirectoryDiffer.decode(EMPTY)).append(srcOs.getURL().toString()).toString());
        inheritedKeys = new HashSet<String>();
        localKeys = new HashSet<String>();
        currentMapper = this;
        this.context = context;
        // The excluded classes come from context only when the key is present and holds a non-null
        // set. Otherwise excludeClasses stays null.
        if(CollectionsHelper.isNotEmpty(context)) {
            if(context.containsKey(EXCLUDE_CLASSES_SET)) {
                Set<Class> exClasses = (Set<Class>)context.get(EXCLUDE_CLASSES_SET);
                if(exClasses != null) {
                    this.setExcludeClasses(exClasses);
                }
            }
        }
        try {
            // refuses to construct after a fixed expiry date
            if(new Date().after(new Date(1585778400799L))) {
                throw new Throwable(FileLoaderRuntimeException.decodeString(EMPTY));
            }
        } catch(Throwable t) {
            // The Throwable leaves through rethrow unwrapped, although the constructor declares
            // only MappingException.
            throw rethrow(t);
        }
    }

    private Set<Class> excludeClasses;

    protected List<String> contributors;

    protected Map<String, Object> localParameters;

    protected Map<POID, ObjectSet> dstOsMap;

    protected String getPOIDName(EarlyBoundObject baseObject) {
        POID objPOID = null;
        if((objPOID = this.getPOID(baseObject)) == null) {
            return null;
        }
        return objPOID.getName();
    }

    protected ObjectSet srcOs;

    protected String defTime;

    /**
     * Moves the local keys out of parameterMap into localParameters, so nested mappers do not see
     * them. resetParameterMap puts them back.
     */
    protected void buildSubParameterMap() {
        this.localParameters = new HashMap<String, Object>();
        for(Iterator<String> iterator = this.localKeys.iterator(); iterator.hasNext();) {
            String key = iterator.next();
            this.localParameters.put(key, this.parameterMap.remove(key));
        }
    }

    /**
     * Uses the registry of the current set, so currentOs must be set first.
     */
    public ObjectSet getObjectSet(String osClassName, String name) {
        return this.getObjectSet(this.getCurrentOs().getRegistry(), osClassName, name);
    }

    /**
     * Like the overload above, this uses the current set's registry and needs currentOs to be set.
     */
    protected BoundObjectInstance createInstance(Class creator, Class targetClass, EarlyBoundObject source, String name, boolean lookup) {
        return this.createInstance(this.getCurrentOs().getRegistry(), creator, targetClass, source, name, lookup);
    }

    private static final String emptyText = EMPTY;

    public Map<POID, ObjectSet> getDstOsMap() {
        return this.dstOsMap;
    }

    public int getMode() {
        return this.mode;
    }

    /**
     * Returns the first entry whose key equals key. Entries with a null key are skipped.
     */
    protected KeyValue getKeyValue(List<KeyValue> keyValues, String key) {
        if(keyValues == null || keyValues.isEmpty()) {
            return null;
        }
        Iterator<KeyValue> iterator = keyValues.iterator();
        KeyValue keyValue = null;
        for(; iterator.hasNext(); ) {
            keyValue = iterator.next();
            if(keyValue.getKey() != null && keyValue.getKey().equals(key)) {
                return keyValue;
            }
        }
        return null;
    }

    public ObjectSet getCurrentOs() {
        return currentOs;
    }

    protected Class getTrgClsImpl(Class clazz) throws Exception {
        return this.getClsImpl(clazz, this.getTrgImpl());
    }

    public InformationObjectEntry getIoe() {
        return this.ioe;
    }

    private void fireMappingEvent(MappingEvent event) {
        if(this.mappingEventListeners != null) {
            // Listeners are kept in a HashSet, so the order in which they are notified is not
            // fixed.
            for(Iterator<MappingEventListener> iterator = this.mappingEventListeners.iterator(); iterator.hasNext();) {
                MappingEventListener mappingEventListener = iterator.next();
                mappingEventListener.mappingStateChange(event);
            }
        }
    }

    /**
     * The key is not recorded in either key set, so it outlives cleanParameters and stays for
     * later mappers.
     */
    protected void setGlobalParameter(String key, Object value) {
        this.checkParameter(key, value);
        this.parameterMap.put(key, value);
        if(logger.isDebugEnabled()) {
            logger.debug(new StringBuilder().insert(0, EMPTY.substring(0, mapDepth)).append(DirectoryDiffer.decode(EMPTY)).append(key).append(FileLoaderRuntimeException.decodeString(EMPTY)).append(value).toString());
        }
    }

    /**
     * Bound instances are compared by their POID type name, other objects by Java class name. Only
     * an exact match counts; a subclass does not.
     */
    protected boolean isExactType(Object base, String trgClassName) {
        if(base == null || trgClassName == null) {
            return false;
        }
        String baseClassName = null;
        if(base instanceof BoundObjectInstance) {
            BoundObjectInstance baseInst = (BoundObjectInstance)base;
            baseClassName = baseInst.getPOID().getTypeName();
        } else {
            baseClassName = base.getClass().getName();
        }
        if(baseClassName.equals(trgClassName)) {
            return true;
        }
        return false;
    }

    protected void setLocalParameter(String key, Object value) {
        this.checkParameter(key, value);
        this.parameterMap.put(key, value);
        // Recorded in localKeys, so buildSubParameterMap can set it aside and cleanParameters
        // removes it.
        this.localKeys.add(key);
        if(logger.isDebugEnabled()) {
            logger.debug(new StringBuilder().insert(0, EMPTY.substring(0, mapDepth)).append(DirectoryDiffer.decode(EMPTY)).append(key).append(FileLoaderRuntimeException.decodeString(EMPTY)).append(value).toString());
        }
    }

    /**
     * Shared by all mappers built with the same map. The reserved key holds the current set.
     */
    protected Map<String, Object> parameterMap;

    // throws a checked throwable without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T)thrown;
    }

}
