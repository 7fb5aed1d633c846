package org.bradetia.mapping.generator.helpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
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

/**
 * Builds a "mapping_table" template with one "source_entity" per implementor of the given class.
 * Model settings come from the "source" preferences node, and paths are written as namespace
 * prefixes rather than package names.
 */
public class GenSubTypeSrc{
    private static Logger log = Logger.getLogger(GenSubTypeSrc.class);
    protected String name = null;
    protected Preferences myPrefs = null;
    protected String description = null;
    protected TypeDictionary typedict = null;

    /**
     * Constructs the generator and loads the required information from the config file
     */
    public  GenSubTypeSrc(File configFile,String className)
            throws IllegalStateException,IllegalArgumentException {
        if ((configFile==null)||(!configFile.canRead())) {
           log.error("could not read config file '"+configFile+"'");
           return;
        }

        try{
             FileInputStream in = new FileInputStream( configFile );
             try{
                Preferences.importPreferences(in);
             }finally{
                in.close();
             }
        }catch(Exception e){
           log.error("durring reading config", e);
           return;
        }

        try{
           if( !Preferences.userRoot().nodeExists( 
                "/org/bradetia/mapping/generator/source" )){
              log.error("preferences node /org/bradetia/mapping/generator/source does not exist");
              return;
           }
        }catch( BackingStoreException bsex ){
           throw new IllegalStateException("while accessing preferences "+bsex);
        }
        
        myPrefs=Preferences.userRoot().node("/org/bradetia/mapping/generator/source");
        typedict = new TypeDictionary();
        readModel(myPrefs,typedict);
        buildDescription(className);
    }

    /**
     * Returns the package's XML namespace prefix. When that is null or empty, it returns the last
     * segment of the package name instead: "a.b.hull" gives "hull", and a name without a dot is
     * returned whole.
     */
    public String getNSPrefix(org.bradetia.jdict.Class cls)
    {
        org.bradetia.jdict.Package pkg = cls.getPackage();
        String ns = pkg.getXMLNSPrefix();
        if ( (ns==null)||(ns.length()<1) )
        {
           ns = pkg.getName();
           int i = ns.lastIndexOf(".") + 1;
           ns = ns.substring( i );
        }
        return ns;
    }

    /**
     * Keys: "model" is required; "impl" defaults to TGEB, "prefix" to "" and "keepLoUpC" to false.
     * When "location" is set, the model is resolved inside that directory: "/m" with "ship.xsd"
     * gives /m/ship.xsd. Without it, the path is relative to the working directory. Errors are
     * thrown, not logged.
     */
    protected void readModel(Preferences modelPrefs,TypeDictionary td){
        String mName = modelPrefs.name();
        String model = modelPrefs.get("model",null);
        if( model==null ){
           throw new IllegalArgumentException("no+"+mName+" model  defined");
        }
        String impl = modelPrefs.get("impl","TGEB");
        String loc  = modelPrefs.get("location",null);
        String prefix = modelPrefs.get("prefix","");
        File mf = (loc==null) ? new File( model ) : new File( loc, model );

        // The value is upper-cased first, so "true" in any case enables the option; any other
        // value means false.
        String kOptStr = modelPrefs.get("keepLoUpC","false").toUpperCase();
        // Depth cap: entities at levels 0 and 1 list their fields, while a level-2 entity gets
        // only a placeholder comment. This also ends recursion on types that refer to themselves.
        boolean  kOpt  = "TRUE".equals(kOptStr);
        
        // impl is compared case-sensitively, so "tgeb" is rejected.
        if(impl.equals("TGEB")){
            try {
                td.readSchema( mf.toURI(), prefix, kOpt );
            }catch( Exception exp ){
              throw new IllegalStateException("error reading typedictionary:\n"
                                             +exp.getMessage() );
            }
        }else if(impl.equals("OSEB")){
            XSDTreeReader tr = new XSDTreeReader( td );
            tr.build( mf );
        }else{
           throw new IllegalArgumentException("invalid model implementation "
                +impl+", valid are TGEB and OSEB");
        }
   }

    public void buildDescription(String className){
        int pos = className.lastIndexOf(".");
        String path = (pos < 0) ? "" : className.substring(0,pos);
        String clsN = className.substring(pos+1);
        org.bradetia.jdict.Class cls = typedict.findClass(path,clsN);
        if (cls == null) {
              log.error("Can't find class:"+className);
              return;
        }
        Element rootNode = new Element("mapping_table");
        // Entities are generated for the implementors only. An empty set still yields an empty
        // mapping_table, and that is written out.
        Set impls=cls.getAllImplementors();
        Iterator it=impls.iterator();
        while(it.hasNext()){
           cls=(org.bradetia.jdict.Class)it.next();
          createSourceEntity(rootNode,cls,0);
        }
        // This call is not guarded; a failure reaches main's catch block.
        description = rootNode.toXML();
    }
 
