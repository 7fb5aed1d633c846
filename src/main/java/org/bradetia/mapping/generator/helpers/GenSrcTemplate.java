package org.bradetia.mapping.generator.helpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.net.URI;
import java.net.URISyntaxException;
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

/**
 * Builds an XML "mapping_table" template holding one "source_entity" for a single class of a type
 * dictionary. The model location is read from preferences, and the result is kept as a string in
 * description.
 */
public class GenSrcTemplate{
 
    private static Logger log = Logger.getLogger(GenSrcTemplate.class);
    protected String name = null;
    protected Preferences myPrefs = null;
    protected String description = null;
    protected TypeDictionary typedict = null;

    /**
     * A failure that is only logged ends construction early and leaves description null, which
     * main treats as nothing to write. Preference-store and schema read errors become
     * IllegalStateException, and an unknown model type becomes IllegalArgumentException.
     */
    public   GenSrcTemplate(File configFile,String className)throws IllegalStateException,IllegalArgumentException {
        if ((configFile!=null)&&(configFile.canRead())) {
          
           try(FileInputStream configIn = new FileInputStream( configFile )){
              // The imported XML must still contain the node checked below, or construction stops
              // there.
              Preferences.importPreferences(configIn);
           }catch(Exception e){
              log.error("durring reading config", e);
              return;
           }

        }else{
           log.error("could not read config file '"+configFile+"'");
           return;
        }

        try{
           if (!Preferences.userRoot().nodeExists( "/org/bradetia/mapping/generator" )){
              log.error("preferences node /org/bradetia/mapping/generator/ does not exist");
              return;
           }
        }catch( BackingStoreException bsex ){
           throw new IllegalStateException("while accessing preferences "+bsex);
        }
        myPrefs=Preferences.userRoot().node("/org/bradetia/mapping/generator");

        String modelURL = myPrefs.get("sourceModelURL",null);
        if( modelURL==null ){
           log.error("no source model URL defined");
           return;
        }

        URI  uri=null;
        try{
          uri=new URI(modelURL);
        }catch(URISyntaxException ex){
           log.error(modelURL+" is an invalid URI",ex);
           return;
        }
          
        // When the keys are absent, the prefix is empty and the model type is "jdict".
        String modelPrefix=myPrefs.get("sourceModelPrefix","");             
        String modelType=myPrefs.get("sourceModelType","jdict");

        switch(modelType){
           case "jdict":
              //read the jdict model from a file
              typedict = new TypeDictionary();                
              try{
                  typedict.readSchema(uri, modelPrefix, false);
              }catch(Exception exp){
                  throw new IllegalStateException(
                      "error reading typedictionary:\n"+exp.getMessage() );
              }
              break;

           case "oseb":
              //read the oseb model from a set of files starting at the model file
              File startFile = new File( uri );
              typedict = new TypeDictionary();                
              (new XSDTreeReader(typedict)).build(startFile);
              typedict.getNoOfPackages();
              break;

           default:
              throw new IllegalArgumentException("invalid model type "+modelType+", valid are jdict and oseb");                                            
        }
        buildDescription(className);
    }

    public void buildDescription(String className){
        // Splits at the last dot: "a.b.C" gives path "a.b" and name "C". With no dot, pos is -1,
        // so path is "" and the whole string is the name.
        int pos = className.lastIndexOf('.');

        String path = (pos < 0) ? "" : className.substring(0,pos);
        String clsN = className.substring(pos+1);

        org.bradetia.jdict.Class cls = typedict.findClass(path,clsN);
        // An unknown class leaves description null, so nothing is written.
        if (cls == null) {
               log.error("Can't find class:"+className);
               return;
        }
        Element rootNode = new Element("mapping_table");
        createSourceEntity(rootNode,cls,0);

        try{
            // A failure here is only logged, and description stays null.
            description = rootNode.toXML();
        }catch(Exception exp){
            log.error("during create Description for:"+className, exp);
        }

   }

