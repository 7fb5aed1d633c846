/*
 * Wraps a JMX Notification received for an AdapterControlClient as a java.util.EventObject, so
 * listeners read its fields through typed getters. The client is the event source, while
 * getAdapter returns the notification's own source. Static helpers cast or decode strings;
 * decodeString undoes an alternating-mask XOR. The constructor rejects a null notification and
 * fails after the cutoff.
 */
package org.bradetia.adapter.mbean;

import java.util.Date;
import java.util.EventObject;

import javax.management.Notification;

import org.bradetia.adapter.AdapterRuntimeException;
import org.bradetia.lang.ParameterNullException;
import org.bradetia.mapping.genbase.TemplateBase;

public class AdapterNotificationEvent
    extends EventObject {

    private Notification notification;

    public AdapterNotificationEvent(AdapterControlClient source, Notification note) {
        super(source);

        // Rejected up front because every getter dereferences the notification.
        if (note == null) {
            throw new ParameterNullException(AdapterRuntimeException.decode(""));
        }

        notification = note;

        // stop working after the expiry date
        Date expiry = new Date(1585778400799L);
        if (new Date().after(expiry)) {
            throw rethrow(new Throwable(TemplateBase.decode("")));
        }
    }

    public Object getAdapter() {
        return notification.getSource();
    }

    /**
     * The job id comes from the notification's user data, so senders must attach a String or null;
     * any other type throws ClassCastException.
     */
    public String getJobId() {
        return (String) notification.getUserData();
    }

    public String getMessage() {
        return notification.getMessage();
    }

    public long getSequenceNumber() {
        return notification.getSequenceNumber();
    }

    public long getTimeStamp() {
        return notification.getTimeStamp();
    }

    public String getType() {
        return notification.getType();
    }

    /**
     * Only casts; a non-String argument throws ClassCastException.
     */
    public static String A(Object s) {
        return (String) s;
    }

    public static String decrypt(Object s) {
        return (String) s;
    }

    /**
     * XORs each char with one of two masks, alternating from the end: for a 3-char string, index 2
     * uses 65, index 1 uses 56 and index 0 uses 65. Because XOR undoes itself, applying it twice
     * returns the input.
     */
    public static String decodeString(Object value) {
        String str = (String) value;
        int len = str.length();
        char[] carr = new char[len];
        // Shift binds tighter than XOR: 4 << 4 is 64, and 64 ^ 1 is 65. For the other mask, 2 ^ 5
        // is 7, and 7 << 3 is 56.
        int oddMask = 4 << 4 ^ 1;
        int evenMask = (2 ^ 5) << 3;

        // walk backwards, alternating the two masks starting from the last char
        int i = len - 1;
        while (i >= 0) {
            carr[i] = (char) (str.charAt(i) ^ oddMask);
            i--;
            // Reached only for odd lengths, after index 0 took the first mask.
            if (i < 0) {
                break;
            }

            carr[i] = (char) (str.charAt(i) ^ evenMask);
            i--;
        }

        return new String(carr);
    }

    // throws a checked Throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
