/*
 * Builds an XML mapping-template description for one class of a type dictionary that is described
 * by a preferences config file. The constructor imports the preferences, reads the target model
 * settings and fills a TypeDictionary, either through readSchema or through an XSD tree reader,
 * then calls buildDescription. buildDescription finds the class and has createMapping emit a
 * "mapping_templates" tree, which is serialized into the description field. main sets a
 * preferences factory property, configures log4j, runs the generator and writes the text to
 * TRG_TEMPLATE/<className>.xml. On most failures the description stays null, and main then writes
 * nothing.
 */
package org.bradetia.mapping.generator.helpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import nu.xom.Attribute;
import nu.xom.Comment;
import nu.xom.Element;

import org.bradetia.jdict.Field;

/** Generate a xml-Description of a jdict-Class for using it as template 
 * therefore you need a configuration file with 
 * targetModelURL, targetModel type (jdict or oseb) and targetModelPrefix
 * a type dictionary will be constructed to find the target class
 *
 */
public class GenTrgTemplate
{
    private static org.apache.log4j.Logger log =
                 org.apache.log4j.Logger.getLogger(GenTrgTemplate.class);

    protected java.lang.String name = null;
    /**
     * Node "/org/bradetia/mapping/generator" that the constructor reads the target model settings
     * from; it stays null when the config cannot be imported.
     */
    protected java.util.prefs.Preferences myPrefs = null;
    /**
     * XML text, set only after rootNode.toXML succeeds in buildDescription; getDescription returns
     * null until then.
     */
    protected java.lang.String description = null;
    /**
     * buildDescription looks classes up here, so it must be filled before that method runs.
     */
    protected org.bradetia.jdict.TypeDictionary typedict = null;


 /**
  * Failures reading the config, a missing node, a missing URL and a bad URI are only logged, and
  * the constructor returns with no description. Backing-store errors, jdict read errors and an
  * unknown model type throw instead.
  */
 public GenTrgTemplate( File config, String className)
        throws IllegalStateException,  IllegalArgumentException
 {
    if ((config != null) &&  (config.canRead()))
    {
        // Erzeuge Preference-Storage
        try {
           try (java.io.FileInputStream in = new java.io.FileInputStream(config)) {
              // importPreferences merges the nodes from the XML document into the preference tree,
              // so the node check below only succeeds if the file defines it.
              java.util.prefs.Preferences.importPreferences(in);
           }
        } catch (Exception e)
        {
           log.error("durring reading config", e);
           return;
        }
        // mal schauen ob unser node jetzt da ist
        try {
          if(!java.util.prefs.Preferences.userRoot().nodeExists("/org/bradetia/mapping/generator"))
            {
               log.error("preferences node /org/bradetia/mapping/generator/ does not exist");
               return;
            }
        } catch (java.util.prefs.BackingStoreException bsex)
        {
            throw new IllegalStateException("while accessing preferences " + bsex);
        }

        myPrefs = java.util.prefs.Preferences.userRoot().node("/org/bradetia/mapping/generator");
        String modelURL = myPrefs.get("targetModelURL", null);
        // now we need the url of the target model
        if (modelURL == null)
        {
            log.error("no target model URL defined");
            return;
        }
        java.net.URI uri = null;
        try {
            uri = new java.net.URI(modelURL);
        } catch (java.net.URISyntaxException ex)
        {
            log.error(modelURL + " is an invalid URI",ex);
            return;
        }
        // Defaults are an empty prefix and type "jdict", so modelType is never null in the switch.
        String modelPrefix = myPrefs.get("targetModelPrefix", "");
        String modelType   = myPrefs.get("targetModelType", "jdict");

        switch(modelType)
        {
            case "jdict": typedict = new org.bradetia.jdict.TypeDictionary();
                try {
                    typedict.readSchema(uri, modelPrefix, false);
                }catch (Exception exp)
                {
                    throw new IllegalStateException("error reading typedictionary:\n" + exp.getMessage());
                }
                break;
            case "oseb": {
                          // File(URI) accepts only an absolute file: URI; other URIs throw
                          // IllegalArgumentException out of the constructor uncaught.
                          File startFile = new File(uri);
                          typedict = new org.bradetia.jdict.TypeDictionary();
                          org.bradetia.jdict.xsd.XSDTreeReader reader = 
                                  new org.bradetia.jdict.xsd.XSDTreeReader(typedict);
                          reader.build(startFile);
                          // for now we must force loading of the classes
                          typedict.getNoOfPackages();
                         } 
                         
                         break;
            default:      throw new IllegalArgumentException("invalid model type " + modelType
                                                 + ", valid are jdict and oseb");
        }
        // generate description ...
        buildDescription(className);

    } else
    {
       log.error("could not read config file '" + config + "'");
    }
 }