   /**
    * Appends a comment and a "source_entity" for cls to root. level is the nesting depth: 0 for
    * the requested class, plus one for each object-typed field that is followed.
    */
   public void createSourceEntity(Element root, org.bradetia.jdict.Class cls,int level){
   

       // XOM rejects comment text that contains "--" or ends with "-", so class and field strings
       // used in comments must not have that form.
       Comment rootComment=new Comment("Source template for "+cls);        
       root.appendChild(rootComment);

       Element srcNode=new Element("source_entity");
       root.appendChild(srcNode);
       srcNode.addAttribute(new Attribute("name",cls.getSimpleName()));
       srcNode.addAttribute(new Attribute("path",cls.getPackage().getName()));
       Comment conCom=new Comment("default condition NOT_NULL");
       srcNode.appendChild(conCom);
       Element cond  =new  Element("condition");
       srcNode.appendChild(cond);
       cond.addAttribute(new Attribute("type","NOT_NULL"));


       Element smNode=new Element("simple_mappings");
       srcNode.appendChild(smNode);
       
       if(level>1){
          smNode.appendChild(new Comment("level greather than 1, descripe the mappings here "));
          return;
       }
      List <Field> fields = cls.getInheritedFields();
      for (Field field: fields) {
           Element attrNode=null;
           org.bradetia.jdict.Class fcls = field.getType();
           log.debug("FIELD:"+field);
           Comment fieldCom=new Comment("mapping of "+field.toString());
           smNode.appendChild(fieldCom);
           // The order of the tests matters: simple types, then enums, then aggregates. Only the
           // remaining types recurse, so an enum never gets a nested entity.
           if(fcls.isSimpleType()){
             attrNode=new Element("primitive_attr");
             smNode.appendChild(attrNode);             
             attrNode.addAttribute(new Attribute("name",field.getName()));
             attrNode.addAttribute(new Attribute("type",fcls.getName()));
             attrNode.appendChild(new Comment("put the mapping here"));
           }else if(fcls.isEnum()){
             attrNode=new Element("obj_attr");
             smNode.appendChild(attrNode);
             attrNode.addAttribute(new Attribute("name",field.getName()));
             attrNode.addAttribute(new Attribute("obj_path",fcls.getPackage().getName()));
             attrNode.addAttribute(new Attribute("obj_name",fcls.getSimpleName()));
             attrNode.addAttribute(new Attribute("inverse","false"));
             attrNode.appendChild(new Comment("put the mapping here"));
           }else if(fcls.isArray()||fcls.isCollection()||fcls.isMap() ){   
             attrNode=new Element("aggr_attr");
             smNode.appendChild(attrNode);
             attrNode.addAttribute(new Attribute("name",field.getName()));
               // The range and its START/END indexes are placeholders for the user to fill in.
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
             attrNode.addAttribute(new Attribute("obj_path",fcls.getPackage().getName()));
             attrNode.addAttribute(new Attribute("obj_name",fcls.getSimpleName()));
             attrNode.addAttribute(new Attribute("inverse","false"));
             createSourceEntity(attrNode,fcls,level+1);
             log.debug("ELSE "+field);
           
           }
           // Every branch assigns attrNode, so each mapped field is marked optional.
           attrNode.addAttribute(new Attribute("optional","true"));
      }  
   
   }
   public String getDescription(){
      return description;  
   }

   private static void usage(){
           System.out.println("write a xml mapping template for a sourceEntity");
           System.out.println("java [-cp ..]"+GenSrcTemplate.class.getName()+" configfile.xml  <className>");
           System.out.println("className: Interface name of BoundObjectInstance class");
   }

   public static void main(String[] args){
        // Set before the constructor makes its first Preferences call.
        System.setProperty("org.bradetia.prefs.PreferencesFactory",
                           "org.bradetia.util.prefs.FileSystemPreferencesFactory");

        File f = new File("log4j.properties");
        // A missing or unloadable log4j.properties falls back to the basic console setup.
        if (f.exists())
            try {
            PropertyConfigurator.configure(f.toURI().toURL());
        }
        catch (Exception e) {
            BasicConfigurator.configure();
        }
        else {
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
              GenSrcTemplate gt = new GenSrcTemplate(configFile,className);
              String des=gt.getDescription();
              if(des==null)return;
              File tmpDir=new File("SRC_TEMPLATE");
              // The result of mkdir is ignored, so an existing directory is fine. Class "a.b.C" is
              // written to SRC_TEMPLATE/a.b.C.xml under the working directory, replacing any
              // earlier file.
              tmpDir.mkdir();
              File out=new File(tmpDir,className+".xml");
              PrintWriter os = new PrintWriter(new java.io.OutputStreamWriter(new FileOutputStream(out),
                                               java.nio.charset.StandardCharsets.UTF_8));
              // toXML produces no XML declaration, so one is written first.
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
