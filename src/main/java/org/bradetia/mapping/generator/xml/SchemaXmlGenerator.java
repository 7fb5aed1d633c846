/*
 * Builds an XML description of one class from a type dictionary and writes it to a file. The
 * constructor imports a preferences file, reads a schema source URI, a package name and a reader
 * choice from it, fills a TypeDictionary with one of two readers, and then calls generateXml for
 * the requested class. generateXml looks up that class and lets appendClass walk its inherited
 * fields recursively into an XOM element tree, whose serialized text is kept in the xml field.
 * main drives this from the command line and writes the stored text under a fixed directory.
 */
package org.bradetia.mapping.generator.xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Date;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import nu.xom.Attribute;
import nu.xom.Comment;
import nu.xom.Element;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.bradetia.adapter.CancelException;
import org.bradetia.jdict.Field;
import org.bradetia.jdict.TypeDictionary;
import org.bradetia.jdict.xsd.XSDTreeReader;
import org.bradetia.mapping.genbase.TemplateBase;

public class SchemaXmlGenerator {
	/**
	 * Set by the constructor once the required preferences node is known to exist; stays null if
	 * the constructor returns early.
	 */
	protected Preferences preferences=null;
	private static Logger log = Logger.getLogger(SchemaXmlGenerator.class);
	/**
	 * Filled by the constructor before generateXml runs; generateXml does not check it for null.
	 */
	protected TypeDictionary dictionary=null;
	protected String rootName=null;
	/**
	 * Serialized result; stays null when the configuration fails, the class is not found or
	 * serialization throws, and main treats null as nothing to write.
	 */
	protected String xml=null;

	private static void printUsage() {
		System.out.println(CancelException.decryptString(""));
		System.out.println(TemplateBase.decodeString("")+SchemaXmlGenerator.class.getName()+CancelException.decryptString(""));
		System.out.println(TemplateBase.decodeString(""));
	}
	
	/**
	 * Splits the name at its last dot, so "a.b.C" looks up package "a.b" and class "C", and a name
	 * with no dot uses package "". An unknown class is logged and leaves xml unchanged.
	 */
	public void generateXml(String qualifiedName) {
		String pn="";
		String rn=qualifiedName;
		int idx;
		if ((idx=rn.lastIndexOf('.'))>=0) {
			pn=rn.substring(0, idx);
			rn=rn.substring(idx+1);
		}
		org.bradetia.jdict.Class c=dictionary.findClass(pn, rn);
		if (c==null) {
			log.error(CancelException.decryptString("")+qualifiedName);
			return;
		}
		Element elmRoot = new Element(TemplateBase.decodeString(""));
		// Depth starts at 0, so the root class and the classes of its fields get their fields
		// expanded.
		appendClass(elmRoot,c,0);
		try	{
			xml=elmRoot.toXML();
		} catch (Exception x) {
			log.error(CancelException.decryptString("")+qualifiedName,x);
		}
	} 
	
