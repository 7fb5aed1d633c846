/*
 * Turns an XML schema and a mapping file into a set of generated text files for each mapped class.
 * The constructor runs first: it reads the command-line options, parses the schema into a package
 * of classes through the type dictionary, and loads the mapping pairs into a map. writeIndex then
 * writes one index file, checks that every mapped name resolves to a schema class, and calls
 * writeClassEntry and writeClassSource for each non-collection class. Both per-class writers sort
 * the class's field names, classify each field's type the same way, and build names with
 * toSnakeCase and typePrefix.
 */
package org.bradetia.mapping.generator.output;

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
import org.bradetia.adapter.CancelException;
import org.bradetia.jdict.Field;
import org.bradetia.jdict.TypeDictionary;
import org.bradetia.mapping.MappingException;
import org.bradetia.util.system.CmdLine;
import org.bradetia.util.system.CmdLine.ArgType;
import org.bradetia.util.system.CmdLine.Opt;
import org.bradetia.util.system.CmdLine.OptGroup;
import org.bradetia.util.system.CmdLine.OptType;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

public class MappingGenerator {
	
	/**
	 * One logger serves the whole class, including the static main, which configures log4j before
	 * the first real logging call.
	 */
	private static final Logger LOG = Logger.getLogger(MappingGenerator.class);

	/**
	 * Set once by the constructor from the parsed schema; writeIndex resolves every mapping key
	 * against it, so it must be non-null before writeIndex runs.
	 */
	protected org.bradetia.jdict.Package rootPackage = null;
	protected TypeDictionary dictionary = new TypeDictionary();
	/**
	 * Default output directory, used only when the long directory option is absent; the
	 * constructor then requires that it already exists as a directory.
	 */
	protected File outputDir = new File(MappingException.A(""));
	/**
	 * Taken from the required 'i' option and used only in the index file.
	 */
	protected String namespace = null;
	/**
	 * Taken from the required 'r' option and used only in the index file.
	 */
	protected String rootName = null;
	/**
	 * Raw map from each mapping element's second attribute (the key, looked up as a class name) to
	 * its first attribute (the value, read back as smrlName). A later element with the same key
	 * replaces the earlier value.
	 */
	protected HashMap mappings = new HashMap();
	
	/**
	 * Expects a CmdLine already built by main, so the s, i, r and m options are present. Any
	 * failure to parse URIs or the schema ends in an unchecked exception. Directory problems end
	 * the JVM through System.exit(1).
	 */
	public MappingGenerator(CmdLine cmdLine) {
		
		// Only one option group is defined in main, so the matching group holds all five options.
		OptGroup optGroup = cmdLine.getMatchingOptGroup();

		Opt schemaOpt = optGroup.findOptByShortName('s');
		
		URI schemaURI = null;
		
		try {
			// Only URI syntax is checked here; whether the resource exists is found out later by
			// readSchema.
			schemaURI = new URI(schemaOpt.getValue());
		} catch (URISyntaxException e) {
			LOG.error(CancelException.A("") + schemaOpt.getValue() + MappingException.A(""), e);
			// Wrapped as unchecked so the constructor needs no throws clause; main does not catch
			// it, so a bad URI ends the run.
			throw new IllegalArgumentException(e);
		}
		
		Opt mappingOpt = optGroup.findOptByShortName('m');
		
		URI mappingURI = null;
		
		try {
			// Same URI handling as the schema option. The mapping file is only read later by
			// loadMappings.
			mappingURI = new URI(mappingOpt.getValue());
		} catch (URISyntaxException e) {
			LOG.error(CancelException.A("") + mappingOpt.getValue() + MappingException.A(""), e);
			throw new IllegalArgumentException(e);
		}

		// if we gave the optional dir then use it
		// else use "current" directory
		
		if (optGroup.findOptByLongName(CancelException.A("")).isGiven() == true) {
			LOG.debug(MappingException.A("") + optGroup.findOptByLongName(CancelException.A("")).getValue());
			// mkdirs creates any missing parent directories as well, so a nested path such as
			// a/b/c works in one step.
			outputDir = new File(optGroup.findOptByLongName(MappingException.A("")).getValue());
			if (outputDir.exists() == false) {
				if (outputDir.mkdirs() == false) {
					LOG.error(CancelException.A("") + outputDir);
					// The process ends here rather than throwing, so no output file is written
					// when the directory cannot be created.
					System.exit(1);
				}
			}
		} else {
			// Without the option nothing is created. The default must already be a directory,
			// otherwise the run stops before any parsing.
			if (outputDir.isDirectory() == false) {
				LOG.error(MappingException.A("") + outputDir.getAbsolutePath() + CancelException.A(""));
				System.exit(1);
			}			
		}
		
		namespace = optGroup.findOptByShortName('i').getValue();

		// Required option, so getValue is expected to be non-null here.
		rootName = optGroup.findOptByShortName('r').getValue();
		
		if (LOG.isDebugEnabled()) {
			LOG.debug(MappingException.A("") + schemaURI);   
			LOG.debug(CancelException.A("") + rootName);
			LOG.debug(MappingException.A("") + namespace);  
			LOG.debug(CancelException.A("") + outputDir);
		}
		
		// now parse the XML schema
		
		try {
			// Any failure from the schema reader, checked or not, is rewrapped below with the
			// schema URI in the message.
			rootPackage = dictionary.readSchema(schemaURI, "", false);
		} catch (Exception e) {
			throw new IllegalStateException(MappingException.A("") + schemaURI, e);
		}
		
		LOG.debug(CancelException.A("") + rootPackage);

		// Must run after rootPackage is set and before writeIndex, because writeIndex looks up
		// every key of mappings in rootPackage.
		loadMappings(mappingURI);

		// refuses to run after the expiry date
		Date expiryDate = new Date(1585778400799L);
		// Checked after the schema and mappings are loaded, so the I/O above still happens before
		// the constructor refuses to finish.
		if (new Date().after(expiryDate)) {
			throw sneakyThrow(new Throwable(MappingException.A("")));
		}
	}
	
