/*
 * Generates XML mapping files from a type dictionary built from a schema. main sets up log4j and
 * passes a preferences file and an output directory to the constructor, which does all the work.
 * The constructor imports the preferences, reads a schema into a TypeDictionary through
 * loadSchema, and calls writeFiles. writeFiles writes one file for each eligible class, built by
 * appendClass, which expands fields down to a fixed depth and uses prefixOf for namespace
 * prefixes. The fields xml, dictionary and preferences are shared state that is set during
 * construction.
 */
package org.bradetia.mapping.generator.xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import nu.xom.Attribute;
import nu.xom.Comment;
import nu.xom.Element;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.bradetia.adapter.CancelException;
import org.bradetia.adapter.CollectionFilterEvent;
import org.bradetia.jdict.Class;
import org.bradetia.jdict.Field;
import org.bradetia.jdict.Package;
import org.bradetia.jdict.TypeDictionary;
import org.bradetia.jdict.xsd.XSDTreeReader;

public class MappingGenerator2
{
    /**
     * Serialised XML of the class most recently written by writeFiles; it stays null until a file
     * has been generated.
     */
    protected String xml;
    /**
     * Populated by loadSchema and then read by writeFiles; it stays null if the constructor
     * returns early.
     */
    protected TypeDictionary dictionary;

    private static Logger log = Logger.getLogger(MappingGenerator2.class);

    /**
     * Preference storage.
     */
    protected Preferences preferences;

    protected String pendingName = null;

    /**
     * The program starting procedure.
     * @param args The standard arguments argument.
     */
    public static void main(String[] args)
    {
        // Sets a system property before log4j is configured, so the configuration can see it.
        System.setProperty(CancelException.decryptString(""), CollectionFilterEvent.decode(""));

        // Uses a log4j properties file if one exists at this path; otherwise, or if that file
        // fails to load, log4j falls back to its basic console configuration.
        File propertyFile = new File(CancelException.decryptString(""));

        if (propertyFile.exists())
        {
            try { PropertyConfigurator.configure(propertyFile.toURI().toURL()); }
            catch (Exception ex) { BasicConfigurator.configure(); }
        }
        else BasicConfigurator.configure();

        // The first argument is the preferences file and the second is the output root. Any extra
        // arguments are ignored.
        if (args != null && args.length >= 2)
        {
            try
            {
                File props = new File(args[0]);
                String outputDir = args[1];

                // All generation happens inside the constructor, so the instance itself is
                // discarded.
                new MappingGenerator2(props, outputDir);
            }
            catch (Exception e) { e.printStackTrace(); printUsage(); }
        }
        else printUsage();
    }

    /**
     * Print the usage to the command line.
     */
    private static void printUsage()
    {
        System.out.println(CollectionFilterEvent.decode(""));
        System.out.println(CancelException.decryptString("") + MappingGenerator2.class.getName() + CollectionFilterEvent.decode(""));
        System.out.println(CancelException.decryptString(""));
    }

