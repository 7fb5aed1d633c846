package org.bradetia.adapter.file.loader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.zip.GZIPOutputStream;

import nu.xom.Element;
import nu.xom.Serializer;

import org.apache.log4j.Logger;
import org.bradetia.adapter.AdapterException;
import org.bradetia.adapter.util.DirectoryLock;
import org.bradetia.adapter.util.LockExistsException;
import org.bradetia.dataset.Dataset;
import org.bradetia.dataset.Dictionary;
import org.bradetia.dataset.Repository;

/** 
 * base class for file handlers used by the file loader; extend this base class to do whatever you wish to
 * do for every file handled by the file loader
 * 
 * */
public abstract class FileHandler {

	private final static Logger log =
		Logger.getLogger(
				"org.bradetia.adapter.file.loader.FileHandler");

	/**
	 * Shared by all handler subclasses and instances; the repository is added once, when the class
	 * is initialized.
	 */
	protected static Dictionary dict=new Dictionary();
	protected static Repository rep=dict.addRepository();

	/**
	 * directory of the file repository
	 */
	private File	repDir;

	/**
	 * lock on the file repository directory, held while writing to the repository
	 */
	private DirectoryLock writeRepLock;

	/** 
	 * constructor; initializes 
	 * <ul>
	 * <li>directory of file repository (file object, staged directory of xml files)</li>
	 * <li>lock object for writing to the repository</li>
	 * </ul>
	 *
	 */
	public FileHandler() {
		writeRepLock = null;

		// initialize file repository
		String repDirName = System.getProperty("org.bradetia.adapter.file.repository");
		// The system property must be set: new File(null) throws NullPointerException before the
		// existence check is reached.
		repDir = new File(repDirName);
		if (!repDir.exists())
			throw new FileLoaderRuntimeException(
				"file repository directory does not exist (" + repDirName + ")");
		if (log.isDebugEnabled())
			log.debug("file repository is: " + repDirName);

		// initialize lock objects for repository writing
		try {
			writeRepLock =
				new DirectoryLock(new File(repDirName), ".rwlock", getClass().getName());
		} catch (IOException ioe) {
			log.error("cannot lock " + repDirName, ioe);
			throw new AdapterException("cannot lock " + repDirName, ioe);
		}

	}

	/**
	 *  called by the file loader to perform the actual work on a file
	 */
	public abstract void handleFile(File f, Properties props)
		throws FileHandlerException;

	/**
	 * puts a data set into the file repository
	 */
	protected void putDsToFileRepository(Dataset ds, String uri) {

		boolean locked = false;
		try {
			try {
				writeRepLock.set(5);
				locked = true;
			} catch (InterruptedException ie) {
				log.error(ie.getMessage());
				throw new AdapterException("trying to set write lock", ie);
			} catch (IOException ioe) {
				log.error(
					"failed to create lock file for "
						+ writeRepLock.getDirectory() + ": "
						+ ioe.getMessage());
				// The data set is not written.
				throw new AdapterException("trying to set write lock", ioe);
			} catch (LockExistsException lee) { // the write lock is held by another handler
				log.error(lee.getMessage());
				throw new AdapterException("trying to set write lock", lee);
			}

			// first check if we have already an entry with in the same path in the file repository
			File repFile = new File(repDir,uri);

			// Existing entries are never overwritten; a second data set for the same uri is
			// dropped with only a warning.
			if (repFile.exists()) {
				log.warn(
					"file repository has already an entry "
						+ uri
						+ " ... skipping");
				return;
			}

			try {
				// The uri is resolved under repDir and no parent directories are created here, so
				// a missing subdirectory ends in the FileNotFoundException branch. The file holds
				// gzip-compressed XML whatever its name.
				FileOutputStream fos = new FileOutputStream(repFile);
				boolean written = false;
				try {
					GZIPOutputStream out =
						new GZIPOutputStream(fos);
					Serializer xmlout = new Serializer(out);
					xmlout.setIndent(4);
					// ds must also be an XOM Element, or the cast throws ClassCastException.
					xmlout.write(((Element) ds).getDocument());
					xmlout.flush();
					// Closing the gzip stream writes its trailer; without it the repository file is
					// incomplete.
					out.close();
					written = true;
				} finally {
					if (!written) {
						fos.close();
						repFile.delete();
					}
				}

			} catch (FileNotFoundException fnfe) {
				log.error(fnfe.getMessage());
				fnfe.printStackTrace();
				throw new AdapterException(fnfe.getMessage(), fnfe);
			} catch (IOException ioe) {
				log.error(ioe.getMessage());
				ioe.printStackTrace();
				throw new AdapterException(ioe.getMessage(), ioe);
			}
		} finally {
			// Runs on every exit once the lock has been acquired, including the early return for an
			// existing entry.
			if (locked)
				writeRepLock.clear();
		}
	}
}
