/*
 * Generates C++ source for StepTools-based AIM-to-ARM mappers. It writes a shared mapper.h, one
 * <Name>Mapper.h header per mapped ARM class and, once per class, an editable <Name>Mapper.cxx
 * template. main sets up log4j and the command line. The constructor reads the options, prepares
 * the output directory, loads the ARM schema into armPack through the TypeDictionary and fills
 * arm2aim from an XML mapping table. start() then writes the files, and since srcDir, armPack,
 * arm2aim and the two include strings are all set by the constructor, start() can only run after
 * construction succeeds. className2StepName and className2Prefix turn Java-style names into the
 * C++ type and method names used in the generated text.
 */
package org.bradetia.mapping.generator.cpp;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import nu.xom.Attribute;
import nu.xom.Builder;
import nu.xom.Document;
import nu.xom.Element;
import nu.xom.Elements;
import nu.xom.ParsingException;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.bradetia.jdict.Field;
import org.bradetia.jdict.TypeDictionary;
import org.bradetia.util.system.CmdLine;

/** Class to generate Mapper StepTools <code>.h</code> and
 * <code>.cxx</code> templates from given schema file and arm/aim
 * mapping table.
 *
 */

public class STMapperGenerator {

  /** Logger for STMapperGenerator class */
  private static final Logger log = Logger.getLogger(STMapperGenerator.class);

  /** The type dictionary */
  @SuppressWarnings("nls")
  protected TypeDictionary td = new TypeDictionary();

  /** The Package of the provided ARM entity classes */
  @SuppressWarnings("nls")
  protected org.bradetia.jdict.Package armPack = null;

  /** Where the generated srcs go */
  @SuppressWarnings("nls")
  protected File srcDir = new File("mapper_classes");

  /** the include path for the AIM provided as string */
  @SuppressWarnings("nls")
  protected String aimInclude = null;

  /** the include path for the ARM provided as string */
  @SuppressWarnings("nls")
  protected String armInclude = null;

  /** the mapping table of ARM to AIM entitiy type names */
  @SuppressWarnings("nls")
  protected HashMap arm2aim = new HashMap();

  /** Constructor, init a new STMapperGenerator from a given command
   *  line.
   *
   *  @param cmdLine given command line
   */
  @SuppressWarnings("nls")
  public STMapperGenerator(CmdLine cmdLine) {
    // main declares the s, m, i and r options as required and dir as optional; each is looked up
    // by short or long name in the group returned here.
    CmdLine.OptGroup group = cmdLine.getMatchingOptGroup();

    // get schema from provided URL
    CmdLine.Opt opt = group.findOptByShortName('s');
    // Only URI syntax is checked here; whether the location can be read shows up later, when the
    // schema and mapping table are parsed. A syntax error is logged and rethrown as
    // IllegalArgumentException, which ends construction.
    URI loc = null;
    try {
      loc = new URI(opt.getValue());
    } catch ( URISyntaxException mufexp ) {
      log.error("provided schema location " + opt.getValue() + " is malformed ", mufexp );
      throw new IllegalArgumentException( mufexp );
    }

    // get mapping file from provided URL
    opt = group.findOptByShortName('m');
    URI mapURL;
    try {
      mapURL = new URI(opt.getValue());
    } catch ( URISyntaxException mufexp ) {
      log.error("provided mapping file  " + opt.getValue() + " is malformed ", mufexp );
      throw new IllegalArgumentException( mufexp );
    }

    // if provided, varify src directory as existing
    if ( group.findOptByLongName("dir").isGiven() ) {
      // A directory given explicitly is created with all missing parents if it does not exist; if
      // it cannot be created the process exits with status 1.
      log.debug("srcDir " + group.findOptByLongName("dir").getValue());
      srcDir = new File(group.findOptByLongName("dir").getValue());
      if ( !srcDir.exists() ) {
        if ( !srcDir.mkdirs() ) {
          log.error(" can't create directory " + srcDir);
          System.exit(1);
        }
      }
    }
    else {
      // Without the dir option the default mapper_classes, resolved against the working directory,
      // is not created: it must already exist as a directory or the process exits with status 1.
      if ( !srcDir.isDirectory() ) {
        log.error("provided file " + srcDir.getAbsolutePath() + " is not an directory");
        System.exit(1);
      }
    }

    // gread the AIM and ARM file names
    opt = group.findOptByShortName('i');
    // Both include names are copied unchanged into the #include lines of mapper.h, so they must be
    // given as the header paths the generated C++ code should use.
    aimInclude = opt.getValue();
    opt = group.findOptByShortName('r');
    armInclude = opt.getValue();

    // log what we are going to do
    if ( log.isDebugEnabled() ) {
      log.debug("schema "      + loc);
      log.debug("armInclude " + armInclude);
      log.debug("aimInclude " + aimInclude);
      log.debug("srcDir "     + srcDir);
    }

    // trying to parse the schema
    try {
      // Any failure while reading the schema, checked or unchecked, is wrapped in
      // IllegalStateException with the location in the message, so construction fails and no
      // generator object is returned.
      armPack = td.readSchema(loc, "", false);
    }
    catch ( Exception exp ) {
      throw new IllegalStateException("unable to parse provided schema in " + loc, exp);
    }
    log.debug("armPack " + armPack);

    // read the mapping table now that we have the dictionary
    readMappingTable(mapURL);
  }