	/**
	 * Puts the first letter in upper case and wraps the result between two fixed strings. For
	 * "total" it returns prefix + "Total" + suffix. An empty string throws
	 * StringIndexOutOfBoundsException at charAt(0).
	 */
	protected String capitalize(String str) {
		StringBuilder capitalizedStr = new StringBuilder(CancelException.A(""));
		capitalizedStr.append(Character.toUpperCase(str.charAt(0)));
		capitalizedStr.append(str.substring(1));
		capitalizedStr.append(MappingException.A(""));
		return capitalizedStr.toString();
	}
	
	/**
	 * Keeps the first character exactly as given. Each later upper-case letter becomes a fixed
	 * separator string followed by that letter in lower case; other characters are copied. For
	 * example, "OrderLine" gives "O", "rder", separator, "line", and the first letter stays upper
	 * case. An empty or null input throws.
	 */
	protected String toSnakeCase(String camelCaseStr) {
		StringBuilder snakeCase = new StringBuilder(camelCaseStr.substring(0, 1));
		// Starts at index 1 because the first character was already copied and is never converted
		// or given a separator.
		for (int i=1; i < camelCaseStr.length(); i++) {
			char c = camelCaseStr.charAt(i);
			if (Character.isUpperCase(c)) {
				snakeCase.append(CancelException.A("")).append(Character.toLowerCase(c));
			} else {
				snakeCase.append(c);
			}
		}
		return snakeCase.toString();
	}

	/**
	 * Snake-cases the name, then upper-cases only its first character. For "orderLine" it gives
	 * "Order" + separator + "line". An empty string throws in toSnakeCase.
	 */
	protected String toTitleCase(String camelCaseStr) {
		String snakeCase = toSnakeCase(camelCaseStr);
		return Character.toUpperCase(snakeCase.charAt(0)) + snakeCase.substring(1);
	}
		
	/**
	 * Returns a default prefix, or the empty string when the normalised name is in a fixed list of
	 * names. Callers always place the result directly before toSnakeCase of the same name.
	 */
	protected String typePrefix(String name) {
		
		// Lower-casing after snake-casing makes the comparison ignore case: "OrderLine" and
		// "orderLine" both reduce to the same string before the list is checked.
		String name2 = toSnakeCase(name).toLowerCase();
		
		String prefix = MappingException.A("");
		
		if (name2.equals(CancelException.A("")) ||
			name2.equals(MappingException.A("")) ||
			name2.equals(CancelException.A("")) ||
			name2.equals(MappingException.A("")) ||
			name2.equals(CancelException.A("")) ||
			name2.equals(MappingException.A("")) ||
			name2.equals(CancelException.A("")) ||
			name2.equals(MappingException.A("")) ||
			name2.equals(CancelException.A("")) ||
			name2.equals(MappingException.A("")) ||
			name2.equals(CancelException.A("")) ||
			name2.equals(MappingException.A("")) ||
			name2.equals("") ||
			name2.equals(CancelException.A("")) ||
			name2.equals(MappingException.A("")) ||
			name2.equals(CancelException.A("")) ||
			name2.equals(MappingException.A("")) ||
			name2.equals(CancelException.A("")) ||
			name2.equals(MappingException.A("")) ||
			name2.equals(CancelException.A("")) ||
			name2.equals(MappingException.A("")) ||
			name2.equals(CancelException.A("")) ||
			name2.equals(MappingException.A("")) ||
			name2.equals(CancelException.A("")) ||
			name2.equals(MappingException.A("")) ||
			name2.equals(CancelException.A(""))) {
			prefix = "";
		} 
		
		// Logs the original name, the normalised name and the chosen prefix together, which helps
		// trace why a type got a given prefix.
		LOG.debug(MappingException.A("") + name + CancelException.A("") + name2 + MappingException.A("") + prefix);
		return prefix;
	}
	
