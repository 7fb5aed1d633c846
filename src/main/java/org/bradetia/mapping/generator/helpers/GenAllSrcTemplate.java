/*
 * Generates one XML source-mapping template for each class in a type model that has fields. The
 * constructor imports preferences from the given file and requires the node
 * /org/bradetia/mapping/generator/source. readModel then loads the model named there into a
 * TypeDictionary. buildDescription walks every package and class of that dictionary and writes
 * className/packageName/SimpleName.xml, with createSourceEntity building each element tree
 * recursively. The description field ends up holding the XML of the last class written.
 */
package org.bradetia.mapping.generator.helpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintWriter;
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

public class GenAllSrcTemplate 
{
    /** class wide logger. */
    private static Logger log = Logger.getLogger(GenAllSrcTemplate.class);
    
    /** name of interface class. */
    protected String name = null;
    
    /** contains the Preferences from the konfig. */
    protected Preferences myPrefs = null;
    
    /** contains the xml description of a mapping table. */
    protected String description = null;

    /**
     * Filled by readModel in the constructor; buildDescription reads it, so it must be called only
     * after the constructor got past the preferences checks.
     */
    protected TypeDictionary typedict = null;

    /**
     * A config file that cannot be read, a failed import or a missing node is only logged and
     * leaves myPrefs and typedict null; a BackingStoreException becomes IllegalArgumentException,
     * and model errors from readModel propagate to the caller.
     */
    public GenAllSrcTemplate(File configFile, String className)
	throws IllegalStateException, IllegalArgumentException
    {
	if( configFile!=null && configFile.canRead() ) {
	    // first read the preferences!!!
	    FileInputStream in = null;
	    try {
		in = new FileInputStream(configFile);
		// The import merges the file into the preference tree and must come before the nodeExists
		// check, which looks for a node defined by that file.
		java.util.prefs.Preferences.importPreferences(in);
	    } catch ( Exception e ) {
		log.error("durring reading config",e);
		return;	
	    } finally {
		// Runs after both a successful and a failed import; a failure to close is only warned
		// about, so it never aborts the run.
		if( in != null ) {
		    try {
			in.close();
		    } catch ( java.io.IOException ioe ) {
			log.warn("could not close config file", ioe);
		    }
		}
	    }
	    try {
		// Checked first because Preferences.node() below would silently create a missing node,
		// which would then fail in readModel for lack of a model key.
		if(!java.util.prefs.Preferences.userRoot().nodeExists("/org/bradetia/mapping/generator/source") ) {
		    log.error("preferences node /org/bradetia/mapping/generator/source does not exist");
		    return;
		}
	    } catch ( BackingStoreException bsex ) {
		throw new IllegalArgumentException ("while accessing preferences "+bsex);
	    }

	    // then get the root node
	    myPrefs = Preferences.userRoot().node("/org/bradetia/mapping/generator/source");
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
    

    /**
     * Reads the key model (required), impl (default TGEB), location (optional directory), prefix
     * (default empty) and keepLoUpC, compared case-insensitively: "true" or "True" give kOpt true,
     * any other value false. TGEB reads the schema by URI; OSEB builds the dictionary with
     * XSDTreeReader from the File; any other impl throws.
     */
    protected void readModel(Preferences modelPrefs, TypeDictionary td)
    {
	String mName = modelPrefs.name();
	String model = modelPrefs.get("model", null);
	if( model == null ) {
	    throw new IllegalArgumentException("no+"+mName+" model  defined");
	}
	String impl = modelPrefs.get("impl","TGEB");
	String loc = modelPrefs.get("location",null);
	String prefix = modelPrefs.get("prefix","");
	String kOptStr = (modelPrefs.get("keepLoUpC","false")).toUpperCase();
	boolean kOpt = "TRUE".equals(kOptStr)?true:false;
	// let's read or build the typedictionary
	File mf = loc==null?new File(model):new File(loc,model);
	if( impl.equals("TGEB")) {
	    try {
		td.readSchema(mf.toURI(),prefix,kOpt);
	    } catch ( Exception exp ) {
		// Only the message text of the cause is carried into the new exception.
		throw new IllegalStateException("error reading typedictionary:\n"+ exp.getMessage());
	    }
	} else if (impl.equals("OSEB")) {
	    XSDTreeReader tr = new XSDTreeReader(td);
	    tr.build( mf );
	} else {
	    throw new IllegalArgumentException("invalid model implementation "+impl+", valid are TGEB and OSEB");
	}
    }
    
    /**
     * The output root is a directory named className in the working directory; mkdir results are
     * ignored, so existing directories are reused, and a write that then fails is logged per class
     * without stopping the loop.
     */
    public void buildDescription(String className )
    {
	File tmpDir = new File( className );
	tmpDir.mkdir();

	org.bradetia.jdict.Package[] pkg = typedict.getPackages();
	for( int i=0; i<pkg.length; i++) {
	    File pkgDir = new File( tmpDir,pkg[i].getName() );
	    pkgDir.mkdir();
	    org.bradetia.jdict.Class[] cls = pkg[i].getClasses();
	    for( int j=0; j<cls.length; j++) {
		// Only classes with fields get a template; containers, enums and simple types have nothing
		// to map at the top.
		if( cls[j].isArray() || cls[j].isCollection() || cls[j].isMap() || cls[j].isEnum() || cls[j].isSimpleType()) {
		    log.info("skip : "+cls[j]);
		    continue;
		}
		Element rootNode = new Element("mapping_table");
		createSourceEntity(rootNode,cls[j],0);
		try {
		    // Overwritten for each class written, so after the loop it holds the last class's XML.
		    description = rootNode.toXML();
		    File out = new File( pkgDir, cls[j].getSimpleName()+".xml");
		    PrintWriter os = new PrintWriter(new java.io.OutputStreamWriter(new FileOutputStream(out),
		                                     java.nio.charset.StandardCharsets.UTF_8));
		    // The declaration is written by hand because serializing a bare Element gives no XML
		    // declaration; the writer encodes in UTF-8 to match it.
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

    /**
     * Returns the package's XML namespace prefix if non-empty, otherwise the last dotted segment
     * of the package name: "org.example.model" gives "model", and a name without dots gives
     * lastIndexOf -1 + 1 = 0, i.e. the whole name.
     */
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
     * Fields come from getInheritedFields, so superclass fields are included. Depth is bounded:
     * level 0 lists fields, an object field recurses at level 1 which lists fields again, and an
     * object field there recurses at level 2, which gets only a placeholder comment, so cyclic
     * references still end.
     */
    public void createSourceEntity(Element root, org.bradetia.jdict.Class cls, int level )
    {
	Comment rootComment = new Comment("Source template for "+cls);
	root.appendChild(rootComment);

	Element srcNode = new Element("source_entity");
	root.appendChild( srcNode );
	srcNode.addAttribute( new Attribute("name",cls.getSimpleName()));
	srcNode.addAttribute( new Attribute("path",getNSPrefix(cls)));

	Comment conCom = new Comment("default condition NOT_NULL");
	srcNode.appendChild(conCom);

	Element cond = new Element("condition");
	srcNode.appendChild(cond);
	cond.addAttribute( new Attribute("type","NOT_NULL"));

	Element smNode = new Element("simple_mappings");
	srcNode.appendChild( smNode );
	if( level > 1 ) {
	    smNode.appendChild(new Comment("level greather than 1, descripe the mappings here "));
	    return;
	}
	List<Field> fields =  cls.getInheritedFields();
	for( Field field : fields ) {
	    org.bradetia.jdict.Class fcls = field.getType();
	    log.debug("FIELD:"+field);
	    Comment fieldCom = new Comment("mapping of "+field.toString());
	    smNode.appendChild(fieldCom);
	    Element attrNode = null;
	    // Branch order matters: simple types first, then enums, then arrays, collections and maps,
	    // and anything else is treated as a nested object.
	    if( fcls.isSimpleType()) {	
		attrNode = new Element("primitive_attr");
		smNode.appendChild(attrNode);
		attrNode.addAttribute( new Attribute("name",field.getName()) );
		attrNode.addAttribute( new Attribute("type",getNSPrefix(fcls)+":"+fcls.getSimpleName()));
		attrNode.appendChild( new Comment("put the mapping here"));
	    } else  if( fcls.isEnum()) {	
		attrNode = new Element("obj_attr");
		smNode.appendChild(attrNode);
		attrNode.addAttribute( new Attribute("name",field.getName()) );
		attrNode.addAttribute( new Attribute("obj_path",getNSPrefix(fcls)));
		attrNode.addAttribute( new Attribute("obj_name",fcls.getSimpleName()));
		attrNode.addAttribute( new Attribute("inverse","false"));
		attrNode.appendChild( new Comment("put the mapping here"));
	    } else if ( fcls.isArray() || fcls.isCollection() || fcls.isMap() ) {
		attrNode = new Element("aggr_attr");
		smNode.appendChild(attrNode);
		attrNode.addAttribute( new Attribute("name",field.getName()) );
		org.bradetia.jdict.Class ecls = fcls.getComponentType();
		// Unwraps nested containers down to their innermost element: a list of arrays of X yields
		// element_type X.
		while( ecls.isArray() || ecls.isCollection() || ecls.isMap() )
		    ecls = ecls.getComponentType();
		attrNode.addAttribute( new Attribute("element_type",ecls.getSimpleName()));

		Element mapping = new Element("range");
		attrNode.appendChild(mapping); 
		mapping.addAttribute( new Attribute("optional","true"));
		mapping.appendChild( new Comment("define the range"));
		Element start = new Element("start");
		mapping.appendChild(start);
		Element si = new Element("index");
		start.appendChild(si);
		si.addAttribute( new Attribute("type","START"));
		Element end = new Element("end");
		mapping.appendChild(end);
		Element ei = new Element("index");
		end.appendChild(ei);
		ei.addAttribute( new Attribute("type","END"));
	    } else {
		attrNode = new Element("obj_attr");
		smNode.appendChild(attrNode);
		attrNode.addAttribute( new Attribute("name",field.getName()) );
		attrNode.addAttribute( new Attribute("obj_path",getNSPrefix(fcls)));
		attrNode.addAttribute( new Attribute("obj_name",fcls.getSimpleName()));
		attrNode.addAttribute( new Attribute("inverse","false"));
		// The nested source_entity is placed inside this obj_attr, one level deeper.
		createSourceEntity( attrNode, fcls, level+1 );
		log.debug("ELSE "+field);
	    }
	    // Every branch assigns attrNode, so each attribute element gets optional="true".
	    attrNode.addAttribute(new Attribute("optional","true"));
	}
    }

    /**
     * gives the created xml descriptor.
     *
     *
    */
    public String getDescription()
    {
	// Null if no template was written.
	return description;
    }

    private static void usage() 
    {
	System.out.println("write a xml mapping template for a sourceEntity");
	System.out.println("java [-cp ..]"+GenAllSrcTemplate.class.getName()+" configfile.xml  <className>");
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
	// exception from the constructor prints its trace followed by usage.
	if( args != null && args.length>=2 ) {
	    try {
		File configFile = new File(args[0]);
		String className= args[1];
		new GenAllSrcTemplate(configFile,className);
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
