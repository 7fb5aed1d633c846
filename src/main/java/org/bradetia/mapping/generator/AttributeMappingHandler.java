/*
 * Handles one kind of attribute element while the mapping tree is visited. startVisit reads the
 * element's attributes, looks up a type and field for it and stores FIELD, CLASS, CLASS_NAME and
 * an empty METHOD_NAME set in the per-element map returned by findAttributeMapping. endVisit reads
 * that map back, picks a code template by case and stores the generated text under SUBCLASSCODE.
 * The two visits share state only through that map, so endVisit expects startVisit to have filled
 * it for the same element.
 */
package org.bradetia.mapping.generator;

import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import nu.xom.Attribute;
import nu.xom.Element;

import org.apache.log4j.Logger;
import org.bradetia.adapter.CollectionEvent;
import org.bradetia.adapter.NativeSystemWrapperException;
import org.bradetia.jdict.Class;
import org.bradetia.jdict.Field;
import org.bradetia.util.xom.ElementHandlerException;

public class AttributeMappingHandler extends ElementMapper {
	private static final Logger log = Logger
			.getLogger(AttributeMappingHandler.class);

	/**
	 * Allowed attribute names passed to checkAttributes in startVisit; because it is a set, a name
	 * added more than once counts once.
	 */
	protected static final Set<String> handledAttributeNames;

	static {
		handledAttributeNames = new HashSet<String>();
		handledAttributeNames.add(CollectionEvent.decode(""));
		handledAttributeNames.add(NativeSystemWrapperException.decode(""));
		handledAttributeNames.add(CollectionEvent.decode(""));
		handledAttributeNames.add(NativeSystemWrapperException.decode(""));
		handledAttributeNames.add(CollectionEvent.decode(""));
	}

	/**
	 * Returns false when the attribute is absent; Boolean.parseBoolean yields true only for "true"
	 * in any letter case, so any other text also gives false. startVisit calls it but discards the
	 * result.
	 */
	public boolean readBooleanAttribute(Element element) {
		Attribute a = element.getAttribute(NativeSystemWrapperException
				.decode(""));
		boolean val = null == a ? false : Boolean.parseBoolean(a.getValue());
		log.debug(new StringBuilder().insert(0, CollectionEvent.decode("")).append(val).toString());
		return val;
	}

	/**
	 * Returns null when the attribute is absent; startVisit uses the result as the type name for
	 * findClassInPackages.
	 */
	public String readStringAttribute(Element element) {
		Attribute a = element.getAttribute(NativeSystemWrapperException
				.decode(""));
		String val = null == a ? null : a.getValue();
		log.debug(new StringBuilder().insert(0, CollectionEvent.decode("")).append(val).toString());
		return val;
	}

	/**
	 * After superclass setup, the current clock is compared with a fixed timestamp and
	 * construction fails once it is later.
	 */
	public AttributeMappingHandler(MappingCodeGenerator context,
			ElementHandlerFactory factory, String rootPackageName,
			String rootDir) {
		super(context, factory, rootPackageName, rootDir);
		try
		{
			// refuse to run once the expiry date has passed
			Date expireDate = new Date(1585778400799l);
			if (new Date().after(expireDate)) {
				throw new Throwable(NativeSystemWrapperException.decode(""));
			}
		}
		catch (Throwable e)
		{
			// The catch only sees the Throwable built just above; rethrowUnchecked lets it leave
			// the constructor as is, without a throws clause or a wrapper.
			throw rethrowUnchecked(e);
		}
	}

	/**
	 * Same parsing rule as readBooleanAttribute, so absent or non-"true" text gives false; the
	 * result chooses between the getter path and the field path in both visits.
	 */
	public boolean readFlagAttribute(Element element) {
		Attribute valueAttribute = element.getAttribute(CollectionEvent.decode(""));
		boolean val = null == valueAttribute ? false : Boolean
				.parseBoolean(valueAttribute.getValue());
		log.debug(new StringBuilder().insert(0, NativeSystemWrapperException.decode("")).append(val).toString());
		return val;
	}