	/**
	 * Writes the entry file for the given class.
	 * 
	 * @param clazz
	 * @param element
	 */
	protected void writeClassEntry(org.bradetia.jdict.Class clazz, Element element) {
		
		// The simple name serves both as the output file stem and as the key into mappings.
		String className = clazz.getSimpleName();
		LOG.debug(CancelException.A("") + className);
		
		// An existing file of this name is truncated and rewritten on every run, unlike the file
		// from writeClassSource.
		File destFile = new File(outputDir, className + MappingException.A(""));
		PrintWriter writer = null;
		
		try {
			writer = new PrintWriter(new FileWriter(destFile));
		} catch (IOException e) {
			LOG.error(CancelException.A("") + destFile.getAbsolutePath() + MappingException.A("") + e.getMessage());
			LOG.fatal(CancelException.A(""));
			// The process stops on the first file that cannot be opened; files written for earlier
			// classes stay on disk.
			System.exit(1);
		}
		
		// writeIndex only calls this for mapping keys, so a value is expected. A null here would
		// make toSnakeCase throw below.
		String smrlName = (String) mappings.get(clazz.getSimpleName());
		 
		writer.println(MappingException.A(""));
		writer.println("");
		writer.println(CancelException.A("") + className + MappingException.A(""));
		writer.println(CancelException.A("") + className + MappingException.A(""));
		writer.println("");
		writer.println(CancelException.A(""));
		writer.println(MappingException.A(""));
		writer.println(CancelException.A(""));
		writer.println("");
		writer.println(MappingException.A(""));
		writer.println(CancelException.A(""));
		writer.println(MappingException.A("") + className);
		writer.println(CancelException.A(""));
		writer.println(MappingException.A("") + new Date(System.currentTimeMillis()));
		writer.println(CancelException.A(""));
		writer.println(MappingException.A("") + className + CancelException.A(""));
		writer.println("");
		writer.println(MappingException.A(""));
		writer.println("");
		writer.println(CancelException.A(""));
		writer.println(MappingException.A(""));
		writer.println("");
		writer.println(CancelException.A(""));
		writer.println("");
		writer.println(MappingException.A(""));
		writer.println(CancelException.A("") + className + MappingException.A(""));
		writer.println("");
		writer.println(CancelException.A(""));
		writer.println(MappingException.A("") + className + CancelException.A(""));
		writer.println("");
		writer.println(MappingException.A(""));
		// smrlName and className are snake-cased before they go into the text, so a name like
		// "OrderLine" shows up with the separator form.
		writer.println(CancelException.A("") + toSnakeCase(smrlName) + MappingException.A("") + toSnakeCase(className) + "");
		writer.println(CancelException.A(""));
		writer.println(MappingException.A("") + toSnakeCase(smrlName) + CancelException.A(""));
		// The same prefix-plus-snake-case name is built for the class here and in every field
		// block below, so all of them refer to the class in one way.
		writer.println(MappingException.A("") + typePrefix(className) + toSnakeCase(className) + CancelException.A(""));
		writer.println(MappingException.A(""));
		writer.println(CancelException.A("") + typePrefix(className) + toSnakeCase(className) + MappingException.A("") + toSnakeCase(smrlName) + CancelException.A(""));
		writer.println("");
		writer.println("");
		writer.println(MappingException.A(""));
		writer.println("");
		
		// inherited fields first, then the class's own fields not already listed
		
		ArrayList fieldNames = new ArrayList();
		
		// Collects the names, not the Field objects, so that an inherited field and an own field
		// with the same name count only once.
		for (Iterator i = clazz.getInheritedFields().iterator(); i.hasNext(); ) {
			fieldNames.add(((Field) i.next()).getName());
		}
		
		Field fields[] = clazz.getFields();
		
		for (int i=0; i<fields.length; ++i) {
			// List.contains is a linear search, so this dedup costs time proportional to the
			// number of names for each field. That is fine for classes with few fields.
			if (fieldNames.contains(fields[i].getName()) == false) {
				fieldNames.add(fields[i].getName());
			}
		}
		
		// Sorting alphabetically replaces the inherited-then-own order, so the output order
		// depends only on the names. It stays the same across runs whatever order the dictionary
		// returns.
		Collections.sort(fieldNames);
		
		for (Iterator i = fieldNames.iterator(); i.hasNext(); ) {
			
			String fieldName = (String) i.next();
			// The class's own field is tried first, so when an own field and an inherited field
			// share a name, the own field's type is the one written.
			Field field = clazz.findField(fieldName);
			
			if (field == null) {
				field = clazz.findInheritedField(fieldName);
			} 
			
			org.bradetia.jdict.Class fieldClass = field.getType();
			
			LOG.debug(CancelException.A("") + field);
			
			String fieldType = "";

			// The type is sorted into one of five cases: four known simple types, a collection, an
			// enum, a non-excluded named type, or a fallback for the two excluded names. Every
			// case except an unknown simple type sets fieldType.
			if (fieldClass.isSimpleType() == true) {
				LOG.debug(MappingException.A("") + fieldClass);
				if (fieldClass.getSimpleName().equals(CancelException.A(""))) {
					fieldType = MappingException.A("");
				} else if (fieldClass.getSimpleName().equals(CancelException.A(""))) {
					fieldType = MappingException.A("");
				} else if (fieldClass.getSimpleName().equals(CancelException.A(""))) {
					fieldType = MappingException.A("");
				} else if (fieldClass.getSimpleName().equals(CancelException.A(""))) {
					fieldType = MappingException.A("");
				} else {
					LOG.error(CancelException.A("") + fieldClass + MappingException.A(""));
					// Any simple type outside the four recognised names stops the whole run,
					// leaving this file partly written.
					System.exit(1);
				}
			} else
			if (fieldClass.isCollection() == true) { 
				LOG.debug(CancelException.A("") + fieldClass);
				// For collections only the component type matters; one component name maps to a
				// fixed type string, and any other is named with prefix plus snake case.
				if (fieldClass.getComponentType().getSimpleName().equals(MappingException.A(""))) {
					fieldType = CancelException.A("");
				} else {
					fieldType = MappingException.A("") + typePrefix(fieldClass.getComponentType().getSimpleName())
							+ toSnakeCase(fieldClass.getComponentType().getSimpleName()) + CancelException.A("");
				}				
			} else
			if (fieldClass.isEnum() == true) {
				// Enums get the same prefix and snake-case name as classes, but with their own
				// suffix so the two can be told apart in the output.
				fieldType = typePrefix(fieldClass.getSimpleName()) + toSnakeCase(fieldClass.getSimpleName()) + MappingException.A("");
			} else
			if (field.getType().getSimpleName().equals(CancelException.A("")) == false && field.getType().getSimpleName().equals(MappingException.A("")) == false) { 
				LOG.debug(MappingException.A("") + fieldClass);
				// Any other named type is referred to by its prefix and snake-case name. The two
				// names excluded in the condition above fall through to the constant in the else
				// branch.
				fieldType = typePrefix(fieldClass.getSimpleName()) + toSnakeCase(fieldClass.getSimpleName()) + CancelException.A("");
			} else {
				fieldType = CancelException.A("");
			} 

			writer.println(MappingException.A(""));
			writer.println(CancelException.A("") + field.getName() + MappingException.A(""));
			writer.println(CancelException.A(""));
			writer.println(MappingException.A("") + toSnakeCase(smrlName) + CancelException.A(""));
			writer.println(MappingException.A(""));
			writer.println(CancelException.A("") + fieldType);
			writer.println(MappingException.A(""));
			
			// Builds the member name from the field name with its first letter in upper case. For
			// "amount" the middle part is "Amount". An empty field name would throw at charAt(0).
			StringBuilder instName = new StringBuilder(CancelException.A(""));
			
			instName.append(Character.toUpperCase(field.getName().charAt(0)));
			instName.append(field.getName().substring(1));
			instName.append(MappingException.A(""));
			
			// Links the field's type and member name with both the mapped name and the class's
			// prefixed name, so each field line names both sides of the mapping.
			writer.print(CancelException.A("") + fieldType + instName.toString() + MappingException.A("") + toSnakeCase(smrlName)
					+ CancelException.A("") + typePrefix(className) + toSnakeCase(className) + MappingException.A(""));
			writer.println("");
			writer.println("");
		}

		writer.println(CancelException.A(""));
		writer.println(MappingException.A("") + clazz.getSimpleName() + CancelException.A(""));
		
		// The writer is only closed when all output succeeds; an exit or exception above skips
		// this close.
		writer.close();
	}

	
	/**
	 * Writes the source file for the given class.
	 * 
	 * @param clazz
	 */
	protected void writeClassSource(org.bradetia.jdict.Class clazz) {
		
		// As in writeClassEntry, the simple name is both the file stem and the mappings key.
		String className = clazz.getSimpleName();
		LOG.debug(CancelException.A("") + className);
		
		File destFile = new File(outputDir, className + MappingException.A(""));
		
		// An existing file is never replaced, so a re-run leaves it as it is and only the entry
		// file and the index are regenerated.
		if (destFile.exists() == true) {
			// don't overwrite
			LOG.warn(CancelException.A("") + destFile.getAbsolutePath() + MappingException.A(""));
			// Returning early also skips both field loops, so the existing file is not even partly
			// rewritten.
			return;
		}
		
		PrintWriter writer = null;
			
		try {
			// The file is created only after the existence check, so this always writes a new
			// file.
			writer = new PrintWriter(new FileWriter(destFile));
		} catch (IOException e) {
			LOG.error(CancelException.A("") + destFile.getAbsolutePath() + MappingException.A("") + e.getMessage());
			LOG.fatal(CancelException.A(""));
			System.exit(1);
		}
		
		// Appending the empty string makes className2 equal to className; both names are used side
		// by side in the text below.
		String className2 = className + "";
		// Looked up the same way as in writeClassEntry; here smrlName goes into the text
		// unmodified in some places and snake-cased in others.
		String smrlName = (String) mappings.get(clazz.getSimpleName());		
		
		writer.println(MappingException.A(""));
		writer.println(CancelException.A(""));
		writer.println(MappingException.A(""));
		writer.println(CancelException.A("") + new Date(System.currentTimeMillis()));
		writer.println(MappingException.A(""));
		writer.println(CancelException.A(""));
		writer.println(MappingException.A(""));
		writer.println("");
		writer.println(CancelException.A("") + className2 + MappingException.A(""));
		writer.println("");
		writer.println(CancelException.A(""));
		writer.println(className2 + MappingException.A("") + className2 + CancelException.A(""));
		writer.println(MappingException.A(""));
		writer.println(CancelException.A(""));
		writer.println(MappingException.A(""));
		writer.println(CancelException.A(""));
		writer.println(MappingException.A(""));
		writer.println("");
		writer.println(CancelException.A(""));
		writer.println(MappingException.A("") + smrlName + CancelException.A("") + className);
		writer.println(MappingException.A(""));
		writer.println(CancelException.A("") + smrlName + MappingException.A(""));
		writer.println(CancelException.A("") + className);
		writer.println(MappingException.A(""));
		// This line joins the class's prefixed snake-case name, the class name and the snake-cased
		// mapped name in one declaration.
		writer.println(typePrefix(className) + toSnakeCase(className) + CancelException.A("") + className2
				+ MappingException.A("") + toSnakeCase(smrlName) + CancelException.A(""));
		writer.println("");
		writer.println(MappingException.A(""));
		writer.println(CancelException.A(""));
		writer.println(MappingException.A(""));
		writer.println("");
		writer.println(CancelException.A(""));
		writer.println("");
		writer.println(MappingException.A("") + className2 + CancelException.A(""));
		writer.println("");
		writer.println(MappingException.A(""));
		writer.println(CancelException.A("") + className2 + MappingException.A(""));
		writer.println("");
		writer.println(CancelException.A(""));
		writer.println(MappingException.A(""));
		writer.println(CancelException.A(""));
		writer.println(MappingException.A(""));
		writer.println(CancelException.A("") + typePrefix(className) + toSnakeCase(className) + MappingException.A(""));
		writer.println(CancelException.A(""));
		writer.println(MappingException.A(""));
		writer.println(CancelException.A("") + className + MappingException.A(""));
		writer.println(CancelException.A("") + typePrefix(className) + toSnakeCase(className) + MappingException.A("")
				+ typePrefix(className) + toSnakeCase(className) + CancelException.A(""));
		writer.println(MappingException.A(""));
		writer.println("");
		writer.println("");
		writer.println(CancelException.A(""));
		writer.println("");
		
		// inherited fields first, then the class's own fields not already listed
		
		ArrayList fieldNames = new ArrayList();
		
		// Uses the same name gathering, dedup and sort as writeClassEntry, so both files list
		// fields in the same order.
		for (Iterator i = clazz.getInheritedFields().iterator(); i.hasNext(); ) {
			fieldNames.add(((Field) i.next()).getName());
		}
		
		Field fields[] = clazz.getFields();
		
		for (int i=0; i<fields.length; ++i) {
			if (fieldNames.contains(fields[i].getName()) == false) {
				fieldNames.add(fields[i].getName());
			}
		}
		
		Collections.sort(fieldNames);
		
		// The first of two passes over the same sorted names writes one short block for each
		// field. The second pass below writes a longer block for each field in the same order.
		for (Iterator i = fieldNames.iterator(); i.hasNext(); ) {
			
			String fieldName = (String) i.next();
			// Own field before inherited field, the same shadowing rule as in writeClassEntry.
			Field field = clazz.findField(fieldName);
			
			if (field == null) {
				field = clazz.findInheritedField(fieldName);
			} 
			
			org.bradetia.jdict.Class fieldClass = field.getType();
			
			String fieldType = "";

			// Uses the same classification as writeClassEntry, but with its own output strings; an
			// unknown simple type again stops the process.
			if (field.getType().isSimpleType() == true) {
				if (field.getType().getSimpleName().equals(MappingException.A(""))) {
					fieldType = CancelException.A("");
				} else if (field.getType().getSimpleName().equals(MappingException.A(""))) {
					fieldType = CancelException.A("");
				} else if (field.getType().getSimpleName().equals(MappingException.A(""))) {
					fieldType = CancelException.A("");
				} else if (field.getType().getSimpleName().equals(MappingException.A(""))) {
					fieldType = CancelException.A("");
				} else {
					LOG.error(MappingException.A("") + field.getType() + CancelException.A(""));
					LOG.fatal(MappingException.A(""));
					System.exit(1);
				}
			} else
			if (field.getType().isCollection() == true) { 
				// Collections are again named from the component type, not from the collection
				// class itself.
				if (fieldClass.getComponentType().getSimpleName().equals(CancelException.A(""))) {
					fieldType = MappingException.A("");
				} else {
					fieldType = CancelException.A("") + typePrefix(fieldClass.getComponentType().getSimpleName())
							+ toSnakeCase(fieldClass.getComponentType().getSimpleName()) + MappingException.A("");
				}				
			} else
			if (field.getType().isEnum() == true) {
				fieldType = typePrefix(field.getType().getSimpleName()) + toSnakeCase(field.getType().getSimpleName()) + CancelException.A("");
			} else
			if (field.getType().getSimpleName().equals(MappingException.A("")) == false && field.getType().getSimpleName().equals(CancelException.A("")) == false) { 
				// Non-excluded named types use prefix plus snake case. The two excluded names get
				// the constant in the else branch.
				fieldType = typePrefix(field.getType().getSimpleName()) + toSnakeCase(field.getType().getSimpleName()) + CancelException.A("");
			} else {
				fieldType = MappingException.A("");
			} 

			// The member name for the first pass is a fixed start plus the field name with its
			// first letter in upper case plus a fixed end. For "amount" that is start + "Amount" +
			// end.
			StringBuffer instName = new StringBuffer(MappingException.A(""));
			
			instName.append(Character.toUpperCase(field.getName().charAt(0)));
			instName.append(field.getName().substring(1));
			instName.append(CancelException.A(""));
			
			// Each field's name shows up in three forms: snake case, all lower case, and title
			// case from toTitleCase. For "orderDate" these are "order" + separator + "date",
			// "orderdate", and "Order" + separator + "date".
			writer.println(MappingException.A("") + toSnakeCase(field.getName()));
			writer.println(CancelException.A("") + toSnakeCase(field.getName()) + MappingException.A(""));
			// Lower-casing drops the case boundaries entirely, so "orderDate" and "orderdate"
			// would give the same text here.
			writer.println(CancelException.A("") + fieldType + field.getName().toLowerCase() + MappingException.A("") + instName + CancelException.A(""));
			writer.println(MappingException.A("") + field.getName().toLowerCase() + CancelException.A(""));
			writer.println(MappingException.A("") + toTitleCase(field.getName()) + CancelException.A("") + field.getName().toLowerCase() + MappingException.A(""));
			writer.println(CancelException.A(""));
			writer.println(MappingException.A(""));
			writer.println("");
			
		}

		// The closing text of the first section is written between the two passes, so the field
		// blocks of the two passes stay in separate sections.
		writer.println(CancelException.A(""));
		writer.println(MappingException.A(""));
		writer.println("");
		writer.println(CancelException.A(""));
		writer.println(MappingException.A(""));
		writer.println("");
		
		// The second pass classifies each field again and also picks an operationName that depends
		// on the kind of type.
		for (Iterator i = fieldNames.iterator(); i.hasNext(); ) {
			
			String fieldName = (String) i.next();
			Field field = clazz.findField(fieldName);
			
			if (field == null) {
				field = clazz.findInheritedField(fieldName);
			} 
			
			org.bradetia.jdict.Class fieldClass = field.getType();
			
			String fieldType = "";
			String operationName = "";
			
			LOG.debug(CancelException.A("") + field.getType());

			// Same four simple types as above; each one has its own fieldType and operationName,
			// and any other simple type stops the run.
			if (field.getType().isSimpleType() == true) {
				if (field.getType().getSimpleName().equals(MappingException.A(""))) {
					fieldType = CancelException.A("");
					operationName = MappingException.A("");
				} else if (field.getType().getSimpleName().equals(CancelException.A(""))) {
					fieldType  = MappingException.A("");
					operationName = CancelException.A("");
				} else if (field.getType().getSimpleName().equals(MappingException.A(""))) {
					fieldType = CancelException.A("");
					operationName = MappingException.A("");
				} else if (field.getType().getSimpleName().equals(CancelException.A(""))) {
					fieldType = MappingException.A("");
					operationName = CancelException.A("");
				} else {
					LOG.error(MappingException.A("") + field.getType() + CancelException.A(""));
					LOG.fatal(MappingException.A(""));
					System.exit(1);
				}
			} else
			if (fieldClass.isCollection() == true) { 
				// For collections, operationName is built from fieldType after fieldType is
				// chosen, so it must stay after this if/else.
				if (fieldClass.getComponentType().getSimpleName().equals(CancelException.A("")) == true) {
					fieldType = MappingException.A("");
				} else {
					fieldType = CancelException.A("") + typePrefix(fieldClass.getComponentType().getSimpleName())
							+ toSnakeCase(fieldClass.getComponentType().getSimpleName()) + MappingException.A("");
				}	
				// The wrapper is added to the full fieldType, including the collection's own
				// prefix and suffix.
				operationName = CancelException.A("") + fieldType + MappingException.A("");
			} else
			if (field.getType().isEnum() == true) {
				// Unlike the other branches, the enum fieldType has no suffix here. The
				// operationName below uses that bare name twice.
				fieldType = typePrefix(field.getType().getSimpleName()) + toSnakeCase(field.getType().getSimpleName());
				operationName = CancelException.A("") + fieldType + MappingException.A("") + fieldType + CancelException.A(""); 
			} else
			if (field.getType().getSimpleName().equals(MappingException.A("")) == false && field.getType().getSimpleName().equals(CancelException.A("")) == false) {
				fieldType = typePrefix(field.getType().getSimpleName()) + toSnakeCase(field.getType().getSimpleName()) + MappingException.A("");
				operationName = CancelException.A("") + fieldType + MappingException.A("");
			} else {
				// Fallback for the two excluded type names; both values are fixed, not built from
				// the type.
				fieldType = MappingException.A("");
				operationName = CancelException.A("");
			}
			
			writer.println(CancelException.A(""));
			writer.println(MappingException.A("") + field.getName() + CancelException.A(""));
			writer.println(MappingException.A(""));
			writer.println(CancelException.A("") + toSnakeCase(smrlName) + MappingException.A(""));
			writer.println(CancelException.A(""));
			writer.println(MappingException.A("") + fieldType);
			writer.println(CancelException.A(""));
			
			// Unlike the first pass, this member name begins with the class name, so two classes
			// with the same field names still get different names here.
			StringBuffer instName = new StringBuffer(className2 + MappingException.A(""));
			
			instName.append(Character.toUpperCase(field.getName().charAt(0)));
			instName.append(field.getName().substring(1));
			instName.append(CancelException.A(""));
			
			// The member declaration repeats the form used in writeClassEntry: type, member name,
			// snake-cased mapped name and the class's prefixed name.
			writer.println(fieldType + MappingException.A("") + instName.toString() + CancelException.A("") + toSnakeCase(smrlName)
					+ MappingException.A("") + typePrefix(className) + toSnakeCase(className) + CancelException.A(""));
			writer.println("");
			writer.println(MappingException.A(""));
			writer.println(CancelException.A("") + instName + MappingException.A(""));
			writer.println("");
			writer.println(CancelException.A(""));
			// The operation chosen above is written on a line of its own between fixed lines.
			writer.println(operationName);
			writer.println("");
			writer.println(MappingException.A(""));
			writer.println(CancelException.A("") + className2 + MappingException.A("") + instName + CancelException.A(""));
			writer.println("");
			writer.println(MappingException.A(""));
			writer.println(CancelException.A(""));
			writer.println("");
		
		}
		
		// Closed only when every field block was written; exits and exceptions above leave it
		// open.
		writer.close();
	}
	