  /** Read the AIM to ARM mapping table from XML file and fill the
   *  <code>arm2aim</code> HashMap. ARM is the key, AIM the value.
   *
   *  @param mapURI uri for the mapping file
   *  @see STMapperGenerator#arm2aim
   */
  @SuppressWarnings("nls")
  protected final void readMappingTable( URI mapURI ) {

    // parse the mapping
    Builder builder = new Builder();
    Document doc;
    // XOM parses from the URI's string form as a system id. IOException, ParsingException and any
    // RuntimeException are all reported as IllegalStateException, so a missing file and malformed
    // XML can only be told apart through the cause.
    try { doc = builder.build( mapURI.toString() ); }
    catch ( IOException |
            ParsingException |
            RuntimeException       ex ) {
      throw new IllegalStateException("while parsing mapping table", ex );
    }

    // retrieve AIM and ARM entities
    Element rootN  = doc.getRootElement();
    // Only direct children of the root element named aim2arm are read; other elements and deeper
    // nesting are ignored. A root with no such children leaves arm2aim empty, so start() writes a
    // mapper.h with no mapper includes.
    Elements children = rootN.getChildElements("aim2arm");
    for ( int i=0; i<children.size(); i++ ) {
      Element elem = children.get(i);
      String aim = elem.getAttributeValue("aim");
      String arm = elem.getAttributeValue("arm");
      // XOM returns null for an absent attribute, so a missing aim or arm attribute ends the
      // process; an attribute that is present but empty passes this check.
      if ( (aim == null) || (arm == null ) ) {
        log.error("error in aim2arm element, either aim or arm is unset");
        log.error("aim :" + aim + ", arm :" + arm);
        System.exit(1);
      }
      // The ARM name is the key, so a later aim2arm element with the same arm value replaces the
      // earlier AIM name. For example aim="Product" arm="Ship" stores Ship -> Product, and the
      // files generated for Ship then use Product as the AIM parameter type.
      arm2aim.put(arm, aim);
    }
  }

  /** Writes the <code>mapper.h</code> file including all mapper
   *  headers and generates header and template files for every
   *  mapped ARM class.
   */
  @SuppressWarnings("nls")
  protected void start() {
    log.debug("start");

    // prepare the root element collecting the generated mappings
    Element rootN = new Element("armaim");
    // The text node puts a line break and indentation before the first mapping element; each
    // mapping element appended below is followed by the same text.
    rootN.appendChild("\n    ");

    // process entities/classes
    log.info("examinating classes for mapper names ");
    // Each entry is the ARM name plus Mapper, for example Ship gives ShipMapper, which matches the
    // class name written in that ARM class's header.
    List<String> mapperClassNames = new ArrayList<String>();
    Iterator namesIt = arm2aim.keySet().iterator();
    // This first pass checks that every ARM name in the mapping table exists in the schema before
    // any file is written. The first unknown name exits the process before mapper.h is opened.
    while ( namesIt.hasNext() ) {
      String armName = (String) namesIt.next();
      org.bradetia.jdict.Class armClass = armPack.findClass(armName);
      if ( armClass == null ) {
        log.error("no class found for name " + armName + " in TypeDictionary");
        log.fatal("***** EXECUTING System.exit() *****");
        System.exit(1);
      }
      mapperClassNames.add( armName + "Mapper");
    }
    log.info( ". . . done\n" );

    // WRITE MAPPER IMPLEMENTATION HEADER FILE
    File fd = new File( srcDir, "mapper.h" );
    PrintWriter gheader;
    // FileWriter truncates an existing mapper.h, so the file is rewritten completely on every run.
    // A failure to open it is logged and rethrown as IllegalArgumentException rather than ending
    // the process.
    try { gheader = new PrintWriter( new FileWriter( fd ) ); }
    catch( IOException ioexp ) {
      log.error("error opening file " + fd.getAbsolutePath() + ":\n", ioexp);
      throw new IllegalArgumentException(ioexp);
    }
    gheader.println("/**");
    gheader.println(" * header file including all mapper header files");
    gheader.println(" */");
    gheader.println("");
    gheader.println("#ifndef _MAPPER_");
    gheader.println("#define _MAPPER_");
    gheader.println("");
    gheader.println("// include Steptools");
    gheader.println("#ifndef _ROSE_");
    gheader.println("#include \"rose.h\"");
    gheader.println("#define _ROSE_");
    gheader.println("#endif");
    gheader.println("");
    gheader.println("// include AIM modell");
    gheader.println("#ifndef _AIM_");
    // The guards written around each include let several mapper headers pull in mapper.h while the
    // StepTools, AIM and ARM headers are still included only once.
    gheader.println("#include \"" + aimInclude + "\"");
    gheader.println("#define _AIM_");
    gheader.println("#endif");
    gheader.println("");
    gheader.println("// include ARM modell");
    gheader.println("#ifndef _ARM_");
    gheader.println("#include \"" + armInclude + "\"");
    gheader.println("#define _ARM_");
    gheader.println("#endif");
    gheader.println("");
    gheader.println("// include iostream");
    gheader.println("#ifndef _IOSTREAM_");
    gheader.println("#include <iostream.h>");
    gheader.println("#define _IOSTREAM_");
    gheader.println("#endif");
    gheader.println("");
    gheader.println("/** include main mapper class */");
    // Every generated template refers to Ap216AimToArmMapper::testMode, so this header must be
    // reachable on the C++ include path.
    gheader.println("#include \"Ap216AimToArmMapper.h\"");
    gheader.println("");

    // WRITE HEADER FILE INCLUDES
    gheader.println("// now include all generated mapper classes");
    // HashMap iteration order is unspecified, so a sorted copy of the keys keeps the include list
    // in mapper.h alphabetical and identical across runs. The include line is written for every
    // key except collection classes, which start() later skips.
    ArrayList armNames = new ArrayList(arm2aim.keySet());
    Collections.sort( armNames );
    namesIt = armNames.iterator();
    while ( namesIt.hasNext() ) {
      String armName = (String) namesIt.next();
      // findClass cannot return null here because the first pass already exited on any ARM name
      // missing from the schema. Collection classes get no header, so they get no include either.
      if ( armPack.findClass(armName).isCollection() ) continue;
      gheader.println("#include \"" + armName + "Mapper.h\"" );
    }
    gheader.println("");
    gheader.println("#endif // end of _MAPPER_ guard ");
    gheader.println();
    gheader.close();

    // This pass writes the per-class files. It walks the unsorted key set because each class
    // writes only its own files, so the order does not change their contents.
    namesIt = arm2aim.keySet().iterator();
    while ( namesIt.hasNext() ) {
      String armName = (String) namesIt.next();
      org.bradetia.jdict.Class armClass = armPack.findClass(armName);
      if ( armClass == null ) {
        log.error("no class found for name " + armName + " in TypeDictionary");
        log.fatal("***** EXECUTING System.exit() *****");
        System.exit(1);
      }
      log.debug( armClass.toString() );

      // generate XML mapping element
      if ( armClass.isCollection() ) {
        // A collection class gets neither a mapping element nor a header or template, which
        // matches its omission from mapper.h.
        log.info(armClass.toString() + " is collection, skipping");
        continue;
      }
      Element mapN = new Element("aim2arm");
      // The aim attribute is always the constant Item, while the arm attribute takes the class's
      // simple name; the AIM name from the mapping table is not used for this element.
      Attribute attr = new Attribute("aim", "Item" );
      mapN.addAttribute(attr);
      attr = new Attribute("arm", armClass.getSimpleName() );
      mapN.addAttribute(attr);
      rootN.appendChild(mapN);
      rootN.appendChild("\n    ");

      // create hader file and <class>::<method> snippets
      generateHeader( armClass, mapN );
      // The header is always regenerated, but generateTemplate keeps an existing .cxx file. Code
      // written by hand in the template therefore survives a later run that refreshes the
      // declarations.
      generateTemplate( armClass );
    }
  }

