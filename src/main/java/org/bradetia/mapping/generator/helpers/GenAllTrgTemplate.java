/*
 * Generates one XML target-mapping template for each class in a type model that has fields. It
 * follows the same load sequence as the source generator, but reads the node
 * /org/bradetia/mapping/generator/target. Each file starts with a CREATE_INSTANCE mapping for the
 * class, followed by one mapping per field that names where the field's value goes. Classes
 * reached through object-typed fields get their own templates blocks, appended to the same root up
 * to level 2.
 */
package org.bradetia.mapping.generator.helpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintWriter;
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
import org.bradetia.jdict.Field;
import org.bradetia.jdict.TypeDictionary;
import org.bradetia.jdict.xsd.XSDTreeReader;

public class GenAllTrgTemplate 
{
    /** class wide logger. */
    private static Logger log = Logger.getLogger(GenAllTrgTemplate.class);
    
    /** name of interface class. */
    protected String name = null;
    
    /** contains the Preferences from the konfig. */
    protected Preferences myPrefs = null;
    
    /** contains the xml description of a mapping table. */
    protected String description = null;

    protected TypeDictionary typedict = null;

    public GenAllTrgTemplate(File configFile, String className)
	throws IllegalStateException, IllegalArgumentException
    {
	// Unlike the source generator, a BackingStoreException here becomes IllegalStateException;
	// failures of open, import or close are logged and make the constructor return with no model.
	if( configFile!=null && configFile.canRead() ) {
	    // first read the preferences!!!
	    try {
		FileInputStream cfgIn = new FileInputStream(configFile);
		// The inner finally closes the stream even when the import fails, and the outer catch then
		// logs that failure.
		try {
		    java.util.prefs.Preferences.importPreferences(cfgIn);
		} finally {
		    cfgIn.close();
		}
	    } catch ( Exception e ) {
		log.error("durring reading config",e);
		return;	
	    }
	    try {
		if(!java.util.prefs.Preferences.userRoot().nodeExists("/org/bradetia/mapping/generator/target") ) {
		    log.error("preferences node /org/bradetia/mapping/generator/target does not exist");
		    return;
		}
	    } catch ( BackingStoreException bsex ) {
		throw new IllegalStateException ("while accessing preferences "+bsex);
	    }

	    // then get the root node
	    myPrefs = Preferences.userRoot().node("/org/bradetia/mapping/generator/target");
	    // and build a typedictionary
	    typedict = new TypeDictionary();
	    readModel(myPrefs,typedict);

	    // and create a mapping template from this
	    buildDescription( className );
	} else {
	    // can not read file
	    log.error("could not read config file '"+configFile+"'");
	}	
    }
    

    protected void readModel(Preferences modelPrefs, TypeDictionary td)
    {
	String mName = modelPrefs.name();
	String model = modelPrefs.get("model", null);
	if( model == null ) {
	    throw new IllegalArgumentException("no+"+mName+" model  defined");
	}
	String impl = modelPrefs.get("impl","TGEB");
	// Defaults to empty rather than null; the empty string below means the model path is used
	// without a directory.
	String loc = modelPrefs.get("location","");
	String prefix = modelPrefs.get("prefix","");
	log.info("LOC:"+loc+" PREFIX:"+prefix);
	String kOptStr = (modelPrefs.get("keepLoUpC","false")).toUpperCase();
	boolean kOpt = "TRUE".equals(kOptStr)?true:false;
	// let's read or build the typedictionary
	File mf = "".equals(loc)?new File(model):new File(loc,model);
	if( impl.equals("TGEB")) {
	    try {
		td.readSchema(mf.toURI(),prefix,kOpt);
	    } catch ( Exception exp ) {
		throw new IllegalStateException("error reading typedictionary:\n"+ exp.getMessage());
	    }
	} else if (impl.equals("OSEB")) {
	    XSDTreeReader tr = new XSDTreeReader(td);
	    tr.build( mf );
	} else {
	    throw new IllegalArgumentException("invalid model implementation "+impl+", valid are TGEB and OSEB");
	}
    }
    
    public void buildDescription(String className )
    {
	File tmpDir = new File( className );
	tmpDir.mkdir();

	// Same walk as the source generator: one file per class that has fields, under
	// className/packageName, with the description left at the last class written.
	org.bradetia.jdict.Package[] pkg = typedict.getPackages();
	for( int i=0; i<pkg.length; i++) {
	    File pkgDir = new File( tmpDir,pkg[i].getName() );
	    pkgDir.mkdir();
	    org.bradetia.jdict.Class[] cls = pkg[i].getClasses();
	    for( int j=0; j<cls.length; j++) {
		if( cls[j].isArray() || cls[j].isCollection() || cls[j].isMap() || cls[j].isEnum() || cls[j].isSimpleType()) {
		    log.info("skip : "+cls[j]);
		    continue;
		}
		Element rootNode = new Element("mapping_table");
		createMapping(rootNode,cls[j],0);
		try {
		    description = rootNode.toXML();
		    File out = new File( pkgDir, cls[j].getSimpleName()+".xml");
		    PrintWriter os = new PrintWriter(new java.io.OutputStreamWriter(new FileOutputStream(out),
		                                     java.nio.charset.StandardCharsets.UTF_8));
		    os.println( "<?xml version=\"1.0\" encoding=\"utf-8\" ?> ");
		    os.println( description );
		    os.close();
		} catch ( Exception exp ) {
		    log.error("during create Description for:"+className,exp);
		}
		rootNode.removeChildren();
	    }
	}
    }

    public String getNSPrefix( org.bradetia.jdict.Class cls )
    {
	org.bradetia.jdict.Package pkg = cls.getPackage();
	String ns = pkg.getXMLNSPrefix();
	if( ns == null || ns.length()<1 ) {
	    ns= pkg.getName();
	    int i = ns.lastIndexOf(".")+1;
	    ns = ns.substring(i);
	}
	return ns;
    }
	

