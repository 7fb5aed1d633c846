/*
 * Base for handler factories. It holds the source and target type dictionaries, their preferences
 * and the default source generator. It maps xml namespace prefixes to package names and resolves
 * packages and handled ancestors for handlers. The constructor reads package prefixes and builds
 * nsMap from both dictionaries. getHandler and getParent look up handlers by element local name in
 * handlerMap, which starts empty here. Creating the concrete handlers is left to subclasses.
 */
package org.bradetia.mapping.generator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import nu.xom.Element;

import org.bradetia.jdict.Package;
import org.bradetia.jdict.TypeDictionary;

public abstract class ElementHandlerFactoryBase implements ElementHandlerFactory {
	private static final org.apache.log4j.Logger log = org.apache.log4j.Logger
			.getLogger(ElementHandlerFactoryBase.class);
	/**
	 * Selectors passed to getPackage to choose the target (TRG) or source (SRC) dictionary, prefix
	 * and key.
	 */
	public static int TRG = 1;
	public static int SRC = 0;
	protected static String TARGET_PREFIX = "TARGET";
	protected static String SRC_PREFIX = "SRC";
	protected static String PREFIX_DEL = "#";
	protected TypeDictionary srcTD = null;
	protected java.lang.String srcPkgPrefix = "";
	protected java.lang.String trgPkgPrefix = "";
	protected TypeDictionary targetTD = null;
	
	protected SourceGenerator defaultSourceGenerator;

	protected java.util.prefs.Preferences myPrefs = null;
	protected java.util.prefs.Preferences srcPrefs = null;
	protected java.util.prefs.Preferences trgPrefs = null;

	
	protected String mapperPackage = ""; 
	// keys -> model prefix + PREFIX_DEL + xml namespace prefix
	// values -> package name | Set of package names if the namespace is ambiguous
	protected Map nsMap = null;

	protected Map handlerMap = null; // Key-> LocalName, Values -> Handler
	
	
	public ElementHandlerFactoryBase(TypeDictionary srcTD,
			TypeDictionary targetTD, SourceGenerator sourceGen,
			java.util.prefs.Preferences myPrefs,
			java.util.prefs.Preferences srcPrefs,
			java.util.prefs.Preferences trgPrefs) {
		super();
		log.debug("ElementHandlerFactory " + srcTD + ", " + targetTD + ", "
				+ sourceGen);
		this.srcTD = srcTD;
		this.targetTD = targetTD;
		this.defaultSourceGenerator = sourceGen;
		this.myPrefs = myPrefs;
		this.srcPrefs = srcPrefs;
		this.trgPrefs = trgPrefs;
		// Package prefixes default to empty; getPackage prepends them to bare namespace paths.
		srcPkgPrefix = srcPrefs.get("prefix", "");
		trgPkgPrefix = trgPrefs.get("prefix", "");

		// initNsMap reads both preferences and both dictionaries, so the fields above must be
		// assigned first.
		initNsMap();
		handlerMap = new HashMap();

		mapperPackage = myPrefs.get("mapperPackage", "");
		if(mapperPackage.length() < 1)
			log.error("Preferens mapperPackage is not specified" );
	}

	protected final void initNsMap() {
		nsMap = new HashMap();
		// The model implementation defaults to TGEB when the impl preference is absent.
		String modelType = srcPrefs.get("impl", "TGEB");
		addTD2Map(modelType, SRC_PREFIX, srcTD);
		modelType = trgPrefs.get("impl", "TGEB");
		addTD2Map(modelType, TARGET_PREFIX, targetTD);
		// Runs after both dictionaries are added; any value that is not a String is a set of
		// packages sharing one prefix and is reported.
		for (Iterator nsIterator = nsMap.entrySet().iterator(); nsIterator
				.hasNext();) {
			Map.Entry entry = (Map.Entry) nsIterator.next();
			Object val = entry.getValue();
			if (val instanceof String)
				continue;
			String key = (String) entry.getKey();
			log.warn(getKeyPrefix(key)
					+ "model - multiple definition of the xml namspacePrefix: "
					+ getKeyNs(key) + " -> " + val);
		}
	}
	
