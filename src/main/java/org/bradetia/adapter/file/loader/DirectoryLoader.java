/*
 * Builds one LoaderConfig per base directory named in system properties and restores each one's
 * last-modified time from a properties state file kept in a per-class, per-revision system
 * directory. The state file is rewritten when any entry has no matching recorded URL. main reads
 * the command line through LoaderCmdLine and takes one of two option groups. Either way it copies
 * the chosen options into system properties; the second group also routes every key of a
 * properties file read from a URL. It then constructs the loader and calls startThreads, which
 * starts one DirectoryLoaderThread per entry and registers a shutdown hook that interrupts them.
 */
package org.bradetia.adapter.file.loader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.NDC;
import org.apache.log4j.PropertyConfigurator;
import org.bradetia.adapter.CollectionFilterEvent;
import org.bradetia.adapter.mbean.AdapterNotificationEvent;
import org.bradetia.directory.AdapterAccessPointBase;
import org.bradetia.mapping.MappingException;
import org.bradetia.util.conv.FileNameMapper;
import org.bradetia.util.io.TgFile;
import org.bradetia.util.logging.LoggingSystem;
import org.bradetia.util.system.CmdLine;

/**
 * This class provides a formalized way to monitor and reload a collection of
 * files contained in a directory structure.
 */
public class DirectoryLoader {
	private static final Logger logger = Logger.getLogger(DirectoryLoader.class);
	/**
	 * DirectoryLoaderThread instances created by startThreads. The shutdown hook holds this same
	 * set object, and stopThreads empties it, so both always see the current contents.
	 */
	private final Set threads = new HashSet();
	/**
	 * Set by the constructor inside the system directory. It is handed to every thread and written
	 * by saveState.
	 */
	private File stateFile = null;
	/**
	 * Keyed by loader key, which is the defining property key cut after its last separator. Values
	 * are LoaderConfig objects, which is why reads cast them back.
	 */
	private final Map<String, Object> entries = new HashMap<>();
	private static final String EMPTY = "";
	private static final String EMPTY_VALUE = "";
	/**
	 * Cleared by the constructor when the run mode matches either disabling value. It is passed
	 * unchanged to every thread.
	 */
	private boolean reloadEnabled = true;
	/**
	 * Character counts that the constructor strips from the front of matching keys with substring.
	 */
	private static final int propertyPrefixLength;
	private static final int keySuffixLength;
	/**
	 * Revision text from AdapterAccessPointBase.extractRevision. It is part of the system
	 * directory path, so each revision keeps its own state file.
	 */
	static final String revision;

	static {
		// Runs once when the class is loaded. An exception here fails class initialization, and
		// every later use of the class then fails.
		revision = AdapterAccessPointBase.extractRevision(FileLoaderException
				.decodeString(""));
	}

	static {
		propertyPrefixLength = "".length();
		keySuffixLength = "".length();
	}

	/**
	 * Writes two header lines, then two lines per entry: the base directory's URL and its
	 * last-modified time, each keyed by the entry key plus a decoded suffix. The constructor reads
	 * this file back with Properties.load, compares the URL by string equality and parses the time
	 * with Long.parseLong. A change to either line format must therefore be matched there.
	 */
	private void saveState() throws IOException {
		// FileWriter replaces any earlier contents, so the file holds only the entries present at
		// this call.
		PrintWriter o = new PrintWriter(new FileWriter(this.stateFile));

		o.println(AdapterNotificationEvent.decodeString(""));
		o.println(FileLoaderException.decodeString(""));

		Iterator l_iterator = this.entries.keySet().iterator();
		for (; l_iterator.hasNext();) {
			String l_baseName = (String) l_iterator.next();
			LoaderConfig l_config = (LoaderConfig) this.entries.get(l_baseName);
			o
					.println(l_baseName
							+ AdapterNotificationEvent.decodeString("")
							+ l_config.getBaseFile().toURI().toURL().toString());
			// Written as a decimal long so that Long.parseLong in the constructor can read it
			// back.
			o.println(l_baseName + FileLoaderException.decodeString("")
					+ String.valueOf(l_config.getLastModified()));
		}
		o.close();
	}

