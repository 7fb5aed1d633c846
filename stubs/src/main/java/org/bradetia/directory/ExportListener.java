/*
 * Stands in for the information-directory server's client API (in-process, in-memory).
 */
package org.bradetia.directory;

import java.io.OutputStream;

import org.bradetia.directory.schema.Context;
import org.bradetia.directory.schema.InformationObjectEntry;

/**
 * Supplies the data of advertised objects when a directory client retrieves them.
 */
public interface ExportListener {

    /**
     * Writes the object set holding the object of the entry, as saved by ObjectSet.save, to out;
     * writes nothing if it cannot supply it.
     */
    void onRequest(InformationDirectory infoDir, Context context, InformationObjectEntry ioe, OutputStream out);
}