 /**
  * Splits the name at its last dot: "a.b.Foo" gives path "a.b" and clsN "Foo". "Foo" gives pos -1,
  * so path is "" and substring(0) keeps the whole name.
  */
 public void buildDescription(String className)
 {
      // get the structure definition for the sourceEntity
      int pos = className.lastIndexOf(".");
      String path = (pos < 0) ? "" : className.substring(0,pos);
      String clsN = className.substring(pos + 1);
      org.bradetia.jdict.Class cls = typedict.findClass(path,clsN);
      if (cls == null)
      {
          log.error("Can't find class:" + className);
          return;
      }

      // Each createMapping call, including the recursive ones, appends its comment and templates
      // pair directly under this one root.
      Element rootNode = new Element("mapping_templates");
      this.createMapping(rootNode, cls, 0);
      try {
          description = rootNode.toXML();
      } catch (Exception exp)
      {
          log.error("during create Description for:" + className ,exp);
      }
 }

 /**
  * Every call emits a CREATE_INSTANCE mapping for cls. Simple and enum fields target the owning
  * class with attr set to the field name. Array, collection and map fields use target_with_index
  * with an END index. Any other field targets its own type's class, and that type is queued for a
  * recursive call.
  */
 public void createMapping(Element root, org.bradetia.jdict.Class cls, int level)
 {
     Comment rootComment = new Comment("Target templates for " + cls);
     root.appendChild(rootComment);
     Element mt = new Element("templates");
     root.appendChild(mt);

     Comment comm =  new Comment("create instance templates for " + cls);
     mt.appendChild(comm);
     
     Element mapping = new Element("mapping");
     mt.appendChild(mapping);

     Element ctarget = new Element("target");
     mapping.appendChild(ctarget);
     ctarget.addAttribute(new Attribute("name", cls.getSimpleName()));
     ctarget.addAttribute(new Attribute("path", cls.getPackage().getName()));

     Element op = new Element("operation");
     mapping.appendChild(op);
     op.addAttribute(new Attribute("type", "CREATE_INSTANCE"));  
     
     // With a start level of 0, field templates are made for the root class and for the types it
     // references (level 1). Their referenced types (level 2) get only a create-instance mapping.
     if (level > 1) return;
     
     // Removes duplicate field types within one class, so a type used by two fields is expanded
     // once per call. The same type reached from different classes is still expanded again.
     HashSet clsSet = new HashSet();
     List<Field> fields = cls.getInheritedFields();
     for(Field field : fields)
     {
         org.bradetia.jdict.Class fcls = field.getType();
         log.debug("FIELD:" + field);
         Comment fieldCom = new Comment("mapping to " + field.toString());
         mt.appendChild(fieldCom);

         // Each field gets its own mapping element as a sibling inside the same templates element.
         mapping = new Element("mapping");
         mt.appendChild(mapping);
         
         Element attrNode = null;

         if (fcls.isSimpleType())
         {
            attrNode = new Element("target");
            mapping.appendChild(attrNode);
            attrNode.addAttribute(new Attribute("name",cls.getSimpleName()));
            attrNode.addAttribute(new Attribute("path",cls.getPackage().getName()));
            attrNode.addAttribute(new Attribute("attr", field.getName()));


         }  else if (fcls.isEnum())
         {
            attrNode = new Element("target");
            mapping.appendChild(attrNode);
            attrNode.addAttribute(new Attribute("name",cls.getSimpleName()));
            attrNode.addAttribute(new Attribute("path",cls.getPackage().getName()));
            attrNode.addAttribute(new Attribute("attr", field.getName()));
         } else if (fcls.isArray() || fcls.isCollection() || fcls.isMap())
         {
            attrNode = new Element("target_with_index");
            mapping.appendChild(attrNode);
            attrNode.addAttribute(new Attribute("name",cls.getSimpleName()));
            attrNode.addAttribute(new Attribute("path",cls.getPackage().getName()));
            attrNode.addAttribute(new Attribute("attr", field.getName()));
            Element ei = new Element("index");
            attrNode.appendChild(ei);
            // The END index type is written for every array, collection or map field, whatever its
            // element type.
            ei.addAttribute(new Attribute("type","END"));
         } else
         {
            attrNode = new Element("target");
            mapping.appendChild(attrNode);
            // Unlike the other branches, this target names the field's type rather than cls.
            attrNode.addAttribute(new Attribute("path",fcls.getPackage().getName()));
            attrNode.addAttribute(new Attribute("name",fcls.getSimpleName()));
            attrNode.addAttribute(new Attribute("attr", field.getName()));

            clsSet.add(fcls);
         }
     } //fore all fields
     // fill the clstree
     Iterator it = clsSet.iterator();
     while (it.hasNext())
     {
         org.bradetia.jdict.Class tcls = (org.bradetia.jdict.Class)it.next();
         createMapping(root, tcls, level + 1);
     }
 }

