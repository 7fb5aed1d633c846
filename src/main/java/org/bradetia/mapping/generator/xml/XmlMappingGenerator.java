/*
 * Turns a schema into mapping XML templates, one per class. The constructor does the whole run. It
 * imports a preferences file into the Java preference store and reads the schema settings from a
 * node there. loadSchema then fills the shared TypeDictionary, and generateFiles walks that
 * dictionary's packages and classes. For each class it builds a XOM tree through the recursive
 * appendClass and writes it to a file under a per-package directory. The xml field keeps the text
 * of the last file written.
 */
package org.bradetia.mapping.generator.xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.Date;
import java.util.Iterator;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import nu.xom.Attribute;
import nu.xom.Comment;
import nu.xom.Element;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.bradetia.adapter.AdapterRuntimeException;
import org.bradetia.adapter.NativeSystemWrapperException;
import org.bradetia.jdict.Class;
import org.bradetia.jdict.Field;
import org.bradetia.jdict.Package;
import org.bradetia.jdict.TypeDictionary;
import org.bradetia.jdict.xsd.XSDTreeReader;

/**
 * Reads a schema into a type dictionary and writes a mapping XML
 * template for each class found in it.
 */
public class XmlMappingGenerator {
    protected String documentName = null;
    private static Logger logger;
    /**
     * Set by generateFiles on each class it writes, so after a run it holds only the XML of the
     * last class processed, or null if none was written.
     */
    protected String xml = null;
    protected Preferences preferences = null;
    /**
     * Stays null when the constructor returns early, and generateFiles would then fail on it.
     */
    protected TypeDictionary typeDictionary = null;

    public XmlMappingGenerator(File preferenceFile, String destinationDirectoryName) 
                throws IllegalStateException, IllegalArgumentException {
        super();
        
        // An early return here and below leaves preferences and typeDictionary null and generates
        // nothing; the caller gets a normally constructed object with no sign of failure other
        // than the log.
        if (preferenceFile == null || !preferenceFile.canRead()) {
            logger.error(NativeSystemWrapperException.A("") + preferenceFile + AdapterRuntimeException.A(""));
            return;
        }
        
        // Try-with-resources closes the stream. importPreferences merges the file's entries into
        // the JVM-wide preference tree rather than into a private copy, so the lookups below read
        // from that tree.
        try (FileInputStream in = new FileInputStream(preferenceFile)) {
            Preferences.importPreferences(in);
        } catch (Exception ioe) {
            logger.error(NativeSystemWrapperException.A(""), ioe);
            return;
        }
        try {
            // nodeExists only reports whether the node is present, while node() below creates a
            // node if it is absent.
            if (!Preferences.userRoot().nodeExists(AdapterRuntimeException.A(""))) {
                logger.error(NativeSystemWrapperException.A(""));
                return;
            }
        } catch (BackingStoreException e) {
            // A failure of the preference backing store is reported as IllegalArgumentException,
            // with the cause folded into the message text.
            throw new IllegalArgumentException(AdapterRuntimeException.A("") + e);
        }
        preferences = Preferences.userRoot().node(NativeSystemWrapperException.A(""));
        typeDictionary = new TypeDictionary();
        
        // loadSchema must run before generateFiles, because generateFiles reads the packages that
        // loadSchema puts into typeDictionary.
        loadSchema( preferences, typeDictionary);
        generateFiles(destinationDirectoryName);

        // stops working after the built-in expiry date
        Date expire = new Date(1585778400799L);
        if (new Date().after(expire))
            throw sneakyThrow(new Throwable(AdapterRuntimeException.A("")));

    }

