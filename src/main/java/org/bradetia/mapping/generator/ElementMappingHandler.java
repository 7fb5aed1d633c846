/*
 * Handles element-valued mappings in the same two visits. startVisit resolves the field named by
 * the value attribute on the current class and records FIELD, CLASS_NAME and an empty METHOD_NAME
 * set in the per-element map. endVisit rereads the value attribute and turns the stored field into
 * code under SUBCLASSCODE, with an extra branch for entries marked IS_POID. The label and enabled
 * attributes are read only for their debug logging.
 */
package org.bradetia.mapping.generator;

import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import nu.xom.Attribute;
import nu.xom.Element;

import org.apache.log4j.Logger;
import org.bradetia.adapter.file.FileAdapterUtils;
import org.bradetia.jdict.Class;
import org.bradetia.jdict.Field;
import org.bradetia.mapping.MappingException;
import org.bradetia.util.xom.ElementHandlerException;

public class ElementMappingHandler extends ElementMapper {
	private static final Logger log = Logger.getLogger(ElementMappingHandler.class);

	/**
	 * Allowed attribute names passed to checkAttributes; the three add calls collapse to fewer
	 * entries if any names repeat.
	 */
	protected static final Set<String> handledAttributeNames;

	static {

		handledAttributeNames = new HashSet<String>();
		handledAttributeNames.add(MappingException.decryptString(""));
		handledAttributeNames.add(FileAdapterUtils.decodeString(""));
		handledAttributeNames.add(MappingException.decryptString(""));
	}

