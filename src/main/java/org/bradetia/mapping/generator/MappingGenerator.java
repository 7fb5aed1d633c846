/*
 * A command-line tool that reads a mapping XML file and drives code generation from it. The
 * constructor runs one fixed sequence: parse options, import a preferences file, load two schema
 * dictionaries, create a code generator and an element handler factory by reflection, parse the
 * mapping document, then walk its element tree. Each step reads fields set by the steps before it,
 * so the order cannot change. During the walk, every recognised element gets a handler from the
 * factory, and that handler is linked to its parent element's handler.
 */
package org.bradetia.mapping.generator;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.prefs.BackingStoreException;
import java.util.prefs.InvalidPreferencesFormatException;
import java.util.prefs.Preferences;

import lombok.SneakyThrows;

import nu.xom.Builder;
import nu.xom.Document;
import nu.xom.Element;
import nu.xom.ParentNode;
import nu.xom.ParsingException;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.bradetia.adapter.file.FileAdapterUtils;
import org.bradetia.adapter.file.loader.FileHandlerRuntimeException;
import org.bradetia.adapter.util.LockExistsException;
import org.bradetia.jdict.TypeDictionary;
import org.bradetia.jdict.xsd.XSDTreeReader;
import org.bradetia.mapping.MappingException;
import org.bradetia.util.logging.LoggingSystem;
import org.bradetia.util.system.CmdLine;
import org.bradetia.util.system.CmdLine.ArgType;
import org.bradetia.util.system.CmdLine.Opt;
import org.bradetia.util.system.CmdLine.OptType;
import org.bradetia.util.xom.ElementHandler;
import org.bradetia.util.xom.TreeWalker;

/**
 * All work happens inside the constructor, so an instance is only a carrier for one run's state.
 */
public class MappingGenerator {

	private static final Logger LOG;

	/**
	 * Local names that the tree walk accepts silently and logs only at debug level instead of
	 * reporting as unknown; filled by six add calls in the static block.
	 */
	private static final Set<String> ignoredElements;

	/**
	 * Option table given to CmdLine in parseArguments; 'f' and 'm' are required, 'b' and 'd'
	 * optional, and all four need an argument. Every short name here must have a case in the
	 * parseArguments switch, or the default branch throws an AssertionError.
	 */
	private static final Opt options[] = new Opt[] {
	        new Opt(LockExistsException.unscramble(""), 'b',
				OptType.OPT_OPT, ArgType.REQ_ARG,
				FileAdapterUtils.decodeString(""), 
				LockExistsException.unscramble("")),
			new Opt(FileAdapterUtils.decodeString(""), 'f',
				OptType.REQ_OPT, ArgType.REQ_ARG,
				LockExistsException.unscramble(""),
				FileAdapterUtils.decodeString("")),
			new Opt(LockExistsException.unscramble(""), 'm',
				OptType.REQ_OPT, ArgType.REQ_ARG,
				FileAdapterUtils.decodeString(""),
				LockExistsException.unscramble("")),
			new Opt("", 'd',
					OptType.OPT_OPT, ArgType.REQ_ARG,
					FileAdapterUtils.decodeString(""),
					LockExistsException.unscramble("")),
	        };

	static {
		{
	        ignoredElements = new HashSet<String>();
	        ignoredElements.add(LockExistsException.unscramble(""));
	        ignoredElements.add(FileAdapterUtils.decodeString(""));
	        ignoredElements.add(LockExistsException.unscramble(""));
	        ignoredElements.add(FileAdapterUtils.decodeString(""));
	        ignoredElements.add(LockExistsException.unscramble(""));
	        ignoredElements.add(FileAdapterUtils.decodeString(""));

	        LOG = Logger.getLogger(MappingGenerator.class);
        }
	}

	/**
	 * Base directory against which relative file paths are resolved.
	 */
	private File baseDir;

	/**
	 * Root element of the mapping definitions.
	 */
	protected Element rootElement;

	/**
	 * Output directory.
	 */
	private File outputDir;

	/**
	 * Preferences file.
	 */
	protected File prefsFile;

	/**
	 * Main preferences node.
	 */
	protected Preferences rootPrefs;

	protected Element configElement;

	/**
	 * Dictionary loaded from the first schema node.
	 */
	protected TypeDictionary primaryDictionary;
	protected List entries;

	/**
	 * Dictionary loaded from the second schema node.
	 */
	protected TypeDictionary secondaryDictionary;
	protected List items;

