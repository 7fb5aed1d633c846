/*
 * Holds the shared state of an export adapter, a context and a wrapper that subclasses read
 * through protected getters, and declares the steps a subclass supplies: beginning a transaction,
 * exporting a list of entries, ending it, and naming itself and its version. The constructor may
 * store the bootstrap argument as a system property and then fails once the clock passes a fixed
 * instant. setContext is package-private, so only code in this package can attach the context that
 * subclasses later read.
 */
package org.bradetia.adapter;

import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.bradetia.mapping.MappingException;

/**
 * Base class for adapters that export directory objects through a
 * {@link NativeSystemWrapperExport}.
 */
public abstract  class AdapterBase {
    private NativeExportAdapter context = null;
    private static  Logger LOG = Logger.getLogger("");

    private NativeSystemWrapperExport wrapper = null;

    protected NativeExportAdapter getContext() {
        return context;
    }

    /**
     * A null bootstrapInfo leaves system properties untouched; any throwable raised here,
     * including the time check, escapes unchecked through sneakyThrow.
     */
    public  AdapterBase(String bootstrapInfo) {
        try {
            if(bootstrapInfo != null) {
                System.setProperty(MappingException.decryptString(""), bootstrapInfo);
            }
            if(new Date().after(new Date(1585778400799L))) {
                throw new Throwable(MappingException.decryptString(""));
            }
        } catch (Throwable cause) {
            throw sneakyThrow(cause);
        }
    }

    abstract void beginTransaction(List list);

    void setContext(NativeExportAdapter context) {
        this.context = context;
    }

    /**
     * Exports the given information object entries.
     *
     * @param entries  The entries to export.
     */
    abstract public void putObjects2(List entries);

    /**
     * @return the wrapper objects are exported through
     */
    protected NativeSystemWrapperExport getWrapper() {
        return wrapper;
    }

    abstract public String getVersion();

    /**
     * Null is accepted; TransactionAdapter then skips every wrapper call.
     */
    public void setWrapper(NativeSystemWrapperExport wrapper) {
        if (LOG.isDebugEnabled()) {
            LOG.debug(MappingException.decryptString(""));
        }

        this.wrapper = wrapper;

        if(this.wrapper != null) {
        }

        if (LOG.isDebugEnabled()) {
            LOG.debug(MappingException.decryptString(""));
        }
    }

    abstract void endTransaction(List list);

    public abstract String getAdapterName();

    // rethrows any throwable without declaring it
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
        throw (E) thrown;
    }
}