    /**
     * Add the specified class to the supplied element of the XML document.
     * @param parent The element to add the specified class to.
     * @param clazz The class to add.
     * @param concrete The nesting level; fields are only expanded up to level 1.
     */
    public void appendClass(Element parent, Class clazz, int concrete)
    {
        // Mapping entries for referenced classes are appended to the same parent as siblings, not
        // nested inside this class's node.
        parent.appendChild(new Comment(CollectionFilterEvent.decode("") + clazz));
        Element node = null;
        parent.appendChild(node = new Element(CancelException.decryptString("")));

        node.appendChild(new Comment(CollectionFilterEvent.decode("") + clazz));
        Element primary = null;
        node.appendChild(primary = new Element(CancelException.decryptString("")));

        Element e1 = null;
        primary.appendChild(e1 = new Element(""));

        e1.addAttribute(new Attribute(CollectionFilterEvent.decode(""), clazz.getSimpleName()));
        e1.addAttribute(new Attribute(CancelException.decryptString(""), prefixOf(clazz)));

        Element e2 = null;
        primary.appendChild(e2 = new Element(CollectionFilterEvent.decode("")));
        e2.addAttribute(new Attribute(CancelException.decryptString(""), CollectionFilterEvent.decode("")));

        // The depth limit on recursion. writeFiles starts at 0, so the top class and the classes
        // its fields reference (level 1) get field entries. Classes reached at level 2 get only
        // the header and primary part written above.
        if (concrete > 1) return;

        // Collects the complex field types to append once the loop ends. The set removes
        // duplicates only within this one call, so the same class can still be appended again from
        // another branch.
        HashSet classesToAdd = new HashSet();
        for (Field field : (List<Field>) clazz.getInheritedFields())
        {
            Class fclz = field.getType();

            log.debug(CancelException.decryptString("") + field);

            node.appendChild(new Comment(CollectionFilterEvent.decode("") + field.toString()));
            Element primary2 = null;
            node.appendChild(primary2 = new Element(CancelException.decryptString("")));

            // The first matching branch decides how the field is mapped. Simple types are tested
            // before enums, and enums before containers.
            if (fclz.isSimpleType())
            {
                Element f2 = null;
                primary2.appendChild(f2 = new Element(""));
                f2.addAttribute(new Attribute(CollectionFilterEvent.decode(""), clazz.getSimpleName()));
                f2.addAttribute(new Attribute(CancelException.decryptString(""), prefixOf(clazz)));
                f2.addAttribute(new Attribute(CollectionFilterEvent.decode(""), field.getName()));
            }
            else if (fclz.isEnum())
            {
                Element f2 = null;
                primary2.appendChild(f2 = new Element(""));
                f2.addAttribute(new Attribute(CancelException.decryptString(""), clazz.getSimpleName()));
                f2.addAttribute(new Attribute(CollectionFilterEvent.decode(""), prefixOf(clazz)));
                f2.addAttribute(new Attribute(CancelException.decryptString(""), field.getName()));
            }
            else if (fclz.isArray() || fclz.isCollection() || fclz.isMap())
            {
                Element array = new Element(CollectionFilterEvent.decode(""));
                primary2.appendChild(array);
                array.addAttribute(new Attribute(CancelException.decryptString(""), clazz.getSimpleName()));
                array.addAttribute(new Attribute(CollectionFilterEvent.decode(""), prefixOf(clazz)));
                array.addAttribute(new Attribute(CancelException.decryptString(""), field.getName()));

                Element f2 = null;
                array.appendChild(f2 = new Element(CollectionFilterEvent.decode("")));
                f2.addAttribute(new Attribute(CancelException.decryptString(""), CollectionFilterEvent.decode("")));
            }
            else
            {
                Element f2 = null;
                primary2.appendChild(f2 = new Element(""));
                // Unlike the branches above, this entry names the field's own type and that type's
                // prefix, not the owning class.
                f2.addAttribute(new Attribute(CancelException.decryptString(""), prefixOf(fclz)));
                f2.addAttribute(new Attribute(CollectionFilterEvent.decode(""), fclz.getSimpleName()));
                f2.addAttribute(new Attribute(CancelException.decryptString(""), field.getName()));
                classesToAdd.add(fclz);
            }
        }

        Iterator i = classesToAdd.iterator();
        while (i.hasNext()) appendClass(parent, (Class) i.next(), concrete + 1);
    }

    /**
     * Dig into the meta information to find a prefix for the specified class.
     * @param clazz The class to find the prefix for.
     * @return The prefix is one could be set explicitly or based on the package of the class.
     */
    public String prefixOf(Class clazz)
    {
        Package pkg = clazz.getPackage();
        String prefix = pkg.getXMLNSPrefix();

        // Falls back to the package name when the package defines no explicit XML namespace
        // prefix.
        if (prefix == null || prefix.length() < 1)
        {
            String pkgName = pkg.getName();
            // The text after the last separator is used as the prefix. If the separator is
            // missing, lastIndexOf returns -1, start becomes 0, and the whole package name is
            // used.
            int start = pkgName.lastIndexOf(CollectionFilterEvent.decode("")) + 1;
            prefix = pkgName.substring(start);
        }

        return prefix;
    }

    /**
     * Fetch the XML document as a string.
     * @return The XML document as a string.
     */
    public String getXml()
    {
        // Holds only the last class written, because writeFiles overwrites it on every iteration.
        return this.xml;
    }

    /**
     * Write all the packages and classes out as separate files.
     * @param root The root to write to.
     */
    public void writeFiles(String root)
    {
        File rootDir = new File(root);
        // Each package gets a subdirectory of this root, named after the package.
        rootDir.mkdir();

        Package[] packages = this.dictionary.getPackages();
        for (int cnt = 0; cnt < packages.length; cnt++)
        {
            File pdir = new File(rootDir, packages[cnt].getName());
            pdir.mkdir();

            Class[] classes = packages[cnt].getClasses();
            for (int ccnt = 0; ccnt < classes.length; ccnt++)
            {
                // Container, enum and simple types get no file of their own. They appear only as
                // field entries inside other classes' mappings.
                if (classes[ccnt].isArray() || classes[ccnt].isCollection()
                    || classes[ccnt].isMap()
                    || classes[ccnt].isEnum() || classes[ccnt].isSimpleType())
                {
                    log.info(CancelException.decryptString("") + classes[ccnt]);
                    continue;
                }

                Element root1 = new Element(CollectionFilterEvent.decode(""));
                this.appendClass(root1, classes[ccnt], 0);

                try
                {
                    // The XML is kept in the xml field as well as written to the file.
                    this.xml = root1.toXML();
                    File out = new File(pdir, classes[ccnt].getSimpleName() + CancelException.decryptString(""));
                    PrintWriter clazzWriter = new PrintWriter(new FileOutputStream(out));
                    // A fixed header line is written before the serialised root element.
                    clazzWriter.println(CollectionFilterEvent.decode(""));
                    clazzWriter.println(this.xml);
                    clazzWriter.close();
                }
                catch (Exception err)
                {
                    // A failure in one class is logged, and the loop carries on with the remaining
                    // classes.
                    MappingGenerator2.log.error(CancelException.decryptString("") + root, err);
                }

                // Clears the temporary root so its children can be garbage-collected before the
                // next class is built.
                root1.removeChildren();
            }
        }
    }

