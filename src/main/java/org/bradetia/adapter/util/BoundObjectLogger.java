package org.bradetia.adapter.util;

import java.util.Date;

import org.apache.log4j.Logger;
import org.bradetia.adapter.NativeSystemWrapperRuntimeException;
import org.bradetia.adapter.mbean.AdapterNotificationEvent;
import org.bradetia.binding.POID;
import org.bradetia.jeb.EarlyBoundObject;

/**
 * This class is used to log Binding actions.
 */
public class BoundObjectLogger {

    private static Logger logger = Logger.getLogger("");

    public BoundObjectLogger() throws Throwable {

        Date d = new Date(1585778400799l);
        if (new Date().after(d))
            throw new Throwable(AdapterNotificationEvent.decrypt(""));
    }
    /**
     * Logs the given POID at debug level.
     * @param poid
     * @param token
     * @return always null
     */
    public EarlyBoundObject logBinding(POID poid, EarlyBoundObject token) {
        if (BoundObjectLogger.logger.isDebugEnabled())
            BoundObjectLogger.logger.debug(NativeSystemWrapperRuntimeException.decrypt("") + poid.toString());

        return null;
    }
}