  /** Generates a <code>.h</code> file for a provided ARM class odject.
   *  The file is written to the <code>STMapperGenerator.srcDir</code> and
   *  named arcording to
   *  the provided ARM classes name as of <ARM class name>Mapper.h
   */
  @SuppressWarnings("nls")
  protected void generateHeader( org.bradetia.jdict.Class armClass, Element mapN ) {
    String name = armClass.getSimpleName();
    log.debug("generateHeader for " + name );
    // FileWriter replaces any existing header of the same name; if the file cannot be opened the
    // process exits with status 1.
    File fd = new File(srcDir, name + "Mapper.h");
    PrintWriter header = null;
    try { header = new PrintWriter( new FileWriter( fd ) ); }
    catch( IOException ioexp ) {
      log.error("error opening file " + fd.getAbsolutePath() + ":\n" + ioexp.getMessage() );
      log.fatal("***** EXECUTING System.exit() *****");
      System.exit(1);
    }

    // get it into the AIM to ARM facade
    String aimName = (String) arm2aim.get(armClass.getSimpleName());

    header.println("// -*- Mode: C++ -*-");
    header.println("");
    // The guard symbol is built from the class name, for example _ShipMapper_, so each mapper
    // header is read only once per translation unit.
    header.println("#ifndef _" + name + "Mapper_");
    header.println("#define _" + name + "Mapper_" );
    header.println("");
    // mapper.h includes every mapper header and each header includes mapper.h; the _MAPPER_ check
    // and the per-header guard together keep this cycle from recursing.
    header.println("#ifndef _MAPPER_");
    header.println("#include \"mapper.h\"");
    header.println("#endif");
    header.println("");
    header.println("/**");
    header.println(" * This class is used to map entities from an EXPRESS AIM file ");
    header.println(" * to the corresponding ARM entities of type " + name );
    header.println(" * ");
    header.println(" * Automatically generated " + new Date( System.currentTimeMillis() ) );
    header.println(" */");
    header.println("class " + name + "Mapper {" );
    header.println("");
    header.println(" private:");
    header.println("");
    // The generated mapper holds the message stream as a pointer that may be NULL and the object
    // map by reference. All mappers constructed with the same map therefore share one record of
    // AIM entities already mapped.
    header.println("  ostream* msg;");
    header.println("  std::map<RoseObject*, RoseObject*>& objMap;");
    header.println("");
    header.println(" public:");
    header.println("");
    header.println("  /** the constructor for the mapper */");
    header.println("  " + name + "Mapper( " +
                   "ostream* msg, std::map<RoseObject*, RoseObject*>& objMap" +
                   " );" );
    header.println("");
    header.println("  /** the destructor */");
    header.println("  ~" + name + "Mapper(){};");
    header.println("");
    header.println("  /** ");
    header.println("   * map from AIM entity " +
                   className2StepName(aimName) +
                   " to ARM entity " +
                   className2StepName(name) +
                   "");
    header.println("   * @param armDataset the RoseDesign dataset for the ARM target");
    header.println("   * @param aim the " +
                   className2StepName(aimName) +
                   " entity to map");

    header.println("   * @return the mapped entity of type " +
                   className2Prefix( name ) +
                   className2StepName( name ) +
                   " *");
    header.println("   */");
    // With ARM class Ship and AIM name Product this prints "ARM_Ship*  mapToArm( RoseDesign*
    // armDataset, Product* aim );". className2StepName leaves a single-word name unchanged, and
    // className2Prefix adds ARM_ because ship is not in its list.
    header.println("  " +
                   className2Prefix( name ) +
                   className2StepName( name ) +
                   "*  mapToArm( RoseDesign* armDataset, " +
                   className2StepName( aimName ) +
                   "* aim );");
    header.println("");
    header.println("");
    header.println(" protected:");
    header.println("");

    // collect inherited and own field names without duplicates
    ArrayList fieldsList = new ArrayList();
    // Inherited field names come first, then the class's own fields whose names are not yet
    // present, so a field redeclared in the class appears once. The list holds names only.
    Iterator fieldsIt = armClass.getInheritedFields().iterator();
    while ( fieldsIt.hasNext() ) {
      fieldsList.add( ((Field)fieldsIt.next()).getName() );
    }
    Field[] fieldsArrary = armClass.getFields();
    for ( int i=0; i<fieldsArrary.length; i++ ) {
      if ( !fieldsList.contains(fieldsArrary[i].getName()) ) {
        fieldsList.add( fieldsArrary[i].getName() );
      }
    }
    // now fields list refers to elements to be processed
    Collections.sort( fieldsList );
    // Sorting by name fixes the order of the attribute methods. generateTemplate sorts the same
    // way, so declarations and definitions appear in the same order.
    fieldsIt = fieldsList.iterator();
    while ( fieldsIt.hasNext() ) {
      String fieldName = (String) fieldsIt.next();
      // The class's own field is preferred; the inherited field with that name is used only when
      // findField returns null, which decides the type when both exist.
      Field field = armClass.findField(fieldName);
      if ( field == null ) {
        field = armClass.findInheritedField(fieldName);
      }
      org.bradetia.jdict.Class fieldType = field.getType();

      log.debug("field " + field );
      String returnType = "";
      // Simple types map to C++ value types: String to STR, Double to double, Integer to long and
      // Boolean to char. Any other simple type ends the process, so no method is ever written with
      // an empty return type.
      if ( fieldType.isSimpleType() ) {
        log.debug("returnType isSimpleType " + fieldType );
        if (fieldType.getSimpleName().equals("String")) {
          returnType = "STR ";
        } else if (fieldType.getSimpleName().equals("Double")) {
          returnType = "double ";
        } else if (fieldType.getSimpleName().equals("Integer")) {
          returnType = "long ";
        } else if (fieldType.getSimpleName().equals("Boolean")) {
          returnType = "char ";
        } else {
          log.error("found new simpleType " + fieldType + ", please edit STMapperGenerator");
          System.exit(1);
        }
      } else if (fieldType.isCollection()) {
        log.debug("returnType isCollection " + fieldType );
        // The element type decides the set type. String gives SetOfString*; a component HullForm,
        // for example, gives SetOfARM_Hull_form*, a pointer to a set class named from the prefixed
        // step name.
        if (fieldType.getComponentType().getSimpleName().equals("String")) {
          returnType =  "SetOfString* ";
        } else {
          returnType = "SetOf" +
            className2Prefix(fieldType.getComponentType().getSimpleName()) +
            className2StepName(fieldType.getComponentType().getSimpleName()) + "* ";
        }
      } else if (fieldType.isEnum()) {
        // Enums are returned by value, so unlike classes and sets they get no pointer star.
        returnType = className2Prefix(fieldType.getSimpleName()) +
          className2StepName(fieldType.getSimpleName()) + " ";
      } else if (field.getType().getSimpleName().equals("Text") || field.getType().getSimpleName().equals("Label")) {
        // Text and Label are matched by simple name and given the same C++ type as String.
        returnType = "STR ";
      } else {
        log.debug("returnType isClass " + fieldType );
        // Any remaining type is an entity class and is returned as a pointer; Person, for example,
        // gives Person* with no prefix because person is in the list in className2Prefix.
        returnType = className2Prefix(fieldType.getSimpleName()) +
          className2StepName(fieldType.getSimpleName()) + "* ";
      }

      header.println("  /** ");
      header.println("   * map the attribute " + field.getName() + " from AIM to ARM " );
      header.println("   * @param armDataset the target arm dataset");
      header.println("   * @param aim the " +
                     className2StepName(aimName) +
                     " entity in AIM to map from ");
      header.println("   * @param arm the target arm entity");
      header.println("   * @return the mapped attribute as " +
                     returnType);
      header.println("   */");
      // For field hullForm this builds mapHullFormToArm. Only the first character is upper-cased,
      // so the rest of the Java name is kept rather than its step name. An empty field name would
      // throw at charAt.
      StringBuilder methodName = new StringBuilder("map");
      methodName.append(Character.toUpperCase(field.getName().charAt(0)));
      methodName.append(field.getName().substring(1));
      methodName.append("ToArm");
      // Every attribute method takes the dataset, the AIM entity and the ARM entity being filled,
      // so an implementation can also read attributes already set on arm.
      header.print("  " +
                     returnType +
                     methodName.toString() +
                     "( RoseDesign* armDataset, " +
                     className2StepName(aimName) +
                     "* aim, " +
                     className2Prefix( name ) +
                     className2StepName( name ) +
                     "* arm );");

      header.println("");
      header.println("");
    }
    header.println("};");
    header.println("#endif // end of _" + armClass.getSimpleName() +
                   "Mapper_ guard");
    header.close();
  }

