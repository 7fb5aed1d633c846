/*
 * Default handler that keeps the current object set, destination map and submit list as plain
 * fields reached through accessors, and builds target objects by reflection. Both createInstance
 * methods form a factory method name from a prefix plus the simple part of the target class name,
 * look that method up on the source class and invoke it, wrapping any failure in a
 * MappingException. getObjectSet and getCurrentOs return the same field. The constructor throws
 * once the current time passes a fixed cutoff.
 */
package org.bradetia.mapping.genbase;

import java.lang.reflect.Method;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.bradetia.adapter.AdapterRuntimeException;
import org.bradetia.adapter.file.FileAdapterUtils;
import org.bradetia.binding.POID;
import org.bradetia.jeb.EarlyBoundObject;
import org.bradetia.jeb.ObjectSet;
import org.bradetia.mapping.MappingException;

public class TargetObjectSetHandlerBase implements TargetObjectSetHandler {

    protected ObjectSet currentOs = null;

    protected List submitList = null;

    private static Logger logger = Logger.getLogger(TargetObjectSetHandlerBase.class);

    protected int mode;

    /**
     * Passed into every POID or factory call in the second createInstance; nothing in this class
     * assigns it, so it stays null unless a subclass sets it.
     */
    protected String version;

    protected String defTime;

    /**
     * Data source part of each POID or factory argument in the second createInstance; like
     * version, it is assigned nowhere in this class.
     */
    protected String dataSrcId;

    protected String defUserId;

    protected Map dstOsMap;

    public TargetObjectSetHandlerBase() {
        dstOsMap = null;
        try {
            Date halt = new Date(1585778400799L);
            if (new Date().after(halt))
                throw new Throwable(AdapterRuntimeException.decode(""));
        }
        catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    @Override
    public void setCurrentOs(ObjectSet objectSet) {
        currentOs = objectSet;
    }

    @Override
    public void setDstOsMap(Map dstOsMap) {
        this.dstOsMap = dstOsMap;
    }

    @Override
    public Map getDstOsMap() {
        return dstOsMap;
    }

    @Override
    public void setSubmitList(List submitList) {
        this.submitList = submitList;
    }

    @Override
    public List getSubmitList() {
        return submitList;
    }

    @Override
    public ObjectSet getObjectSet() throws MappingException {
        return currentOs;
    }

    @Override
    public EarlyBoundObject createInstance(Class from,
                                                    Class to,
                                                    ObjectSet sourceOs)
            throws MappingException {
        EarlyBoundObject instance = null;
        String toName = to.getName();
        // Keeps only the text after the last separator; when the separator is absent lastIndexOf
        // gives -1, so -1 + 1 = 0 and the whole class name is used.
        String method = FileAdapterUtils.decodeString("") +
                toName.substring(toName.lastIndexOf(AdapterRuntimeException.decode("")) + 1);
        Class[] paraType = new Class[]{ObjectSet.class};
        Object[] pars = new Object[]{sourceOs};
        logger.debug(FileAdapterUtils.decodeString("") +
                from.getName() + AdapterRuntimeException.decode("") +
                to.getName());
        try {
            // getDeclaredMethod finds only methods declared directly on from with exactly this
            // parameter list; since the Class object is passed as receiver, the factory must be
            // static.
            Method m = from.getDeclaredMethod(method, paraType);
            instance = (EarlyBoundObject) m.invoke(from, pars);
        }
        catch (Exception e) {
            logger.error(e.getMessage(), e);
            throw new MappingException(e.getMessage(), e);
        }
        return instance;
    }

    @Override
    public EarlyBoundObject createInstance(Class from,
                                                    Class to,
                                                    EarlyBoundObject ifc,
                                                    String id,
                                                    boolean createIOE)
            throws MappingException {
        EarlyBoundObject instance = null;
        String toName = to.getName();
        String instId = null;
        // An explicit id wins; otherwise the source's POID name is used, so ifc may be null only
        // when id is given.
        if (id != null)
            instId = id;
        else
            instId = ifc.getPOID().getName();
        String method = FileAdapterUtils.decodeString("") +
                toName.substring(toName.lastIndexOf(AdapterRuntimeException.decode("")) + 1);
        POID ioePoid = null;
        ObjectSet targetOs = currentOs;
        Class[] paraType = null;
        Object[] pars = null;
        try {
            Method m = null;
            // With createIOE the factory receives a new POID built from the data source, target
            // class name, id and version; otherwise it receives currentOs together with those
            // three strings.
            if (createIOE) {
                ioePoid = new POID(dataSrcId, to.getName(), instId, version);
                paraType = new Class[]{POID.class};
                pars = new Object[]{ioePoid};
                m = from.getDeclaredMethod(method, paraType);
            }
            else {
                paraType = new Class[]{ObjectSet.class, String.class,
                        String.class, String.class};
                pars = new Object[]{targetOs, dataSrcId,
                        instId, version};
                m = from.getDeclaredMethod(method, paraType);
            }
            instance = (EarlyBoundObject) m.invoke(from, pars);
        }
        catch (Exception e) {
            logger.error(e.getMessage(), e);
            throw new MappingException(e.getMessage(), e);
        }
        return instance;
    }

    @Override
    public ObjectSet getCurrentOs() {
        return currentOs;
    }

    // Rethrows a checked Throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
