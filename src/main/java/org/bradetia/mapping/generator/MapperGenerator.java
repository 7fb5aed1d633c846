package org.bradetia.mapping.generator;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.net.URL;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.prefs.BackingStoreException;
import java.util.prefs.InvalidPreferencesFormatException;
import java.util.prefs.Preferences;

import nu.xom.Builder;
import nu.xom.Document;
import nu.xom.Element;
import nu.xom.ParentNode;
import nu.xom.ParsingException;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.bradetia.jdict.TypeDictionary;
import org.bradetia.jdict.xom.XmlSchemaAnalysisHandler;
import org.bradetia.jdict.xsd.XSDTreeReader;
import org.bradetia.util.logging.LoggingSystem;
import org.bradetia.util.system.CmdLine;
import org.bradetia.util.xom.ElementHandler;
import org.bradetia.util.xom.TreeWalker;

/**
 * Reads in a mapping table and a configuration and generates the necessary classes.
 *
 */
public class MapperGenerator {
    private final static Logger log = Logger.getLogger(MapperGenerator.class);
    private final static Set<String> HIDDEN_ELEMENTS = new HashSet<String>();

    static {
        // These grouping elements get no handler. startVisit skips them, and endVisit finds no
        // entry for them.
        HIDDEN_ELEMENTS.add("mappings");
        HIDDEN_ELEMENTS.add("simple_mappings");
        HIDDEN_ELEMENTS.add("multiple_mappings");
        HIDDEN_ELEMENTS.add("start");
        HIDDEN_ELEMENTS.add("end");
        HIDDEN_ELEMENTS.add("sub_conditions");
    }

    /**
     * mapping file
     */
    protected File mappingFile = null;
    /**
     * preferences knowing the configuration
     */
    protected Preferences myPrefs = null;
    /**
     * root node of the mapping_table
     */
    protected Element root = null;
    /**
     * the configuration file (argument given)
     */
    protected File configFile = null;
    /**
     * the base dir used for relative paths
     */
    private File baseDir;
    /**
     * the directory code will be generated in
     */
    private File codeDir;
    /**
     * the source dictionary
     */
    protected TypeDictionary sourceTD = null;
    /**
     * list of TypeDictionary for embedded source
     */
    protected List embeddedSrcTD = null;
    /**
     * the target dictionary
     */
    protected TypeDictionary targetTD = null;
    /**
     * list of TypeDictionary for embedded target
     */
    protected List embeddedTargetTD = null;
    /**
     * the element handler factory
     */
    protected ElementHandlerFactory elementHandlerFactory = null;
    /**
     * the source generator (do field extraction)
     */
    protected SourceGenerator sourceGenerator = null;

    /**
     * constructs the generator and runs it
     *
     * @param args the command line args needed for <code>CmdLine</code>
     * @throws IllegalArgumentException if missing argument or can not access file
     * @throws IllegalStateException    if some badness is detected
     */
    public MapperGenerator(final String[] args) throws IllegalArgumentException, IllegalStateException {

        // These levels are forced after main has loaded any log4j configuration, so they override
        // the level a properties file sets for these three loggers.
        Logger.getLogger(XmlSchemaAnalysisHandler.class).setLevel(Level.INFO);
        Logger.getLogger(LogElementHandlerFactory.class).setLevel(Level.INFO);
        Logger.getLogger(MapperGenerator.class).setLevel(Level.INFO);

        log.info("creating MapperGenerator");
        // Stays null until readMappingTable has checked the root element.
        mapRootElement = null;
        // Set before readConfigFile so it is in place before the first Preferences access.
        System.setProperty("org.bradetia.prefs.PreferencesFactory", "org.bradetia.util.prefs.FileSystemPreferencesFactory");

        // The order matters. parseCmdArgs sets baseDir and both file paths, readConfigFile needs
        // configFile, initConfig needs myPrefs and baseDir, and generate needs mapRootElement and
        // elementHandlerFactory. Moving a step earlier leaves a field it reads still null.
        parseCmdArgs(args);
        readConfigFile();
        initConfig();
        readMappingTable();
        generate();
    }