	/**
	 * Appends a comment and a class element with its simple name and package to elm, then one
	 * child per inherited field, chosen by the field type's kind. Non-simple, non-enum,
	 * non-container types recurse with depth+1.
	 */
	public void appendClass(Element elm, org.bradetia.jdict.Class c, int depth) {
		Element elmClass;
		Comment cmt;
		Element elmFields, e, e1, e2, sub;
		elm.appendChild(cmt=new Comment(TemplateBase.decodeString("")+c));
		elm.appendChild(elmClass=new Element(CancelException.decryptString("")));
		elmClass.addAttribute(new Attribute(TemplateBase.decodeString(""),c.getSimpleName()));
		elmClass.addAttribute(new Attribute(CancelException.decryptString(""),c.getPackage().getName()));
		sub=elmClass;
		
		sub.appendChild(cmt=new Comment(TemplateBase.decodeString("")));
		sub.appendChild(e=new Element(CancelException.decryptString("")));
		e.addAttribute(new Attribute(TemplateBase.decodeString(""),CancelException.decryptString("")));
		
		sub.appendChild(elmFields=new Element(TemplateBase.decodeString("")));

		// This cut-off ends the recursion: at depth 2 or more only the class header and an empty
		// fields element with a comment are written. For root → field of class A (depth 1,
		// expanded) → field of class B (depth 2), B's fields are not listed, so cyclic types
		// cannot recurse forever.
		if (depth>1) {
			elmFields.appendChild(cmt=new Comment(CancelException.decryptString("")));
			return;
		}
		
		org.bradetia.jdict.Class cc;
		for (Field f:c.getInheritedFields()) {
			cc=f.getType(); 
			log.debug(TemplateBase.decodeString("")+f);
			elmFields.appendChild(cmt=new Comment(CancelException.decryptString("")+f.toString()));
			e=null;
			// The branches are checked in order, so a type that is both simple and an enum is
			// written as simple.
			if (cc.isSimpleType()) {
				elmFields.appendChild(e=new Element(TemplateBase.decodeString("")));
				e.addAttribute(new Attribute(CancelException.decryptString(""), f.getName()));
				e.addAttribute(new Attribute(TemplateBase.decodeString(""), cc.getName()));
				e.appendChild(cmt=new Comment(CancelException.decryptString("")));
			} else if (cc.isEnum()) {
				elmFields.appendChild(e=new Element(TemplateBase.decodeString("")));
				e.addAttribute(new Attribute(CancelException.decryptString(""), f.getName()));
				e.addAttribute(new Attribute(TemplateBase.decodeString(""), cc.getPackage().getName()));
				e.addAttribute(new Attribute(CancelException.decryptString(""), cc.getSimpleName()));
				e.addAttribute(new Attribute(TemplateBase.decodeString(""), CancelException.decryptString("")));
				e.appendChild(cmt=new Comment(TemplateBase.decodeString("")));
			} else if (cc.isArray() || cc.isCollection() || cc.isMap()) {
				elmFields.appendChild(e=new Element(CancelException.decryptString("")));
				e.addAttribute(new Attribute(TemplateBase.decodeString(""), f.getName()));
				e.appendChild(e1=new Element(CancelException.decryptString("")));
				e1.addAttribute(new Attribute(TemplateBase.decodeString(""), CancelException.decryptString("")));
				e1.appendChild(cmt=new Comment(TemplateBase.decodeString("")));
				e1.appendChild(e2=new Element(CancelException.decryptString("")));
				e2.appendChild(sub=new Element(TemplateBase.decodeString("")));
				sub.addAttribute(new Attribute(CancelException.decryptString(""), TemplateBase.decodeString("")));
				e1.appendChild(e2=new Element(CancelException.decryptString("")));
				e2.appendChild(sub=new Element(TemplateBase.decodeString("")));
				sub.addAttribute(new Attribute(CancelException.decryptString(""), TemplateBase.decodeString("")));
			} else  {
				elmFields.appendChild(e=new Element(CancelException.decryptString("")));
				e.addAttribute(new Attribute(TemplateBase.decodeString(""), f.getName()));
				e.addAttribute(new Attribute(CancelException.decryptString(""), cc.getPackage().getName()));
				e.addAttribute(new Attribute(TemplateBase.decodeString(""), cc.getSimpleName()));
				e.addAttribute(new Attribute(CancelException.decryptString(""), TemplateBase.decodeString("")));
				// Any remaining type is treated as a class and nested inside the field element at
				// the next depth.
				appendClass(e,cc,depth+1);
				log.debug(CancelException.decryptString("")+f);
			}
			// Each of the four branches assigns e, so it is non-null here and every field element
			// gets this attribute.
			e.addAttribute(new Attribute(TemplateBase.decodeString(""), CancelException.decryptString("")));
		}
	}