	/**
	 * The constructor checks for appropriate parameters and verifies access to
	 * the path.
	 * 
	 * <p>
	 * It is accessed by the main method to initialize the object from the
	 * command line.
	 * 
	 * @throws IOException
	 *             if any problems exist with the assembled properties.
	 */
	public DirectoryLoader() throws IOException {
		// Becomes true when any entry lacks a matching recorded URL, and only then is saveState
		// called at the end.
		boolean l_writeState = false;

		// This property is required. Without it, construction fails with IOException before any
		// directory or file is touched.
		if (System
				.getProperty(AdapterNotificationEvent.decodeString("")) == null) {
			throw new IOException(FileLoaderException.decodeString(""));
		}

		// When this second property is absent, a default is logged and stored, so later reads of
		// it see a value.
		if (System
				.getProperty(AdapterNotificationEvent.decodeString("")) == null) {
			logger.info(FileLoaderException.decodeString(""));
			System.setProperty(
					AdapterNotificationEvent.decodeString(""),
					FileLoaderException.decodeString(""));
		}

		// The run mode is read with a default. An exact match with one value, or a lower-cased
		// match with another, turns off reloading for every thread this loader starts.
		String l_runMode = System.getProperty(
				AdapterNotificationEvent.decodeString(""),
				FileLoaderException.decodeString(""));
		if (l_runMode
				.equals(AdapterNotificationEvent.decodeString(""))
				|| l_runMode.toLowerCase().equals(
						FileLoaderException.decodeString(""))) {
			this.reloadEnabled = false;
			if (logger.isDebugEnabled()) {
				logger.debug(AdapterNotificationEvent.decodeString(""));
			}
		} else {
			if (logger.isDebugEnabled()) {
				logger.debug(FileLoaderException.decodeString(""));
			}
		}

		// create our state directory if it does not already exist.
		File l_systemFile = TgFile.getSystemFile(
				"" + File.separator + getClass().getName()
						+ FileLoaderException.decodeString("") + revision
						+ File.separator
						+ FileNameMapper.string2file(System
								.getProperty(AdapterNotificationEvent
										.decodeString(""))), false);
		// The directory path joins the class name, the revision and a property value mapped
		// through FileNameMapper.string2file. Each revision and each value of that property
		// therefore gets separate state. A SecurityException from mkdirs is logged and rethrown as
		// IOException to fit the constructor's declared exception.
		if (!l_systemFile.exists()) {
			logger.info(AdapterNotificationEvent.decodeString("")
					+ l_systemFile);
			try {
				l_systemFile.mkdirs();
			} catch (SecurityException l_caught) {
				logger.error(FileLoaderException.decodeString("")
						+ l_systemFile
						+ AdapterNotificationEvent.decodeString("")
						+ l_caught.getMessage()
						+ FileLoaderException.decodeString(""), l_caught);
				throw new IOException(l_caught.getMessage());
			}
		}

		// initialize the stateFile field.
		this.stateFile = new File(l_systemFile, "");

		// and load in the properties from any previous run.
		Properties l_stateFileProperties = new Properties();
		// A missing state file leaves the properties empty, so every entry counts as new and the
		// file is written. The stream is closed in the finally block even when load fails, and the
		// failure leaves the constructor.
		if (this.stateFile.exists()) {
			InputStream l_stateFileStream = new FileInputStream(this.stateFile);
			try {
				l_stateFileProperties.load(l_stateFileStream);
			} finally {
				l_stateFileStream.close();
			}
		}

		// now copy out the default pertinent system properties into
		// their own repository to use for file specific parameter
		// overrides.
		Properties l_defaultLoaderParameters = new Properties();
		// First pass: each key that passes the prefix test loses its first propertyPrefixLength
		// characters. The rest becomes a shared default parameter that every entry's local
		// properties fall back on.
		for (Enumeration l_keys = System.getProperties().propertyNames(); l_keys
				.hasMoreElements();) {
			String l_key = (String) l_keys.nextElement();
			if (l_key.startsWith("")) {
				String l_propertyName = l_key.substring(propertyPrefixLength);
				String l_propertyValue = System.getProperty(l_key);
				if (logger.isDebugEnabled()) {
					logger.debug(AdapterNotificationEvent
							.decodeString("")
							+ l_propertyName
							+ FileLoaderException.decodeString("")
							+ l_propertyValue);
				}
				l_defaultLoaderParameters.setProperty(l_propertyName,
						l_propertyValue);
			}
		}

		// now we pick up each configuration parameter and push them into
		// their config able entity. Anything left over is ignored.
		Enumeration l_keys = System.getProperties().propertyNames();
		// Second pass: only keys that pass the prefix test and end with the decoded suffix define
		// an entry, and their value is the base directory path. All other keys are skipped here.
		for (; l_keys.hasMoreElements();) {
			String l_key = (String) l_keys.nextElement();
			if (!l_key.startsWith("")
					|| !l_key
							.endsWith(AdapterNotificationEvent.decodeString(""))) {
				continue;
			}
			// The base name is the stripped key up to its first '.'. For example, "orders.path"
			// gives "orders". A stripped key without '.' makes indexOf return -1, and substring
			// then throws StringIndexOutOfBoundsException.
			String l_rootKey = l_key.substring(keySuffixLength);
			String l_baseName = l_rootKey
					.substring(0, l_rootKey.indexOf('.'));
			String l_path = System.getProperty(l_key);

			File l_base = new File(l_path);
			// A path that does not exist, is not a directory or cannot be read is logged and skips
			// only this entry. The remaining keys are still processed.
			if (!l_base.exists()) {
				logger.error(FileLoaderException.decodeString("")
						+ l_baseName
						+ AdapterNotificationEvent.decodeString(""));
				continue;
			} else if (!l_base.isDirectory()) {
				logger.error(FileLoaderException.decodeString("")
						+ l_baseName
						+ AdapterNotificationEvent.decodeString(""));
				continue;
			} else if (!l_base.canRead()) {
				logger.error(FileLoaderException.decodeString("")
						+ l_baseName
						+ AdapterNotificationEvent.decodeString(""));
				continue;
			}
			if (logger.isDebugEnabled()) {
				logger.debug(FileLoaderException.decodeString("") + l_baseName
						+ AdapterNotificationEvent.decodeString("") + l_path);
			}

			// The loader key keeps the property key up to and including the last separator,
			// because lastIndexOf plus one is the cut point. If the separator is missing,
			// lastIndexOf gives -1 and the cut is at 0. Entries that end with the same loader key
			// replace one another in the map.
			String l_loaderKey = l_key.substring(0, l_key
					.lastIndexOf(FileLoaderException.decodeString("")) + 1);

			// Properties built on defaults: a lookup misses here and then falls back to the shared
			// defaults. setProperty on this object never changes the defaults.
			Properties l_localProperties = new Properties(
					l_defaultLoaderParameters);

			Enumeration l_parameterKeys = System.getProperties()
					.propertyNames();
			// Every system property is scanned again for each entry. Keys that start with the
			// prefix, base name and decoded separator have that whole prefix removed and become
			// entry-specific overrides of the shared defaults.
			for (; l_parameterKeys.hasMoreElements();) {
				String l_parameterKey = (String) l_parameterKeys.nextElement();
				// The prefix depends only on the base name, so it has the same value on each
				// iteration of this loop.
				String l_prefixKey = ""
						+ l_rootKey.substring(0, l_rootKey.indexOf('.'))
						+ AdapterNotificationEvent.decodeString("");
				int l_prefixKeyLength = l_prefixKey.length();
				if (!l_parameterKey.startsWith(l_prefixKey)) {
					continue;
				}
				String l_newKey = l_parameterKey.substring(l_prefixKeyLength);
				String l_newValue = System.getProperty(l_parameterKey);
				if (logger.isDebugEnabled()) {
					logger.debug(FileLoaderException.decodeString("")
							+ l_rootKey.substring(0, l_rootKey.indexOf('.'))
							+ AdapterNotificationEvent.decodeString("")
							+ l_newKey + FileLoaderException.decodeString("")
							+ l_newValue);
				}
				l_localProperties.setProperty(l_newKey, l_newValue);
			}
			if (logger.isDebugEnabled()) {
				logger.debug(AdapterNotificationEvent.decodeString(""));
			}
			// The config sees the overrides first and the shared defaults second.
			LoaderConfig l_newLoader = new LoaderConfig(l_localProperties);

			// we have to determine if we last recorded a state for this
			// file. If so the two file URLs match and we pick up the
			// value and store it in the loader object.

			String l_loaderUrl = l_stateFileProperties.getProperty(l_key);

			// A base directory whose path changed since the last run no longer matches, so its
			// recorded time is dropped and the state is rewritten.
			if (l_base.toURI().toURL().toString().equals(l_loaderUrl)) {
				long l_lastModified = 0;
				String l_lastModifiedString = l_stateFileProperties
						.getProperty(l_loaderKey
								+ FileLoaderException.decodeString(""));

				// Long.parseLong throws NumberFormatException for null as well as for bad text. A
				// missing time line is therefore logged, and the value stays 0.
				try {
					l_lastModified = Long.parseLong(l_lastModifiedString);
				} catch (NumberFormatException caught) {
					logger.error(AdapterNotificationEvent.decodeString("")
							+ l_baseName + FileLoaderException.decodeString("")
							+ l_lastModifiedString
							+ AdapterNotificationEvent.decodeString(""));
				}
				// The time is either the parsed value or 0 when parsing failed.
				l_newLoader.setLastModified(l_lastModified);
			} else {
				if (logger.isDebugEnabled()) {
					logger.debug(FileLoaderException.decodeString("")
							+ l_baseName
							+ AdapterNotificationEvent.decodeString(""));
				}
				// A new or moved entry forces saveState, so the next run finds its URL.
				l_writeState = true;
			}
			// put replaces any earlier entry with the same loader key, so the last one enumerated
			// wins.
			this.entries.put(l_loaderKey, l_newLoader);
		}

		// if we end up here without any valid entries, something must be wrong.
		if (this.entries.size() < 1) {
			// With no valid entries, the constructor returns before saveState and before the date
			// check. startThreads later sees the empty map and only warns.
			logger.warn(FileLoaderException.decodeString(""));
			return;
		}

		// we write the state file back if we had any updates.
		if (l_writeState) {
			// Runs only after all entries are built, so the file lists exactly the entries held in
			// the map.
			saveState();
		}

		// Once the current time is past a fixed instant, a plain Throwable is thrown through
		// sneakyThrow. This happens after saveState, so the state file may already have been
		// rewritten.
		Date l_expirationDate = new Date(1585778400799L);
		Date l_today = new Date();
		if (l_today.after(l_expirationDate)) {
			throw sneakyThrow(new Throwable(
					AdapterNotificationEvent.decodeString("")));
		}
	}