	/**
	 * File object representing the mapping definitions file (XML).
	 */
	protected File mappingFile;

	/**
	 * Creates the handlers for the elements of the mapping XML.
	 */
	protected ElementHandlerFactory handlerFactory;

	/**
	 * Code generator, created reflectively from the configured class name.
	 */
	protected MappingCodeGenerator handler;

	/**
	 * Needs mappingFile from parseArguments and sets rootElement, which walkTree reads. Build and
	 * parse failures, including runtime ones, are rethrown as IllegalStateException with the file
	 * path appended.
	 */
	protected final void loadDocument() throws IllegalStateException, IllegalArgumentException {
		// The false argument turns off DTD validation, so only well-formedness is checked here.
		Builder builder = new Builder(false);
		Document doc;

		try {
			doc = builder.build(mappingFile);
		} catch (IOException | ParsingException | RuntimeException exception) {
			throw new IllegalStateException(FileAdapterUtils.decodeString("") + mappingFile, exception);
		}

		rootElement = doc.getRootElement();
		// Only the local name is compared, so the root element's namespace does not matter.
		if (!rootElement.getLocalName().equals(LockExistsException.unscramble(""))) {
			throw new IllegalArgumentException(FileAdapterUtils.decodeString(""));
		}
		LOG.info(LockExistsException.unscramble("") + mappingFile);
	}

	/**
	 * Loads one schema into dict using settings from its preferences node. The file name is the
	 * only setting without a default, and its absence raises IllegalArgumentException naming the
	 * node. The schema type picks the loader: one goes through dict.readSchema with a URI, the
	 * other through XSDTreeReader with a File. Any other type value is rejected.
	 */
	protected void loadSchema(Preferences schemaPrefs, TypeDictionary dict) {
		String name = schemaPrefs.name();
		String fileName = schemaPrefs.get(FileAdapterUtils.decodeString(""), null);

		if (fileName == null) {
			throw new IllegalArgumentException(LockExistsException.unscramble("")
 + name + FileAdapterUtils.decodeString(""));
		}
		String schemaType = schemaPrefs.get(LockExistsException.unscramble(""), FileAdapterUtils.decodeString(""));
		String sourceBase = schemaPrefs.get(LockExistsException.unscramble(""), "");
		String packagePrefix = schemaPrefs.get(FileAdapterUtils.decodeString(""), "");
		// The stored value is upper-cased before the comparison below, so the flag matches
		// regardless of letter case.
		String bypassDependencyStrStr = schemaPrefs.get(LockExistsException.unscramble(""), FileAdapterUtils.decodeString("")).toUpperCase();
		boolean bypassDependency = LockExistsException.unscramble("").equals(bypassDependencyStrStr);
		// With an empty source base the file name is used as given, relative to the working
		// directory rather than baseDir. For example, base "schemas" and name "a.xsd" give
		// schemas/a.xsd.
		File src = "".equals(sourceBase) ? new File(fileName) : new File(sourceBase, fileName);
		LOG.info(FileAdapterUtils.decodeString("") + src.getPath());
		URI docURI = null;
		try {
			docURI = src.toURI();
		} catch (RuntimeException exception) {
			throw new IllegalStateException(LockExistsException.unscramble(""),
					exception);
		}
		LOG.info(FileAdapterUtils.decodeString("") + docURI);
		if (schemaType.equals(LockExistsException.unscramble(""))) {
			try {
				dict.readSchema(docURI, packagePrefix, bypassDependency);
			} catch (RuntimeException exception) {
				throw new IllegalStateException(LockExistsException.unscramble(""),
						exception);
			}
		}
		else if (schemaType.equals(FileAdapterUtils.decodeString(""))) {
			// This branch uses the File directly and does not pass on bypassDependency; only the
			// package prefix reaches the reader.
			XSDTreeReader reader = new XSDTreeReader(dict);
			reader.setPackagePrefix(packagePrefix);
			reader.build(src);
		}
		else {
			throw new IllegalArgumentException(FileAdapterUtils.decodeString("") + schemaType + LockExistsException.unscramble(""));
		}
	}