 public java.lang.String getDescription()
 {
     return description;
 }
 private static void usage()
 {
     System.out.println("write a xml mapping template for a sourceEntity");
     System.out.println("java [-cp ..]" + GenTrgTemplate.class.getSimpleName() + " configfile.xml  <className>");
     System.out.println("className: Interface name of BoundObjectInstance class");
 }

  public static void main(String[] args)
  {
      // Set before the generator is built, so the property is in place before any preferences
      // access in this run.
      java.lang.System.setProperty("org.bradetia.prefs.PreferencesFactory",
                                        "org.bradetia.util.prefs.FileSystemPreferencesFactory");

      // test for a log4j property file
      java.io.File f = new java.io.File("log4j.properties");
      if (f.exists())
      {
         try {
            // If configuring from log4j.properties fails, the basic console setup is used instead.
            org.apache.log4j.PropertyConfigurator.configure(f.toURI().toURL());
         } catch (Exception e)
         {
            org.apache.log4j.BasicConfigurator.configure();
         }
      } else org.apache.log4j.BasicConfigurator.configure();


      // With fewer than two arguments, only usage is printed.
      if ((args == null) || (args.length < 2)) usage();
      else
      try {
               File configFile = new File(args[0]);
               java.lang.String className = args[1];
               GenTrgTemplate gt = new GenTrgTemplate(configFile, className);
               String des = gt.getDescription();
               // A null description means the generator has already logged its failure, so no file
               // is created.
               if (des == null) return;
               File tmpDir = new File("TRG_TEMPLATE");
               // The mkdir result is ignored; an existing directory is simply reused.
               tmpDir.mkdir();

               // The full class name is used, so "a.b.Foo" is written to TRG_TEMPLATE/a.b.Foo.xml.
               File out = new File(tmpDir,className + ".xml");
               PrintWriter os = new PrintWriter(new java.io.OutputStreamWriter(new FileOutputStream(out),
                                                java.nio.charset.StandardCharsets.UTF_8));
               // toXML yields only the element tree, so the declaration is written first; its
               // encoding matches the UTF-8 writer.
               os.println("<?xml version=\"1.0\" encoding=\"utf-8\" ?> ");
               os.println(des);
               os.close();
      } catch (Exception e)
        {
            // Any failure prints its stack trace and then the usage text.
            e.printStackTrace();
            usage();
        }
 }
}