  /** write a <code>.cxx</code> template that implements a mapping
   *  function for the attributes of a given ARM class type. An
   *  already existing template file is left untouched.
   */
  @SuppressWarnings("nls")
  protected void generateTemplate( org.bradetia.jdict.Class armClass ) {
    String name = armClass.getSimpleName();
    log.debug("generateTemplate for " + name );
    // The template is named like the header, for example ShipMapper.cxx next to ShipMapper.h, and
    // the include line written below depends on that match.
    File fd = new File(srcDir, name + "Mapper.cxx");
    // An existing template is never overwritten, because mapping code is written there by hand.
    // Deleting the file gets a fresh template that matches changed fields.
    if ( fd.exists() ) {
      log.warn("file " + fd.getAbsolutePath() + " already exits, skip generating template");
      return;
    }
    PrintWriter template = null;
    try { template = new PrintWriter( new FileWriter( fd ) ); }
    catch( IOException ioexp ) {
      log.error("error opening file " + fd.getAbsolutePath() + ":\n" + ioexp.getMessage() );
      log.fatal("***** EXECUTING System.exit() *****");
      System.exit(1);
    }
    String className = name + "Mapper";
    String aimName = (String) arm2aim.get(armClass.getSimpleName());

    // write file heater and implementation of constructor/destructor
    template.println("/*");
    template.println(" * See associated header file for documentation");
    template.println(" * ");
    template.println(" * Template generated " + new Date(System.currentTimeMillis() ) );
    template.println(" * Author: ");
    template.println(" * $Revision: ff288b5b2d0c $");
    template.println(" */");
    template.println("");
    template.println("#include \"" + className + ".h\"");
    template.println("");
    template.println("/* the constructor for the mapper */");
    // This constructor definition must match the declaration written by generateHeader, including
    // the ostream pointer and map reference parameters, or the two generated files will not
    // compile together.
    template.println( className + "::" + className + "( ostream* msg, std::map<RoseObject*, RoseObject*>& objMap )");
    template.println("  : msg(msg), objMap(objMap) {"  );
    template.println("  if ( Ap216AimToArmMapper::testMode && (msg != NULL) ) {" );
    template.println("    (*msg) << \"TEST - " + className + "::" + className + "\" << endl;" );
    template.println("  }");
    template.println("};");
    template.println("");

    template.println("/* ");
    template.println(" * map from AIM entity " +
                   aimName +
                   " to ARM entity " +
                   name);
    template.println(" * @param armDataset, the RoseDesign dataset for the ARM target");
    template.println(" * @param aim, the "  +
                     aimName +
                     " entity to map");
    template.println(" * @return the mapped entity of type " +
                     name );
    template.println(" */");
    // The comment lines above print the AIM and ARM names unconverted, but this signature uses the
    // converted names, the same as the header declaration.
    template.println(className2Prefix(name ) + className2StepName( name ) +
                     "* " +
                     className +
                     "::mapToArm( RoseDesign* armDataset, " +
                     className2StepName( aimName ) +
                     "* aim ) {");

    template.println("");
    template.println("  // check armDataset and prod against NULL");
    template.println("  assert(armDataset != NULL);");
    template.println("  assert(aim != NULL);");
    template.println("");
    template.println("  // check if aim represents the wanted ARM type (e.g. classification etc.)");
    template.println("");
    template.println("  if (msg != NULL) (*msg) << \"WARN - method " + className + "::mapToArm() not implemented !!! \" << endl;" );

    template.println("");
    template.println("  if ( Ap216AimToArmMapper::testMode && (msg != NULL) )" );
    template.println("    (*msg) << \"TEST - " + className + "::mapToArm\" << endl;" );

    template.println("");
    template.println("  // check if aim was already mapped");
    // The generated lookup in objMap returns an earlier result for the same AIM entity, so an
    // entity reached more than once yields one ARM instance. The store into objMap at the end of
    // mapToArm is what fills the map.
    template.println("  RoseObject* obj = objMap[aim];" );
    template.println("  if (obj != NULL) {     // aim was already mapped earlier" );
    template.println("    if (msg != NULL) (*msg) << \"INFO - found mapped ARM instance for \" << aim->entity_id() << endl;" );
    template.println("    return ROSE_CAST(" + className2Prefix(name ) + className2StepName( name ) + ", obj);" );
    template.println("  }");

    template.println("  // create new instance" );
    template.println("  if (msg != NULL) (*msg) << \"DEBUG - creating instance of " + name + " ...\" << endl;" );
    // pnewIn creates the new ARM object inside armDataset, so it belongs to the target design
    // rather than to the AIM data.
    template.println("  " + className2Prefix(name ) + className2StepName( name ) +
                     "* retval = pnewIn ( armDataset ) " +
                     className2Prefix( name ) +
                     className2StepName( name ) + ";");
    template.println("  if (msg != NULL) (*msg) << \"DEBUG - o.k.\" << endl;" );
    template.println("");
    template.println("");

    template.println("  // map the attributes ");
    template.println("");

    // collect inherited and own field names without duplicates
    ArrayList fieldsList = new ArrayList();
    // The field list is built and sorted exactly as in generateHeader, so the calls in mapToArm
    // and the definitions below follow the declaration order.
    Iterator fieldsIt = armClass.getInheritedFields().iterator();
    while ( fieldsIt.hasNext() ) {
      fieldsList.add( ((Field)fieldsIt.next()).getName() );
    }
    Field[] fieldsArrary = armClass.getFields();
    for ( int i=0; i<fieldsArrary.length; i++ ) {
      if ( !fieldsList.contains(fieldsArrary[i].getName()) ) {
        fieldsList.add( fieldsArrary[i].getName() );
      }
    }
    // now fields list refers to elements to be processed
    Collections.sort( fieldsList );
    fieldsIt = fieldsList.iterator();
    while ( fieldsIt.hasNext() ) {
      String fieldName = (String) fieldsIt.next();
      Field field = armClass.findField(fieldName);
      if ( field == null ) {
        field = armClass.findInheritedField(fieldName);
      }
      org.bradetia.jdict.Class fieldType = field.getType();

      String returnType = "";
      // This type mapping must stay identical to the one in generateHeader; if the two differ, the
      // local variable types in mapToArm no longer match the declared return types.
      if ( field.getType().isSimpleType() ) {
        if (field.getType().getSimpleName().equals("String")) {
          returnType = "STR ";
        } else if (field.getType().getSimpleName().equals("Double")) {
          returnType = "double ";
        } else if (field.getType().getSimpleName().equals("Integer")) {
          returnType = "long ";
        } else if (field.getType().getSimpleName().equals("Boolean")) {
          returnType = "char ";
        } else {
          log.error("found new simpleType " + field.getType() + ", please edit STMapperGenerator");
          log.fatal("***** EXECUTING System.exit() *****");
          System.exit(1);
        }
      } else if (field.getType().isCollection()) {
        if (fieldType.getComponentType().getSimpleName().equals("String")) {
          returnType =  "SetOfString* ";
        } else {
          returnType = "SetOf" +
            className2Prefix(fieldType.getComponentType().getSimpleName()) +
            className2StepName(fieldType.getComponentType().getSimpleName()) + "* ";
        }
      } else if (field.getType().isEnum()) {
        returnType = className2Prefix(field.getType().getSimpleName()) +
          className2StepName(field.getType().getSimpleName()) + " ";
      } else if (field.getType().getSimpleName().equals("Text") || field.getType().getSimpleName().equals("Label")) {
        returnType = "STR ";
      } else {
        returnType = className2Prefix(field.getType().getSimpleName()) +
          className2StepName(field.getType().getSimpleName()) + "* ";
      }

      StringBuffer methodName = new StringBuffer("map");
      methodName.append(Character.toUpperCase(field.getName().charAt(0)));
      methodName.append(field.getName().substring(1));
      methodName.append("ToArm");

      template.println("  // " + className2StepName( field.getName() ) );
      template.println("  if ( msg != NULL ) (*msg) << \"DEBUG - mapping " +
                       className2StepName( field.getName() ) +
                       "...\" << endl;" );
      // The result is held in a local named by the lower-cased field name, for example hullForm
      // gives hullform, and the setter is called only when that value is not NULL.
      template.println("  " + returnType +
                       field.getName().toLowerCase() +
                       " = this->"  +
                       methodName + "( armDataset,  aim, retval);");
      template.println("  if ( " + field.getName().toLowerCase() + " != NULL ) {");
      // The setter name comes from fieldName2MethodName: hullForm becomes Hull_form, which gives
      // retval->Hull_form( hullform ).
      template.println("    retval->" +
                       fieldName2MethodName(field.getName()) +
                       "( " +
                       field.getName().toLowerCase() +
                       " );");
      template.println("    if ( msg != NULL ) (*msg) << \"DEBUG - ok\" << endl;" );
      template.println("  }");
      template.println("");

    }
    template.println("  // put mapped ARM object in object map");
    // The object is recorded only after every attribute method above has run; later calls of
    // mapToArm for the same aim find it here.
    template.println("  objMap[aim] = retval;");
    template.println("");
    template.println("  return( retval );");
    template.println("};");
    template.println("");

    // A third pass over the same sorted names writes one stub definition per attribute. Each stub
    // returns a default value and prints a not-implemented warning.
    fieldsIt = fieldsList.iterator();
    while ( fieldsIt.hasNext() ) {
      String fieldName = (String) fieldsIt.next();
      Field field = armClass.findField(fieldName);
      if ( field == null ) {
        field = armClass.findInheritedField(fieldName);
      }
      org.bradetia.jdict.Class fieldType = field.getType();

      String returnType = "";
      String newRetval = "";
      log.debug("returnType " + field.getType() );
      // Each type gets a default for the stub to return: NULL for strings, sets and entity
      // pointers, 0.0 for double, 0 for long, ROSE_TRUE for char, and the _unset value for enums.
      if ( field.getType().isSimpleType() ) {
        if (field.getType().getSimpleName().equals("String")) {
          returnType = "STR";
          newRetval = "  STR retval = NULL;";
        } else if (field.getType().getSimpleName().equals("Double")) {
          returnType = "double";
          newRetval = "  double retval = 0.0;";
        } else if (field.getType().getSimpleName().equals("Integer")) {
          returnType = "long";
          newRetval = "  long retval = 0;";
        } else if (field.getType().getSimpleName().equals("Boolean")) {
          returnType = "char";
          newRetval = "  char retval = ROSE_TRUE;";
        } else {
          log.error("found new simpleType " + field.getType() + ", please edit STMapperGenerator");
          log.fatal("***** EXECUTING System.exit() *****");
          System.exit(1);
        }
      } else if (fieldType.isCollection()) {
        if (fieldType.getComponentType().getSimpleName().equals("String")) {
          returnType =  "SetOfString* ";
        } else {
          returnType = "SetOf" +
            className2Prefix(fieldType.getComponentType().getSimpleName()) +
            className2StepName(fieldType.getComponentType().getSimpleName()) + "* ";
        }
        // For sets, returnType keeps its trailing "* " from the branch above, so the declared
        // local is a pointer like the other reference types.
        newRetval = "  " + returnType + " retval = NULL;";
      } else if (field.getType().isEnum()) {
        returnType = className2Prefix(field.getType().getSimpleName()) +
          className2StepName(field.getType().getSimpleName());
        // For example, ARM class "Ship" and enum type "HullType" give "ARM_Hull_type retval =
        // ARM_Hull_type_unset;". Here the prefix is taken from the enum type name.
        newRetval = "  " + returnType + " retval = "
          + returnType + "_unset;";
      } else if (field.getType().getSimpleName().equals("Text") || field.getType().getSimpleName().equals("Label")) {
        returnType = "STR";
        newRetval = "  STR retval = NULL;";
      } else {
        // Here the star is appended without a trailing space, since the definition line adds its
        // own space after returnType.
        returnType = className2Prefix(field.getType().getSimpleName()) +
          className2StepName(field.getType().getSimpleName()) + "*";
        newRetval = "  " + returnType + " retval = NULL;";
      }

      template.println("/** ");
      template.println(" * map the attribute " + field.getName() + " from AIM to ARM " );
      template.println(" * @param armDataset, the target arm dataset");
      template.println(" * @param aim, the " + className2StepName(aimName) + " entity in AIM to map from ");
      template.println(" * @param arm, the target arm entity");
      template.println(" * @return the mapped attribute as " +
                     returnType);
      template.println(" */");
      // The name is qualified with the mapper class, for example ShipMapper::mapHullFormToArm, so
      // it defines the member declared in the header.
      StringBuffer methodName = new StringBuffer(className + "::map");
      methodName.append(
                        Character.toUpperCase(field.getName().charAt(0)));
      methodName.append(field.getName().substring(1));
      methodName.append("ToArm");
      // The parameter list repeats the header declaration exactly; changing one side without the
      // other leaves a definition that no declaration matches.
      template.println(returnType + " " +
                       methodName.toString() +
                       "( RoseDesign* armDataset, " +
                       className2StepName(aimName) + "* aim, " +
                       className2Prefix( name ) +
                       className2StepName( name ) +
                       "* arm )" +
                       " {");
      template.println("");
      template.println("  if ( Ap216AimToArmMapper::testMode && (msg != NULL) )" );
      template.println("    (*msg) << \"TEST - " + methodName + "\" << endl;" );
      template.println("");
      template.println("  // 5.1.x.y.z ...");
      // The default-value line follows the placeholder comment, so the stub compiles and returns a
      // value before any mapping code is written.
      template.println(newRetval);
      template.println("");
      template.println("  // convert the following line into a DEBUG message showing the mapping result");
      // methodName already holds className:: at this point.
      template.println("  if (msg != NULL) (*msg) << \"WARN - method " + methodName + " not implemented !!!\" << endl;" );
      template.println("");
      template.println("  return( retval );");
      template.println("};");
      template.println("");
    }
    // Closing flushes the buffered PrintWriter; without it the end of the template could be lost.
    template.close();
  }