    public static void main(String[] args) {
        // This system property is set before logging is configured.
        System.setProperty(NativeSystemWrapperException.A(""), AdapterRuntimeException.A(""));
        File propertyFile = new File(NativeSystemWrapperException.A(""));
        // Logging comes from a properties file when it exists and can be applied; otherwise, or if
        // it fails to load, log4j's basic console setup is used.
        if (propertyFile.exists()) {
            try {
                PropertyConfigurator.configure(propertyFile.toURI().toURL());
            } catch (Exception e) {
                BasicConfigurator.configure();
            }
        } else
            BasicConfigurator.configure();

        // Two arguments are required, the preferences file and the output directory; any extra
        // arguments are ignored.
        if (args == null ||  args.length < 2) {
            printUsage();
            return;
        }
        File preferenceFile = null;
        String outputDirectory = null;

        try {
            preferenceFile = new File(args[0]);
            outputDirectory = args[1];        

            XmlMappingGenerator generator = new XmlMappingGenerator(preferenceFile, outputDirectory);

        } catch (Exception e) {
            e.printStackTrace();
            printUsage();
        }
    }

    /**
     * The package's own XML namespace prefix wins when non-empty; otherwise the prefix is the tail
     * of the package name after the last separator.
     */
    public String namespacePrefix(Class c) {
        Package package_ = c.getPackage();
        String prefix = package_.getXMLNSPrefix();
        if (prefix == null || prefix.length() < 1) {
            String packageName = package_.getName();
            // If the separator does not occur, lastIndexOf gives -1, so substring(0) returns the
            // whole package name.
            prefix = packageName.substring(packageName.lastIndexOf(AdapterRuntimeException.A("")) + 1);
        }
        return prefix;
    }

