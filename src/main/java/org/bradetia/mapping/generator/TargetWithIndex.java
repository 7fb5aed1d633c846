package org.bradetia.mapping.generator;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import nu.xom.Attribute;
import nu.xom.Element;

import org.apache.log4j.Logger;
import org.bradetia.jdict.Class;
import org.bradetia.jdict.Field;
import org.bradetia.util.xom.ElementHandlerException;

public class TargetWithIndex extends MappingElementHandlerBase {
	private static final Logger log = Logger.getLogger(Target.class);

	/**
	 * allowed local attributes
	 */
	protected static final Set<String> attrSet;

	static {
		attrSet = new HashSet<String>();
		attrSet.add("par_ref");
		attrSet.add("name");
		attrSet.add("attr");
		attrSet.add("path");
	}

	public TargetWithIndex(SourceGenerator sourceGen,
			ElementHandlerFactory factory, String className, String packageName) {
		super(sourceGen, factory, className, packageName);
	}

	public String getName(Element element) {
		Attribute att = element.getAttribute("name");
		String name = (att == null) ? null : att.getValue();
		log.debug("\t Attribute name: " + name);
		return name;
	}

	public String getParRef(Element element) {
		Attribute att = element.getAttribute("par_ref");
		String name = (att == null) ? null : att.getValue();
		log.debug("\t Attribute name: " + name);
		return name;
	}

	public String getAttr(Element element) {
		Attribute att = element.getAttribute("attr");
		String name = (att == null) ? null : att.getValue();
		log.debug("\t Attribute attr: " + name);
		return name;
	}

	public boolean getIsProxy(Element element) {
		Attribute att = element.getAttribute("is_proxy");
		boolean optional = false;
		optional = (att == null) ? optional : Boolean.parseBoolean(att
				.getValue());
		log.debug("\t Attribute optional: " + optional);
		return optional;
	}

	public String getPath(Element element) {
		Attribute att = element.getAttribute("path");
		String path = (att == null) ? null : att.getValue();
		log.debug("\t Attribute path: " + path);
		return path;
	}

	/**
	 * handles the start of element.
	 */
	@Override
	public void startVisit(Element element, Object context)
			throws ElementHandlerException {
		log.debug(this.getClass().getName() + ".startVisit: "
				+ element.getLocalName());
		validate(element, attrSet);

		String name = getName(element);
		String parRef = getParRef(element);
		String attr = getAttr(element);
		String path = getPath(element);

		Map mappings = getCurrentMappingMap(element, context);
		Element parent = factory.getParent(element);
		Class cls = null;
		Class pcls = null;
		// create map fpr target element attribute

		Map trgMap = new HashMap();
		mappings.put(element, trgMap);

		// add this trg to the parents trg list
		if (!"mapping".equals(parent.getLocalName())
				&& !("range".equals(parent.getLocalName()))) {
			log
					.error("illegal parent of target: "
							+ parent.getLocalName());
		} else {
			HashMap parentMap = (HashMap) mappings.get(parent);
			if (parentMap != null) {
				LinkedList trgLi = (LinkedList) parentMap.get("TARGET");
				trgLi.add(element);
			}
		}

		if (parRef != null && parRef.length() > 0) {
			// check syntax
			if (isParRef(parRef)) {
				log.info("found parameter reference in target: " + parRef);

				// get the parameter class
				pcls = findClassForParameter(parRef, context);
				if (pcls == null)
					log.warn("can't find parameter " + parRef);
				trgMap.put("PAR_REF", parRef);

			} else {
				log.error("illegal syntax for par_ref: " + parRef);
			}
		}
		if (name != null && path != null)
			cls = getClass(path, name, Target.TRG);
		// fall back to the parameter class
		cls = (cls == null) ? pcls : cls;

		if (cls == null) {
			// error - could not find the jdict class
			log.error("could not find jdict class for target: " + path + ":"
					+ name);
			// On this return trgMap stays registered without "CLASS", so endVisit finds no class
			// in it.
			return;
		} else {
			trgMap.put("CLASS", cls);
		}

		// get the field
		if (attr != null && attr.length() > 0) {
			trgMap.put("FIELD", findField(cls, attr));

		}

		return;
	}

