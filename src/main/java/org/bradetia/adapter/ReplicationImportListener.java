/*
 * Import listener that passes each object received from a directory to an attached exporter.
 * onReceive logs the object, its context and the source server, then calls putObject on the
 * exporter when one has been set through setExporter. register adds this listener to a directory,
 * and unregister hands the directory null in its place. The constructor throws once a fixed
 * timestamp has passed.
 */
package org.bradetia.adapter;

import java.util.Date;

import org.apache.log4j.Logger;
import org.bradetia.binding.erm.InformationObject;
import org.bradetia.directory.AdapterAccessPointBase;
import org.bradetia.directory.ImportListener;
import org.bradetia.directory.InformationDirectory;
import org.bradetia.directory.schema.Context;
import org.bradetia.jeb.EarlyBoundObject;
import org.bradetia.mapping.DatasetMapper2;
import org.bradetia.mapping.MappingEvent;

public class ReplicationImportListener implements ImportListener {

	private static final Logger logger = Logger.getLogger(ReplicationImportListener.class);

	private NativeSystemWrapperExport exporter = null;

	private static final String REVISION = AdapterAccessPointBase
			.extractRevision(MappingEvent.decryptString(""));

	void unregister(InformationDirectory r) {
		if (logger.isDebugEnabled())
			logger.debug(DatasetMapper2.decodeString("")
					+ getDescription() + MappingEvent
							.decryptString(""));
		// Detaches by passing null to addImportListener rather than this instance.
		r.addImportListener(null);
	}

	void register(InformationDirectory r) {
		if (logger.isDebugEnabled())
			logger.debug(DatasetMapper2.decodeString("")
					+ getDescription() + MappingEvent
							.decryptString(""));
		r.addImportListener(this);
	}

	public void onReceive(InformationDirectory source,
			Context context, InformationObject obj) {
		if (logger.isDebugEnabled())
			logger.debug(DatasetMapper2.decodeString("")
					+ obj.getPOID() + MappingEvent.decryptString("") + context.getCommonName()
					+ DatasetMapper2.decodeString("") + source.getServerURI()
					+ MappingEvent.decryptString(""));
		// With no exporter set, the received object is only logged and then dropped.
		if (exporter != null) {
			if (logger.isDebugEnabled())
				logger.debug(DatasetMapper2.decodeString(""));
			try {
				// The cast requires obj to be an EarlyBoundObject; otherwise a ClassCastException
				// leaves onReceive, since only NativeSystemWrapperException is caught.
				exporter.putObject((EarlyBoundObject) obj);
			} catch (NativeSystemWrapperException e) {
				// A putObject failure is logged and not rethrown, so the directory sees a normal
				// return.
				logger.error(MappingEvent.decryptString("") + e.getMessage(),
						e);
			}
			if (logger.isDebugEnabled())
				logger.debug(DatasetMapper2.decodeString(""));
		}
	}

	protected NativeSystemWrapperExport getExporter() {
		return exporter;
	}

	void setExporter(NativeSystemWrapperExport exporter2) {
		if (logger.isDebugEnabled())
			logger.debug(DatasetMapper2
					.decodeString(""));
		exporter = exporter2;
		if (exporter != null)
			{}
		if (logger.isDebugEnabled())
			logger.debug(MappingEvent.decryptString(""));
	}

	public String getDescription() {
		return DatasetMapper2.decodeString("") + REVISION;
	}

	/**
	 * Until the fixed timestamp passes, construction does nothing else; after it, every
	 * construction throws.
	 */
	public ReplicationImportListener() throws Throwable {
		{
			Date expiry = new Date(1585778400799L);
			if (new Date().after(expiry))
				throw new Throwable(MappingEvent.decryptString(""));
		}
	}
}