    /**
     * the main generator method
     */
    public final void generate() {
        // A single HashMap is shared as the parameter object by every handler throughout the walk.
        TreeWalker tw = new TreeWalker(mapRootElement, new SuperElementHandler(), new HashMap());
        tw.walk();
    }

    /**
     * reads in the mapping table and detects errors
     *
     * @throws IllegalStateException    when an internal error occurs, far from being a user syntax error
     * @throws IllegalArgumentException if an error in the mapping table is detected
     */
    protected final void readMappingTable() throws IllegalStateException, IllegalArgumentException {
        // The builder is non-validating, so the structure of the table is checked only by the root
        // name test and by the handlers during the walk.
        final Builder builder = new Builder(false);
        Document doc = null;
        try {
            // I/O, parse and runtime failures are all reported as IllegalStateException with the
            // file name.
            doc = builder.build(mappingFile);
        } catch (final IOException e) {
            throw new IllegalStateException("error when reading file " + mappingFile, e);
        } catch (final ParsingException e1) {
            throw new IllegalStateException("error when reading file " + mappingFile, e1);
        } catch (final RuntimeException e1) {
            throw new IllegalStateException("error when reading file " + mappingFile, e1);
        }
        mapRootElement = doc.getRootElement();
        // Only the local name is checked, so a mapping_table root in any namespace is accepted.
        if (!mapRootElement.getLocalName().equals("mapping_table")) {
            throw new IllegalArgumentException("Wrong format in mapping file");
        }

        log.info("read mapping table from file " + mappingFile);
    }

    /**
     * Loads the model from the preferences as specified in the {@link TypeDictionary} into the
     * <code>td</code> given
     *
     * @param modelPrefs preferences containing the model specification
     * @param td         the TypeDictionary to fill with the <code>modelPrefs</code> defined model
     */
    protected void readModel(final Preferences modelPrefs, final TypeDictionary td) {
        final String mName = modelPrefs.name();
        // model is the only required key. impl, location, prefix and keepLoUpC all have defaults.
        final String model = modelPrefs.get("model", null);
        if (model == null) {
            throw new IllegalArgumentException("no+" + mName + " model  defined");
        }
        final String impl = modelPrefs.get("impl", "TGEB");
        final String loc = modelPrefs.get("location", "");
        final String prefix = modelPrefs.get("prefix", "");
        // Only a case-insensitive "true" enables the option, and anything else means false. Only
        // the TGEB reader receives this flag.
        final String kOptStr = modelPrefs.get("keepLoUpC", "false").toUpperCase();
        final boolean kOpt = "TRUE".equals(kOptStr);
        // When location is absent, the model path is used as given. Otherwise it is resolved under
        // location, so location "schemas" with model "a.xsd" gives schemas/a.xsd.
        final File mf = "".equals(loc) ? new File(model) : new File(loc, model);
        log.info("retrieving model file from " + mf.getPath());

        URI mfURI = null;
        try {
            mfURI = mf.toURI();
        } catch (final RuntimeException exp) {
            throw new IllegalStateException("error reading typedictionary", exp);
        }

        if (log.isInfoEnabled()) {
            log.info("reading schema from " + mfURI);
        }
        // The match is case-sensitive. impl is never null here because "TGEB" is the default when
        // the key is absent.
        switch (impl) {
            case "TGEB":
                try {
                    td.readSchema(mfURI, prefix, kOpt);
                } catch (final RuntimeException exp) {
                    throw new IllegalStateException("error reading typedictionary", exp);
                }
                break;
            case "OSEB": {
                final XSDTreeReader tr = new XSDTreeReader(td);
                tr.setPackagePrefix(prefix);
                tr.build(mf);

                break;
            }
            default:
                throw new IllegalArgumentException("invalid model implementation " + impl
                        + ", valid are TGEB and OSEB");
        }
    }

