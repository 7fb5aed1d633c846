/*
 * Callback that returns the objects chosen from an event, or cancels through CancelException.
 */
package org.bradetia.adapter;

import java.util.Collection;
import java.util.EventListener;

public interface NativeObjectListener extends EventListener {
	public Collection selectObjects(CollectionEvent ce) throws CancelException;

}