    /**
     * Appends a templates element to root holding the class's CREATE_INSTANCE mapping. Level 0 and
     * level 1 add one mapping per inherited field and then recurse into the object-typed field
     * classes; level 2 and deeper stop after CREATE_INSTANCE, which ends cycles between classes.
     */
    public void createMapping(Element root, org.bradetia.jdict.Class cls, int level )
    {
	Comment rootComment = new Comment("Target templates for "+cls);
	root.appendChild(rootComment);
	Element mt = new Element("templates");
	root.appendChild( mt );

	mt.appendChild( new Comment("create instance templates for "+cls));
	Element mapping = new Element("mapping");
	mt.appendChild( mapping );
	Element ctarget = new Element("target");
	mapping.appendChild( ctarget );
	ctarget.addAttribute( new Attribute("name",cls.getSimpleName()));
	ctarget.addAttribute( new Attribute("path",getNSPrefix(cls)));
	Element op = new Element("operation");
	mapping.appendChild(op);
	op.addAttribute( new Attribute("type","CREATE_INSTANCE"));
	if( level > 1 ) 
	    return;
	// Deduplicates field classes within one call only, so two fields of the same type yield one
	// nested block, while the same class reached from different parents is emitted again. The
	// order of nested blocks follows HashSet iteration and is not fixed.
	HashSet clsSet = new HashSet();
	List<Field> fields =  cls.getInheritedFields();
	for( Field field : fields ) {
	    org.bradetia.jdict.Class fcls = field.getType();
	    log.debug("FIELD:"+field);
	    Comment fieldCom = new Comment("mapping to "+field.toString());
	    mt.appendChild(fieldCom);
	    // The variable is reused; the CREATE_INSTANCE mapping stays in the tree and each field
	    // adds a new mapping after it.
	    mapping = new Element("mapping");
	    mt.appendChild( mapping );
	    Element attrNode = null;
	    // Simple and enum fields produce the same target: the owning class plus the field as attr.
	    if( fcls.isSimpleType()) {	
		attrNode = new Element("target");
		mapping.appendChild(attrNode);
		attrNode.addAttribute( new Attribute("name",cls.getSimpleName()));
		attrNode.addAttribute( new Attribute("path",getNSPrefix(cls)));
		attrNode.addAttribute( new Attribute("attr",field.getName()) );
	    } else  if( fcls.isEnum()) {	
		attrNode = new Element("target");
		mapping.appendChild(attrNode);
		attrNode.addAttribute( new Attribute("name",cls.getSimpleName()));
		attrNode.addAttribute( new Attribute("path",getNSPrefix(cls)));
		attrNode.addAttribute( new Attribute("attr",field.getName()) );
	    } else if ( fcls.isArray() || fcls.isCollection() || fcls.isMap() ) {
		// Containers name the owning class and carry an END index.
		attrNode = new Element("target_with_index");
		mapping.appendChild(attrNode);
		attrNode.addAttribute( new Attribute("name",cls.getSimpleName()));
		attrNode.addAttribute( new Attribute("path",getNSPrefix(cls)));
		attrNode.addAttribute( new Attribute("attr",field.getName()) );
		Element ei = new Element("index");
		attrNode.appendChild(ei);
		ei.addAttribute( new Attribute("type","END"));
	    } else {
		// Object fields name the field's own class rather than the owner, and that class is queued
		// for its own templates block.
		attrNode = new Element("target");
		mapping.appendChild(attrNode);
		attrNode.addAttribute( new Attribute("path",getNSPrefix(fcls)));
		attrNode.addAttribute( new Attribute("name",fcls.getSimpleName()));
		attrNode.addAttribute( new Attribute("attr",field.getName()));
		clsSet.add(fcls);
	    }
	}
	// Runs after the field loop, so nested blocks follow this class's templates as further
	// children of root.
	for (Iterator it=clsSet.iterator(); it.hasNext() ; ) {
	    org.bradetia.jdict.Class tcls = (org.bradetia.jdict.Class)it.next();
	    createMapping(root,tcls,level+1);
	}
    }

    /**
     * gives the created xml descriptor.
     *
     *
    */
    public String getDescription()
    {
	return description;
    }

    private static void usage() 
    {
	System.out.println("write a xml mapping template for a sourceEntity");
	System.out.println("java [-cp ..]"+GenAllTrgTemplate.class.getName()+" configfile.xml  <className>");
	System.out.println("className: Interface name of BoundObjectInstance class");
    }
			

    /**
     * parse the argument list 
     * and start the processing.
     *
     *
     */
    public static void main( String[] args )
    {
	// Set before the constructor first touches Preferences.
	System.setProperty( "org.bradetia.prefs.PreferencesFactory",
			    "org.bradetia.util.prefs.FileSystemPreferencesFactory" );
	// try reading a logger config from default location
	File f = new File("log4j.properties");
	if(f.exists()) {
	    try {
		PropertyConfigurator.configure( f.toURI().toURL());
	    } catch( Exception e) {
		BasicConfigurator.configure(); // and default one
	    }
	}
	else
	    BasicConfigurator.configure(); // and default one

	// With fewer than two arguments only usage is printed; extra arguments are ignored, and any
	// constructor exception prints its trace followed by usage.
	if( args != null && args.length>=2 ) {
	    try {
		File configFile = new File(args[0]);
		String className= args[1];
		new GenAllTrgTemplate(configFile,className);
	    } catch ( Exception e ) {
		e.printStackTrace();
		usage();
	    }
	} else {
	    usage();
	}
    }
}

/* EOF */