    /**
     * initializes the generator from the configuration file.
     *
     * @throws IllegalArgumentException when a user error regarding to the configuration file
     *                                  occurs. This must only be when the user did mistakes
     * @throws IllegalStateException    when an internal error or error from the
     *                                  used class does happen, far from being a user syntax error
     */
    protected final void initConfig() throws IllegalArgumentException, IllegalStateException {

        Preferences sourcePref = null;
        Preferences trgPref = null;
        try {
            // -- read the source typedictionary
            if (!myPrefs.nodeExists("source")) {
                throw new IllegalArgumentException("no source defined");
            }

            sourcePref = myPrefs.node("source");
            // Each model gets a fresh dictionary, so source and target never share types.
            sourceTD = new TypeDictionary();
            readModel(sourcePref, sourceTD);
            // -- read the target typedictionary

            if (!myPrefs.nodeExists("target")) {
                throw new IllegalArgumentException("no target defined");
            }

            trgPref = myPrefs.node("target");
            targetTD = new TypeDictionary();
            readModel(trgPref, targetTD);

            // Both models have already been parsed here, so a missing general node is reported
            // only after the source and target schemas have been read.
            if (!myPrefs.nodeExists("general")) {
                throw new IllegalArgumentException("no general prefs defined");
            }

            // -- now getting the source generator
        } catch (final BackingStoreException bsex) {
            throw new IllegalStateException("while accessing preferences " + bsex);
        }

        final Preferences gPrefs = myPrefs.node("general");
        try {
            // A missing sourceGenerator key passes null to Class.forName. The resulting
            // NullPointerException is reported through the RuntimeException branch as an internal
            // error, not as a missing class.
            final Class sourceGenClass = Class.forName(gPrefs.get("sourceGenerator", null));
            // The class must have a public constructor taking a single File, the output directory
            // codeDir.
            final Constructor ctor = sourceGenClass.getConstructor(new Class[]{File.class});
            // Checked reflection failures and runtime exceptions from the constructor are wrapped
            // as internal errors. A wrong class name or constructor signature counts as a user
            // error.
            sourceGenerator = (SourceGenerator) ctor.newInstance(new Object[]{codeDir});
        } catch (final ClassNotFoundException ex) {
            throw new IllegalArgumentException("could not find class '"
                    + gPrefs.get("sourceGenerator", null) + "' for SourceGenerator", ex);
        } catch (final NoSuchMethodException ex) {
            throw new IllegalArgumentException("could not find constructor for '"
                    + gPrefs.get("sourceGenerator", null) + "' for SourceGenerator", ex);
        } catch (InvocationTargetException | IllegalAccessException | InstantiationException | RuntimeException exp) {
            throw new IllegalStateException("error generating SourceGenerator", exp);
        }

        // -- now getting the ElementHandlerFactory
        try {
            final Class ehfClass = Class.forName(gPrefs.get("elementHandlerFactory", null));
            // The factory class needs a public constructor with exactly these six parameter types
            // in this order, matching the argument array below. The source generator has to exist
            // before this point because it is one of the arguments.
            final Constructor constr = ehfClass.getConstructor(new Class[]{TypeDictionary.class,
                    TypeDictionary.class, SourceGenerator.class, Preferences.class, Preferences.class,
                    Preferences.class});
            final Object[] args = new Object[]{sourceTD, targetTD, sourceGenerator, gPrefs,
                    sourcePref, trgPref};
            elementHandlerFactory = (ElementHandlerFactory) constr.newInstance(args);
        } catch (final ClassNotFoundException cnfexp) {
            throw new IllegalArgumentException("could not find class '"
                    + gPrefs.get("elementHandlerFactory", null) + "' for ElementHandlerFactory");
        } catch (InvocationTargetException | RuntimeException | InstantiationException | NoSuchMethodException
                | IllegalAccessException exp) {
            // Only the message of the cause is kept, not the cause itself.
            throw new IllegalStateException("error generating ElementHandlerFactory :\n"
                    + exp.getMessage());
        }

        log.info("initialized configuration");
    }