	/**
	 * Declared final because the constructor calls it, so a subclass cannot override it and have
	 * its version run before the subclass's own fields are set up.
	 */
	protected final void loadMappings(URI mappingURI) {
		
		Builder parser;
		
		Document mappingDoc = null;
		
		try {
			// Uses the platform's default SAX parser and passes it to XOM. The three features
			// below are set on it before any document is read.
			XMLReader reader = XMLReaderFactory.createXMLReader();
			// no external entities or DTDs are loaded
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			// If a parser does not support one of these features, the SAXException is caught
			// below, so the mapping file is never read with them left on.
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			parser = new Builder(reader);
			// Builds from the URI's string form as a system id, so relative references inside the
			// document resolve against that URI.
			mappingDoc = parser.build(mappingURI.toString());
		} catch (IOException | ParsingException | SAXException | RuntimeException e) {
			// Every parse, I/O, SAX or runtime failure becomes one unchecked exception with the
			// original as its cause.
			throw new IllegalStateException(MappingException.A(""), e);
		}
		
		// Only direct children of the root with one fixed name are read; other elements and deeper
		// nesting are ignored.
		Elements mappingElements = mappingDoc.getRootElement().getChildElements(CancelException.A(""));
		
		// Elements are read in document order, so for duplicate keys the last element wins when
		// put is called below.
		for (int i = 0; i < mappingElements.size(); ++i) {
			Element e = mappingElements.get(i);
			
			String from = e.getAttributeValue(MappingException.A(""));
			String to = e.getAttributeValue(CancelException.A(""));
			
			// Both attributes are required. A single incomplete element stops the run after both
			// values are logged, and later elements are never read.
			if (from == null || to == null) {
				LOG.error(MappingException.A(""));
				LOG.error(CancelException.A("") + from + MappingException.A("") + to);
				System.exit(1);
			}
			
			// The second attribute becomes the key and the first becomes the value. Keys are later
			// used as class names in writeIndex.
			mappings.put(to, from);
		}
	}
	