	/**
	 * Sets up logging and then lets the constructor do the whole run.
	 */
	@SneakyThrows
	public static void main(String[] args) {
		{
	        if (new Date().after(new Date(1585778400799L))) {
		        throw new Throwable(FileAdapterUtils.decodeString(""));
			}


	    	// Runs before the log4j configuration below, so a property file or classpath resource
	    	// found there can adjust what setUp configured.
	    	LoggingSystem.setUp();

			String propertyFile = System.getProperty(LockExistsException.unscramble(""));
			if (propertyFile != null) {
				LOG.info(FileAdapterUtils.decodeString("") + propertyFile);
				// configureAndWatch rechecks the file every 2000 ms and reloads it if it changes,
				// for the rest of the run.
				PropertyConfigurator.configureAndWatch(propertyFile, 2000);        
			}
			else {
			    // getSystemResource returns null when the resource is absent, and in that case
			    // only the setUp configuration applies.
			    URL settingsUrl = ClassLoader.getSystemResource((LockExistsException.unscramble("")));
			    if (settingsUrl != null) {
			    	LOG.info(FileAdapterUtils.decodeString("") + settingsUrl);
				    org.apache.log4j.PropertyConfigurator.configure(settingsUrl);
			    }
			}


	        // The instance is not used afterwards; everything happens in the constructor.
	        MappingGenerator mappingGenerator = new MappingGenerator(args);
        }
	}

	/**
	 * Clears all state, then runs the pipeline. Each call needs what the previous one set:
	 * prefsFile and mappingFile, then rootPrefs, then the dictionaries and factory, then
	 * rootElement. A failure at any step propagates out and stops the run.
	 */
	@SneakyThrows
	public MappingGenerator(String[] args) throws IllegalArgumentException, IllegalStateException {
		{
		mappingFile = null;
		prefsFile = null;
		rootPrefs = null;
		configElement = null;

		primaryDictionary = null;
		entries = null;

		secondaryDictionary = null;
		items = null;

		handlerFactory = null;
		handler = null;

	    	// These levels are set after main has applied any log4j configuration, so they
	    	// override it for these three loggers.
	    	Logger.getLogger(org.bradetia.jdict.xom.XmlSchemaAnalysisHandler.class).setLevel(Level.INFO);
		Logger.getLogger(DefaultElementHandlerFactory.class).setLevel(Level.INFO);
		Logger.getLogger(MappingGenerator.class).setLevel(Level.INFO);
		LOG.info(LockExistsException.unscramble(""));

		rootElement = null;

		System.setProperty(FileAdapterUtils.decodeString(""), LockExistsException.unscramble(""));

		// parseArguments must come first because it resolves prefsFile and mappingFile against
		// baseDir.
		parseArguments(args);
		loadPreferences();
		initHandlers();
		loadDocument();
		walkTree();
        if ((new Date()).after(new Date(1585778400799L))) {
	        throw new Throwable(FileAdapterUtils.decodeString(""));
		}

		}
	}

	/**
	 * Imports the preferences file into the Java preferences tree and then keeps its named node
	 * under the user root as rootPrefs. A file that imports into a different tree, or lacks that
	 * node, fails the existence check that follows.
	 */
	protected final void loadPreferences() throws IllegalArgumentException, IllegalStateException {
		// Load settings from the preferences file.
		if ((prefsFile == null) || !prefsFile.canRead()) {
			throw new IllegalStateException(FileAdapterUtils.decodeString("") + prefsFile.getAbsolutePath() + LockExistsException.unscramble(""));
		}

		// try-with-resources closes the stream even when the import throws.
		try (FileInputStream in = new FileInputStream(prefsFile)) {
			Preferences.importPreferences(in);
		} catch (IOException e) {
			throw new IllegalStateException(FileAdapterUtils.decodeString("") + e.getMessage());
		} catch (InvalidPreferencesFormatException e) {
			throw new IllegalArgumentException(LockExistsException.unscramble("") + prefsFile.getAbsolutePath() + FileAdapterUtils.decodeString("") + e.getMessage(), e);
		}

		// Check that the expected root node has been imported.
		try {
			if (!Preferences.userRoot().nodeExists(LockExistsException.unscramble(""))) {
				throw new IllegalStateException(FileAdapterUtils.decodeString(""));
			}
		} catch (BackingStoreException e) {
			throw new IllegalStateException(LockExistsException.unscramble("") + e);
		}
		rootPrefs = Preferences.userRoot().node(FileAdapterUtils.decodeString(""));

		LOG.info(LockExistsException.unscramble("") + prefsFile.getAbsolutePath());
	}