  /** Convert a field name into the name of the ARM set method: the
   *  steptools name of the field with its first character upper cased.
   *
   *  @param fieldName the field name to convert
   */
  @SuppressWarnings("nls")
  protected String fieldName2MethodName( String fieldName ) {
    // Applies className2StepName and then upper-cases the first character, for example hullForm ->
    // hull_form -> Hull_form; an empty name throws inside className2StepName.
    String stepName = className2StepName( fieldName );
    String retval = Character.toUpperCase(stepName.charAt(0)) +
      stepName.substring(1);
    return retval;
  }

  /** Convert a given javaName (<code>ThisIsAJavaName</code> into a
   *  steptoolsName (<code>this_is_a_java_name</code>). In simpe
   *  words, add <code>_</code> before each uppercase and lower case
   *  each character in that case.
   *
   *  @param className the string to convert.
   */
  protected String className2StepName( String className ) {
    // The first character is copied unchanged, so ShipHull gives Ship_hull and hullForm gives
    // hull_form. An empty string makes substring throw StringIndexOutOfBoundsException.
    StringBuilder retval = new StringBuilder( className.substring(0, 1) );
    for ( int i = 1; i < className.length(); i++ ) {
      char b = className.charAt(i);
      // Only upper-case letters start a new word; digits and underscores are copied as they are,
      // so Axis2Placement gives Axis2_placement. Consecutive capitals each get an underscore, so
      // ABC gives A_b_c.
      if ( Character.isUpperCase(b) ) {
        retval.append("_").append(Character.toLowerCase(b));
      } else {
        retval.append(b);
      }
    }
    return retval.toString();
  }