	@Override
	public String getSrcImpl(){
	return srcPrefs.get("impl", "TGEB");
	}
	
	@Override
	public String getTrgImpl(){
		return trgPrefs.get("impl", "TGEB");
	}
	
	/**
	 * Capitalises the last package segment and appends the factorySufix preference; e.g.
	 * "com.x.orders" with suffix "Factory" gives "com.x.orders.OrdersFactory". An empty name or
	 * one ending in '.' makes substring throw.
	 */
	@Override
	public String getTrgFactoryName(String pkgName){
		
		int pos = pkgName.lastIndexOf('.');
		String factory = pkgName.substring(pos + 1, pos + 2).toUpperCase()
		+ pkgName.substring(pos + 2);
		factory = pkgName + "." + factory + trgPrefs.get("factorySufix", "");
		return factory;
	}

	/**
	 * Returns the text after the last "#", e.g. "SRC#abc" gives "abc"; with no "#" the whole key
	 * is returned.
	 */
	protected String getKeyNs(String key) {
		return key.substring(key.lastIndexOf(PREFIX_DEL) + 1);
	}

	/**
	 * Returns the text before the last "#", or "" when there is none or it is the first character.
	 */
	protected String getKeyPrefix(String key) {
		int li = key.lastIndexOf(PREFIX_DEL);
		return li > 0 ? key.substring(0, li) : "";
	}

	protected String getSrcKey(String ns) {
		return SRC_PREFIX + PREFIX_DEL + ns;
	}

	protected String getTrgKey(String ns) {
		return TARGET_PREFIX + PREFIX_DEL + ns;
	}

	/**
	 * OSEB models key each package by its declared xml prefix only. Other models fall back to the
	 * last name segment when no prefix is declared. The first package under a key is stored as a
	 * String and a second distinct one turns the value into a Set. E.g. a.util and b.util with no
	 * prefixes under TGEB give "SRC#util" -> {a.util, b.util}, while the same name twice only
	 * warns.
	 */
	protected void addTD2Map(String modelType, String keyPrefix,
			TypeDictionary td) {
		Package[] pkgs = td.getPackages();
		boolean isOSEB = modelType.equals("OSEB");
		keyPrefix += PREFIX_DEL;
		String key;
		Set<String> pkgSet;
		Object val = null;
		for (Package pkg : pkgs) {
			String name = pkg.getName();
			String xmlNs = null;
			if (isOSEB)
				xmlNs = pkg.getXMLNSPrefix();
			else { // TGEB
				xmlNs = pkg.getXMLNSPrefix();
				xmlNs = (xmlNs == null) ? name.substring(name.lastIndexOf('.') + 1)
						: xmlNs;
			}
			key = keyPrefix + xmlNs;

			val = nsMap.get(key);
			if (val == null) {
				nsMap.put(key, name);
			} else {
				if (val instanceof String) {
					pkgSet = new HashSet<String>();
					pkgSet.add(val.toString());
				} else {
					pkgSet = (Set<String>) val;
				}
				if (pkgSet.contains(name)) {
					log.warn("multiple definition of package: " + xmlNs + " = "
							+ name);
				} else {
					pkgSet.add(name);
					nsMap.put(key, pkgSet);
				}
			}
		}
		return;
	}