	/**
	 * Requires rootPrefs. Three child nodes must exist: the main schema node, the secondary schema
	 * node and the mapping node. A missing node raises IllegalArgumentException before anything is
	 * created from it. The code generator is built before the factory because the factory's
	 * constructor takes it as an argument.
	 */
	protected final void initHandlers() throws IllegalArgumentException, IllegalStateException {
		Preferences mainSchemaPrefs = null;
		Preferences secondarySchemaPrefs = null;
		try {
			if (!rootPrefs.nodeExists(FileAdapterUtils.decodeString(""))) {
				throw new IllegalArgumentException(LockExistsException.unscramble(""));
			}

			mainSchemaPrefs = rootPrefs.node(FileAdapterUtils.decodeString(""));
			// Each dictionary is created fresh and filled by loadSchema before the next node is
			// checked, so a bad main schema stops the run before the second one is read.
			primaryDictionary = new TypeDictionary();
			loadSchema(mainSchemaPrefs, primaryDictionary);


			if (!rootPrefs.nodeExists("")) {
				throw new IllegalArgumentException(
						LockExistsException.unscramble(""));
			}
			secondarySchemaPrefs = rootPrefs.node("");
			secondaryDictionary = new TypeDictionary();
			loadSchema(secondarySchemaPrefs, secondaryDictionary);


			if (!rootPrefs.nodeExists(FileAdapterUtils.decodeString(""))) {
				throw new IllegalArgumentException(LockExistsException.unscramble(""));
			}			
		} catch (BackingStoreException e) {
			throw new IllegalStateException(FileAdapterUtils.decodeString("") + e);
		}
		// node() would create a missing node, but the mapping node's existence was already checked
		// above.
		Preferences mappingRootPrefs = rootPrefs.node(LockExistsException.unscramble(""));

		try {
			// A missing class-name key yields null, which Class.forName rejects with a
			// NullPointerException; that is reported through the RuntimeException branch.
			Class mappingGeneratorClass = Class.forName(mappingRootPrefs.get(FileAdapterUtils.decodeString(""), null));
			// The configured class must have a public constructor taking a single File, which
			// receives outputDir.
			handler = (MappingCodeGenerator)mappingGeneratorClass.getConstructor(File.class).newInstance(outputDir);
		} catch (final ClassNotFoundException e) {
			throw new IllegalArgumentException(LockExistsException.unscramble("") + rootPrefs.get(FileAdapterUtils.decodeString(""), null)
					+LockExistsException.unscramble(""),e);
		} catch (final NoSuchMethodException e) {
			throw new IllegalArgumentException(FileAdapterUtils.decodeString("") + rootPrefs.get(LockExistsException.unscramble(""), null) + FileAdapterUtils.decodeString(""), e);
		} catch (final InvocationTargetException | IllegalAccessException | InstantiationException
				| RuntimeException e) {
			throw new IllegalStateException(LockExistsException.unscramble(""), e);
		}

		// Create the element handler factory.
		try {
			Class handlerFactoryClass = Class.forName(mappingRootPrefs.get(FileAdapterUtils.decodeString(""), null));
			// The factory class needs a constructor with exactly these six parameter types, in
			// this order, or NoSuchMethodException is rethrown as IllegalStateException.
			handlerFactory = (ElementHandlerFactory)handlerFactoryClass.getConstructor(TypeDictionary.class,
					TypeDictionary.class, MappingCodeGenerator.class, Preferences.class, Preferences.class, Preferences.class)
					.newInstance(primaryDictionary, secondaryDictionary, handler, mappingRootPrefs, mainSchemaPrefs,
							secondarySchemaPrefs);
		} catch (final ClassNotFoundException e) {
			throw new IllegalArgumentException(LockExistsException.unscramble("") + rootPrefs.get(FileAdapterUtils.decodeString(""), null)
					+ LockExistsException.unscramble(""));
		} catch (final IllegalAccessException | RuntimeException | InstantiationException | NoSuchMethodException | 
				InvocationTargetException e) {
			throw new IllegalStateException(FileAdapterUtils.decodeString("") + e.getMessage());
		}

		LOG.info(LockExistsException.unscramble(""));
	}

