/*
 * Callback for code that reacts to adapter notifications.
 */
package org.bradetia.adapter.mbean;

public interface AdapterNotificationListener {
    void notifyChange(AdapterNotificationEvent event);
}