    /**
     * reads in the configuration file given and set up Preferences under
     * /org/bradetia/mapping/generator
     *
     * @throws IllegalArgumentException when invalid arguments were given. This must only be when the user did mistakes
     * @throws IllegalStateException    when an internal error or error from the
     *                                  used class does happen, far from being a user syntax error
     */
    protected final void readConfigFile() throws IllegalArgumentException, IllegalStateException {
        if (configFile == null || !configFile.canRead()) {
            throw new IllegalStateException("could not read config file '"
                    + configFile.getAbsolutePath() + "'");
        }
        try (FileInputStream configIn = new FileInputStream(configFile)) {
            Preferences.importPreferences(configIn);
        } catch (final IOException ioexp) {
            throw new IllegalStateException("error reading file :\n" + ioexp.getMessage());
        } catch (final InvalidPreferencesFormatException ivexp) {
            throw new IllegalArgumentException("format error in file "
                    + configFile.getAbsolutePath() + ": " + ivexp.getMessage(), ivexp);
        }
        try {
            // importPreferences places nodes in the user or the system tree, whichever the file
            // declares. Only the user tree is checked here, so the configuration must define
            // /org/bradetia/mapping/generator under the user root.
            if (!Preferences.userRoot().nodeExists("/org/bradetia/mapping/generator")) {
                throw new IllegalStateException(
                        "preferences node /org/bradetia/mapping/generator does not exist");
            }
        } catch (final BackingStoreException bsex) {
            throw new IllegalStateException("while accessing preferences " + bsex);
        }

        myPrefs = Preferences.userRoot().node("/org/bradetia/mapping/generator");
        log.info("reading configuration from file " + configFile.getAbsolutePath());
    }

    /**
     * the root element of the mapping table
     */
    protected Element mapRootElement;

    /**
     * finds the stuff that's in the command line args
     *
     * @param args the command line args needed para <code>CmdLine</code>
     * @throws IllegalArgumentException when invalid arguments were given. This must only be when the user did mistakes
     */
    protected final void parseCmdArgs(final String[] args) throws IllegalArgumentException {
        final CmdLine cmdline = new CmdLine("MapperGenerator", args, options, "",
                "MapperGenerator -f <config-xml-file> -m <mapping-xml-file> [ -d <output-dir> ]", "");

        final Collection<CmdLine.Opt> opts = cmdline.getMatchingOptGroup().getOpts();
        for (final CmdLine.Opt opt : opts) {
            switch (opt.getShortName()) {
                // Defaults to the working directory when the option is listed but not given.
                case 'b':
                    if (opt.isGiven()) {
                        baseDir = new File(opt.getValue());
                    } else {
                        baseDir = new File(System.getProperty("user.dir"));
                    }
                    break;
                // The source generator writes the mapper sources below codeDir.
                case 'd':
                    if (opt.isGiven()) {
                        codeDir = new File(opt.getValue());
                    } else {
                        codeDir = new File(System.getProperty("user.dir"));
                    }
                    break;
                case 'f':
                    configFile = new File(opt.getValue());
                    break;
                case 'm':
                    mappingFile = new File(opt.getValue());
                    break;
                // Accepted and ignored. Any other letter not handled here is treated as a
                // programming error, not a user error.
                case 'L':
                    break;
                default:
                    // Only options returned by CmdLine reach this point, so this fires only when
                    // the options array and this switch disagree.
                    throw new AssertionError("unknown option " + opt);
            }
        }
        // Relative paths are resolved only after the loop, so the position of -b on the command
        // line does not matter. For example, -b /data -f conf.xml gives /data/conf.xml. An
        // absolute path ignores baseDir.
        if (!configFile.isAbsolute()) {
            configFile = new File(baseDir, configFile.getPath());
        }
        if (!mappingFile.isAbsolute()) {
            mappingFile = new File(baseDir, mappingFile.getPath());
        }
    }

