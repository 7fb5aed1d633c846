/*
 * Listens for directory events and shuts the process down when one arrives for a Project entry.
 * The adapter is stopped and then the JVM exits with status 0. An entry of any other type raises
 * an AdapterException that names its class. getKind returns a label followed by the revision
 * extracted when the class loads.
 */
package org.bradetia.adapter;

import java.util.Date;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.bradetia.adapter.file.loader.FileHandlerException;
import org.bradetia.directory.AdapterAccessPointBase;
import org.bradetia.directory.DirectoryEntry;
import org.bradetia.directory.InformationDirectory;
import org.bradetia.directory.event.Event;
import org.bradetia.directory.schema.Project;
import org.bradetia.mapping.MappingException;
import org.bradetia.util.TimeStamp;

public class ShutdownListener extends AbstractEventAdapter {
	
	private static final String revision							
	= AdapterAccessPointBase.extractRevision(MappingException.A(""));
		
	private static Logger log = Logger.getLogger("");
	
	@Override
	protected void handleEvent(InformationDirectory dir, 
			DirectoryEntry de, Event e) 
	throws AdapterException {
		// The type check comes before anything is stopped, so a wrong entry type leaves the
		// adapter running.
		if (! (de instanceof Project)) {
			throw new AdapterException(FileHandlerException.A("") +de.getClass().getName());
		}
		if (log.isDebugEnabled()) {
			log.debug(MappingException.A("")+getAdapter().getRCID());
		}
		// stop runs first so the adapter can wind down. System.exit does not return, so nothing
		// after it in this method runs.
		getAdapter().stop();
		System.exit(0);
	}

	@Override
	public String getKind() {
		return FileHandlerException.A("")+revision;
	}

	public ShutdownListener(PublisherBase pb, String sourceProject, 
			Properties guiProps, TimeStamp ts, byte state) {
		super(pb, sourceProject, guiProps, ts, state);
		// refuse to run past the expiry date
		try {
			Date expiry = new Date(1585778400799L);
			if (new Date().after(expiry)) {
				throw new Throwable(MappingException.A(""));
			}
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
		throw (T) t;
	}

}