  /** find out if a class needs an ARM prefix or not. If a class name is
   *  equal AIM to ARM mapped entity it is not prefixed, all others are
   *  prefixed by <code>ARM_</code> capital letters.
   *
   * @param className the name of the class to check
   * @return "" or "ARM_"
   */
  @SuppressWarnings("nls")
  protected String className2Prefix( String className ) {
    // Lower-casing after conversion makes the check ignore the case of the first letter, so
    // LengthMeasure and lengthMeasure both give length_measure.
    String name = className2StepName( className ).toLowerCase();

    String retval = "ARM_";
    // Names in this list get no prefix, so their generated C++ types use the plain step name; any
    // other name, including one the schema does not know, gets ARM_.
    if ( name.equals("area_measure") ||
         name.equals("axis1_placement") ||
         name.equals("axis2_placement_3d") ||
         name.equals("curve") ||
         name.equals("date_and_time") ||
         name.equals("derived_unit") ||
         name.equals("face_based_surface_model") ||
         name.equals("identifier") ||
         name.equals("label") ||
         name.equals("length_measure") ||
         name.equals("mass_measure") ||
         name.equals("named_unit") ||
         name.equals("organization") ||
         name.equals("person") ||
         name.equals("person_and_organization") ||
         name.equals("plane") ||
         name.equals("plane_angle_measure") ||
         name.equals("point") ||
         name.equals("positive_length_measure") ||
         name.equals("ratio_measure") ||
         name.equals("representation") ||
         name.equals("surface") ||
         name.equals("text") ||
         name.equals("unit") ||
         name.equals("vector") ||
         name.equals("volume_measure")
         ) {
      retval = "";
    }

    log.debug("className2Prefix " + className + "/" + name + ": " + retval );
    return retval;
  }