	@Override
	public Package[] getPackage(String pathStr, int SrcOrTarget) {
		Package[] pkg = null;
		TypeDictionary td;
		String mapKey;
		String prefix;
		if (SrcOrTarget == TRG) {
			td = targetTD;
			mapKey = getTrgKey(pathStr);
			prefix = trgPkgPrefix;
		} else if (SrcOrTarget == SRC) {
			td = srcTD;
			prefix = srcPkgPrefix;
			mapKey = getSrcKey(pathStr);
		} else {
			log.warn("TODO intern - specify SrcOrTarget attr.");
			return pkg;
		}
		// A path with no namespace entry is treated as a package name and prefixed unless it
		// already starts with the prefix or "java". E.g. prefix "com.acme" and "orders" give
		// "com.acme.orders", and an empty prefix leaves the path unchanged. The result is null if
		// the dictionary has no such package.
		if (!nsMap.containsKey(mapKey)) {
			Package pkg1;
			pathStr = pathStr.startsWith(prefix)
					|| pathStr.startsWith("java") ? pathStr : prefix + '.'
					+ pathStr;
			pkg1 = td.findPackage(pathStr);
			if (pkg1 != null)
				return new Package[] { pkg1 };
			return null;
		}
		Object val = nsMap.get(mapKey);
		if (val == null)
			return null;
		if (val instanceof String) {
			Package pkg1 = td.findPackage((String) val);
			return new Package[] { pkg1 };
		} else if (val instanceof Collection) {
			// An ambiguous prefix yields one array entry per package name, in the set's iteration
			// order.
			Collection<String> col = (Collection) val;
			ArrayList pkgs = new ArrayList();
			String pkgName;
			for (Iterator valIterator = col.iterator(); valIterator.hasNext();) {
				pkgName = (String) valIterator.next();
				pkgs.add(td.findPackage(pkgName));
			}
			return (Package[]) pkgs.toArray(new Package[pkgs.size()]);
		}
		return null;
	}

	@Override
	public boolean isEmbeddedModel(String pathShortStr) {
		log.debug("isEmbeddedModel " + pathShortStr);
		return false;
	}

	@Override
	public Element getParent(Element child) {
		Element el;
		if (child.getDocument().getRootElement().equals(child)) {
			log
			.error("should not happen: getParentHandler for a RootElement");
			return null;
		}
		el = child;

		MappingElementHandler handler;
		do {
			el = (Element) el.getParent();
			handler = getHandler(el);
		} while ((handler == null)
				&& !el.getDocument().getRootElement().equals(el));
		log.debug("getParentHandler " + child);
		return el;
	}

	@Override
	public MappingElementHandler getHandler(Element el) {
		String name = el.getLocalName();
		return (MappingElementHandler) handlerMap.get(name);
	}

	@Override
	public String getClassName(Element el) {
		log.debug("getClassName " + el);
		return "";
	}

	@Override
	public abstract AggrAttr getAggrAttr(MappingElementHandler parent,
			Element element, Map context);

	@Override
	public abstract Condition getCondition(MappingElementHandler parent,
			Element element, Map context);

	@Override
	public abstract Index getIndex(MappingElementHandler parent,
			Element element, Map context);

	@Override
	public abstract Mapping getMapping(MappingElementHandler parent,
			Element element, Map context);

	@Override
	public abstract MappingTable getMappingTable(MappingElementHandler parent,
			Element element, Map context);

	@Override
	public abstract MultipleAttr getMultipleAttr(MappingElementHandler parent,
			Element element, Map context);

	@Override
	public abstract ObjAttr getObjAttr(MappingElementHandler parent,
			Element element, Map context);

	@Override
	public abstract Operation getOperation(MappingElementHandler parent,
			Element element, Map context);

	@Override
	public abstract PrimitiveAttr getPrimitiveAttr(
			MappingElementHandler parent, Element element, Map context);

	@Override
	public abstract Range getRange(MappingElementHandler parent,
			Element element, Map context);

	@Override
	public abstract SourceEntity getSourceEntity(MappingElementHandler parent,
			Element element, Map context);

	@Override
	public abstract Target getTarget(MappingElementHandler parent,
			Element element, Map context);

	@Override
	public abstract TargetWithIndex getTargetWithIndex(
			MappingElementHandler parent, Element element, Map context);

	@Override
	public abstract Parameter getParameter(MappingElementHandler parent,
			Element element, Map context);

	@Override
	public TypeDictionary getSourceTD() {
		log.debug("getSourceTD");
		return srcTD;
	}

	@Override
	public TypeDictionary getTargetTD() {
		log.debug("getTargetTD");
		return targetTD;
	}

}
