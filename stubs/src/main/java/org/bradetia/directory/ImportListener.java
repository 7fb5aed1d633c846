/*
 * Stands in for the information-directory server's client API (in-process, in-memory).
 */
package org.bradetia.directory;

import org.bradetia.binding.erm.InformationObject;
import org.bradetia.directory.schema.Context;

/**
 * Receives the objects advertised to the directory.
 */
public interface ImportListener {

    void onReceive(InformationDirectory infoDir, Context context, InformationObject io);
}