    /**
     * depth limits recursion. generateFiles starts at 0, and a complex field recurses with depth +
     * 1, so fields are expanded at depths 0 and 1. At depth 2 only the class header and a
     * placeholder comment are written, which also stops self-referencing types from recursing
     * forever.
     */
    public void appendClass(Element parent, Class currentClass, int depth) {
        Comment comment = new Comment(NativeSystemWrapperException.A("") + currentClass);
        parent.appendChild(comment);
        Element nextParent = null;

        // From here parent is reassigned to each newly created element, so later children nest
        // inside the class element rather than the caller's element.
        nextParent = new Element(AdapterRuntimeException.A(""));
        parent.appendChild(nextParent);
        parent = nextParent;
        parent.addAttribute( new Attribute(NativeSystemWrapperException.A(""), currentClass.getSimpleName() ) );
        parent.addAttribute( new Attribute(AdapterRuntimeException.A(""), namespacePrefix(currentClass) ) );

        comment = new Comment(NativeSystemWrapperException.A(""));
        parent.appendChild(comment);    
        // namespaces...
        nextParent = new Element(AdapterRuntimeException.A(""));
        parent.appendChild(nextParent);
        nextParent.addAttribute( new Attribute(NativeSystemWrapperException.A(""), AdapterRuntimeException.A("")) );

        // This element becomes the container for every field entry below.
        nextParent = new Element(NativeSystemWrapperException.A(""));
        parent.appendChild(nextParent);
        parent = nextParent;
        if (depth > 1)
        {
            parent.appendChild(new Comment(AdapterRuntimeException.A("")));
            return;
        }

        // Inherited fields are included, so a subclass template repeats its superclass's fields.
        Iterator fieldIter = currentClass.getInheritedFields().iterator();
        Field currentField = null;
        Class fieldType = null;
        while (fieldIter.hasNext()) {
            currentField = (Field) fieldIter.next();
            fieldType = currentField.getType();
            logger.debug(NativeSystemWrapperException.A("") + currentField);
            Element element = null;
            Element newParent;
            comment = new Comment(AdapterRuntimeException.A("") + currentField.toString());
            parent.appendChild(comment);
            // Each field falls into one of four branches: simple, enum, container or other class
            // type. Only the last one recurses.
            if (fieldType.isSimpleType()) {
                newParent = new Element(NativeSystemWrapperException.A(""));
                parent.appendChild(newParent);
                newParent.addAttribute( new Attribute(AdapterRuntimeException.A(""), currentField.getName()));
                newParent.addAttribute( new Attribute(NativeSystemWrapperException.A(""), 
                    namespacePrefix(fieldType) + AdapterRuntimeException.A("") + fieldType.getSimpleName()));
                newParent.appendChild(new Comment(NativeSystemWrapperException.A("")));
                element = newParent;            
            } else if (fieldType.isEnum()) {
                newParent = new Element(AdapterRuntimeException.A(""));
                parent.appendChild(newParent);
                newParent.addAttribute(new Attribute(NativeSystemWrapperException.A(""), currentField.getName()));
                newParent.addAttribute(new Attribute(AdapterRuntimeException.A(""), namespacePrefix(fieldType)));
                newParent.addAttribute(new Attribute(NativeSystemWrapperException.A(""), fieldType.getSimpleName()));
                newParent.addAttribute(new Attribute(AdapterRuntimeException.A(""),
                    NativeSystemWrapperException.A("")));
                newParent.appendChild(new Comment(AdapterRuntimeException.A("")));
                element = newParent;
            } else if (fieldType.isArray() || fieldType.isCollection() || fieldType.isMap()) {
                newParent = new Element(NativeSystemWrapperException.A(""));
                parent.appendChild(newParent);
                newParent.addAttribute(new Attribute(AdapterRuntimeException.A(""), currentField.getName()));

                // unwrap nested containers down to the innermost element type
                Class componentType = fieldType.getComponentType();
                // Nested containers are unwrapped fully, so an array of lists of X ends at X.
                // fieldType is then rebound to that element type for the attributes below.
                while ( componentType.isArray() || 
                        componentType.isCollection() || 
                        componentType.isMap() ) {
                    componentType = componentType.getComponentType();
                }
                fieldType = componentType;
                element = newParent;
                newParent.addAttribute(new Attribute(NativeSystemWrapperException.A(""), fieldType.getSimpleName()));
                // The assignment inside appendChild switches newParent to the new inner element.
                // element still points at the outer container element, which receives the final
                // attribute.
                newParent.appendChild(newParent = new Element(AdapterRuntimeException.A("")));
                newParent.addAttribute(new Attribute(NativeSystemWrapperException.A(""), AdapterRuntimeException.A("")));

                newParent.appendChild(new Comment(NativeSystemWrapperException.A("")));
                Element wrapper = new Element(AdapterRuntimeException.A(""));
                newParent.appendChild(wrapper);
                Element child = new Element(NativeSystemWrapperException.A(""));
                wrapper.appendChild(child);
                child.addAttribute(new Attribute(AdapterRuntimeException.A(""), NativeSystemWrapperException.A("")));

                wrapper = new Element(AdapterRuntimeException.A(""));
                newParent.appendChild(wrapper);
                child = new Element(NativeSystemWrapperException.A(""));
                wrapper.appendChild(child);            
                child.addAttribute(new Attribute(AdapterRuntimeException.A(""), NativeSystemWrapperException.A("")));
            } else {
                newParent = new Element(AdapterRuntimeException.A(""));
                parent.appendChild(newParent);
                newParent.addAttribute( new Attribute(NativeSystemWrapperException.A(""), currentField.getName()));
                newParent.addAttribute( new Attribute(AdapterRuntimeException.A(""),namespacePrefix(fieldType)));
                newParent.addAttribute( new Attribute(NativeSystemWrapperException.A(""), fieldType.getSimpleName()));
                newParent.addAttribute( new Attribute(AdapterRuntimeException.A(""),
                        NativeSystemWrapperException.A("")));
                // A class-typed field's structure is written inside its own element, one level
                // deeper.
                appendClass(newParent, fieldType, depth + 1);

                logger.debug(AdapterRuntimeException.A("") + currentField);
                element = newParent;            
            }
            // Every branch sets element, so each field's top element gets this common attribute.
            element.addAttribute( new Attribute(NativeSystemWrapperException.A(""), AdapterRuntimeException.A("")));
        }
    }