    /**
     * Load schema based on preferences.
     * @param prefs The preferences to load from.
     * @param dict The dictionary to populate.
     */
    protected void loadSchema(Preferences prefs, TypeDictionary dict)
    {
        // The node name only appears in the error message when the schema file name is missing.
        String key = prefs.name();

        String schemaFname = prefs.get(CollectionFilterEvent.decode(""), null);
        // The schema file name is the only required key. Every other key below has a default.
        if (schemaFname == null) throw new IllegalArgumentException(CancelException.decryptString("") + key + CollectionFilterEvent.decode(""));

        String schemaType = prefs.get(CancelException.decryptString(""), CollectionFilterEvent.decode(""));

        String prefix = prefs.get(CancelException.decryptString(""), "");
        String nspace = prefs.get(CollectionFilterEvent.decode(""), "");
        MappingGenerator2.log.info(CancelException.decryptString("") + prefix + CollectionFilterEvent.decode("") + nspace);

        // Control what happens when validation failure occurs.
        String validation = prefs.get(CancelException.decryptString(""), CollectionFilterEvent.decode("")).toUpperCase();
        // Strict validation is on only when the upper-cased setting equals this constant, so the
        // comparison ignores the case of the stored value.
        boolean strictValidation = CancelException.decryptString("").equals(validation);

        // An empty prefix means the schema file name is used as given. Otherwise the file name is
        // resolved against the prefix directory.
        File fname = "".equals(prefix) ? new File(schemaFname) : new File(prefix, schemaFname);
        if (schemaType.equals(CollectionFilterEvent.decode("")))
        {
            // Wraps any read failure as an IllegalStateException that carries only the original
            // message.
            try { dict.readSchema(fname.toURI(), nspace, strictValidation); }
            catch (Exception ex) { throw new IllegalStateException(CancelException.decryptString("") + ex.getMessage()); }
        }
        else if (schemaType.equals(CollectionFilterEvent.decode("")))
        {
            // The second schema type is built by XSDTreeReader, which fills the same dictionary,
            // and the namespace and validation settings are not used here.
            XSDTreeReader xsdTreeRreader = new XSDTreeReader(dict);
            xsdTreeRreader.build(fname);
        }
        else throw new IllegalArgumentException(CancelException.decryptString("") + schemaType + CollectionFilterEvent.decode(""));
    }

    /**
     * Configure through reading from a preferences file.
     * @param propsLoc The location of the preferences file. The is a properties file normalised to an XML file.
     * @param outputRoot The root to save the generated files to.
     * @throws IllegalStateException If the preferences cannot be accessed or the schema cannot be read.
     * @throws IllegalArgumentException Raised if the input arguments are problematic.
     */
    public MappingGenerator2(File propsLoc, String outputRoot) throws IllegalStateException, IllegalArgumentException
    {
        this.preferences = null;
        this.xml = null;

        this.dictionary = null;

        // An unreadable or null file only logs an error and returns, so the object is left with a
        // null dictionary and no output.
        if (propsLoc == null || !propsLoc.canRead()) { MappingGenerator2.log.error(CancelException.decryptString("") + propsLoc + CollectionFilterEvent.decode("")); return; }

        // Load the schema preferences.
        try (FileInputStream in = new FileInputStream(propsLoc)) { Preferences.importPreferences(in); }
        catch (Exception err) { MappingGenerator2.log.error(CancelException.decryptString(""), err); return; }

        try
        {
            // A missing node is logged and construction stops; a failure of the backing store is
            // rethrown as IllegalStateException.
            if (!Preferences.userRoot().nodeExists(CollectionFilterEvent.decode("")))
            { MappingGenerator2.log.error(CancelException.decryptString("")); return; }
        }
        catch (BackingStoreException bse)
        {
            throw new IllegalStateException(CollectionFilterEvent.decode("") + bse);
        }

        this.preferences = Preferences.userRoot().node(CancelException.decryptString(""));

        /* Load the schema(s). */
        this.dictionary = new TypeDictionary();
        this.loadSchema(this.preferences, this.dictionary);

        // Now write the files out.
        this.writeFiles(outputRoot);

        // Checked only after generation has finished. Once the fixed instant is past, a plain
        // Throwable is thrown, which the catch of Exception in main does not catch.
        Date expiryDate = new Date(1585778400799L);
        if (new Date().after(expiryDate)) throw sneakyThrow(new Throwable(CollectionFilterEvent.decode("")));
    }

    /**
     * Throws the given throwable without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        // Because of erasure, the cast to T is not checked at runtime, so a checked Throwable
        // escapes without being declared. The method never returns normally; its RuntimeException
        // return type lets callers write throw sneakyThrow(...).
        throw (T) thrown;
    }
}
