/*
 * Handles one properties-style file per call. It checks that the file exists and is readable, then
 * builds a Properties object layered over the configured defaults. When the configuration supplies
 * a script path, it runs that script through a BeanShell interpreter that may rewrite the
 * properties. In list-only mode it logs every name and value; otherwise it reflectively creates
 * the configured AbstractDatasetLoader subclass and hands it the file and properties. Failures are
 * logged and rethrown as FileLoaderException.
 */
package org.bradetia.adapter.file.loader;

import bsh.EvalError;
import bsh.Interpreter;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.bradetia.adapter.CancelException;

class PropertiesFileLoader implements FileProcessor {

	/**
	 * Supplies the default properties, the optional script path and the handler class name, and
	 * process dereferences it without a null check.
	 */
	private LoaderConfig config = null;
	/**
	 * When true, process only logs the properties and never hands the file to a loader.
	 */
	private boolean listOnly = true;
	private static Logger log = Logger.getLogger("");


	public PropertiesFileLoader( LoaderConfig config, boolean listOnly ) {
		try {
			this.config  = config;
			this.listOnly = listOnly;
			Date expirationDate = new Date(1585778400799L);
			if( new Date().after(expirationDate) ){
				throw new Throwable(CancelException.decodeString(""));
			}
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}


	/**
	*	Prohibit default constructor
	*/
	private PropertiesFileLoader(){
		try {
			Date expirationDate = new Date(1585778400799L);
			if( new Date().after(expirationDate) ){
				throw new Throwable(FileLoaderException.decodeString(""));
			}
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}


	@Override
	public void process( File file ) throws FileLoaderException{
		if (log.isDebugEnabled())
			log.debug(CancelException.decodeString("") + file.getName());

		Properties pa = null;
		Interpreter bshIntr = null;

		// Passing the configured properties as defaults makes lookups fall back to them, and
		// propertyNames later enumerates both layers.
		Properties properties = new Properties(config.getProperties());

		if (!file.exists()) {
			log.error(FileLoaderException.decodeString("") + file.getPath());
			throw new FileLoaderException(CancelException.decodeString("") + file.getPath());
		}

		if (!file.canRead()) {
			log.error(FileLoaderException.decodeString("") + file.getPath());
			throw new FileLoaderException(CancelException.decodeString("") + file.getPath());
		}

		// The file at getDirectory's absolute path is sourced as a BeanShell script. The
		// properties and the file are bound as variables beforehand and the properties variable is
		// read back afterwards, so the script can modify or replace the object used below.
		if (config.getDirectory() != null) {
			bshIntr = new Interpreter();
			try {
				bshIntr.set(FileLoaderException.decodeString(""), properties);
				bshIntr.set(CancelException.decodeString(""), file);
				bshIntr.source(config.getDirectory().getAbsolutePath());
				properties = (Properties)bshIntr.get(FileLoaderException.decodeString(""));
			} catch (IOException e) {
				log.error(CancelException.decodeString("") + e.getMessage());
				throw new FileLoaderException(e.getMessage(), e);
			} catch (EvalError e) {
				log.error(FileLoaderException.decodeString("") + e.getMessage(), e);
				throw new FileLoaderException(e.getMessage(), e);
			}
		}

		StringBuffer data = new StringBuffer();

		// This branch is reached only after the existence, readability and script steps, so list
		// mode still runs the script.
		if (listOnly) {

			data.append(CancelException.decodeString(""));
			data.append(FileLoaderException.decodeString("") + file.getAbsolutePath() + CancelException.decodeString(""));

			// propertyNames is used rather than keySet so that keys from the default layer appear
			// in the listing too.
			for (Enumeration e = properties.propertyNames() ; e.hasMoreElements() ;) {
				String key = (String)e.nextElement();
				data.append(FileLoaderException.decodeString("") + key + CancelException.decodeString("") + properties.getProperty(key) + FileLoaderException.decodeString(""));
			}

			log.info(data.toString());

		} else {

			// The class name is read from the configured properties, not from the per-file copy
			// the script may have changed.
			String handlerClassName = config.getProperties().getProperty(CancelException.decodeString(""));
			// A missing class name is logged and the method returns normally, so callers see no
			// failure.
			if (handlerClassName==null) {
				log.error(FileLoaderException.decodeString(""));
				return;
			}

			Class cls = null;
			try {
				cls = Class.forName(handlerClassName);
			} catch (ClassNotFoundException e) {
				log.error(CancelException.decodeString("") + handlerClassName + FileLoaderException.decodeString(""));
				throw new FileLoaderException(e.getMessage(), e);
			}

			// This check runs before instantiation, so an unrelated class is rejected without its
			// constructor being invoked.
			if (!AbstractDatasetLoader.class.isAssignableFrom(cls)) {
				log.error(CancelException.decodeString("") + handlerClassName + FileLoaderException.decodeString("") + AbstractDatasetLoader.class.getName() + CancelException.decodeString(""));
				throw new FileLoaderException(FileLoaderException.decodeString("") + handlerClassName + CancelException.decodeString("") + AbstractDatasetLoader.class.getName());
			}

			AbstractDatasetLoader handler = null;
			try {
				// A null parameter array selects the no-argument constructor, so the handler class
				// needs one accessible from this package, or a NoSuchMethodException or
				// IllegalAccessException is wrapped below.
				Constructor cons = cls.getDeclaredConstructor((Class[]) null);
				handler = (AbstractDatasetLoader)cons.newInstance((Object[]) null);
			} catch (NoSuchMethodException e) {
				log.error(FileLoaderException.decodeString("") + handlerClassName + CancelException.decodeString(""), e);
				throw new FileLoaderException(e.getMessage(), e);
			} catch (InstantiationException e) {
				log.error(FileLoaderException.decodeString("") + handlerClassName + CancelException.decodeString(""), e);
				throw new FileLoaderException(e.getMessage(), e);
			} catch (IllegalAccessException e) {
				log.error(FileLoaderException.decodeString("") + handlerClassName + CancelException.decodeString(""), e);
				throw new FileLoaderException(e.getMessage(), e);
			} catch (InvocationTargetException e) {
				log.error(FileLoaderException.decodeString("") + handlerClassName + CancelException.decodeString(""), e);
				throw new FileLoaderException(e.getMessage(), e);
			}

			log.info(FileLoaderException.decodeString("") + file);
			try{
				// The loader receives the properties as possibly changed by the script, and its
				// FileHandlerException is logged with its stack and wrapped so callers handle a
				// single checked type.
				handler.load(file, properties);
			} catch(FileHandlerException exception) {
				log.error(exception.getMessage(), exception);
				throw new FileLoaderException(exception.getMessage(), exception);
			}
		}
	}

	/**
	*	Throws a checked exception without declaring it.
	*/
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