    public void createSourceEntity(Element root, org.bradetia.jdict.Class cls,int level){

       // Fields come from getFields, not from the inherited-fields list. An empty field array adds
       // an extra comment, but the entity is still emitted.
       List fields = Arrays.asList(cls.getFields());
       if((fields==null)||(fields.size()<1)){
           Comment rootComment=new Comment("Empty  template for (with out fields)"
                                           +cls);
           root.appendChild(rootComment);
       }
           
       Comment rootComment=new Comment("Source template for "+cls);
       root.appendChild(rootComment);
       Element srcNode=new Element("source_entity");
       root.appendChild(srcNode);

       srcNode.addAttribute(new Attribute("name",cls.getSimpleName()));
       srcNode.addAttribute(new Attribute("path",getNSPrefix(cls)));
       Comment conCom=new Comment("default condition NOT_NULL");
       srcNode.appendChild(conCom);
       Element cond  =new  Element("condition");
       srcNode.appendChild(cond);
       cond.addAttribute(new Attribute("type","NOT_NULL"));

       Element smNode=new Element("simple_mappings");
       srcNode.appendChild(smNode);
       
       // Same depth cap as the other generator: levels 0 and 1 list fields, and level 2 gets only
       // a placeholder. This also ends recursion on self-referencing types.
       if(level>1){
          smNode.appendChild(new Comment("level greather than 1, descripe the mappings here "));
          return;
       }
       Iterator it=fields.iterator();
       while(it.hasNext()){
           Field field=(Field)it.next();

           org.bradetia.jdict.Class fcls = field.getType();
           log.debug("FIELD:"+field);
           Comment fieldCom=new Comment("mapping of "+field.toString());
           smNode.appendChild(fieldCom);
           Element attrNode=null;
           // The order of the tests matters: simple, enum, aggregate. Only the remaining types
           // recurse.
           if(fcls.isSimpleType()){
             attrNode=new Element("primitive_attr");
             smNode.appendChild(attrNode);
             attrNode.addAttribute(new Attribute("name",field.getName()));
             
             // The type is written qualified, as "prefix:SimpleName".
             attrNode.addAttribute(new Attribute("type",
                 getNSPrefix(fcls) +":"+ fcls.getSimpleName()));             
             attrNode.appendChild(new Comment("put the mapping here"));
           }else if(fcls.isEnum()){
             attrNode=new Element("obj_attr");
             smNode.appendChild(attrNode);
             attrNode.addAttribute(new Attribute("name",field.getName()));
             attrNode.addAttribute(new Attribute("obj_path",getNSPrefix(fcls)));
             attrNode.addAttribute(new Attribute("obj_name",fcls.getSimpleName()));
             attrNode.addAttribute(new Attribute("inverse","false"));
             attrNode.appendChild(new Comment("put the mapping here"));
           }else if(fcls.isArray()||fcls.isCollection()||fcls.isMap() ){
             attrNode=new Element("aggr_attr");
             smNode.appendChild(attrNode);
             attrNode.addAttribute(new Attribute("name",field.getName()));
               Element mapping=new Element("range");
               attrNode.appendChild(mapping);
               mapping.addAttribute(new Attribute("optional","true"));
               mapping.appendChild(new Comment("define the range"));
               Element start=new Element("start");
               mapping.appendChild(start);
               Element si=new Element("index");
               start.appendChild(si);
               si.addAttribute(new Attribute("type","START"));

               Element end=new Element("end");
               mapping.appendChild(end);
               Element ei=new Element("index");
               end.appendChild(ei);
               ei.addAttribute(new Attribute("type","END"));
           }else{
             attrNode=new Element("obj_attr");
             smNode.appendChild(attrNode);
             attrNode.addAttribute(new Attribute("name",field.getName()));
             attrNode.addAttribute(new Attribute("obj_path",getNSPrefix(fcls)));
             attrNode.addAttribute(new Attribute("obj_name",fcls.getSimpleName()));
             attrNode.addAttribute(new Attribute("inverse","false"));
             createSourceEntity(attrNode,fcls,level+1);
            log.debug("ELSE "+field);
           }
           // Every branch sets attrNode, so each mapped field is marked optional.
           attrNode.addAttribute(new Attribute("optional","true"));
      }  
   
   }
   public String getDescription(){
      return description;  
   }
   private static void usage(){
           System.out.println("write a xml mapping template for a sourceEntity");
           System.out.println("java [-cp ..]"
                   +GenSrcTemplate.class.getName()+" configfile.xml  <className>");
           System.out.println("className: Interface name of BoundObjectInstance class");
   }
   
   public static void main(String[] args){
        // Set before the constructor makes its first Preferences call.
        System.setProperty("org.bradetia.prefs.PreferencesFactory",
                           "org.bradetia.util.prefs.FileSystemPreferencesFactory");
        File f = new File("log4j.properties");
        if (f.exists()){
            try{
                PropertyConfigurator.configure(f.toURI().toURL());
            }catch (Exception e){
                BasicConfigurator.configure();
            }
        }else{
            BasicConfigurator.configure();
        }
         // Arguments beyond the first two are ignored.
         if( (args==null)||(args.length<2)){
            usage();
            return;
         }
        try{
              File configFile = new File(args[0]);
              String className=args[1];
              GenSubTypeSrc gt = new GenSubTypeSrc(configFile,className);
              String des=gt.getDescription();
              if(des==null){log.warn("descrition =null"); return;}
              File tmpDir=new File("SRC_TEMPLATE");
              // An existing directory is fine. "a.b.C" is written to SRC_TEMPLATE/a.b.C.xml,
              // replacing any earlier file.
              tmpDir.mkdir();
log.warn("descrition !=null");
              File out=new File(tmpDir,className+".xml");
              PrintWriter os = new PrintWriter(new OutputStreamWriter(new FileOutputStream(out), "UTF-8"));
              // toXML emits no XML declaration, so one is written first.
              os.println("<?xml version=\"1.0\" encoding=\"utf-8\" ?> ");
              os.println(des);
              os.close();
              
         }catch(Exception e ){
             e.printStackTrace();
             usage();
             return;
         }
   }
}
