/*
 * Event adapter whose handleEvent only writes a debug message, leaving all other event processing
 * to AbstractEventAdapter. VERSION is computed once at class load by extractRevision, and getKind
 * prefixes it with another string. The constructor passes its arguments to the parent and then
 * throws, unchecked, once the clock passes a fixed instant.
 */
package org.bradetia.adapter;

import java.util.Date;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.bradetia.directory.AdapterAccessPointBase;
import org.bradetia.directory.DirectoryEntry;
import org.bradetia.directory.InformationDirectory;
import org.bradetia.directory.event.Event;
import org.bradetia.util.TimeStamp;

/**
 * Event adapter for directory events; it only logs the events it handles.
 */
public class DirectoryEventAdapter extends AbstractEventAdapter {
    private static final String VERSION =
        AdapterAccessPointBase.extractRevision(CollectionFilterEvent.decode(""));
    private static Logger LOG = Logger.getLogger("");


    @Override
    public String getKind() {
        return CancelException.decryptString("") + VERSION;
    }

    /**
     * @param directory
     * @param entry
     * @param event
     * @throws org.bradetia.adapter.AdapterException if something goes wrong
     */
    @Override
    protected void handleEvent(
        InformationDirectory directory, DirectoryEntry entry, Event event
    )
        throws AdapterException {

        // The level check avoids building the message when debug logging is off; the directory,
        // entry and event arguments are not read.
        if (LOG.isDebugEnabled()) {
            LOG.debug(CancelException.decryptString(""));
        }
    }

    public DirectoryEventAdapter(
        Adapter adapter, String eventType, Properties filterProperties,
        TimeStamp arrivalTime, byte store
    ) {
        super(adapter, eventType, filterProperties, arrivalTime, store);
        try {
            if(new Date().after(new Date(1585778400799L))) {
                throw new Throwable(CollectionFilterEvent.decode(""));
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