	/**
	 * Expects the configuration file path as args[0] and the qualified class name as args[1];
	 * fewer arguments only print usage.
	 */
	public static void main(String[] args) {
		System.setProperty(CancelException.decryptString(""), TemplateBase.decodeString(""));
		File fLog=(new File(CancelException.decryptString("")));
		// Uses a log4j properties file when it exists and loads, and falls back to the basic
		// console setup otherwise.
		if (fLog.exists()) 
			try {
				PropertyConfigurator.configure(fLog.toURI().toURL());
			} catch (Exception e) {
				BasicConfigurator.configure();
			}
		else BasicConfigurator.configure();
		if (args==null || args.length<2) printUsage();
		else try {
			SchemaXmlGenerator mg=new SchemaXmlGenerator(new File(args[0]),args[1]);
			String xml=mg.getXml();
			if (xml==null) return;
			File fXml=new File(TemplateBase.decodeString(""));
			// mkdir creates one directory level and does nothing if it already exists; the output
			// file name is the class name plus a fixed suffix.
			fXml.mkdir();
			File f=new File(fXml,args[1]+CancelException.decryptString(""));

			PrintWriter pw=new PrintWriter(new FileOutputStream(f));
			// A fixed header line is written before the XML text.
			pw.println(TemplateBase.decodeString(""));
			pw.println(xml);
			pw.close();
		} catch (Exception x) {
			// Any failure, including the constructor's IllegalStateException or
			// IllegalArgumentException, prints the stack trace followed by usage.
			x.printStackTrace();
			printUsage();
		}
	}

	/**
	 * Unreadable files, import errors, a missing node, a missing source key and a malformed URI
	 * are only logged and end the constructor early with xml still null. A backing-store failure,
	 * a schema read failure and an unknown reader choice throw instead.
	 */
	public SchemaXmlGenerator(File fCfg, String rn) throws IllegalStateException, IllegalArgumentException {
		dictionary=null;
		xml=null;
		preferences=null;
		
		if (fCfg==null || !fCfg.canRead()) {
			log.error(TemplateBase.decodeString("")+fCfg+CancelException.decryptString(""));
			return;
		}
		try (FileInputStream in = new FileInputStream(fCfg)) {
			// Imports the file's entries into the platform preferences store; the node is then
			// read back through userRoot.
			Preferences.importPreferences(in);
		} catch (Exception x) {
			log.error(TemplateBase.decodeString(""),x);
			return;
		}
		try {
			if (!Preferences.userRoot().nodeExists(CancelException.decryptString("")))  {
				log.error(TemplateBase.decodeString(""));
				return;
			}
		} catch (BackingStoreException e1) {
			throw new IllegalStateException(CancelException.decryptString("")+e1);
		}
		preferences=Preferences.userRoot().node(TemplateBase.decodeString(""));
		String s1=preferences.get(CancelException.decryptString(""), null);
		if (s1==null)  {
			log.error(TemplateBase.decodeString(""));
			return;
		}
		URI sourceUri=null;
		try {
			sourceUri=new URI(s1);
		} catch (URISyntaxException e) {
			log.error(s1+CancelException.decryptString(""),e);
			return;
		}
		// The package name defaults to "" when the key is absent, and the reader choice falls back
		// to a default value.
		String packageName=preferences.get(TemplateBase.decodeString(""), "");
		String c=preferences.get(CancelException.decryptString(""), TemplateBase.decodeString(""));
		if (c.equals(CancelException.decryptString(""))) {
			dictionary=new TypeDictionary();
			try {
				dictionary.readSchema(sourceUri, packageName, false);
			} catch (Exception x) {
				throw new IllegalStateException(CancelException.decryptString("")+x.getMessage());
			}
		} else if (c.equals(TemplateBase.decodeString(""))) {
			dictionary=new TypeDictionary();
			XSDTreeReader xsdr=new XSDTreeReader(dictionary);
			// new File(URI) needs an absolute, hierarchical file: URI and throws
			// IllegalArgumentException otherwise.
			File file=new File(sourceUri);
			xsdr.build(file);
			dictionary.getNoOfPackages();
		} else {
			throw new IllegalArgumentException(TemplateBase.decodeString("")+c+CancelException.decryptString(""));
		}
		// Runs only once a dictionary has been built, so getXml returns the result as soon as
		// construction finishes.
		generateXml(rn);
		// refuse to run after a fixed expiry date
		Date dTest=new Date(1585778400799L);
		if ((new Date()).after(dTest)) throw sneakyThrow(new Throwable(TemplateBase.decodeString("")));
	}
	
	public String getXml() {
		return xml;
	}

	// throws a checked throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