	@Override
	public void endVisit(Element element, Object context)
			throws ElementHandlerException {
		log.debug(this.getClass().getName() + ".endVisit: "
				+ element.getLocalName());
		// get the parent element and its attribute map
		Map mappings = getCurrentMappingMap(element, context);
		Map attMapping = getAttributeMapping(element, context);
		Set methodNames = (HashSet) attMapping.get("METHOD_NAME");
		
		HashMap trgMap = (HashMap) mappings.get(element);
		String parRef = (String) trgMap.get("PAR_REF");
		String parCode = null;
		Map parMap = (HashMap) trgMap.get("PARAMETER");
		Class cls = (Class) trgMap.get("CLASS");

		if (parRef == null) {

			if (parMap == null && cls == null) {
				log.error("can not find a class for target");
				return;
			} else {
				if (parMap != null) {
					parRef = (String) parMap.get("PAR_NAME");
					parCode = (String) parMap.get("INVOCE_CODE");

				} else {
					// get parameter name from class
					parRef = clsToLocalParameter(cls);
				}

				trgMap.put("PAR_REF", parRef);
			}
		}

		if (cls == null) {
			log.error("can not find a class for target");
			return;
		}

		// local target parameter representing the type of the target class
		// and init of it
		String localParCode = (parCode != null) ? sourceGenerator
				.getLocalParameterInit(clsToLocalParameter(cls)) : null;

		// local target parameter and it init
		parCode = (parCode == null) ? sourceGenerator
				.getLocalParameterInit(parRef) : parCode;

		// define it as the total result parameter
		Map seMap = getCurrentSourceEntityMap(context);
		String mtk = (String) seMap.get("MAIN_TARGET_KEY");
		if (mtk == null || mtk.length() < 1) {
			// no main target defined
			// define current target as main
			seMap.put("MAIN_TARGET_KEY", parRef);
		}

		// Check if a key is present, since we match by key we do not support
		// index at this time
		Map fieldMap = (HashMap) trgMap.get("FIELD");
		// Key fields are only logged; generation goes on.
		if (fieldMap != null && Boolean.TRUE.equals(fieldMap.get("IS_KEY"))) {
			log.error("key attributtes not supported with index");
		}

		Field field = (fieldMap != null) ? (Field) fieldMap.get("FIELD") : null;

		// creates the code for target instace creation
		String cmName = getMethodName("create", cls, null,methodNames);
		String clsName = cls.getName();
		String facName = factory.getTrgFactoryName(cls.getPackage().getName());
		Map createCode = new HashMap();
		// create call to create the bean
		StringBuilder cbuf = sourceGenerator.getCreateInstanceMethod(cmName,
				facName, clsName, null, parCode, localParCode,getIsProxy(element), null);
		String cinvoke = sourceGenerator.getCreateInstanceInvoke(null, cmName);
		createCode.put("CODE", cbuf);
		createCode.put("INVOCE_CODE", cinvoke);
		// Unlike Target, create code is always produced here, even for simple types.
		trgMap.put("TRG_CREATE_OBJECT", createCode);

		// get the field where the created object should be put in
		if (field == null)
			return;

		// Need to create a method to set the value in the parent
		Map setCode = new HashMap();
		// Both names depend on a resolved Field object, because the null check above returns when
		// the field is missing.
		String setterName = getMethodName("set", cls, field.getName(),methodNames);
		String gName = getMethodName("get", cls, field.getName(),methodNames);
		StringBuilder sbuf = null;

		// the field is necessary because index is placed on that field
		// get the index from the map
		Map indexMap = (HashMap) mappings.get(trgMap.get("INDEX"));
		log.info("indexMap: " + trgMap.get("INDEX") + "   " + indexMap);
		// At this point the create code is already stored, but no set code will be stored.
		if (indexMap == null) {
			log.error("need a index");
			// return here to may getting a bad access exception later because
			// of
			// null object as map
			return;
		}

		String index = (String) indexMap.get("INDEX");

		Class fcls = field.getType();
		// we need the class of the components of the list, not the list itself
		Class ecls = fcls;
		// Nested containers are unwrapped down to the innermost component. For example, an array
		// of lists of X yields X. The loop stops early if a component type is null.
		while (ecls != null
				&& (ecls.isArray() || ecls.isCollection() || ecls.isMap())) {
			ecls = ecls.getComponentType();
		}

		// Simple and enum fields cannot take an indexed value, so no set code is stored.
		if (fcls.isSimpleType() || fcls.isEnum()) {
			log.warn("illegal field type for target_with index:"
					+ field.getType());
			return;
		} else if (fcls.isArray()) {
			// here we need a method reflecting the additon
			// to the array, because the set could not add
			// values
			sbuf = sourceGenerator.getAddVal2ArrayMethod(setterName, field,
					ecls, index, null);

		} else if (fcls.isCollection() || Class.OBJECT.equals(fcls)) {
			// A field typed Object is handled like a collection.
			boolean isKeyValue = Boolean.TRUE
					.equals(indexMap.get("KEY_VALUE"));
			// Key-value setting is supported only when the element type is KeyValue in
			// org.bradetia.binding.erm.
			if (isKeyValue) {
				// add a key to the erm:keyValue
				// only org.bradetia.binding.erm.KeyValue is supported

				if (ecls != null && "KeyValue".equals(ecls.getSimpleName())
						&& "org.bradetia.binding.erm".equals(ecls
								.getPackage().getName())) {
					sbuf = sourceGenerator.getSetKeyValueStringMethod(
							setterName, field.getName(), field.getURI(), index,
							null);

				} else {
					// illegal type, generate an empty set method
					log.error("Illegal using of key value" + fcls);
					// For any other element type an empty set method is generated, so
					// "TRG_SET_OBJECT" still carries code and an invoke.
					sbuf = sourceGenerator.getTargetWithIndexSetMethod(
							setterName, new StringBuilder(), null);

				}
			} else {

				sbuf = sourceGenerator.getAddVal2ListMethod(setterName, field,
						ecls, index, null);

			}
		} else if (fcls.isMap()) {
			// Returning here leaves no "TRG_SET_OBJECT" in the map.
			log.error("MAPs not yet supported");
			return;
		} else {
			// other x-class as inner class ...
			log.warn("illegal field type for target_with index:"
					+ field.getType());
			return;
		}
		// code build, add it to result
		setCode.put("CODE", sbuf);

		setCode.put("ISTANCEOF",sourceGenerator.getTargetInstanceOf(cls.getSimpleName(),cls.getPackage().getName()));
		setCode.put("INVOCE_CODE", sourceGenerator.getTargetSetInvoke(setterName));
		trgMap.put("TRG_SET_OBJECT", setCode);

		return;
	}

}