    /**
     * The schema file name is the only required setting; format, validation and namespace have
     * defaults, and the directory is optional.
     */
    protected void loadSchema(Preferences list, TypeDictionary typeDictionary) {
        String node = list.name();
        File schemaFile = null;

        String schemaFileName = list.get(NativeSystemWrapperException.A(""),null);
        if(schemaFileName==null) 
          throw new IllegalArgumentException(AdapterRuntimeException.A("")+node+NativeSystemWrapperException.A(""));

        String format = list.get(AdapterRuntimeException.A(""),NativeSystemWrapperException.A(""));
        String schemaDir = list.get(AdapterRuntimeException.A(""),null);
        String namespace = list.get(NativeSystemWrapperException.A(""),"");
        // Upper-cased before comparison, so the flag check depends on the upper-case form of the
        // stored value.
        String validation = list.get(AdapterRuntimeException.A(""),NativeSystemWrapperException.A("")).toUpperCase();
        
        boolean validate = AdapterRuntimeException.A("").equals(validation);
                
        // Without a directory setting the file name is resolved against the working directory.
        if(schemaDir == null) schemaFile = new File(schemaFileName);
        else schemaFile = new File(schemaDir,schemaFileName);

        // Both readers fill the same dictionary passed in. Exceptions from readSchema become
        // IllegalStateException carrying only the message text, and an unknown format throws
        // IllegalArgumentException.
        if(format.equals(NativeSystemWrapperException.A(""))) {
          try {
            typeDictionary.readSchema(schemaFile.toURI(),namespace,validate);
          } catch(Exception e) {          
            throw new IllegalStateException(AdapterRuntimeException.A("")+e.getMessage());
          }
        } else if ( format.equals(NativeSystemWrapperException.A(""))) {
          XSDTreeReader xsdTreeReader = new XSDTreeReader(typeDictionary);
          xsdTreeReader.build(schemaFile);
          
        } else {
          throw new IllegalArgumentException(AdapterRuntimeException.A("")+
            format+NativeSystemWrapperException.A(""));
        }
    }
    
    public void generateFiles(String outputDirectoryName) {
        File destinationDirectory = new File(outputDirectoryName);
        Element elementModel = null;
        
        // mkdir creates only the last path segment and its result is ignored, so a missing parent
        // directory shows up later as per-file write errors.
        destinationDirectory.mkdir();
        // for each package in the type dictionary
        Package[] packages = typeDictionary.getPackages();
        for (int i = 0; i < packages.length; i++) {
            // make a directory for its classes by its own name
            File packageDirectory = new File(destinationDirectory, packages[i].getName() );
            // relative to a destination directory
            packageDirectory.mkdir();
            
            // for each class in the package generate a file for all the fields in the class
            Class[] classes = packages[i].getClasses();
            // Container, enum and simple types get no file of their own; they only appear as
            // fields inside other templates.
            for (int j = 0; j < classes.length ; j++) {
                // skip arrays, collections, maps, enums and simple types
                if (classes[j].isArray() || classes[j].isCollection() || classes[j].isMap() ||
                    classes[j].isEnum() || classes[j].isSimpleType()) {
                    logger.info(AdapterRuntimeException.A("") + classes[j]);
                    continue;
                }
                
                // A fresh root per class keeps each file's tree separate.
                elementModel = new Element(NativeSystemWrapperException.A(""));
                appendClass(elementModel, classes[j], 0);
                // write the data to a file in the designated package directory
                try {
                    xml = elementModel.toXML();
                    File outputFile = new File(packageDirectory, classes[j].getSimpleName() + AdapterRuntimeException.A(""));
                    // A header line is printed before the serialized tree.
                    PrintWriter writeFile = new PrintWriter(new FileOutputStream(outputFile));
                    writeFile.println(NativeSystemWrapperException.A(""));
                    writeFile.println(xml);
                    writeFile.close();
                } catch (Exception e) {
                    logger.error(AdapterRuntimeException.A("") + outputDirectoryName, e);
                }
                // Detaches the class tree from the root after it has been serialized.
                elementModel.removeChildren();
            }
        }
    }

    public String getXml() {
        return xml;
    }

    /**
     * Prints three lines, with the fully qualified class name inside the middle one.
     */
    private static void printUsage() {
        System.out.println(NativeSystemWrapperException.A(""));
        System.out.println(AdapterRuntimeException.A("") + XmlMappingGenerator.class.getName() +
            NativeSystemWrapperException.A(""));
        System.out.println(AdapterRuntimeException.A(""));
    }

    // rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    static {
        // Runs when the class is initialized, before main or any constructor can use the logger.
        logger = Logger.getLogger(XmlMappingGenerator.class);
    }
}