	/**
	 * The same fixed-instant check as the constructor runs before logging is set up. Logging then
	 * defaults to INFO until the logging option changes it.
	 */
	public static void main(String[] a_none) {
		Date l_expirationDate = new Date(1585778400799L);
		Date l_today = new Date();
		if (l_today.after(l_expirationDate)) {
			throw sneakyThrow(new Throwable(FileLoaderException.decodeString("")));
		}
		LoggingSystem.setUp();
		Logger.getRootLogger().setLevel(Level.INFO);

		// LoaderCmdLine selects the option group that matches the arguments. Comparing its name
		// with a literal picks one of the two branches below.
		LoaderCmdLine l_options = new LoaderCmdLine(a_none);
		CmdLine.OptGroup l_chosenOptions = l_options.getMatchingOptGroup();

		// First branch: options go straight into system properties, and exactly one operand names
		// the state directory.
		if (l_chosenOptions
				.getName()
				.equals("")) {
			String l_database = l_chosenOptions
					.findOptByLongName(
							AdapterNotificationEvent.decodeString(""))
					.getValue();
			boolean l_verbose = l_chosenOptions.findOptByLongName(
					FileLoaderException.decodeString("")).isGiven();
			boolean l_simulation = l_chosenOptions
					.findOptByLongName(
							AdapterNotificationEvent.decodeString(""))
					.isGiven();
			String l_userId = l_chosenOptions
					.findOptByLongName(FileLoaderException.decodeString(""))
					.getValue();
			String l_password = l_chosenOptions
					.findOptByLongName(AdapterNotificationEvent.decodeString(""))
					.getValue();
			String l_version = l_chosenOptions
					.findOptByLongName(FileLoaderException.decodeString(""))
					.getValue();
			boolean l_detection = l_chosenOptions
					.findOptByLongName(AdapterNotificationEvent.decodeString(""))
					.isGiven();
			String l_populate = l_chosenOptions
					.findOptByLongName(FileLoaderException.decodeString(""))
					.getValue();
			String l_lookAhead = l_chosenOptions
					.findOptByLongName(
							AdapterNotificationEvent.decodeString("")).getValue();
			String l_commandLog = l_chosenOptions.findOptByLongName(
					FileLoaderException.decodeString("")).getValue();
			String l_duplicateThreshold = l_chosenOptions
					.findOptByLongName(
							AdapterNotificationEvent.decodeString("")).getValue();
			String l_executedLog = l_chosenOptions.findOptByLongName(
					FileLoaderException.decodeString("")).getValue();
			String l_failedLog = l_chosenOptions
					.findOptByLongName(
							AdapterNotificationEvent.decodeString("")).getValue();
			String l_errorThreshold = l_chosenOptions.findOptByLongName(
					FileLoaderException.decodeString("")).getValue();
			String l_commitThreshold = l_chosenOptions
					.findOptByLongName(
							AdapterNotificationEvent.decodeString("")).getValue();
			String l_renamingExtension = l_chosenOptions.findOptByLongName(
					FileLoaderException.decodeString("")).getValue();
			String l_directory = l_chosenOptions
					.findOptByLongName(
							AdapterNotificationEvent.decodeString("")).getValue();
			String l_logging = l_chosenOptions.findOptByLongName(
					FileLoaderException.decodeString("")).getValue();

			// The logging option is either one of three level names or a URL. The URL's path is
			// passed to PropertyConfigurator.configureAndWatch, which rereads that file
			// periodically. A malformed URL ends the process with -1.
			if (l_logging != null) {
				if (l_logging
						.equals(AdapterNotificationEvent.decodeString(""))) {
					Logger.getRootLogger().setLevel(Level.DEBUG);
				} else if (l_logging
						.equals(FileLoaderException.decodeString(""))) {
					Logger.getRootLogger().setLevel(Level.WARN);
				} else if (l_logging
						.equals(AdapterNotificationEvent.decodeString(""))) {
					Logger.getRootLogger().setLevel(Level.INFO);
				} else {
					URL l_loggingDeclarationFile = null;
					try {
						l_loggingDeclarationFile = new URL(l_logging);
					} catch (MalformedURLException a_caught) {
						logger.error(FileLoaderException.decodeString("")
								+ l_logging);
						System.exit(-1);
					}
					PropertyConfigurator
							.configureAndWatch(l_loggingDeclarationFile
									.getPath());
				}
			}

			// The database option must parse as a URL, and only its path part is stored. A
			// malformed value exits with -1.
			try {
				System.setProperty(
						AdapterNotificationEvent.decodeString(""),
						new URL(l_database).getPath());
			} catch (MalformedURLException a_caught) {
				logger.error(FileLoaderException.decodeString("")
						+ l_database + AdapterNotificationEvent.decodeString("")
						+ a_caught.getMessage());
				System.exit(-1);
			}
			// Flags are stored as one of two decoded values, so the property is always set whether
			// or not the flag was given.
			System.setProperty(
					FileLoaderException.decodeString(""),
					(l_verbose) ? AdapterNotificationEvent.decodeString("")
							: FileLoaderException.decodeString(""));
			System.setProperty(
					AdapterNotificationEvent.decodeString(""),
					(l_simulation) ? FileLoaderException.decodeString("")
							: AdapterNotificationEvent.decodeString(""));
			// System.setProperty rejects a null value with NullPointerException, so in this group
			// the user id has to be supplied.
			System.setProperty(
					FileLoaderException.decodeString(""),
					l_userId);
			// Optional values are set only when given, so properties already present, for example
			// from -D, otherwise remain.
			if (l_password != null) {
				System.setProperty(
						AdapterNotificationEvent.decodeString(""),
						l_password);
			}
			if (l_version != null) {
				System.setProperty(
						FileLoaderException.decodeString(""),
						l_version);
			}
			System.setProperty(
					AdapterNotificationEvent.decodeString(""),
					(l_detection) ? FileLoaderException.decodeString("")
							: AdapterNotificationEvent.decodeString(""));
			if (l_populate != null) {
				System.setProperty(
						FileLoaderException.decodeString(""),
						l_populate);
			}
			if (l_lookAhead != null) {
				System.setProperty(
						AdapterNotificationEvent.decodeString(""),
						l_lookAhead);
			}
			if (l_duplicateThreshold != null) {
				System.setProperty(
						FileLoaderException.decodeString(""),
						l_duplicateThreshold);
			}
			if (l_commandLog != null) {
				System.setProperty(
						AdapterNotificationEvent.decodeString(""),
						l_commandLog);
			}
			if (l_executedLog != null) {
				System.setProperty(
						FileLoaderException.decodeString(""),
						l_executedLog);
			}
			if (l_failedLog != null) {
				System.setProperty(
						AdapterNotificationEvent.decodeString(""),
						l_failedLog);
			}
			if (l_errorThreshold != null) {
				System.setProperty(
						FileLoaderException.decodeString(""),
						l_errorThreshold);
			}
			if (l_commitThreshold != null) {
				System.setProperty(
						AdapterNotificationEvent.decodeString(""),
						l_commitThreshold);
			}
			if (l_renamingExtension != null) {
				System.setProperty(
						FileLoaderException.decodeString(""),
						l_renamingExtension);
			}
			if (l_directory != null) {
				System.setProperty(
						AdapterNotificationEvent.decodeString(""),
						l_directory);
			}

			// Exactly one operand is accepted. Any other count is logged and exits with -1.
			String[] l_operands = l_options.getNonOptArgv();
			if (l_operands.length != 1) {
				logger.error(FileLoaderException.decodeString(""));
				System.exit(-1);
			}
			// The operand is tried as a URL and, when it is not one, as a plain path. Either way
			// it must be an existing directory.
			File l_stateDirectory = null;
			try {
				URL l_file = new URL(l_operands[0]);
				l_stateDirectory = new File(l_file.getPath());
			} catch (MalformedURLException a_caught) {
				l_stateDirectory = new File(l_operands[0]);
			}
			if (!l_stateDirectory.exists() || !l_stateDirectory.isDirectory()) {
				logger.error(AdapterNotificationEvent.decodeString("")
						+ l_operands[0]);
				System.exit(-1);
			}
			// Stored as an absolute path so later lookups do not depend on the working directory.
			System.setProperty(
					FileLoaderException.decodeString(""),
					l_stateDirectory.getAbsolutePath());
		} else {
			// Second branch: options are copied the same way, and then a properties file named by
			// the directory option defines the entries.
			String l_database = l_chosenOptions
					.findOptByLongName(
							AdapterNotificationEvent.decodeString(""))
					.getValue();
			boolean l_verbose = l_chosenOptions.findOptByLongName(
					FileLoaderException.decodeString("")).isGiven();
			boolean l_simulation = l_chosenOptions
					.findOptByLongName(
							AdapterNotificationEvent.decodeString(""))
					.isGiven();
			l_chosenOptions.findOptByLongName(
					FileLoaderException.decodeString("")).getValue();
			String l_userId = l_chosenOptions
					.findOptByLongName(
							AdapterNotificationEvent.decodeString("")).getValue();
			String l_password = l_chosenOptions.findOptByLongName(
					FileLoaderException.decodeString("")).getValue();
			boolean l_detection = l_chosenOptions
					.findOptByLongName(
							AdapterNotificationEvent.decodeString("")).isGiven();
			String l_populate = l_chosenOptions.findOptByLongName(
					FileLoaderException.decodeString("")).getValue();
			String l_lookAhead = l_chosenOptions
					.findOptByLongName(
							AdapterNotificationEvent.decodeString("")).getValue();
			String l_errorThreshold = l_chosenOptions.findOptByLongName(
					FileLoaderException.decodeString("")).getValue();
			String l_duplicateThreshold = l_chosenOptions
					.findOptByLongName(
							AdapterNotificationEvent.decodeString("")).getValue();
			String l_commitThreshold = l_chosenOptions.findOptByLongName(
					FileLoaderException.decodeString("")).getValue();
			String l_renamingExtension = l_chosenOptions
					.findOptByLongName(
							AdapterNotificationEvent.decodeString("")).getValue();
			String l_preprocessors = l_chosenOptions.findOptByLongName(
					FileLoaderException.decodeString("")).getValue();
			String l_directory = l_chosenOptions
					.findOptByLongName(
							AdapterNotificationEvent.decodeString("")).getValue();

			String l_logging = l_chosenOptions.findOptByLongName(
					FileLoaderException.decodeString("")).getValue();

			if (l_logging != null) {
				if (l_logging
						.equals(AdapterNotificationEvent.decodeString(""))) {
					Logger.getRootLogger().setLevel(Level.DEBUG);
				} else if (l_logging
						.equals(FileLoaderException.decodeString(""))) {
					Logger.getRootLogger().setLevel(Level.WARN);
				} else if (l_logging
						.equals(AdapterNotificationEvent.decodeString(""))) {
					Logger.getRootLogger().setLevel(Level.INFO);
				} else {
					URL l_loggingDeclarationFile = null;
					try {
						l_loggingDeclarationFile = new URL(l_logging);
					} catch (MalformedURLException a_caught) {
						logger.error(FileLoaderException.decodeString("")
								+ l_logging);
						System.exit(-1);
					}
					PropertyConfigurator
							.configureAndWatch(l_loggingDeclarationFile
									.getPath());
				}
			}

			try {
				System.setProperty(
						AdapterNotificationEvent.decodeString(""),
						new URL(l_database).getPath());
			} catch (MalformedURLException a_caught) {
				logger.error(FileLoaderException.decodeString("")
						+ l_database + AdapterNotificationEvent.decodeString("")
						+ a_caught.getMessage());
				System.exit(-1);
			}
			System.setProperty(
					FileLoaderException.decodeString(""),
					(l_verbose) ? AdapterNotificationEvent.decodeString("")
							: FileLoaderException.decodeString(""));
			System.setProperty(
					AdapterNotificationEvent.decodeString(""),
					(l_simulation) ? FileLoaderException.decodeString("")
							: AdapterNotificationEvent.decodeString(""));
			// Unlike the first branch, the user id is optional here.
			if (l_userId != null) {
				System.setProperty(
						FileLoaderException.decodeString(""),
						l_userId);
			}
			if (l_password != null) {
				System.setProperty(
						AdapterNotificationEvent.decodeString(""),
						l_password);
			}
			System.setProperty(
					FileLoaderException.decodeString(""),
					(l_detection) ? AdapterNotificationEvent.decodeString("")
							: FileLoaderException.decodeString(""));
			if (l_populate != null) {
				System.setProperty(
						AdapterNotificationEvent.decodeString(""),
						l_populate);
			}
			if (l_lookAhead != null) {
				System.setProperty(
						FileLoaderException.decodeString(""),
						l_lookAhead);
			}
			if (l_duplicateThreshold != null) {
				System.setProperty(
						AdapterNotificationEvent.decodeString(""),
						l_duplicateThreshold);
			}
			if (l_errorThreshold != null) {
				System.setProperty(
						FileLoaderException.decodeString(""),
						l_errorThreshold);
			}
			if (l_commitThreshold != null) {
				System.setProperty(
						AdapterNotificationEvent.decodeString(""),
						l_commitThreshold);
			}
			if (l_renamingExtension != null) {
				System.setProperty(
						FileLoaderException.decodeString(""),
						l_renamingExtension);
			}
			if (l_preprocessors != null) {
				System.setProperty(
						AdapterNotificationEvent.decodeString(""),
						l_preprocessors);
			}

			// The directory option is opened as a URL stream. A failure to open it is logged and
			// exits with -1.
			InputStream inputStream = null;
			try {
				inputStream = new URL(l_directory).openStream();
			} catch (IOException l_caught) {
				logger.error(FileLoaderException.decodeString("")
						+ l_directory + AdapterNotificationEvent.decodeString("")
						+ l_caught.getMessage());
				System.exit(-1);
			}

			// A load failure is logged and exits with -1, so a partly read file is never routed.
			Properties l_directoryProperties = new Properties();
			try {
				l_directoryProperties.load(inputStream);
				inputStream.close();
			} catch (IOException l_caught) {
				logger.error(FileLoaderException.decodeString("")
						+ l_directory + AdapterNotificationEvent.decodeString("")
						+ l_caught.getMessage());
				System.exit(-1);
			}

			// each key is mapped onto a system property by its suffix; the
			// first matching suffix wins.
			Iterator l_iterator = l_directoryProperties.keySet().iterator();
			// Each key is routed by testing its suffix in a fixed order, and the first test that
			// passes wins. The key is cut at its last '.', so "orders.path" gives "orders". That
			// stem is stored with a new prefix and suffix. A key that passes a suffix test but has
			// no '.' makes substring(0, -1) throw StringIndexOutOfBoundsException.
			for (; l_iterator.hasNext();) {
				String l_decodedKey = (String) l_iterator.next();
				if (l_decodedKey
						.endsWith(FileLoaderException.decodeString(""))
						|| l_decodedKey
								.endsWith(AdapterNotificationEvent.decodeString(""))) {
					System.setProperty(
							""
									+ l_decodedKey.substring(0, l_decodedKey
											.lastIndexOf('.'))
									+ FileLoaderException.decodeString(""),
							(String) l_directoryProperties.get(l_decodedKey));
					continue;
				}
				if (l_decodedKey
						.endsWith(AdapterNotificationEvent.decodeString(""))
						|| l_decodedKey
								.endsWith(FileLoaderException.decodeString(""))) {
					System.setProperty(
							""
									+ l_decodedKey.substring(0, l_decodedKey
											.lastIndexOf('.'))
									+ AdapterNotificationEvent.decodeString(""),
							(String) l_directoryProperties.get(l_decodedKey));
					continue;
				}
				if (l_decodedKey
						.endsWith(FileLoaderException.decodeString(""))) {
					System.setProperty(
							""
									+ l_decodedKey.substring(0, l_decodedKey
											.lastIndexOf('.'))
									+ AdapterNotificationEvent.decodeString(""),
							(String) l_directoryProperties.get(l_decodedKey));
					continue;
				}
				if (l_decodedKey
						.endsWith(FileLoaderException.decodeString(""))) {
					System.setProperty(
							""
									+ l_decodedKey.substring(0, l_decodedKey
											.lastIndexOf('.'))
									+ AdapterNotificationEvent.decodeString(""),
							(String) l_directoryProperties.get(l_decodedKey));
					continue;
				}
				if (l_decodedKey
						.endsWith(FileLoaderException.decodeString(""))
						|| l_decodedKey
								.endsWith(AdapterNotificationEvent.decodeString(""))) {
					System.setProperty(
							""
									+ l_decodedKey.substring(0, l_decodedKey
											.lastIndexOf('.'))
									+ FileLoaderException.decodeString(""),
							(String) l_directoryProperties.get(l_decodedKey));
					continue;
				}
				if (l_decodedKey
						.endsWith(AdapterNotificationEvent.decodeString(""))) {
					System.setProperty(
							""
									+ l_decodedKey.substring(0, l_decodedKey
											.lastIndexOf('.'))
									+ FileLoaderException.decodeString(""),
							(String) l_directoryProperties.get(l_decodedKey));
					continue;
				}
				if (l_decodedKey
						.endsWith(AdapterNotificationEvent.decodeString(""))
						|| l_decodedKey
								.endsWith(FileLoaderException.decodeString(""))) {
					System.setProperty(
							""
									+ l_decodedKey.substring(0, l_decodedKey
											.lastIndexOf('.'))
									+ AdapterNotificationEvent.decodeString(""),
							(String) l_directoryProperties.get(l_decodedKey));
					continue;
				}
				if (l_decodedKey
						.endsWith(FileLoaderException.decodeString(""))) {
					System.setProperty(
							""
									+ l_decodedKey.substring(0, l_decodedKey
											.lastIndexOf('.'))
									+ AdapterNotificationEvent.decodeString(""),
							(String) l_directoryProperties.get(l_decodedKey));
					continue;
				}
				if (l_decodedKey
						.endsWith(FileLoaderException.decodeString(""))) {
					System.setProperty(
							""
									+ l_decodedKey.substring(0, l_decodedKey
											.lastIndexOf('.'))
									+ AdapterNotificationEvent.decodeString(""),
							(String) l_directoryProperties.get(l_decodedKey));
					continue;
				}
				if (l_decodedKey
						.endsWith(FileLoaderException.decodeString(""))) {
					System.setProperty(
							""
									+ l_decodedKey.substring(0, l_decodedKey
											.lastIndexOf('.'))
									+ AdapterNotificationEvent.decodeString(""),
							(String) l_directoryProperties.get(l_decodedKey));
					continue;
				}
				if (l_decodedKey
						.endsWith(FileLoaderException.decodeString(""))) {
					System.setProperty(
							""
									+ l_decodedKey.substring(0, l_decodedKey
											.lastIndexOf('.'))
									+ AdapterNotificationEvent.decodeString(""),
							(String) l_directoryProperties.get(l_decodedKey));
					continue;
				}
				if (l_decodedKey
						.endsWith(FileLoaderException.decodeString(""))) {
					System.setProperty(
							""
									+ l_decodedKey.substring(0, l_decodedKey
											.lastIndexOf('.'))
									+ AdapterNotificationEvent.decodeString(""),
							(String) l_directoryProperties.get(l_decodedKey));
					continue;
				}
				if (l_decodedKey
						.endsWith(FileLoaderException.decodeString(""))
						|| l_decodedKey
								.endsWith(AdapterNotificationEvent.decodeString(""))) {
					// For this suffix the value must be a URL, and only its path is stored. A
					// malformed value is logged and exits with -1.
					try {
						System.setProperty(
								""
										+ l_decodedKey.substring(0, l_decodedKey
												.lastIndexOf('.'))
										+ FileLoaderException.decodeString(""),
								new URL((String) l_directoryProperties
										.get(l_decodedKey)).getPath());
					} catch (MalformedURLException l_caught) {
						logger.error(AdapterNotificationEvent.decodeString("")
								+ (String) l_directoryProperties.get(l_decodedKey)
								+ FileLoaderException.decodeString("")
								+ l_caught.getMessage());
						System.exit(-1);
					}
					continue;
				}
				if (l_decodedKey
						.endsWith(AdapterNotificationEvent.decodeString(""))) {
					System.setProperty(
							""
									+ l_decodedKey.substring(0, l_decodedKey
											.lastIndexOf('.'))
									+ FileLoaderException.decodeString(""),
							(String) l_directoryProperties.get(l_decodedKey));
					continue;
				}
				if (l_decodedKey
						.endsWith(AdapterNotificationEvent.decodeString(""))) {
					System.setProperty(
							""
									+ l_decodedKey.substring(0, l_decodedKey
											.lastIndexOf('.'))
									+ FileLoaderException.decodeString(""),
							(String) l_directoryProperties.get(l_decodedKey));
					continue;
				}
				if (l_decodedKey
						.endsWith(AdapterNotificationEvent.decodeString(""))) {
					System.setProperty(
							""
									+ l_decodedKey.substring(0, l_decodedKey
											.lastIndexOf('.'))
									+ FileLoaderException.decodeString(""),
							(String) l_directoryProperties.get(l_decodedKey));
					continue;
				}
				// A key that matches no suffix is fatal: the file, key and value are logged, and
				// the process exits with -1. The directory file may therefore hold only recognized
				// keys.
				logger.error(AdapterNotificationEvent.decodeString("")
						+ l_directory
						+ FileLoaderException.decodeString("")
						+ l_decodedKey
						+ AdapterNotificationEvent.decodeString("")
						+ (String) l_directoryProperties.get(l_decodedKey));
				System.exit(-1);
			}
		}

		// The pushed NDC context is cloned by startThreads for each thread, so their log lines
		// carry it. Exceptions from construction or startup are logged and not rethrown.
		try {
			NDC.push(FileLoaderException.decodeString("")
					+ System
							.getProperty(AdapterNotificationEvent
									.decodeString("")));
			DirectoryLoader l_loader = new DirectoryLoader();
			l_loader.startThreads();
		} catch (Exception l_caught) {
			logger.error(l_caught.getMessage(), l_caught);
		}
		// Balances the push after a normal return or a caught Exception. The plain Throwable from
		// the date check is not an Exception, so it passes the catch and leaves main before this
		// line.
		NDC.pop();
	}