    /**
     * the command line options
     */
    private static final CmdLine.Opt[] options = new CmdLine.Opt[]{new CmdLine.Opt("baseDir", 'b', CmdLine.OptType.OPT_OPT,
            CmdLine.ArgType.REQ_ARG, "base input directory",
            "directory root to use for relative paths on input files"),
            new CmdLine.Opt("configFile", 'f', CmdLine.OptType.REQ_OPT, CmdLine.ArgType.REQ_ARG, "config xml file",
                    "file containing the generator configuration"),
            new CmdLine.Opt("mappingFile", 'm', CmdLine.OptType.REQ_OPT, CmdLine.ArgType.REQ_ARG, "mapping xml file",
                    "file defining the mapping to be generated"),
            new CmdLine.Opt("outputDir", 'd', CmdLine.OptType.OPT_OPT, CmdLine.ArgType.REQ_ARG, "output directory",
                    "output directory root for emitted mapper code")};

    /**
     * the super element handler.
     * Dispatches each element of the mapping table to a handler created by the element handler factory.
     */
    public class SuperElementHandler implements ElementHandler {

        /**
         * the handler created for each visited element
         */
        protected Map<ParentNode, ElementHandler> handlers;

        public SuperElementHandler() {
            // Handlers are kept for the whole walk so that endVisit and child elements can find
            // them. Entries are never removed.
            handlers = new HashMap<>();
        }

        /**
         * prewalks the tree. most calls are then routed to the responsible handler.
         *
         * @param el         the current element
         * @param parameters parameters passed on to the handlers
         */
        @Override
        public void startVisit(final Element el, final Object parameters) {
            MapperGenerator.log.debug("SuperElementHandler.startVisit " + el + ", " + parameters);
            final String name = el.getLocalName();
            if (name.equals("aggr_attr")) {

                // Handlers are looked up by the parent element, so this relies on the walk
                // visiting a parent before its children. The parent gets no entry when it is the
                // document (for mapping_table), a hidden grouping element or an unknown element,
                // and the factory then receives null. A parent handler that is not a
                // MappingElementHandler fails this cast.
                final ElementHandler handler = elementHandlerFactory.getAggrAttr((MappingElementHandler) handlers.get(el.getParent()), el, (Map) parameters);
                handlers.put(el, handler);
                handler.startVisit(el, (Map) parameters);

            } else if (name.equals("condition")) {

                final ElementHandler handler = elementHandlerFactory.getCondition((MappingElementHandler) handlers.get(el.getParent()), el, (Map) parameters);
                handlers.put(el, handler);
                handler.startVisit(el, (Map) parameters);
            } else if (name.equals("index")) {

                final ElementHandler handler = elementHandlerFactory.getIndex((MappingElementHandler) handlers.get(el.getParent()), el, (Map) parameters);
                handlers.put(el, handler);
                handler.startVisit(el, (Map) parameters);

            } else if (name.equals("mapping")) {

                final ElementHandler handler = elementHandlerFactory.getMapping((MappingElementHandler) handlers.get(el.getParent()), el, (Map) parameters);
                handlers.put(el, handler);
                handler.startVisit(el, (Map) parameters);

            } else if (name.equals("mapping_table")) {

                final ElementHandler handler = elementHandlerFactory.getMappingTable((MappingElementHandler) handlers.get(el.getParent()), el, (Map) parameters);
                handlers.put(el, handler);
                handler.startVisit(el, (Map) parameters);

            } else if (name.equals("multiple_attr")) {

                final ElementHandler handler = elementHandlerFactory.getMultipleAttr((MappingElementHandler) handlers.get(el.getParent()), el, (Map) parameters);
                handlers.put(el, handler);
                handler.startVisit(el, (Map) parameters);

            } else if (name.equals("obj_attr")) {

                final ElementHandler handler = elementHandlerFactory.getObjAttr((MappingElementHandler) handlers.get(el.getParent()), el, (Map) parameters);
                handlers.put(el, handler);
                handler.startVisit(el, (Map) parameters);

            } else if (name.equals("operation")) {

                final ElementHandler handler = elementHandlerFactory.getOperation((MappingElementHandler) handlers.get(el.getParent()), el, (Map) parameters);
                handlers.put(el, handler);
                handler.startVisit(el, (Map) parameters);

            } else if (name.equals("primitive_attr")) {

                final ElementHandler handler = elementHandlerFactory.getPrimitiveAttr((MappingElementHandler) handlers.get(el.getParent()), el, (Map) parameters);
                handlers.put(el, handler);
                handler.startVisit(el, (Map) parameters);

            } else if (name.equals("range")) {

                final ElementHandler handler = elementHandlerFactory.getRange((MappingElementHandler) handlers.get(el.getParent()), el, (Map) parameters);
                handlers.put(el, handler);
                handler.startVisit(el, (Map) parameters);

            } else if (name.equals("source_entity")) {

                final ElementHandler handler = elementHandlerFactory.getSourceEntity((MappingElementHandler) handlers.get(el.getParent()), el, (Map) parameters);
                handlers.put(el, handler);
                handler.startVisit(el, (Map) parameters);

            } else if (name.equals("target")) {

                final ElementHandler handler = elementHandlerFactory.getTarget((MappingElementHandler) handlers.get(el.getParent()), el, (Map) parameters);
                handlers.put(el, handler);
                handler.startVisit(el, (Map) parameters);

            } else if (name.equals("target_with_index")) {

                final ElementHandler handler = elementHandlerFactory.getTargetWithIndex((MappingElementHandler) handlers.get(el.getParent()), el, (Map) parameters);
                handlers.put(el, handler);
                handler.startVisit(el, (Map) parameters);

            } else if (name.equals("parameter")) {

                final ElementHandler handler = elementHandlerFactory.getParameter((MappingElementHandler) handlers.get(el.getParent()), el, (Map) parameters);
                handlers.put(el, handler);
                handler.startVisit(el, (Map) parameters);

            } else if ((name.equals("simple_attr")) || (name.equals("mapping_base"))) {
                // Abstract element kinds get no handler and are only logged, so their end visit
                // finds nothing to call.
                MapperGenerator.log.error(name + "is abstract");
            } else if (MapperGenerator.HIDDEN_ELEMENTS.contains(name)) {
                MapperGenerator.log.debug("Skip hidden Element:" + name);
            } else {
                // Unknown elements do not stop generation. They are logged and their end visit is
                // skipped.
                MapperGenerator.log.error("unkown  Element:" + name + "\n" + el);
            }

        }

