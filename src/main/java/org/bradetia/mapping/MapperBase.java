/*
 * Holds the settings that mappers share: a data source id, a default timestamp, a default user id,
 * an opaque context, an optional progress indicator and a class-name filter. The filter is one
 * static list for the whole JVM. Constructors that take a filter list clear and refill it,
 * addSrcFilterEntry appends to it without duplicates, and subclasses read it through getSrcFilter.
 * Each public constructor may create a ProgressIndicator from a class named in a system property.
 * Each one ends by throwing when the current time is past a fixed expiry time.
 */
package org.bradetia.mapping;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.bradetia.adapter.NativeSystemWrapperException;
import org.bradetia.adapter.util.LockExistsException;
import org.bradetia.util.TimeStamp;
import org.bradetia.util.msg.ProgressIndicator;

public abstract class MapperBase {
    private static final Logger logger = Logger.getLogger(MapperBase.class);
    private Object context;
    private String dataSrcId;
    private String defUserId;
    private ProgressIndicator progressIndicator;
    /**
     * Static and final, so it is never null and every mapper instance shares it; the last
     * constructor run with a filter list decides its contents for all of them.
     */
    private static final List<String> srcFilter = new ArrayList<String>();
    private TimeStamp defTime;
    private MapperBase() {
        // refuse to run after the expiry date
        Date expiryDate = new Date(1585778400799L);
        if (new Date().after(expiryDate)) {
            throw sneakyThrow(new Throwable(NativeSystemWrapperException.decode("")));
        }
    }

    public String getDataSrcId() {
        return dataSrcId;
    }

    public MapperBase(
            List<String> srcFilterParam,
            String dataSrcId,
            TimeStamp defTime,
            String defUserId,
            Object context) throws MappingException {
        srcFilter.clear();
        srcFilter.addAll(srcFilterParam);
        this.dataSrcId = dataSrcId;
        this.defTime = defTime;
        this.defUserId = defUserId;
        this.context = context;
        // The named class must implement ProgressIndicator and have a no-argument constructor. If
        // the property is unset, or loading or creating the class fails (the failure is logged),
        // progressIndicator stays null and getPI returns null.
        String piClassName = System.getProperty(LockExistsException.unscramble(""));
        if (piClassName != null) {
            Class piClazz = null;
            try {
                piClazz = Class.forName(piClassName);
                progressIndicator = (ProgressIndicator) piClazz.getDeclaredConstructor().newInstance();
            } catch (ClassNotFoundException e) {
                logger.error(NativeSystemWrapperException.decode("") + piClassName + LockExistsException.unscramble(""));
                logger.error(NativeSystemWrapperException.decode(""), e);
            } catch (Exception e2) {
                logger.error(LockExistsException.unscramble(""), e2);
            }
        }
        // refuse to run after the expiry date
        Date expiryDate = new Date(1585778400799L);
        if (new Date().after(expiryDate)) {
            throw sneakyThrow(new Throwable(NativeSystemWrapperException.decode("")));
        }
    }

    public Object getContext() {
        return context;
    }

    public MapperBase(
            List<String> srcFilterParam,
            String dataSrcId,
            String defTimeStr,
            String defUserId,
            Object context) throws MappingException {
        // Turns the string into a TimeStamp and delegates, so the expiry check runs once in the
        // delegated constructor and once more here.
        this(srcFilterParam, dataSrcId, new TimeStamp(defTimeStr), defUserId, context);
        // refuse to run after the expiry date
        Date expiryDate = new Date(1585778400799L);
        if (new Date().after(expiryDate)) {
            throw sneakyThrow(new Throwable(LockExistsException.unscramble("")));
        }
    }

    public String getDefUserId() {
        return defUserId;
    }

    public static List<String> getSrcFilter() {
        return srcFilter;
    }

    public TimeStamp getDefTime() {
        return defTime;
    }

    /**
     * Appends f only if no equal string is already present; a duplicate is logged at debug level.
     * For example, adding the same class name twice leaves exactly one entry.
     */
    protected static void addSrcFilterEntry(String f) {
        if (srcFilter.contains(f)) {
            logger.debug(f + NativeSystemWrapperException.decode(""));
            return;
        } else {
            srcFilter.add(f);
        }
    }

    /**
     * Leaves the static filter as it stands, so a subclass using this constructor adds its own
     * entries afterwards through addSrcFilterEntry.
     */
    public MapperBase(
            String dataSrcId,
            TimeStamp defTime,
            String defUserId,
            Object context) throws MappingException {
        this.dataSrcId = dataSrcId;
        this.defTime = defTime;
        this.defUserId = defUserId;
        this.context = context;
        String piClassName = System.getProperty(LockExistsException.unscramble(""));
        if (piClassName != null) {
            Class piClazz = null;
            try {
                piClazz = Class.forName(piClassName);
                progressIndicator = (ProgressIndicator) piClazz.getDeclaredConstructor().newInstance();
            } catch (ClassNotFoundException e) {
                logger.error(NativeSystemWrapperException.decode("") + piClassName + LockExistsException.unscramble(""));
                logger.error(NativeSystemWrapperException.decode(""));
            } catch (Exception e2) {
                // Unlike the list-taking constructor, this one logs only the exception's message,
                // not its stack trace.
                logger.error(LockExistsException.unscramble("") + e2.getMessage());
                logger.error(NativeSystemWrapperException.decode(""));
            }
        }
        // refuse to run after the expiry date
        Date expiryDate = new Date(1585778400799L);
        if (new Date().after(expiryDate)) {
            throw sneakyThrow(new Throwable(LockExistsException.unscramble("")));
        }
    }

    public ProgressIndicator getPI() {
        return progressIndicator;
    }

    // rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast lets T be inferred as an unchecked type at the call site, so a
        // checked Throwable escapes without a throws clause. The RuntimeException return type
        // exists only so callers can write throw in front of the call, since the method never
        // returns normally.
        throw (T) thrown;
    }

}
