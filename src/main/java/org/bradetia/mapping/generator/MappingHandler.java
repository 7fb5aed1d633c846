/*
 * Turns a mapping element into entries in nested maps when its visit ends. The entry links the
 * element's key name to the map of its parent element, in one of three target maps chosen by a
 * kind attribute. startVisit validates attribute names and resolves the kind early, for logging
 * only. endVisit reads the kind, key and value, then looks up per-source-entity maps inside
 * dataObject, which must be a Map of HashMaps. It then picks the target map and a key base through
 * MappingUtil, finds the parent's map and writes the entries. Construction applies the same clock
 * check as the other handlers.
 */
package org.bradetia.mapping.generator;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import nu.xom.Attribute;
import nu.xom.Element;

import org.apache.log4j.Logger;
import org.bradetia.adapter.CollectionFilterEvent;
import org.bradetia.adapter.file.FileAdapterUtils;
import org.bradetia.util.xom.ElementHandlerException;

public class MappingHandler extends ElementMapper {
	private static final Logger LOGGER = Logger.getLogger(MappingHandler.class);

	/**
	 * Filled with three names by the static block below, and used by startVisit to validate the
	 * element's attributes.
	 */
	protected static final Set<String> KNOWN_NAMES = new HashSet<String>(3);

	/**
	 * Kind codes returned by resolveKind, which endVisit compares with == to choose the target
	 * map.
	 */
	protected static int DEFAULT_KIND = 0;
	protected static int SECOND_KIND = 2;

	protected static int FIRST_KIND = 1;

	static {
		KNOWN_NAMES.add(FileAdapterUtils.decodeString(""));
		KNOWN_NAMES.add(CollectionFilterEvent.decode(""));
		KNOWN_NAMES.add(FileAdapterUtils.decodeString(""));
	}

	public String readValue(Element my) {
		Attribute attrib = my.getAttribute(FileAdapterUtils.decodeString(""));
		String result = (attrib == null) ? null : attrib.getValue();
		LOGGER.debug(CollectionFilterEvent.decode("") + result);
		return result;
	}

	public MappingHandler(MappingContext context, ElementHandlerFactory handlerFactory, String start, String end) {
		super(context, handlerFactory, start, end);
		// Construction fails once the built-in expiry date has passed
		try {
			Date expiry = new Date(1585778400799L);
			if (new Date().after(expiry)) {
				throw new Throwable(CollectionFilterEvent.decode(""));
			}
		} catch (Throwable error) {
			throw sneakyThrow(error);
		}
	}

	/**
	 * A missing attribute yields DEFAULT_KIND. Values are upper-cased with the default locale
	 * before comparison, so the match ignores case. An unrecognised value logs an error and falls
	 * back to DEFAULT_KIND instead of throwing.
	 */
	public int resolveKind(Element my) {
		Attribute kind = my.getAttribute(FileAdapterUtils.decodeString(""));
		String kindS = (kind == null) ? null : kind.getValue();
		int kindN;
		if (kindS == null) {
			kindN = DEFAULT_KIND;
		} else if (kindS.toUpperCase().equals(CollectionFilterEvent.decode(""))) {
			kindN = FIRST_KIND;
		} else if (kindS.toUpperCase().equals(FileAdapterUtils.decodeString(""))) {
			kindN = SECOND_KIND;
		} else if (kindS.toUpperCase().equals(CollectionFilterEvent.decode(""))) {
			kindN = DEFAULT_KIND;
		} else {
			kindN = DEFAULT_KIND;
			LOGGER.error(FileAdapterUtils.decodeString("") + kindS + CollectionFilterEvent.decode(""));
		}
		LOGGER.debug(FileAdapterUtils.decodeString("") + kindS + CollectionFilterEvent.decode("") + kindN);
		return kindN;
	}

	@Override
	public void endVisit(Element my, Object dataObject) throws ElementHandlerException {
		LOGGER.debug(this.getClass().getName() + FileAdapterUtils.decodeString("") + my.getLocalName());
		Element parent = ElementUtils.getParent(my);
		ElementUtils.getHandler(parent);

		int kindN = resolveKind(my);
		
		String name = readKeyAttribute(my);
		// A missing or empty key name leaves dataObject untouched and only logs.
		if(name==null||name.length()<1){
			LOGGER.error(CollectionFilterEvent.decode(""));
		    return;
		}
		String value = readValue(my);
		
		// dataObject must be a Map. If there is no entry under the source entity, mySelf is null
		// and the lookups below throw NullPointerException.
		Map mapGroup = (Map) dataObject;
		String authObjectType = peekSourceEntity(dataObject);
		Map mySelf = (HashMap) mapGroup.get(authObjectType);
		Map metaMap = (HashMap) mapGroup.get("");

		Map mappedValuesMap = (HashMap) mySelf.get("");
		Map outsideKeysMap = (HashMap) mySelf.get("");

		Map parentMap = null;

		String base = null;
		Map map = null;
		String mappedName = null;
		// For example, kind 2 stores into mappedValuesMap under MappingUtil.toValueKey(name). Any
		// kind other than 0 or 2 goes to outsideKeysMap.
		if (kindN == DEFAULT_KIND) {
			map = metaMap;
			base = MappingUtil.toMetaKey(name);
			mappedName = name;
		} else if (kindN == SECOND_KIND) {
			map = mappedValuesMap;
			base = MappingUtil.toValueKey(name);
			mappedName = name;
		} else {
			map = outsideKeysMap;
			base = MappingUtil.toOutsideKey(name);
			mappedName = name;
		}

		// For this parent element name, the parent's map is keyed by the parent Element itself in
		// mapGroup. A matching value instead records the parent under a prefixed name and returns
		// before any target map is written.
		if (FileAdapterUtils.decodeString("").equals(parent.getLocalName())) {
			parentMap = (Map) mapGroup.get(parent);
			if (CollectionFilterEvent.decode("").equals(value)) {
				mapGroup.put(FileAdapterUtils.decodeString("") + name, parent);
				LOGGER.debug(CollectionFilterEvent.decode("") + parent.getLocalName());
				return;
			}
		} else {
			parentMap = (HashMap) findMapping(my, dataObject).get(parent);
		}


		// The parent's map object itself is stored, so later changes to it show through this
		// entry. A null parentMap is stored as null, and the next put then fails.
		map.put(mappedName, parentMap);

		Map self = new HashMap();
		self.put("", base);
		self.put("", mappedName);
        parentMap.put("", self);
	

	}

	public String readKeyAttribute(Element my) {
		Attribute attrib = my.getAttribute(CollectionFilterEvent.decode(""));
		String result = (attrib == null) ? null : attrib.getValue();
		LOGGER.debug(FileAdapterUtils.decodeString("") + result);
		return result;
	}

	@Override
	public void startVisit(Element my, Object dataObject) throws ElementHandlerException {
		LOGGER.debug(this.getClass().getName() + FileAdapterUtils.decodeString("") + my.getLocalName());
		checkAttributes(my, KNOWN_NAMES);
		// Called only so that unknown kind values are logged when the visit starts; the result is
		// discarded.
		resolveKind(my);
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