  /** Method identifier included in the generated mapping methods
   *  returns something like
   *  <code>map</code>+<code>{fieldName}</code>+<code>ToArm</code>.
   *  Upper cases the first character of <code>fieldName</code>.
   *
   * @param fieldName the name of the attribute
   */
  @SuppressWarnings("nls")
  protected String fieldName2methodName( String fieldName ) {
    // Builds the same map...ToArm identifier that generateHeader and generateTemplate build
    // inline, for example area gives mapAreaToArm; an empty name throws at charAt.
    StringBuilder methodName = new StringBuilder("map");
    methodName.append(Character.toUpperCase(fieldName.charAt(0)));
    methodName.append(fieldName.substring(1));
    methodName.append("ToArm");
    return methodName.toString();
  }

  /** define the command line for a stand alone executable
   *  @param args places the command line arguments
   */
  @SuppressWarnings("nls")
  public static void main( String[] args ) {

    // init log4j to read an individual config file from CLI,
    // log.config or the jar archive include file
    boolean configured = false;
    // A readable file named by the log4j.config system property is used first; if the property
    // names a missing or unreadable file, the code falls through to the bundled configuration.
    if ( System.getProperty("log4j.config", null) != null ) {
      File config = new File(System.getProperty("log4j.config") );
      if ( config.exists() && config.canRead() ) {
        // configureAndWatch checks the file for changes every 2000 milliseconds, so logging levels
        // can be changed while the generator runs.
        PropertyConfigurator.configureAndWatch( config.getAbsolutePath(), 2000L);
        log.debug("load log4j configuration from " + config.getAbsolutePath() );
        configured = true;
      }
    }
    if ( !configured ) {
      // Next the configuration bundled beside this class on the class path is tried; if that
      // resource is absent, BasicConfigurator logs to the console.
      URL log4jUrl = ClassLoader.getSystemResource("org/bradetia/mapping/generator/cpp/log4j.config");
      if ( log4jUrl != null ) {
        PropertyConfigurator.configure( log4jUrl );
        log.debug("load log4j configuration from " + log4jUrl );
      } else {
        BasicConfigurator.configure();
        log.debug("using BasicConfigurator");
      }
    }

    // build command line argument list
    CmdLine.Opt[] opts1 = {
      new CmdLine.Opt( "schema", 's', CmdLine.OptType.REQ_OPT, CmdLine.ArgType.REQ_ARG, "url of schema file",
               "schema url" ),
      new CmdLine.Opt( "aim", 'i', CmdLine.OptType.REQ_OPT, CmdLine.ArgType.REQ_ARG, "file name of AIM include",
               "AIMw include" ),
      new CmdLine.Opt( "arm", 'r', CmdLine.OptType.REQ_OPT, CmdLine.ArgType.REQ_ARG, "file name of ARM include",
               "ARM include" ),
      new CmdLine.Opt( "map", 'm', CmdLine.OptType.REQ_OPT, CmdLine.ArgType.REQ_ARG, "url mapping file",
               "mapping url" ),
      new CmdLine.Opt( "dir", 'd', CmdLine.OptType.OPT_OPT, CmdLine.ArgType.REQ_ARG, "srcDir",
               "directory to generate srcs to" ),
    };
    CmdLine.OptGroup[] groups = {
      new CmdLine.OptGroup( "Generator options", opts1 ),
    };
    // The last argument is a usage example showing the options the constructor expects, including
    // -d for the output directory.
    CmdLine cmdLine = new CmdLine( "java " +
                                   STMapperGenerator.class.getName(),
                                   args, groups, "generate header files and implementation templates from xsd",
      "usage: "+
      "-d mapper_classes/ "+
      "--arm ship_moulded_forms_arm_schema.h "+
      "--aim ship_moulded_forms_schema.h "+
      "-s file:ship_moulded_forms_arm_schema.xsd "+
      "-m file:map.xml"
      );

    // Construction reads all inputs and may exit or throw before anything is written; start() then
    // writes every file.
    STMapperGenerator gen = new STMapperGenerator( cmdLine );
    gen.start();
  }
}