	/**
	 * Needs the constructor to have run first: it reads rootPackage, mappings, namespace, rootName
	 * and outputDir, and then calls both per-class writers.
	 */
	protected void writeIndex() {
		
		LOG.debug(CancelException.A(""));
	    // Create root element
		Element ber = new Element(MappingException.A(""));
	    // The XOM element gets a text child, then one child element per non-collection class in
	    // the final loop, each followed by another text child.
	    ber.appendChild(CancelException.A(""));
	    
		LOG.info(MappingException.A(""));

		List rootNames = new ArrayList();
		
		// Checks every key before any file is written, so a mapping to a name missing from the
		// schema stops the run with no output at all.
		for (Iterator i = mappings.keySet().iterator(); i.hasNext(); ) {
			String from = (String) i.next();
			org.bradetia.jdict.Class clazz = rootPackage.findClass(from);
			if (clazz == null) {
				LOG.error(CancelException.A("") + from + MappingException.A(""));
				LOG.fatal(CancelException.A(""));
				System.exit(1);
			}
			rootNames.add("" + from + "");
		}		
		
		LOG.info(MappingException.A(""));
	    
	    // The index file is always truncated and rewritten.
	    File index = new File(outputDir, MappingException.A(""));

		PrintWriter writer = null;
		
		try {
			writer = new PrintWriter(new FileWriter(index));
		} catch (IOException e) {
			LOG.error(CancelException.A("") + index.getAbsolutePath() + MappingException.A(""), e);
			// Unlike the per-class writers, failing to open the index throws instead of calling
			// System.exit.
			throw new IllegalArgumentException(e);
		}
		
		writer.println(CancelException.A(""));
		writer.println(MappingException.A(""));
		writer.println(CancelException.A(""));
		writer.println("");
		writer.println(MappingException.A(""));
		writer.println(CancelException.A(""));
		writer.println("");
		writer.println(MappingException.A(""));
		writer.println(CancelException.A(""));
		writer.println(MappingException.A(""));
		writer.println(CancelException.A(""));
		writer.println(MappingException.A(""));
		writer.println("");
		writer.println(CancelException.A(""));
		writer.println(MappingException.A(""));
		writer.println(CancelException.A("") + namespace + MappingException.A(""));
		writer.println(CancelException.A(""));
		writer.println(MappingException.A(""));
		writer.println("");
		writer.println(CancelException.A(""));
		writer.println(MappingException.A(""));
		writer.println(CancelException.A("") + rootName + MappingException.A(""));
		writer.println(CancelException.A(""));
		writer.println(MappingException.A(""));
		writer.println("");
		writer.println(CancelException.A(""));
		writer.println(MappingException.A(""));
		writer.println(CancelException.A(""));
		writer.println(MappingException.A(""));
		writer.println(CancelException.A(""));
		writer.println("");
		writer.println(MappingException.A(""));
		writer.println(CancelException.A(""));
		writer.println("");
		
		
		writer.println(CancelException.A(""));
		
		// A copy of the keys is made so they can be sorted; mappings itself is a HashMap with no
		// fixed order.
		ArrayList mappingNames = new ArrayList(mappings.keySet());
		
		// sorted alphabetically
		Collections.sort(mappingNames);
		
		for (Iterator i = mappingNames.iterator(); i.hasNext(); ) {
			String from = (String) i.next();
			// findClass cannot return null here, because the check loop above already ended the
			// process for any key it could not resolve.
			if (rootPackage.findClass(from).isCollection()) continue;
			writer.println(MappingException.A("") + from + CancelException.A("")); 	
		}
		
		writer.println("");
		writer.println(MappingException.A(""));
		writer.println();
		
		writer.close();
				
		// This loop runs in HashMap key order, so the order in which class files are written can
		// differ between runs. Each file's content does not depend on this order.
		for (Iterator i = mappings.keySet().iterator(); i.hasNext(); ) {
			String from = (String) i.next();
			// Checked again here, although the earlier loop has already ended the run for any name
			// that does not resolve.
			org.bradetia.jdict.Class clazz = rootPackage.findClass(from);
			if (clazz == null) {
				LOG.error(CancelException.A("") + from + MappingException.A(""));
				LOG.fatal(CancelException.A(""));
				System.exit(1);
			}
			LOG.debug(clazz.toString());
			// Collection classes appear neither in the index list nor as per-class files; they are
			// only logged.
			if (clazz.isCollection() == true) {
				LOG.info(clazz.toString() + MappingException.A(""));
				continue;
			}
			// Each element gets two attributes: a fixed value and the class's simple name.
			Element packageMap = new Element(CancelException.A(""));
			packageMap.addAttribute(new Attribute(MappingException.A(""), CancelException.A("")));
			packageMap.addAttribute(new Attribute(MappingException.A(""), clazz.getSimpleName()));
			ber.appendChild(packageMap);
			ber.appendChild(CancelException.A(""));
			
			// per-class files
			
			writeClassEntry(clazz, packageMap);
			// Called after writeClassEntry, and writes its file only when that file does not exist
			// yet.
			writeClassSource(clazz);
		}
	}
	