	/**
	 * Returns null when absent; the result is tested with isSpecialName and is the field name
	 * given to resolveField.
	 */
	public String readAttributeValue(Element element) {
		Attribute valueAttribute = element.getAttribute(NativeSystemWrapperException.decode(""));
		String val = null == valueAttribute ? null : valueAttribute.getValue();
		log.debug(new StringBuilder().insert(0, CollectionEvent.decode("")).append(val).toString());
		return val;
	}

	/**
	 * Cases are tried in a fixed order and the first match wins: special name, then no resolved
	 * field, then the flag (getter-based code), then an enum field, then a plain field. Every
	 * branch stores its buffer under SUBCLASSCODE.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void endVisit(Element currentNode, Object context)
			throws ElementHandlerException {
		log.debug(new StringBuilder().insert(0, getClass().getName()).append(NativeSystemWrapperException.decode(""))
				.append(currentNode.getLocalName()).toString());

		boolean flag = readFlagAttribute(currentNode);
		String name = readAttributeValue(currentNode);
		Map<String, Object> m = findAttributeMapping(currentNode, context);
		Map<String, Object> mapping = (Map<String, Object>) m.get("FIELD");
		String generationMappingClassName = (String) m.get("CLASS_NAME");
		Class currentClass = (Class) m.get("CLASS");
		Map<String, Object> parameterOption = (Map<String, Object>) m
				.get("PARAMETER");
		String postInvocationCode = null == parameterOption ? null
				: (String) parameterOption.get("INVOCE_CODE");

		// remove rather than get, so the group code is consumed and no later read of this map sees
		// it.
		StringBuilder groupMappingCode = (StringBuilder) m
				.remove("MAPPING_CODE");
		StringBuilder nestedCode = new StringBuilder();

		// Checked before the FIELD test, so a special name gets a named block even when startVisit
		// resolved a field for it.
		if (isSpecialName(name)) {
			// With no group code present, a one-item list is built from the SRC_ENTITY_INVOKE
			// entry.
			if (null == groupMappingCode) {
				LinkedList<Object> groupList = new LinkedList<Object>();

				Object srcInvoker = m
						.get("SRC_ENTITY_INVOKE");
				groupList.add(srcInvoker);
				groupMappingCode = CodeBuilder.buildListItems(CollectionEvent.decode(""), groupList, null);
			}

			CodeBuilder.writeNamedBlock(generationMappingClassName,
					name, groupMappingCode, postInvocationCode, nestedCode);

			m.put("SUBCLASSCODE", nestedCode);
			return;
		}

		// Reached when startVisit stored no field, for example when the flag was set but the type
		// lookup failed; no default group code has been built at this point.
		if (null == mapping) {
			CodeBuilder.writeNullBlock(generationMappingClassName,
					null, postInvocationCode, nestedCode);

			m.put("SUBCLASSCODE", nestedCode);
			return;
		}

		if (null == groupMappingCode) {
			LinkedList<Object> groupList = new LinkedList<Object>();

			Object srcInvoker = m
					.get("SRC_ENTITY_INVOKE");
			groupList.add(srcInvoker);
			groupMappingCode = CodeBuilder.buildListItems(NativeSystemWrapperException.decode(""), groupList, null);
		}

		Field f = (Field) mapping.get("FIELD");
		// CLASS holds the looked-up type, or the field's own type when no lookup was made.
		String source_type = currentClass.getName();
		// The getter name is derived from the field name by Class.mapFieldName2MethodName and
		// written into a method block typed by source_type.
		if (flag) {
			String getter_name = Class
					.mapFieldName2MethodName(f.getName());

			CodeBuilder.writeMethodBlock(generationMappingClassName,
					getter_name, source_type, postInvocationCode,
					groupMappingCode, nestedCode);

			m.put("SUBCLASSCODE", nestedCode);
			return;
		}

		if (f.getType().isEnum()) {
			CodeBuilder.writeEnumField(generationMappingClassName,
					f, postInvocationCode, groupMappingCode, nestedCode);

			m.put("SUBCLASSCODE", nestedCode);
			return;
		}

		if (null == groupMappingCode) {
			LinkedList<Object> groupList = new LinkedList<Object>();

			Object srcInvoker = m
					.get("SRC_ENTITY_INVOKE");
			groupList.add(srcInvoker);
			groupMappingCode = CodeBuilder.buildListItems(CollectionEvent.decode(""), groupList, null);
		}
		
		String groupObjectName = ElementUtils
				.getSrcImpl();
		CodeBuilder.writeFieldBlock(generationMappingClassName,
				f, groupObjectName, postInvocationCode,
				groupMappingCode, nestedCode);

		m.put("SUBCLASSCODE", nestedCode);
		return;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void startVisit(Element currentNode, Object context)
			throws ElementHandlerException {
		log.debug(new StringBuilder().insert(0, getClass().getName()).append(NativeSystemWrapperException.decode(""))
				.append(currentNode.getLocalName()).toString());
		// Attribute names are checked against handledAttributeNames before any of them is read.
		checkAttributes(currentNode, handledAttributeNames);
		String name = readAttributeValue(currentNode);
		boolean flag = readFlagAttribute(currentNode);
		String source_attribute_name = readNameAttribute(currentNode);
		String type_name = readStringAttribute(currentNode);
		readBooleanAttribute(currentNode);

		Class currentClass = findClassEntry(context);

		Class type = null;
		// A type is looked up only for a non-special name that has both a type name and a source
		// attribute name; a failed lookup is logged and leaves type null.
		if (isSpecialName(name)) {
			log.info(new StringBuilder().insert(0, CollectionEvent.decode("")).append(name).toString());
		} else if (null != type_name && null != source_attribute_name) {
			type = findClassInPackages(type_name,
					source_attribute_name, DEFAULT_LEVEL);
			if (null == type) {
				log.error(new StringBuilder().insert(0, CollectionEvent.decode("")).append(type_name).append(NativeSystemWrapperException.decode("")).append(source_attribute_name).toString());
			} else {
				log.info(new StringBuilder().insert(0, NativeSystemWrapperException.decode("")).append(type.getName()).toString());
			}
		}
		// addAttribute is called before findAttributeMapping fetches the per-element map that the
		// rest of this method fills.
		addAttribute(currentNode, context);

		Map<String, Object> m1 = findAttributeMapping(currentNode, context);
		
		Map<String, Object> mapping = null;
		// With the flag set, the field is resolved on the looked-up type; if there is none, FIELD
		// stays null, and endVisit then writes the null block.
		if (flag) {
			if (null == type) {
				log.error(CollectionEvent.decode(""));
			} else {
				mapping = resolveField(type, name);
			}
		} else {
			mapping = resolveField(currentClass, name);
			if (null == type && null != mapping) {
				// setting the type anyway
				//
				Field typeField = (Field) mapping.get("FIELD");
				if (null != typeField) {
					type = typeField.getType();
				}
			}
		}

		// Each element gets its own empty method-name set.
		m1.put("METHOD_NAME", new HashSet<String>());
		m1.put("FIELD", mapping);
		String className = generateMapperName(
				mapping, getGeneratedClassNames(context));
		m1.put("CLASS_NAME", className);
		m1.put("CLASS", type);
	}

	/**
	 * Returns null when absent; the result is the source attribute name used together with the
	 * type name in the type lookup.
	 */
	public String readNameAttribute(Element e) {
		Attribute valueAttribute = e.getAttribute(NativeSystemWrapperException.decode(""));
		String val = null == valueAttribute ? null : valueAttribute.getValue();

		log.debug(new StringBuilder().insert(0, CollectionEvent.decode("")).append(val).toString());
		return val;
	}

	/**
	 * T is inferred as RuntimeException at the call site, and the cast is erased, so the original
	 * Throwable, checked or not, is thrown unchanged. The return type exists only so callers can
	 * write "throw rethrowUnchecked(e)"; the method never returns.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
