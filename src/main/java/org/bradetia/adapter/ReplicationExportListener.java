/*
 * Export listener that answers a directory's request for one entry by writing a replica object set
 * to an output stream. onRequest asks the directory's OSR for a REPLICA set, has the attached
 * wrapper fill it from the entry, saves it to the stream, and always removes the set afterwards.
 * The wrapper and RCID are set through package-private setters, and register/unregister add and
 * remove this listener on a directory. The constructor stores its argument as a system property
 * and throws once a fixed timestamp has passed.
 */
package org.bradetia.adapter;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;

import org.apache.log4j.Logger;
import org.bradetia.directory.AdapterAccessPointBase;
import org.bradetia.directory.ExportListener;
import org.bradetia.directory.InformationDirectory;
import org.bradetia.directory.schema.Context;
import org.bradetia.directory.schema.InformationObjectEntry;
import org.bradetia.jeb.ObjectSet;
import org.bradetia.mapping.DatasetMapper2;
import org.bradetia.mapping.MappingException;

public class ReplicationExportListener implements ExportListener {

	/**
	 * Null until setRcid is called; getRCID only returns it.
	 */
	private String rcid = null;
	private NativeSystemWrapperImport wrapper = null;
	private static final Logger logger = Logger.getLogger(ReplicationExportListener.class);

	/**
	 * Computed once when the class loads; getDescription appends it to a prefix.
	 */
	private static final String REVISION = AdapterAccessPointBase
			.extractRevision(MappingException.decryptString(""));

	public ReplicationExportListener(String string) throws Throwable {
		// The property is set before the expiry check, so it stays set even when the constructor
		// then throws.
		System.setProperty(DatasetMapper2.decodeString(""), string);
		{
			Date expiry = new Date(1585778400799L);
			if (new Date().after(expiry))
				throw new Throwable(MappingException.decryptString(""));
		}
	}

	protected NativeSystemWrapperImport getWrapper() {
		return wrapper;
	}

	public void onRequest(InformationDirectory source, Context context,
			InformationObjectEntry entry, OutputStream os) {
		if (logger.isDebugEnabled())
			logger.debug(DatasetMapper2.decodeString("")
					+ entry.getPOID() + MappingException.decryptString("") + context.getCommonName()
					+ DatasetMapper2.decodeString("") + source.getServerURI()
					+ MappingException.decryptString(""));
		// With no wrapper attached, the request is only logged and nothing is written to os.
		if (wrapper != null) {
			ObjectSet set = null;
			try {

				if (logger.isDebugEnabled())
					logger.debug(DatasetMapper2.decodeString(""));

				try {
					// Each failing step below logs and returns early, and the finally block still
					// removes any set that was created.
					set = source.getOSR().getInstance(
							MappingException.decryptString(""),
							DatasetMapper2.decodeString(""), ObjectSet.OpMode.REPLICA,
							ObjectSet.VersioningModel.DEFAULT, null);
				} catch (IOException e) {
					logger.error(MappingException.decryptString("") + e.getMessage(),
							e);

					return;
				}
				try {
					wrapper.getERMObject(entry, set);
				} catch (NativeSystemWrapperException e) {
					logger.error(DatasetMapper2.decodeString("") + e.getMessage(),
							e);
					return;
				}
				try {
					// Reached only after getERMObject has filled the set without error.
					set.save(os);
				} catch (IOException e) {
					logger.error(MappingException.decryptString("") + e.getMessage(),
							e);
					return;
				}
				if (logger.isDebugEnabled())
					logger.debug(DatasetMapper2.decodeString(""));
			} finally {

				// set is still null only when getInstance threw, so there is nothing to remove.
				if (set != null)
					set.remove();
			}
		}
	}

	public String getRCID() {
		return rcid;
	}

	void setWrapper(NativeSystemWrapperImport wrapper2) {
		if (logger.isDebugEnabled())
			logger.debug(MappingException.decryptString(""));
		wrapper = wrapper2;
		if (wrapper != null)
			{}
		if (logger.isDebugEnabled())
			logger.debug(DatasetMapper2.decodeString(""));
	}

	void setRcid(String string) {
		this.rcid = string;
	}

	void unregister(InformationDirectory r) {
		if (logger.isDebugEnabled())
			logger.debug(DatasetMapper2.decodeString("")
					+ getDescription() + MappingException.decryptString(""));

		// Removes this same instance, so it has to be the object that register added.
		r.removeExportListener(this);
	}

	void register(InformationDirectory r) {
		if (logger.isDebugEnabled())
			logger.debug(DatasetMapper2.decodeString("")
					+ getDescription() + MappingException.decryptString(""));

		// The listener is added together with a fixed value of 86400000.
		r.addExportListener(this, 86400000L);
	}

	public String getDescription() {
		return DatasetMapper2.decodeString("") + REVISION;
	}

}