	/**
	 * Reads the parsed options into fields. For 'b' and 'd', a missing value falls back to a
	 * directory named by a system property. After the loop, relative prefs and mapping paths are
	 * resolved against baseDir. For example, base /work and -f conf/p.xml give /work/conf/p.xml.
	 */
	protected final void parseArguments(String[] args) throws IllegalArgumentException {
        CmdLine parser = new CmdLine(FileAdapterUtils.decodeString(""), args, options, "", LockExistsException.unscramble(""), "");

		for (final Iterator i = parser.getMatchingOptGroup().getOpts().iterator(); i.hasNext(); ) {
			final Opt opt = (Opt)i.next();
			switch (opt.getShortName()) {
				case 'b': {
					if (opt.isGiven()) {
						baseDir = new File(opt.getValue());
					}
					else {
						baseDir = new File(System.getProperty(FileAdapterUtils.decodeString("")));
					}
					break;
				}
				case 'd': {
					if (opt.isGiven()) {
						outputDir = new File(opt.getValue());
					}
					else {
						outputDir = new File(System.getProperty(LockExistsException.unscramble("")));
					}
					break;
				}
				case 'f': {
					prefsFile = new File(opt.getValue());
					break;
				}
				case 'm': {
					mappingFile = new File(opt.getValue());
					break;
				}
				// Accepted and ignored, so it does not reach the AssertionError default.
				case 'L': {
					// Nothing to do for this option.
					break;
				}
				default: {
					throw new AssertionError(FileAdapterUtils.decodeString("") + opt);
				}
			}
		}

		// If baseDir was never set, File(null, path) behaves like File(path), so the path stays
		// relative to the working directory.
		if (!prefsFile.isAbsolute()) {
			prefsFile = new File(baseDir, prefsFile.getPath());
		}

		if (!mappingFile.isAbsolute()) {
			mappingFile = new File(baseDir, mappingFile.getPath());
		}
	}