        @Override
        public void endVisit(final Element el, final Object parameters) {
            ElementHandler eh;
            // Elements that were hidden, abstract or unknown have no entry here.
            eh = handlers.get(el);
            if (eh == null) {
                MapperGenerator.log.debug("endVisit (Element without Handler): " + el.getLocalName());
            } else {
                eh.endVisit(el, (Map) parameters);

            }
        }

        /**
         * Runs start and end back to back, which suits an element treated as having no children.
         */
        public void visit(final Element el, final Object ctx) {
            startVisit(el, ctx);
            endVisit(el, ctx);
        }

    }

    /**
     * Executes the generator
     *
     * @param args the command line args needed for <code>CmdLine</code>
     */
    public static void main(final String[] args) {
        LoggingSystem.setUp();
        String log4jFile = System.getProperty("log4j");
        // A log4j system property takes precedence, and that file is re-read for changes every
        // 2000 ms. Otherwise the bundled classpath resource is used if present. If neither exists,
        // the setup from LoggingSystem stays in force.
        if (log4jFile != null) {
            log.info("using log config file " + log4jFile);
            PropertyConfigurator.configureAndWatch(log4jFile, 2000L);
        } else {
            final URL log4jUrl = ClassLoader.getSystemResource("org/bradetia/mapping/generator/log4j.properties");
            if (log4jUrl != null) {
                log.info("using log config file " + log4jUrl);
                PropertyConfigurator.configure(log4jUrl);
            }
        }

        // All work happens in the constructor. A failure surfaces as an IllegalArgumentException
        // for user errors or an IllegalStateException for internal ones.
        new MapperGenerator(args);

    }

}
