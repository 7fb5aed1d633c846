/*
 * Default mapper used when no application class is configured; it extends PlugableOs2OsMapper, so
 * isSrcDataLateBound reports early-bound for it. Both constructors hand their data to the
 * superclass with a null second argument and then apply the expiry check. Neither mapObject
 * override maps anything: each logs the object's POID and a warning and returns, so no object is
 * written by these overrides.
 */
package org.bradetia.adapter.file;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.bradetia.adapter.NativeSystemWrapperException;
import org.bradetia.jeb.EarlyBoundObject;
import org.bradetia.jeb.ObjectSet;
import org.bradetia.mapping.MappingException;
import org.bradetia.mapping.PlugableOs2OsMapper;
import org.bradetia.util.TimeStamp;

public class FileSystemAdapterMapper extends PlugableOs2OsMapper {

    /**
     * Single-set form; FileSystemAdapter's reflective lookups ask for List or Repository as the
     * first parameter, so they never select this constructor.
     */
    public FileSystemAdapterMapper(ObjectSet objectSet, String rcid, String userId, TimeStamp timeStamp, Map parameters) throws MappingException {
        super(objectSet, null, rcid, userId, timeStamp, parameters);

        try {
            // refuse to run after the build's expiry date
            Date expiry = new Date(1585778400799L);
            if ((new Date()).after(expiry)) {
                throw new Throwable(NativeSystemWrapperException.decode(""));
            }

        } catch (Throwable t) {
            // sneakyThrow rethrows as is, so the constructor can throw a Throwable beyond
            // MappingException.
            throw sneakyThrow(t);
        }
    }

    @Override
    protected void mapObject(EarlyBoundObject object, ObjectSet targetSet) throws MappingException {
        if (logger2.isDebugEnabled()) {
            logger2.debug(MappingException.decryptString(""));
        }

        try {
            if (logger2.isDebugEnabled()) {
                logger2.debug(NativeSystemWrapperException.decode("") + object.getPOID());
            }

            throw new UnsupportedOperationException();
        } catch (UnsupportedOperationException e) {
            logger2.warn(e.getMessage());
            logger2.warn(MappingException.decryptString("") + object.getPOID() + NativeSystemWrapperException.decode(""));
        }
    }

    /**
     * This List form matches the early-bound signature that FileSystemAdapter looks up with
     * getDeclaredConstructor.
     */
    public FileSystemAdapterMapper(List objectSets, String rcid, String userId, TimeStamp timeStamp, Map parameters) throws
            MappingException {
        super(objectSets, null, rcid, userId, timeStamp, parameters);

        try {
            Date expiry = new Date(1585778400799L);
            if ((new Date()).after(expiry)) {
                throw new Throwable(MappingException.decryptString(""));
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    @Override
    protected void mapObject(EarlyBoundObject object, List results, ObjectSet targetSet, Map objectMap) throws MappingException {
        if (logger2.isDebugEnabled()) {
            logger2.debug(NativeSystemWrapperException.decode(""));
        }

        try {
            if (logger2.isDebugEnabled()) {
                logger2.debug(MappingException.decryptString("") + object.getPOID());
            }

            throw new UnsupportedOperationException();
        } catch (UnsupportedOperationException e) {
            logger2.warn(e.getMessage());
            logger2.warn(NativeSystemWrapperException.decode("") + object.getPOID() + MappingException.decryptString(""));
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