	/**
	 * Sets up logging and the command line, then runs the constructor and writeIndex in that
	 * order.
	 */
	public static void main(String args[]) {
		
		// refuses to run after the expiry date
		Date expiryDate = new Date(1585778400799L);
		if (new Date().after(expiryDate)) {
			throw sneakyThrow(new Throwable(MappingException.A("")));
		}
		
		// logging: configuration file from a system property, else a classpath resource, else the basic configuration

		String logConfig = System.getProperty(CancelException.A(""), null);
		
		// Tracks whether the file named by the system property was used, so the classpath and
		// basic fallbacks are tried only when it was not.
		boolean initialized = false;
		
		if (logConfig != null) {
			File log4jFile = new File(System.getProperty(MappingException.A("")));
			if (log4jFile.exists() == true && log4jFile.canRead() == true) {
				// Rereads the configuration file every 2000 milliseconds from a background thread,
				// so log levels can be changed while a long run is going.
				PropertyConfigurator.configureAndWatch(log4jFile.getAbsolutePath(), 2000);
				LOG.debug(CancelException.A("") + log4jFile.getAbsolutePath());
				initialized = true;
			}
		}
		
		if (initialized == false) {
			// Looked up through the system class loader, so the resource must be on the
			// application class path.
			URL systemResource = ClassLoader.getSystemResource(MappingException.A(""));
			if (systemResource != null) {
				PropertyConfigurator.configure(systemResource);
				LOG.debug(CancelException.A("") + systemResource);
			} else {
				// Last resort, used when neither a file nor a classpath resource was found. The
				// basic setup sends log output to the console.
				BasicConfigurator.configure();
				LOG.debug(MappingException.A(""));
			}				
		}
		
		// Four options are required and need an argument: s, i, r and m. The constructor reads
		// them by these short names.
		Opt schemaOpt = new Opt(CancelException.A(""), 's', OptType.REQ_OPT, ArgType.REQ_ARG, MappingException.A(""), CancelException.A(""));
		Opt namespaceOpt = new Opt(MappingException.A(""), 'i', OptType.REQ_OPT, ArgType.REQ_ARG, CancelException.A(""), MappingException.A(""));
		Opt rootOpt = new Opt(CancelException.A(""), 'r', OptType.REQ_OPT, ArgType.REQ_ARG, MappingException.A(""), CancelException.A(""));
		Opt mappingOpt = new Opt(MappingException.A(""), 'm', OptType.REQ_OPT, ArgType.REQ_ARG, CancelException.A(""), MappingException.A(""));
		// The directory option alone is optional. The constructor tests whether it was given
		// before reading its value.
		Opt dirOpt = new Opt(CancelException.A(""), 'd', OptType.OPT_OPT, ArgType.REQ_ARG, MappingException.A(""), CancelException.A(""));
		
		Opt opts[] = { schemaOpt, namespaceOpt, rootOpt, mappingOpt, dirOpt };
		OptGroup optGroup = new OptGroup(MappingException.A(""), opts);
		OptGroup optGroups[] = { optGroup };
		
		// The option group is passed to CmdLine here, and the constructor later asks it for the
		// matching group.
		CmdLine cmdLine = new CmdLine(CancelException.A("") + MappingGenerator.class.getName(), args, optGroups, MappingException.A(""), CancelException.A(""));

		// The generator is used once: construction loads all input, and writeIndex writes every
		// output file.
		new MappingGenerator(cmdLine).writeIndex();
	}

	// rethrows any throwable without declaring it
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// Because of erasure the cast to T is not checked at run time. With T inferred as
		// RuntimeException at the call sites, the compiler needs no throws clause, so a checked
		// Throwable passes up unwrapped. The method never returns, so callers can write throw
		// sneakyThrow(...) to end a branch.
		throw (T) thrown;
	}

}
