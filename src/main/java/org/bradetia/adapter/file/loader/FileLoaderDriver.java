package org.bradetia.adapter.file.loader;

import bsh.EvalError;
import bsh.Interpreter;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Enumeration;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * managing file processing handlers.
 * this object is responsible to bind the right FileHandler class to a set of properties, execute the properties defining
 * (bsh) script and pass the file to the handler inside the <code>execute</code> method;
 * in test mode the properties are only logged and no handler is executed
 */
class FileLoaderDriver implements FileLoaderDriverI {

	private static Logger log =
		Logger.getLogger(
			"org.bradetia.adapter.file.loader.FileLoaderDriver");

	private FileLoaderEntry fle = null;
	private boolean testmode = true;

	/**
	 * default constructor may not be used, so is declared private
	 */
	@SuppressWarnings("unused")
	private FileLoaderDriver() {
	}

	public FileLoaderDriver(FileLoaderEntry fle, boolean testmode) {
		this.fle = fle;
		this.testmode = testmode;
	}

	/**
	 * executes file handler
	 */
	@Override
	public void execute(File file) throws FileLoaderException {

		if (log.isDebugEnabled()) { 
                log.debug("handling " + file.getName());
        }
		
		StringBuffer mess = null;
		// initialize local Properties and pass the "global" properties as defaults; this set of properties will be
		// passed to the bsh script and to the handling class
		Properties locProp = new Properties(fle.getProperties());

		// check if there is content to handle
		if (!file.exists()) {
			log.error("not found: " + file.getPath());
			throw new FileLoaderException(
				"file not found: " + file.getPath());
		}
		// check for read access
		if (!file.canRead()) {
			log.error("cannot open for reading: " + file.getPath());
			throw new FileLoaderException(
				"cannot open for reading: " + file.getPath());
		}

		// perform bsh configure script
		if (fle.getScript() != null) {
			// A fresh interpreter per file, so variables set by the script do not carry over to
			// the next file.
			Interpreter interpreter = new Interpreter();
            
			try {
				// set variables
				interpreter.set("props", locProp);
				// The script may change or replace props; whatever props holds after it runs is
				// what the handler receives.
				interpreter.set("file", file);

				// execute script
				interpreter.source(fle.getScript().getAbsolutePath());

				// get variables
				locProp = (Properties) interpreter.get("props");

			} catch (IOException ioe) {
				log.error("reading script file: " + ioe.getMessage());
				throw new FileLoaderException(ioe.getMessage(), ioe);
			} catch (EvalError ee) {
				log.error(
					"error accessing bsh variable: " + ee.getMessage(), ee);
				throw new FileLoaderException(ee.getMessage(), ee);
			}

		}

		// if testmode, dont hand over control to handler
		mess = new StringBuffer();
		// Test mode stops here: no handler class is loaded or run.
		if (testmode) {

			mess.append("TESTMODE ");
			mess.append("properties for " + file.getAbsolutePath() + "\n");

			// output all properties

			for (Enumeration propEnum = locProp.propertyNames();
				propEnum.hasMoreElements();
				) {
				// propertyNames includes the defaults, so entry-wide values are listed along with
				// those the script set.
				String propName = (String) propEnum.nextElement();
				mess.append(
					"\t\t "
						+ propName
						+ " = "
						+ locProp.getProperty(propName)
						+ "\n");
			}

			log.info(mess.toString());

			return;
		}

		// we are infact, no test mode: passing control to handler class

		// configure handler:
		// first, get handler class name
		String handlerClassName =
			fle.getProperties().getProperty("filehandler.class");

		// check if we got something
		if (handlerClassName == null) {
			// The class name comes from the entry properties, not locProp, so the script cannot
			// choose the handler. Unlike the failures below, a missing name skips the file without
			// throwing.
			log.error("no file handler class ... skipping");
			return;
		}

		// if so, use it to load class
		Class handlerClass = null;
		try {
			handlerClass = Class.forName(handlerClassName);
		} catch (ClassNotFoundException cnfe) {
			log.error(
				"could not find class "
					+ handlerClassName
					+ " ... skipping");
			throw new FileLoaderException(cnfe.getMessage(), cnfe);
		}

		// check if loaded handler class is a subclass of FileHandler
		if (!FileHandler.class.isAssignableFrom(handlerClass)) {
			// Checked before instantiation so the cast to FileHandler below cannot fail.
			log.error(
				"class "
					+ handlerClassName
					+ " is not subclass of "
					+ FileHandler.class.getName()
					+ " ... skipping");
			throw new FileLoaderException(
				"class "
					+ handlerClassName
					+ " is not subclass of "
					+ FileHandler.class.getName());
		}

		// finally, instantiate handler class
		FileHandler handler = null;
		try {
			// A null parameter array selects the no-arg constructor; getDeclaredConstructor also
			// finds non-public ones, which newInstance calls only where access rules allow.
			Constructor ctor = handlerClass.getDeclaredConstructor((Class[]) null);
			// A new handler is built for every file, so the FileHandler constructor's repository
			// check and lock setup repeat per file.
			handler = (FileHandler) ctor.newInstance((Object[]) null);

		} catch (NoSuchMethodException nsme) {
			log.error(
				"class "
					+ handlerClassName
					+ " has no default constructor ... skipping",
				nsme);
			throw new FileLoaderException(nsme.getMessage(), nsme);
		} catch (InstantiationException ie) {
			log.error(
				"class "
					+ handlerClassName
					+ " is abstract and cannot be instantiated ... skipping",
				ie);
			throw new FileLoaderException(ie.getMessage(), ie);
		} catch (IllegalAccessException iae) {
			log.error(
				"class "
					+ handlerClassName
					+ " has no public default constructor ... skipping",
				iae);
			throw new FileLoaderException(iae.getMessage(), iae);
		} catch (InvocationTargetException ite) {
			// Wraps unchecked exceptions thrown by the FileHandler constructor, such as a missing
			// repository directory or a failed lock setup.
			log.error(
				"exception thrown from constructor of class "
					+ handlerClassName
					+ " ... skipping",
				ite);
			throw new FileLoaderException(ite.getMessage(), ite);
		}

		// now we have everything, pass the file with all information that we have to the handler object
		log.info("handling file " + file);
		
			try {
				handler.handleFile(file, locProp);
			} catch (FileHandlerException fhe) {
				log.error(fhe.getMessage(), fhe);
				// Only FileHandlerException is wrapped; unchecked exceptions from the handler pass
				// through unchanged.
				throw new FileLoaderException(fhe.getMessage(), fhe);
			}
	}
}
