/*
 * Generates the mapper code for a <primitive_attr> element, which maps one field of the enclosing
 * source entity's class. startVisit checks the allowed attributes, looks up the named field, and
 * stores the field map and a sub mapper class name in the element's attribute mapping. endVisit
 * must follow for the same element and context: it reads those values back and picks one
 * generator. The generated code is stored under SUBCLASSCODE, the key SourceEntity.endVisit
 * collects from its attribute maps.
 */
package org.bradetia.mapping.generator;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import nu.xom.Attribute;
import nu.xom.Element;

import org.apache.log4j.Logger;
import org.bradetia.jdict.Field;
import org.bradetia.util.xom.ElementHandlerException;

public class PrimitiveAttr extends MappingElementHandlerBase {
	private static final Logger log = Logger.getLogger(PrimitiveAttr.class);
	protected static final Set<String> attrSet = new HashSet();

	static {// defines the set of allowed attributes
		attrSet.add("name");
		attrSet.add("type");
		attrSet.add("optional");
	}

	/** Constructor */
	public PrimitiveAttr(SourceGenerator sourceGen, ElementHandlerFactory factory, String className, String packageName) {
		super(sourceGen,factory,className, packageName);
	}

	/** returns the attribute name */
	public String getName(Element element) {
		Attribute att = element.getAttribute("name");
		String name = (att == null) ? null : att.getValue();
		log.debug("\t Attribute name: " + name);
		return name;
	}

	/** returns the type attribute */
	public String getType(Element element) {
		Attribute att = element.getAttribute("type");
		String type = (att == null) ? null : att.getValue();
		log.debug("\t Attribute type: " + type);
		return type;
	}

	/** returns the optional attribute */
	public boolean getOptional(Element element) {
		Attribute att = element.getAttribute("optional");
		boolean optional = false;
		// A missing attribute gives false, and Boolean.parseBoolean yields true only for "true" in
		// any letter case.
		optional = (att == null) ? optional : Boolean.parseBoolean(att
				.getValue());
		log.debug("\t Attribute optional: " + optional);
		return optional;
	}

	/** handles the <primitive_attr> element and it's nested elements */
	@Override
	public void startVisit(Element element, Object context) throws ElementHandlerException {
		log.debug(this.getClass().getName() + ".startVisit: "
				+ element.getLocalName());
		validate(element, attrSet);
		String name = getName(element);
		String type = getType(element);
		boolean optional = getOptional(element);
		org.bradetia.jdict.Class srcClass=getCurrentSourceEntityClass(context);
		// A missing class is only logged, so the field lookup below then gets a null class.
		if(srcClass==null){
			log.info(element.toXML());
		}
		Map fieldMap = null;
		
		addAttribute(element, context);
		
		Map tmap = getAttributeMapping(element, context);
		tmap.put("METHOD_NAME", new HashSet());//generated methodes
		// end visit variables
		if(isParRef(name)){
			log.info("found parameter reference in primtive_attr: "+name);
		}else if(name!=null){
		fieldMap =findField(srcClass,name);
		}
		tmap.put("FIELD", fieldMap);
		String clsName=getSubMapperName(fieldMap, getCurrentSubClassNames(context));
		tmap.put("CLASS_NAME", clsName);

	}

	/** handles the <primitive_attr> element and it's nested elements */
	@Override
	public void endVisit(Element element, Object context)
			throws ElementHandlerException {
		log.debug(this.getClass().getName() + ".endVisit: "
				+ element.getLocalName());
		Map tmap = getAttributeMapping(element, context);
		Map fieldMap =(Map) tmap.get("FIELD");
		String clsName=(String)tmap.get("CLASS_NAME");
		Map parMap=(Map) tmap.get("PARAMETER");
		String parCode=parMap==null?null:(String)parMap.get("INVOCE_CODE");
		// Removed rather than read, so the code leaves the map once it is used; null when none was
		// stored.
		StringBuilder mapBuff = (StringBuilder)tmap.remove("MAPPING_CODE");
		String name =getName(element);
		StringBuilder buff = new StringBuilder();
		log.info("NAME: "+name+"  "+isParRef(name));
		// The first match wins, in this order: parameter reference, no field, POID flag, enum
		// type, and otherwise a plain primitive mapper. A reference has no field map, so it is
		// tested first.
		if(isParRef(name)){
			sourceGenerator.getParameterMapper(clsName, name, mapBuff, parCode, buff);
			tmap.put("SUBCLASSCODE", buff);
			return;
		}
		if(fieldMap==null){
			sourceGenerator.getNullMapper(clsName, mapBuff, parCode, buff);
			tmap.put("SUBCLASSCODE", buff);
			return;
		}
		
		// A missing IS_POID counts as false, and the POID mapper gets only the field name, not a
		// Field.
		if(Boolean.TRUE.equals(fieldMap.get("IS_POID"))){
			String fn=(String)fieldMap.get("FIELD_NAME");
			sourceGenerator.getPOIDMapper(clsName, fn, mapBuff, parCode, buff);	
			tmap.put("SUBCLASSCODE", buff);
			return;
		}
		Field field= (Field)fieldMap.get("FIELD");
		if(field.getType().isEnum()){
			sourceGenerator.getEnumMapper(clsName, field, parCode, mapBuff, buff);	
			tmap.put("SUBCLASSCODE", buff);
			return;
		}
		
		sourceGenerator.getPrimitiveAttrMapper(clsName, field, parCode,mapBuff, buff);
		tmap.put("SUBCLASSCODE", buff);
	}
}
