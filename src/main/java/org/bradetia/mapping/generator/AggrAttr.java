/*
 * Handles an aggr_attr mapping element in a start/end visit pair and turns it into array or list
 * mapper code. startVisit validates the attributes and records data according to the nearest
 * handled ancestor. Under source_entity it fills the attribute mapping with CLASS_NAME, FIELD and
 * a METHOD_NAME set. Under range it only adds a map with METHOD_NAME to the current mapping map.
 * endVisit reads the attribute mapping back, along with any PARAMETER and MAPPING_CODE entries,
 * and stores the generated mapper under SUBCLASSCODE, so it relies on startVisit having run for
 * the same element.
 */
package org.bradetia.mapping.generator;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import nu.xom.Attribute;
import nu.xom.Element;

import org.bradetia.jdict.Field;
import org.bradetia.util.xom.ElementHandlerException;

public class AggrAttr extends MappingElementHandlerBase {
	private static final org.apache.log4j.Logger log = org.apache.log4j.Logger
			.getLogger(AggrAttr.class);
	/**
	 * Attribute names accepted on aggr_attr; validate in startVisit checks the element against
	 * this set.
	 */
	protected static final java.util.Set attrSet = new java.util.HashSet();

	static {
		attrSet.add("name");
		attrSet.add("element_type");
		attrSet.add("optional");
	}

	public AggrAttr(SourceGenerator sourceGen, ElementHandlerFactory factory,
			String className, String packageName) {
		super(sourceGen, factory, className, packageName);
	}

	public String getName(Element element) {
		Attribute att;
		String name;
		att = element.getAttribute("name");
		name = att == null ? null : att.getValue();
		log.debug("\t Attribute name: " + name);
		return name;
	}

	public String getElementType(Element element) {
		Attribute att;
		String type;
		att = element.getAttribute("element_type");
		type = att == null ? null : att.getValue();
		log.debug("\t Attribute element_type: " + type);
		return type;
	}

	public boolean getOptional(Element element) {
		Attribute att;
		boolean optional = false;
		att = element.getAttribute("optional");
		// A missing attribute gives false, and so does any value Boolean.parseBoolean does not
		// read as true.
		optional = att == null ? optional : Boolean.parseBoolean(att.getValue());
		log.debug("\t Attribute optional: " + optional);
		return optional;
	}

	@Override
	public void startVisit(Element element, Object context)
			throws ElementHandlerException {
		log.debug(getClass().getName() + ".startVisit: "
				+ element.getLocalName());
		validate(element, attrSet);
		String name = getName(element);
		// The results are discarded; these calls only log the values.
		getElementType(element);
		getOptional(element);
		Element parent = factory.getParent(element);
		switch (parent.getLocalName()) {
		case "source_entity":
			org.bradetia.jdict.Class srcClass = getCurrentSourceEntityClass(context);
			addAttribute(element, context);

			Map tmap = getAttributeMapping(element, context);
			Map fieldMap = findField(srcClass, name);
			// The sub mapper class name comes from the field found for the attribute name, checked
			// against the sub class names already in use for the context.
			String clsName = getSubMapperName(fieldMap, getCurrentSubClassNames(context));
			tmap.put("CLASS_NAME", clsName);
			tmap.put("FIELD", fieldMap);
			Set methodNames = new java.util.HashSet();
			tmap.put("METHOD_NAME", methodNames);
			break;

		case "range":
			Map mappings = getCurrentMappingMap(element, context);
			tmap = new java.util.HashMap();
			mappings.put(element, tmap);
			methodNames = new java.util.HashSet();
			tmap.put("METHOD_NAME", methodNames);
			break;
		// Any other parent is only logged, so nothing is recorded for this element.
		default:
			log.error("illegal parent of aggr_attr: " + parent.getLocalName());
		}
	}

	@Override
	public void endVisit(Element element, Object context)
			throws ElementHandlerException {
		log.debug(getClass().getName() + ".endVisit: " + element.getLocalName());

		Element parent = factory.getParent(element);
		// Other parents only warn; the method still reads the attribute mapping as if the parent
		// were source_entity.
		if (!"source_entity".equals(parent.getLocalName()))
			log.warn("unsupported parent: " + parent.getLocalName());

		Map tmap = getAttributeMapping(element, context);
		Map fieldMap = (Map) tmap.get("FIELD");
		// A missing FIELD is treated as an empty map, so field below is null and the null mapper
		// path is taken.
		fieldMap = fieldMap == null ? new HashMap() : fieldMap;

		String clsName = (String) tmap.get("CLASS_NAME");
		StringBuilder buff = new StringBuilder();
		Map parMap = (Map) tmap.get("PARAMETER");
		String parCode = parMap == null ? null : (String) parMap
				.get("INVOCE_CODE");
		// remove takes MAPPING_CODE out of the mapping, so the entry is gone after this visit
		// whichever branch runs.
		StringBuilder mapBuff = (StringBuilder) tmap.remove("MAPPING_CODE");

		Field field = (Field) fieldMap.get("FIELD");
		if (field == null) {
			sourceGenerator.getNullMapper(clsName, null, parCode, buff);
			tmap.put("SUBCLASSCODE", buff);
			return;
		}
		org.bradetia.jdict.Class fcls = field.getType();

		// Unwraps nested containers to the innermost component type, e.g. an array of lists of X
		// ends at X.
		org.bradetia.jdict.Class ecls = fcls;
		while (ecls.isArray() || ecls.isCollection() || ecls.isMap()) {
			ecls = ecls.getComponentType();
		}
		boolean isArray = fcls.isArray();
		// A field typed as the OBJECT class is mapped like a collection.
		boolean isList = fcls.isCollection()
				|| org.bradetia.jdict.Class.OBJECT.equals(fcls);
		// Arrays are tested first, so an array type never reaches the list mapper.
		if (isArray) {
			sourceGenerator.getArrayMapper(clsName, field, parCode, mapBuff,
					buff);
			tmap.put("SUBCLASSCODE", buff);
			return;
		} else if (isList) {
			// call listMapping
			sourceGenerator.getListMapper(clsName, field, parCode, mapBuff,
					buff);
			tmap.put("SUBCLASSCODE", buff);
			return;
		}
		// Other field types reach this point without storing SUBCLASSCODE.
		log.warn("field type not yet supported: " + field.getType());
	}
}