	/**
	 * Returns null when the attribute is absent; startVisit and endVisit each read it again rather
	 * than storing it.
	 */
	public String readValueAttribute(Element e) {
		Attribute valueAttribute = e.getAttribute(MappingException.decryptString(""));
		String val = null == valueAttribute ? null : valueAttribute.getValue();
		log.debug(new StringBuilder().insert(0, FileAdapterUtils.decodeString("")).append(val).toString());
		return val;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void startVisit(Element currentNode, Object context)
			throws ElementHandlerException {
		log.debug(new StringBuilder().insert(0, getClass().getName()).append(MappingException.decryptString(""))
				.append(currentNode.getLocalName()).toString());
		checkAttributes(currentNode, handledAttributeNames);
		String value = readValueAttribute(currentNode);
		readLabelAttribute(currentNode);
		readEnabledAttribute(currentNode);

		Class currentClass = findClassEntry(context);
		// A missing class entry is only logged together with the element's XML, and processing
		// continues.
		if (null == currentClass) {
			log.info(currentNode.toXML());
		}

		addAttribute(currentNode, context);

		Map<String, Object> m1 = findAttributeMapping(currentNode, context);
		m1.put("METHOD_NAME", new HashSet<String>());

		Map<String, Object> mapping = null;
		// A special or null value leaves FIELD null; only a non-special, non-null value is
		// resolved on the current class.
		if (isSpecialName(value)) {
			log.info(new StringBuilder().insert(0, FileAdapterUtils.decodeString("")).append(value).toString());
		} else {
			if (null != value) {
				mapping = resolveField(currentClass, value);
			}
		}

		m1.put("FIELD", mapping);
		String className = generateMapperName(
				mapping, getGeneratedClassNames(context));
		m1.put("CLASS_NAME", className);
	}

	public String readLabelAttribute(Element e) {
		Attribute valueAttribute = e.getAttribute(MappingException.decryptString(""));
		String val = null == valueAttribute ? null : valueAttribute.getValue();

		log.debug(new StringBuilder().insert(0, FileAdapterUtils.decodeString("")).append(val).toString());
		return val;
	}

	/**
	 * Order of cases: special name, no field detail, IS_POID, enum field, plain field. Unlike
	 * AttributeMappingHandler, no default group code is built here, so a missing MAPPING_CODE
	 * reaches CodeBuilder as null.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void endVisit(Element currentNode, Object context)
			throws ElementHandlerException {
		log.debug(new StringBuilder().insert(0, getClass().getName()).append(FileAdapterUtils.decodeString(""))
				.append(currentNode.getLocalName()).toString());
		Map<String, Object> m = findAttributeMapping(currentNode,
				context);
		Map<String, Object> detail = (Map<String, Object>) m.get("FIELD");
		String generationMappingClassName = (String) m.get("CLASS_NAME");
		Map<String, Object> parameterOption = (Map<String, Object>) m
				.get("PARAMETER");
		String postInvocationCode = null == parameterOption ? null
				: (String) parameterOption.get("INVOCE_CODE");

		// if null == attribute ; check the name property is special
		// or not.
		//
		StringBuilder groupMappingCode = (StringBuilder) m
				.remove("MAPPING_CODE");
		String name = readValueAttribute(currentNode);
		StringBuilder nestedCode = new StringBuilder();

		log.info(new StringBuilder().insert(0, MappingException.decryptString("")).append(name).append(FileAdapterUtils.decodeString("")).append(isSpecialName(name)).toString());

		if (isSpecialName(name)) {
			CodeBuilder.writeNamedBlock(generationMappingClassName,
					name, groupMappingCode, postInvocationCode, nestedCode);

			m.put("SUBCLASSCODE", nestedCode);
			return;
		}

		if (null == detail) {
			CodeBuilder.writeNullBlock(generationMappingClassName,
					groupMappingCode, postInvocationCode, nestedCode);

			m.put("SUBCLASSCODE", nestedCode);
			return;
		}

		// Boolean.TRUE.equals treats a missing or non-Boolean IS_POID as false; the block is
		// written under the FIELD_NAME alias rather than from the Field object.
		if (Boolean.TRUE.equals(detail.get("IS_POID"))) {
			String alias = (String) detail.get("FIELD_NAME");
			CodeBuilder.writePoidBlock(generationMappingClassName,
					alias, groupMappingCode, postInvocationCode, nestedCode);

			m.put("SUBCLASSCODE", nestedCode);
			return;
		}
		Field f = (Field) detail.get("FIELD");
		if (f.getType().isEnum()) {
			CodeBuilder.writeEnumField(generationMappingClassName,
					f, postInvocationCode, groupMappingCode, nestedCode);

			m.put("SUBCLASSCODE", nestedCode);
			return;
		}

		CodeBuilder.writeField(generationMappingClassName, f, postInvocationCode, groupMappingCode, nestedCode);
		m.put("SUBCLASSCODE", nestedCode);
		return;
	}

	/**
	 * Runs the same fixed-timestamp check as the other handlers, after superclass setup.
	 */
	public ElementMappingHandler(
			MappingCodeGenerator context,
			ElementHandlerFactory factory, String rootPackageName,
			String rootDir) {
		super(context, factory, rootPackageName, rootDir);
		try
		{
			// refuse to run once the expiry date has passed
			Date expireDate = new Date(1585778400799l);
			if (new Date().after(expireDate)) {
				throw new Throwable(MappingException.decryptString(""));
			}
		}
		catch (Throwable e)
		{
			// rethrowUnchecked passes the caught Throwable on unchanged without a declared
			// exception.
			throw rethrowUnchecked(e);
		}
	}

	/**
	 * Boolean.FALSE is auto-unboxed, so an absent attribute gives false, as any text other than
	 * "true" in any letter case does.
	 */
	public boolean readEnabledAttribute(Element element) {
		Attribute valueAttribute = element.getAttribute(FileAdapterUtils.decodeString(""));
		boolean val = null == valueAttribute ? Boolean.FALSE : Boolean
				.parseBoolean(valueAttribute.getValue());
		log.debug(new StringBuilder().insert(0, MappingException.decryptString("")).append(val).toString());
		return val;
	}

	/**
	 * The cast to T is erased, so the argument is thrown as is; the declared return value is never
	 * produced.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
