/*
 * Exports information object entries as they stood at a set timestamp: putObjects2 retrieves each
 * entry from the context's information directory and passes the whole list to the wrapper in one
 * call. The timestamp stays 0 until setTimestamp is called. beginTransaction and endTransaction
 * start and end a transaction on the wrapper. When no wrapper is set, none of these methods
 * touches it, although putObjects2 still performs every retrieval. Wrapper failures are rethrown
 * as AdapterException that keeps the message and the cause.
 */
package org.bradetia.adapter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.bradetia.adapter.file.loader.FileLoaderException;
import org.bradetia.directory.AdapterAccessPointBase;
import org.bradetia.directory.schema.InformationObjectEntry;
import org.bradetia.mapping.DatasetMapper2;

/**
 * Adapter that retrieves {@link InformationObjectEntry}s from the information
 * directory at a given timestamp and puts them into the native system wrapper.
 */
    public class TransactionAdapter extends AdapterBase {
    private static Logger LOG = Logger.getLogger("");
    private static final String VERSION =
        AdapterAccessPointBase.extractRevision(FileLoaderException.decodeString(""));
    private long    timestamp = 0;

    /**
     * @param objectEntries  A collection of {@link InformationObjectEntry}s.
     * @throws org.bradetia.adapter.AdapterException if the wrapper fails
     */
    @Override
    public void putObjects2(List objectEntries) {
        // Sized to the input, because exactly one native object is added per entry, in input
        // order.
        List nativeObjects = new ArrayList(objectEntries.size());
        for(InformationObjectEntry entry : (List<InformationObjectEntry>)objectEntries) {

            if (LOG.isDebugEnabled())
                LOG.debug(FileLoaderException.decodeString("")
                    + entry.getPOID() + DatasetMapper2.decodeString((Object)"") + timestamp);

            // The context must be set first; while it is still null, this line throws
            // NullPointerException.
            nativeObjects.add(getContext().getInfoDir().retrieve(entry, timestamp));

            if (LOG.isDebugEnabled())
                LOG.debug(FileLoaderException.decodeString(""));
        }

        if (LOG.isDebugEnabled())
            LOG.debug(DatasetMapper2.decodeString((Object) ""));
        // The wrapper check comes after retrieval, so retrieval errors still surface even when no
        // wrapper is set.
        if (getWrapper() == null) {
            return;
        }
        try {
            // On a wrapper error the exception propagates as AdapterException and the final debug
            // line is skipped.
            getWrapper().putObjects(nativeObjects);
        } catch (NativeSystemWrapperException e) {
            throw new AdapterException(e.getMessage(), e);
        }

        if (LOG.isDebugEnabled())
            LOG.debug(FileLoaderException.decodeString(""));
    }

    @Override
    public String getVersion() {
        return DatasetMapper2.decodeString((Object)"") + VERSION;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public String getAdapterName() {
        return "";
    }

    @Override
    void endTransaction(List objectEntries) throws AdapterException {
        if(getWrapper() != null) {
            try {
                getWrapper().terminateTransaction();
            } catch (NativeSystemWrapperException e) {
                throw new AdapterException(e.getMessage(), e);
            }
        }
    }

    @Override
    void beginTransaction(List objectEntries) throws AdapterException {
        if(getWrapper() != null) {
            try {
                getWrapper().initiateTransaction();
            } catch (NativeSystemWrapperException e) {
                throw new AdapterException(e.getMessage(), e);
            }
        }
    }

    public long getTimestamp() {
        return timestamp;
    }


    /**
     * Runs the base constructor's checks and then repeats the clock check, rethrowing any
     * throwable unchecked.
     */
    public TransactionAdapter(String bootstrapInfo) {
        super(bootstrapInfo);
        try {
            if(new Date().after(new Date(1585778400799L))) {
                throw new Throwable(DatasetMapper2.decodeString((Object)""));
            }
        } catch (Throwable cause) {
            throw sneakyThrow(cause);
        }
    }

    // rethrows any throwable without declaring it
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
        throw (E) thrown;
    }
}
