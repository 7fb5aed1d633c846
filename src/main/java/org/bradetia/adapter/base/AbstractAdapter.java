package org.bradetia.adapter.base;

import java.net.MalformedURLException;
import java.util.List;

import org.bradetia.adapter.AdapterException;
import org.bradetia.adapter.NativeExportAdapter;
import org.bradetia.adapter.NativeSystemWrapperExport;
import org.bradetia.adapter.TransactionAdapter;
import org.bradetia.directory.InformationDirectory;
import org.bradetia.directory.schema.InformationObjectEntry;

/**
 * Export adapter on a connected directory, started by a launcher: a
 * {@link NativeExportAdapter} under the names its launchers use.
 */
public abstract class AbstractAdapter extends NativeExportAdapter {

    /**
     * @param infoDir the connected directory
     * @param projName the name of the project to export from
     * @param ignoreStatus whether to start without the saved status
     * @param wrapper the wrapper that writes the objects to the native system
     */
    public AbstractAdapter(InformationDirectory infoDir, String projName, boolean ignoreStatus,
                           NativeSystemWrapperExport wrapper)
        throws AdapterException, MalformedURLException {
        super(infoDir, projName, ignoreStatus, wrapper);
    }

    /** @return the native system wrapper */
    public NativeSystemWrapperExport getAdapter() {
        return getNativeWrapper();
    }

    /** @return the native system wrapper */
    public NativeSystemWrapperExport getContext() {
        return getNativeWrapper();
    }

    /** Sets the processor the entries are handed to. */
    public void setTransactionAdapter(TransactionAdapter transactionAdapter) {
        swapProcessor(transactionAdapter);
    }

    /** Sets the processor the entries are handed to. */
    public void setWrapper(TransactionAdapter transactionAdapter) {
        swapProcessor(transactionAdapter);
    }

    /** Hands the entries to the processor in one transaction. */
    public void processEntries(List<InformationObjectEntry> entries) {
        dispatchEntries(entries);
    }

    /** Hands the entries to the processor in one transaction. */
    public void endTransaction(List<InformationObjectEntry> entries) {
        dispatchEntries(entries);
    }
}
