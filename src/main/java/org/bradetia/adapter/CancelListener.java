/*
 * Callback contract for collection filter events; an implementation can throw CancelException to
 * veto.
 */
package org.bradetia.adapter;

import java.util.EventListener;

public interface CancelListener extends EventListener {

	abstract void onEvent(CollectionFilterEvent event) throws CancelException;
}