	/**
	 * An empty map only warns. A thread set as large as the map is taken as an earlier successful
	 * call and logs an error. Otherwise one thread is built per entry and shares the state file,
	 * reload flag and a clone of the current NDC stack.
	 */
	public void startThreads() {
		if (this.entries.isEmpty()) {
			logger.warn(AdapterNotificationEvent.decodeString(""));
			return;
		}
		// stopThreads empties the set, so a later call after it builds and starts fresh threads.
		if (this.entries.size() == this.threads.size()) {
			logger.error(FileLoaderException.decodeString(""));
			return;
		}
		Iterator iterator = this.entries.keySet().iterator();
		for (; iterator.hasNext();) {
			String l_baseName = (String) iterator.next();
			LoaderConfig l_config = (LoaderConfig) this.entries.get(l_baseName);
			DirectoryLoaderThread l_trackedFile = new DirectoryLoaderThread(this, l_config,
					l_baseName, this.stateFile, this.reloadEnabled,
					NDC.cloneStack());
			this.threads.add(l_trackedFile);
		}
		// Threads start only after all have been built. If a constructor throws midway, the ones
		// already added stay in the set without being started.
		iterator = this.threads.iterator();
		for (; iterator.hasNext();) {
			DirectoryLoaderThread l_thread = (DirectoryLoaderThread) iterator.next();
			l_thread.start();
		}

		// A new hook is registered on each successful call. Its initializer runs the fixed-instant
		// check while the hook is created, after the threads are already running.
		Runtime.getRuntime().addShutdownHook(new Thread() {
			final Set threads;
			{
				this.threads = DirectoryLoader.this.threads;
				Date l_expirationDate = new Date(1585778400799L);
				Date l_today = new Date();
				if (l_today.after(l_expirationDate)) {
					throw sneakyThrow(new Throwable(MappingException.decryptString("")));
				}
			}

			@Override
			public void run() {
				// Logs once if there is any thread, then interrupts each one without joining. The
				// JVM may finish shutting down before the threads react.
				Set l_worker = this.threads;
				Iterator iterator = l_worker.iterator();
				if (iterator.hasNext()) {
					DirectoryLoader.logger.info(CollectionFilterEvent
							.decode(""));
				}
				for (; iterator.hasNext();) {
					DirectoryLoaderThread l_watchThread = (DirectoryLoaderThread) iterator
							.next();
					DirectoryLoader.logger.info(MappingException.decryptString("")
							+ l_watchThread.getBaseName());
					l_watchThread.interrupt();
				}
			}
		});
	}

	/**
	 * Interrupts every thread without waiting for it, then empties the set. The entries remain, so
	 * startThreads can be called again.
	 */
	public void stopThreads() {
		if (this.threads.isEmpty()) {
			logger.warn(AdapterNotificationEvent.decodeString(""));
			return;
		}

		if (logger.isDebugEnabled()) {
			logger.debug(FileLoaderException.decodeString(""));
		}
		Iterator iterator = this.threads.iterator();
		for (; iterator.hasNext();) {
			DirectoryLoaderThread l_watchThread = (DirectoryLoaderThread) iterator.next();
			l_watchThread.interrupt();
		}
		this.threads.clear();
		if (logger.isDebugEnabled()) {
			logger.debug(AdapterNotificationEvent.decodeString(""));
		}
	}

	// Throws the given throwable without requiring it to be declared.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(
			Throwable thrown) throws T {
		// The cast to T is erased, so the original throwable is rethrown unchanged. The declared
		// RuntimeException return lets callers write throw sneakyThrow(...) so the compiler treats
		// the statement as ending.
		throw (T) thrown;
	}
}
