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

/**
 * handles element of type &lt;trg&gt;&lt;trg&gt;
 * 
 */
public class Target extends MappingElementHandlerBase {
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
		attrSet.add("ref_path");
		 attrSet.add("is_proxy");
	}

	public Target(SourceGenerator sourceGen,
			ElementHandlerFactory factory, String className, String packageName) {
		super(sourceGen, factory, className, packageName);
	}

	public String getName(Element element) {
		Attribute att = element.getAttribute("name");
		String name = (att == null) ? null : att.getValue();
		log.debug("\t Attribute name: " + name);
		return name;
	}

	public boolean getIsProxy(Element element) {
		Attribute att = element.getAttribute("is_proxy");
		boolean optional = false;
		// A missing is_proxy means false, and so does any value other than "true" in any letter
		// case.
		optional = (att == null) ? optional : Boolean.parseBoolean(att
				.getValue());
		log.debug("\t Attribute optional: " + optional);
		return optional;
	}

	public String getParRef(Element element) {
		Attribute att = element.getAttribute("par_ref");
		String name = (att == null) ? null : att.getValue();
		log.debug("\t Attribute name: " + name);
		return name;
	}

	/**
	 * get path to reference class
	 */
	public String getRefPath(Element element) {
		Attribute att = element.getAttribute("ref_path");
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

	public String getPath(Element element) {
		Attribute att = element.getAttribute("path");
		String path = (att == null) ? null : att.getValue();
		log.debug("\t Attribute path: " + path);
		return path;
	}

	/**
	 * handles the start of the target element. Creates the target map, adds
	 * the target to the parent's target list and resolves class and field
	 */
	@Override
	public void startVisit(Element element, Object context)
			throws ElementHandlerException {
		log.debug(this.getClass().getName() + ".startVisit: "
				+ element.getLocalName());

		validate(element, attrSet);

		Map mappings = getCurrentMappingMap(element, context);
		// create map for target attributes
		Map trgMap = new HashMap();
		// The map is registered under the element itself before any early return, so endVisit and
		// later siblings can look it up even when no class was found.
		mappings.put(element, trgMap);

		// add this trg to the parents trg_list
		Element parent = factory.getParent(element);
		// Only mapping and range parents are expected to keep a "TARGET" list. Under any other
		// parent the target is logged and not listed.
		if (!"mapping".equals(parent.getLocalName())
				&& !("range".equals(parent.getLocalName()))) {
			log
					.error("illegal parent of target: "
							+ parent.getLocalName());
		} else {
			Map parentMap = (Map) mappings.get(parent);
			if (parentMap != null) {

				// Appending in start order is what endVisit relies on when it takes the entry
				// before the last as the preceding target.
				LinkedList trgLi = (LinkedList) parentMap.get("TARGET");
				trgLi.add(element);
			}
		}

		// get the target element attributes
		String name = getName(element);
		String attr = getAttr(element);
		String parRef = getParRef(element);
		String path = getPath(element);

		// find the jdict class
		Class pcls = null;
		Class cls = null;
		// An empty par_ref is treated the same as a missing one.
		if (parRef != null && parRef.length() > 0) {
			// check syntax
			if (isParRef(parRef)) {
				log.info("found parameter reference in target:" + parRef);

				// get the parameter class
				pcls = findClassForParameter(parRef, context);
				if (pcls == null)
					log.warn("can't find parameter class " + parRef);
				trgMap.put("PAR_REF", parRef);

			} else {
				log.error("illegal syntax for par_ref: " + parRef);
			}

		}
		if (name != null && path != null) {
			cls = getClass(path, name, Target.TRG);
		}
		// The class looked up by path and name wins. The par_ref parameter class is used only when
		// that lookup yields nothing or path or name is absent.
		cls = (cls == null) ? pcls : cls;

		if (cls == null) {
			// error - could not find the jdict class
			log.error("Could not find jdict class for target: " + path + ":"
					+ name);
			// On this return trgMap stays in mappings without "CLASS" or "FIELD".
			return;
		} else {
			trgMap.put("CLASS", cls);
		}
		// get the field
		if (attr != null && attr.length() > 0) {
			trgMap.put("FIELD", findField(cls, attr));
		}
	}

	@Override
	public void handleParameter(Element el, Element parEl, Parameter parHandler,
			Object context) throws ElementHandlerException {
	}

	@Override
	public void endVisit(Element element, Object context)
			throws ElementHandlerException {
		log.debug(this.getClass().getName() + ".endVisit: "
				+ element.getLocalName());

		Map mappings = getCurrentMappingMap(element, context);
		Map attMapping = getAttributeMapping(element,context);
		Set methodNames = (HashSet) attMapping.get("METHOD_NAME");
		
		Map trgMap = (HashMap) mappings.get(element);
		String parRef = (String) trgMap.get("PAR_REF");
		String parCode = null;

		// get the reference path, eventually we need it later
		String refPath = getRefPath(element);

		Map parMap = (HashMap) trgMap.get("PARAMETER");
		Class cls = (Class) trgMap.get("CLASS");
		boolean isSimple = false;
		if (cls != null) {
			isSimple = cls.isSimpleType();
		} else {
			log.error("can not find a class for target");
			return;
		}

		// PAR_REF is resolved in this order: the par_ref stored by startVisit, then "PAR_NAME" of
		// a "PARAMETER" map, then a name derived from the class.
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

				// The resolved name is stored back, so later readers of this map always see a
				// PAR_REF once this point is reached.
				trgMap.put("PAR_REF", parRef);
			}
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
		// Only the first target of a source entity to reach this point becomes the main target.
		// Later targets never overwrite a non-empty key.
		String mtk = (String) seMap.get("MAIN_TARGET_KEY");
		if (mtk == null || mtk.length() < 1) {
			// no main target defined
			// define current target as main
			seMap.put("MAIN_TARGET_KEY", parRef);
		}

		Map fieldMap = (Map) trgMap.get("FIELD");

		// creates the code for target instace creation
		String cmName = getMethodName("create", cls, null,methodNames);
		String crPars = null;
		String clsName = cls.getName();
		String facName = factory.getTrgFactoryName(cls.getPackage().getName());
		
		Map createCode = new HashMap();
		// Simple types get no create method, only the set code below.
		if (!isSimple) {
			// create call to create the bean
			StringBuilder cbuf = sourceGenerator.getCreateInstanceMethod(cmName,
					facName, clsName, crPars, parCode, localParCode, getIsProxy(element), null);
			String cinvoke = sourceGenerator.getCreateInstanceInvoke(null, cmName);
			createCode.put("CODE", cbuf);
			createCode.put("INVOCE_CODE", cinvoke);
			trgMap.put("TRG_CREATE_OBJECT", createCode);
		}
		// Without an attr there is no field to fill, so only the create code is stored.
		if (fieldMap == null)
			return;
		
		// get the field where the created object should be put in
		Field field = (Field) fieldMap.get("FIELD");
		// When no Field object was resolved, the name and class come from the "FIELD_NAME" and
		// "CLASS" entries instead.
		String fieldName = (field != null) ? field.getName()
				: (String) fieldMap.get("FIELD_NAME");
		String furi = (field != null) ? field.getURI() : null;
		Class fcls = (field != null) ? field.getType()
				: (Class) fieldMap.get("CLASS");

		// Need to create a method to set the value in the parent
		Map setCode = new HashMap();

		String sName = getMethodName("set", cls, fieldName,methodNames);
		String gName = getMethodName("get", cls, fieldName,methodNames);
		
		StringBuilder sbuf = null;
		// A non-empty ref_path takes precedence over the dispatch on the field type.
		if (refPath != null && refPath.length() > 0) {
			// Set the properties on sub paths
			sbuf = sourceGenerator.getPathSetMethod(sName, field, refPath, null);

		} else {
			// calling the set method on the parent for given field
			if (fcls.isSimpleType() || fcls.isEnum()) {
				sbuf = sourceGenerator.getSimpleSetMethod(sName, field, null);
			} else if (fcls.isArray())
				sbuf = sourceGenerator.getArraySetMethod(sName, field, null);
			else if (fcls.isCollection()) {
				sbuf = sourceGenerator.getListSetMethod(sName, field, null);
			} else if (fcls.isMap()) {
				log.error("MAPs not yet supported");
				// Returning here leaves no "TRG_SET_OBJECT" in the map.
				return;
			} else {
				// other class, other namespace
				sbuf = sourceGenerator.getObjectSetMethod(sName, field, null);
			}
		}
		setCode.put("CODE", sbuf);
		setCode.put("ISTANCEOF", sourceGenerator.getTargetInstanceOf(cls.getSimpleName(),cls.getPackage().getName()));
		setCode.put("INVOCE_CODE", sourceGenerator.getTargetSetInvoke(sName));
		trgMap.put("TRG_SET_OBJECT", setCode);

		// check if the parentTarget do know the class in its field,
		// it not, ask it to provide this information

		Element parent = factory.getParent(element);
		Map parentMap = (Map) mappings.getOrDefault(parent, new HashMap());
		LinkedList trgList = (LinkedList) parentMap.getOrDefault("TARGET", new LinkedList());

		// check if the list size is at least 2, indicating that there is
		// indeed a ptr
		int size = trgList.size();
		// Fewer than two entries means this target has no preceding target in the parent's list.
		if (size < 2) {
			log.debug("size of target list < 2");
			return;
		}
		// get the ptr
		Element pTrg = (Element) trgList.get(size - 2);
		if (pTrg == null) {
			log.debug("pTrg == null");
			return;
		}
		log.info("pTrg =" + pTrg);

		// get the pTrg mapping
		Map pTrgMap = (Map) mappings.get(pTrg);
		log.info("pTarget map keys: " + pTrgMap.keySet());
		// get the ptr field
		Map pFieldMap = (Map) pTrgMap.get("FIELD");
		// If the preceding target has no field, there is nothing to receive this object.
		if (pFieldMap == null)
			return;
		log.info(" pTarget field map: " + pFieldMap);

		Field pField = (Field) pFieldMap.get("FIELD");
		String pFieldName = (pField != null) ? pField.getName()
				: (String) pFieldMap.get("FIELD_NAME");

		String pFieldURI = (pField != null) ? pField.getURI() : null;
		Class pFieldClass = (pField != null) ? pField.getType()
				: (Class) pFieldMap.get("CLASS");
		log.info("pField classs: "+pFieldClass);

		// if the parent field defined by reflection (something like
		// getObject) do not contain the class of this object, we must
		// return an object of the parent class, containing this child
		Set subTypes = pFieldClass.getAllImplementors();
		log.info(field + " " + pFieldClass + ": subtypes " + subTypes);
		// The get-create code goes into the preceding target's map, not this one. It is produced
		// only when that target's field is typed Object or lists this class among its
		// implementors.
		if (Class.OBJECT.equals(pFieldClass) || subTypes.contains(cls)) {
			Map gcCode = new HashMap();
			String clsTypeName = cls.getName();
			
			Class pcls = (Class) pTrgMap.get("CLASS");

			if (pcls == null) {
				log.error("can't find the parent class");
				return;
			}
			
			String gcmName = getMethodName("get", cls, 
					pFieldName,methodNames);

			StringBuilder gcbuf = sourceGenerator.getGetCreateInstanceMethod(
					gcmName, pField, cls, facName, null);
			String gcInvoke = sourceGenerator.getGetCreateInvoke(null, gcmName);
			gcCode.put("CODE", gcbuf);
			gcCode.put("ISTANCEOF", sourceGenerator.getTargetInstanceOf(pcls.getSimpleName(),pcls.getPackage().getName()));
			gcCode.put("INVOCE_CODE", gcInvoke);
			pTrgMap.put("TRG_GET_OBJECT", gcCode);

		}

		return;
	}

}