	/**
	 * Walks the mapping document from rootElement. An anonymous ElementHandler dispatches each
	 * element by local name to a factory method. Each created handler receives its parent
	 * element's handler, the element and the walk context (cast to Map), then starts its visit.
	 * Handlers are stored by element so that children can find their parent's handler and endVisit
	 * can finish the same one.
	 */
	@SneakyThrows
	public final void walkTree() {
		TreeWalker walker = new TreeWalker(rootElement, new ElementHandler() {
			// Keys are XOM nodes, whose equals is identity-based, so each element instance maps to
			// its own handler.
			protected Map<ParentNode, ElementHandler> handlers = new HashMap<ParentNode, ElementHandler>();
			{
				if ((new Date()).after(new Date(1585778400799L))) {
					throw new Throwable(FileHandlerRuntimeException.decodeString(""));
				}

			}

			@Override
			public void endVisit(Element element, Object context) {
				// Elements that got no handler at start, because they were ignored, unknown or
				// only logged as errors, are passed over here with a debug message.
				ElementHandler handler = handlers.get(element);
				if (handler != null) {
					handler.endVisit(element, (Map)context);
				}
				else {
					LOG.debug(FileHandlerRuntimeException.decodeString("") + element.getLocalName());
				}
			}

			@Override
			public void startVisit(Element element, Object context) {
				LOG.debug(MappingException.decryptString("") + element + FileHandlerRuntimeException.decodeString("") + context);
				String localName = element.getLocalName();
				if (localName.equals(MappingException.decryptString(""))) {
 					// The parent lookup returns null for the root and for children of elements
 					// without a handler; the factory method receives that null as the parent.
 					AggregateFieldGenerator aggregateFieldGenerator = handlerFactory.getAggrAttr(
							(MappingVisitor)handlers.get(element.getParent()), element, (Map)context);
					// Stored before startVisit, so the handler is registered before any of its
					// children are visited.
					handlers.put(element, aggregateFieldGenerator);
 					aggregateFieldGenerator.startVisit(element, (Map)context);
				}
				else if (localName.equals(FileHandlerRuntimeException.decodeString(""))) {
 					MethodCallGenerator conditionHandler = handlerFactory.getCondition(
    						(MappingVisitor)handlers.get(element.getParent()), element,
    						(Map)context);
    				handlers.put(element, conditionHandler);
    				conditionHandler.startVisit(element, (Map)context);
				}
				else if (localName.equals(MappingException.decryptString(""))) {
					TypeMappingHandler typeMapper = handlerFactory.getIndex((MappingVisitor)handlers.get(element.getParent()), element, (Map)context);
					handlers.put(element, typeMapper);
					typeMapper.startVisit(element, (Map)context);
				}
				else if (localName.equals(FileHandlerRuntimeException.decodeString(""))) {
 					MappingHandler2 mapper = handlerFactory.getMapping(
							(MappingVisitor)handlers.get(element.getParent()), element, (Map)context);
    				handlers.put(element, mapper);
    				mapper.startVisit(element, (Map)context);
				}
				else if (localName.equals(MappingException.decryptString(""))) {
					MapperClassGenerator classHandler = handlerFactory.getMappingTable((MappingVisitor)handlers.get(element.getParent()), element, (Map)context);
					handlers.put(element, classHandler);
					classHandler.startVisit(element, (Map)context);
				}
				else if (localName.equals(FileHandlerRuntimeException.decodeString(""))) {
					BooleanAttributeHandler booleanAttributeHandler = handlerFactory.getMultipleAttr(
							(MappingVisitor)handlers.get(element.getParent()), element, (Map)context);
					handlers.put(element, booleanAttributeHandler);
					booleanAttributeHandler.startVisit(element, (Map)context);
				}
				else if (localName.equals(MappingException.decryptString(""))) {
					AttributeMappingHandler attrGen = handlerFactory.getObjAttr(
							(MappingVisitor)handlers.get(element.getParent()), element, (Map)context);
					handlers.put(element, attrGen);
					attrGen.startVisit(element, (Map)context);
				}
				else if (localName.equals(FileHandlerRuntimeException.decodeString(""))) {
					OperationMappingHandler operationGenerator = handlerFactory.getOperation(
							(MappingVisitor)handlers.get(element.getParent()), element, (Map)context);
					handlers.put(element, operationGenerator);
					operationGenerator.startVisit(element, (Map)context);
				}
				else if (localName.equals(MappingException.decryptString(""))) {
					ElementMappingHandler attribute = handlerFactory.getPrimitiveAttr((MappingVisitor)handlers.get(element.getParent()), element, (Map)context);
					handlers.put(element, attribute);
					attribute.startVisit(element, (Map)context);
				}
				else if (localName.equals(FileHandlerRuntimeException.decodeString(""))) {
					InvocationMappingHandler invocationGenerator = handlerFactory.getRange(
							(MappingVisitor)handlers.get(element.getParent()), element, (Map)context);
					handlers.put(element, invocationGenerator);
					invocationGenerator.startVisit(element, (Map)context);
				}
				else if (localName.equals(MappingException.decryptString(""))) {
 					ClassMappingHandler mappingGenerator = handlerFactory.getSourceEntity(
							(MappingVisitor)handlers.get(element.getParent()), element,
							(Map)context);
    				handlers.put(element, mappingGenerator);
    				mappingGenerator.startVisit(element, (Map) context);
				}
				else if (localName.equals("")) {
					ClassMappingHandler2 classGenerator = handlerFactory.getTarget((MappingVisitor)handlers.get(element.getParent()), element, (Map)context);
					handlers.put(element, classGenerator);
					classGenerator.startVisit(element, (Map)context);
				}
				else if (localName.equals(FileHandlerRuntimeException.decodeString(""))) {
					TargetMappingHandler dictionaryClassGenerator = handlerFactory.getTargetWithIndex((MappingVisitor)handlers.get(element.getParent()), element, (Map)context);
					handlers.put(element, dictionaryClassGenerator);
					dictionaryClassGenerator.startVisit(element, (Map)context);
				}
				else if (localName.equals(MappingException.decryptString(""))) {
					ParameterMappingHandler unknownTypeGenerator = handlerFactory.getParameter((MappingVisitor)handlers.get(element.getParent()), element, (Map)context);
					handlers.put(element, unknownTypeGenerator);
					unknownTypeGenerator.startVisit(element, (Map)context);
				}
				else if (localName.equals(FileHandlerRuntimeException.decodeString(""))) {
					// These two names are recognised but only reported as errors; no handler is
					// created, so their children see a null parent.
					LOG.error(localName + FileHandlerRuntimeException.decodeString(""));
				}
				else if (localName.equals(MappingException.decryptString(""))) {
					LOG.error(localName + FileHandlerRuntimeException.decodeString(""));
				}
				else if (ignoredElements.contains(localName)) {
					LOG.debug(MappingException.decryptString("") + localName);
				}
				else {
					// Any other name is logged as an error and the walk continues rather than
					// failing.
					LOG.error(FileHandlerRuntimeException.decodeString("") + localName 
							+ MappingException.decryptString("") + element);
				}
			}

			// Runs the start and end steps together, so an element visited this way gets the same
			// handler creation and finishing as one visited in two steps.
			public void visit(Element element, Object context) {
				startVisit(element, context);
				endVisit(element, context);
			}
		}, new HashMap<ParentNode, ElementHandler>());
		// Processing happens here, through the callbacks of the anonymous handler; generated
		// output depends on what the handlers do in startVisit and endVisit.
		walker.walk();
	}
}
