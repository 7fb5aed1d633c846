/*
 * Generates Java source fragments for one target element of a mapping document, in two visitor
 * phases that share a per-element map. In startVisit the element is appended to its parent's
 * "TARGET" list and an entry map is registered for it; the target class and the optional indexed
 * field are resolved into that entry. In endVisit the same entry is read back to settle a method
 * name. It then stores object-creation code under "TRG_CREATE_OBJECT" and, when a field and an
 * index entry exist, field-setting code under "TRG_SET_OBJECT". startVisit must run first for an
 * element, because endVisit dereferences the entry it registered.
 */
package org.bradetia.mapping.generator;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import nu.xom.Attribute;
import nu.xom.Element;

import org.apache.log4j.Logger;
import org.bradetia.adapter.DirectoryDiffer;
import org.bradetia.jdict.Field;
import org.bradetia.mapping.MappingException;
import org.bradetia.util.xom.ElementHandlerException;

public class TargetMappingHandler extends ElementMapper {
	/**
	 * The logger is obtained for ClassMappingHandler2.class, so this class's output appears under
	 * that logger name.
	 */
	private static final  Logger LOG = Logger.getLogger(ClassMappingHandler2.class);
    /**
     * Static and shared by all instances. startVisit passes it to checkAttributes for every target
     * element.
     */
    protected static final Set<String> ignoredAttributes = new HashSet<String>();
    static {
    	ignoredAttributes.add(MappingException.decryptString(""));
    	ignoredAttributes.add(DirectoryDiffer.decode(""));
    	ignoredAttributes.add(MappingException.decryptString(""));
    	ignoredAttributes.add(DirectoryDiffer.decode(""));
        
    }
	public TargetMappingHandler(final MappingCodeGenerator context, final ElementHandlerFactory ehf, final String className, String mappingPackage) {
		super(context, ehf, className, mappingPackage);
		// the handler refuses to be created after a fixed date
		final Date date = new Date(1585778400799L);
		if (new Date().after(date)) {
			throw TargetMappingHandler.<RuntimeException>sneakyThrow(new Throwable(DirectoryDiffer.decode("")));
		}
    }

	// rethrows a checked throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
	
	@Override
	public void endVisit ( final Element element, Object param) throws ElementHandlerException    {
		final String m = getClass().getName() + MappingException.decryptString("") + element.getLocalName();
		LOG.debug(m);
		//getting main object
		final Map<Element, Object> mainMapping = findMapping(element, param);
		HashMap<String, Object> classEntry, fieldEntry = null;
		Map<?, ?> attrInfo = findAttributeMapping(element, param);
		// This one set is passed to every generateUniqueName call in this method.
		HashSet<String> allNames = (HashSet<String>) attrInfo.get("METHOD_NAME");
		classEntry = (HashMap<String, Object>) mainMapping.get(element);
		String methodName = (String) classEntry.get("");
		Map<String, Object> paramEntry = (HashMap<String, Object>)classEntry.get("PARAMETER");
		org.bradetia.jdict.Class evrClass = (org.bradetia.jdict.Class)classEntry.get("CLASS");
		String operation = null;
		// The method name is resolved in order: first a name already stored on the entry, then the
		// parameter entry's name together with its invocation code, then the class key. Each
		// fallback writes the name back so later readers see it. If none applies, nothing is
		// generated.
		if(methodName == null) {
			if (paramEntry != null) {
				methodName = (String) paramEntry.get("");
				operation = (String) paramEntry.get("INVOCE_CODE");
				classEntry.put("", methodName);
			} else if(evrClass != null) {
				methodName = classKey(evrClass);
				classEntry.put("", methodName);
			} else {
				LOG.error(DirectoryDiffer.decode(""));
				return;
			}
		}
		// A class is still required when the name came from the parameter entry. Without one, no
		// creation code can be built.
		if (evrClass == null) {
			LOG.error(DirectoryDiffer.decode(""));
			return;
		}
		String packageName = null;
		String packageName2 = null;
		// The two values depend on the operation. When a parameter supplied an operation,
		// packageName is the normalized class key and packageName2 is the raw operation. Otherwise
		// packageName stays null and packageName2 is the normalized method name.
		if (operation != null) {
			packageName = MappingUtil.normalizeName(classKey(evrClass));
		}
		if(operation == null) {
			packageName2 = MappingUtil.normalizeName(methodName);
		} else {
			packageName2 = operation;
		}
		Map<String, Object> entrySet = getEntityMap(param);
		String ms = (String) entrySet.get("MAIN_TARGET_KEY");
		// Only the first target to finish visiting sets the main target key. Later ones see a
		// non-empty value and leave it alone.
		if (ms == null || ms.length() < 1) {
			entrySet.put("MAIN_TARGET_KEY", methodName);
		}
		// getOrDefault yields an empty map when the entry has no "FIELD" key. In that case field
		// is null and the method stops once creation code is stored.
		fieldEntry = (HashMap<String, Object>) classEntry.getOrDefault("FIELD", new HashMap<String, Object>());
		Object idField = fieldEntry.get("IS_KEY");
		// A key field is only reported. Code generation continues either way.
		if (Boolean.TRUE.equals(idField)) {
			LOG.error(MappingException.decryptString(""));
		}
		Field field = (Field)fieldEntry.get("FIELD");
		String variableName = generateUniqueName(DirectoryDiffer.decode(""), evrClass, null, allNames);
		String simpleClassName = evrClass.getName();
		// The factory class name is derived from the target class's package name.
		String factoryClassName = ElementUtils.getTrgFactoryName(evrClass.getPackage().getName());
		Map<String, Object> targetEntry = new HashMap<String, Object>();
		StringBuilder createObject = MappingUtil.createObjectCode(variableName, factoryClassName, simpleClassName,
				null, packageName2, packageName, getBooleanAttribute(element), null);
		String invocation = MappingUtil.invocationCode(null, variableName);
		targetEntry.put("CODE", createObject);
		targetEntry.put("INVOCE_CODE", invocation);
		// Creation code is stored before the field check, so an element without a field still gets
		// it.
		classEntry.put("TRG_CREATE_OBJECT", targetEntry);
		if (field == null) {
			return;
		}
		// A new map is used so that the set-phase entries do not overwrite the creation entry
		// stored above.
		targetEntry = new HashMap<String, Object>();
		// generating fields pass
		variableName = generateUniqueName(MappingException.decryptString(""), evrClass, field.getName(), allNames);
		generateUniqueName(DirectoryDiffer.decode(""), evrClass, field.getName(), allNames);
		StringBuilder createSet = null;
		// The entry's "INDEX" value is itself a key into mainMapping, and that second entry
		// supplies the index name. If it is missing, only creation code remains.
		HashMap<String, Object> indexEntry = (HashMap<String, Object>) mainMapping.get(classEntry.get("INDEX"));
		LOG.info(MappingException.decryptString("") + classEntry.get("INDEX") + DirectoryDiffer.decode("") + indexEntry);
		if(indexEntry == null) {
			LOG.error(MappingException.decryptString(""));
			return;
		}
		String indexName = (String) indexEntry.get("INDEX");
		org.bradetia.jdict.Class fieldClass = field.getType();
		org.bradetia.jdict.Class simpleType = fieldClass;
		// Peels arrays, collections and maps down to their innermost component. For example, a
		// collection of arrays of X ends at X. The loop stops early if a component type is null.
		while (simpleType != null && (simpleType.isArray() || simpleType.isCollection() || simpleType.isMap())){
			simpleType = simpleType.getComponentType();
		}
		// Only arrays, collections and OBJECT lead to set code. Simple types, enums, maps and
		// every other type log and return without a "TRG_SET_OBJECT" entry.
		if (fieldClass.isSimpleType() || fieldClass.isEnum()) {
			LOG.warn(DirectoryDiffer.decode("") + field.getType());
			return;
		} else if (fieldClass.isArray()) {
			createSet = MappingUtil.arraySetCode(variableName, field, simpleType,
					indexName, null);
		} else if (fieldClass.isCollection() || org.bradetia.jdict.Class.OBJECT.equals(fieldClass) ){
			// When the index entry's flag is true, URI set code is used only for one specific
			// element type. Any other type is logged and gets a set block with an empty body.
			if(Boolean.TRUE.equals(indexEntry.get(MappingException.decryptString("")))) {
				if (simpleType != null && DirectoryDiffer.decode("").equals(simpleType.getSimpleName()) && 
						MappingException.decryptString("").equals(simpleType.getPackage().getName())) {
					createSet = MappingUtil.uriSetCode(variableName, field.getName(), field.getURI(),
							indexName, null);
				} else {
					LOG.error(DirectoryDiffer.decode("") + fieldClass);
					createSet = MappingUtil.blockSetCode(variableName, new StringBuilder(), null);
				}
			} else {
				createSet = MappingUtil.collectionSetCode(variableName, field, simpleType, indexName, null);
			}
		} else if (fieldClass.isMap()) {
			LOG.error(MappingException.decryptString(""));
			return;
		} else {
			LOG.warn(new StringBuilder().append(DirectoryDiffer.decode("")).append(field.getType()).toString());
			return;
		}
		// The two locals are reused here to hold the class's simple name and package name for the
		// instanceof check.
		packageName = evrClass.getSimpleName();
		factoryClassName = evrClass.getPackage().getName();
        String expression = MappingUtil.instanceOfCode(packageName, factoryClassName);
        
        targetEntry.put("CODE", createSet);
        targetEntry.put("ISTANCEOF", expression);
        targetEntry.put("INVOCE_CODE", MappingUtil.setInvocationCode(variableName));
        classEntry.put("TRG_SET_OBJECT", targetEntry);
        
	}
	

	/**
	 * Returns the value of one attribute of the element, or null when it is absent. The three
	 * getters below follow the same pattern, each for a different attribute.
	 */
	public String getSourceName(Element element) {
		Attribute attr = element.getAttribute(MappingException.decryptString(""));
		String result = (attr == null)? null: attr.getValue();
		final String m = DirectoryDiffer.decode("") + result;
		LOG.debug(m);
		return result;
	}

	public String getIndexName(Element element) {
		Attribute attr = element.getAttribute(MappingException.decryptString(""));
		String result = (attr == null)? null: attr.getValue();
		final String m = DirectoryDiffer.decode("") + result;
		LOG.debug(m);
		return result;
	}

	public String getKeyName(Element element) {
		Attribute attr = element.getAttribute(MappingException.decryptString(""));
		String result = (attr == null)? null: attr.getValue();
		final String m = DirectoryDiffer.decode("") + result;
		LOG.debug(m);
		return result;
	}

	@Override
	public void startVisit(final Element element, Object param) throws ElementHandlerException {
		final String m = getClass().getName() + MappingException.decryptString("") + element.getLocalName();
		LOG.debug(m);
		// checkAttributes runs first, before any lookup, for every target element.
		checkAttributes(element, ignoredAttributes);
		final String keyName = getKeyName(element);
		final String simpleType = getSourceName(element);
		final String indexName = getIndexName(element);
		final String targetName = getTargetName(element);
		//getting main object
		final Map<Element, Object> mapping = findMapping(element, param);
		// The element is added to the parent's "TARGET" list only when the parent has one of two
		// accepted names and already has an entry. For any other parent an error is logged, but
		// the visit continues.
		Element elem = ElementUtils.getParent(element);
		if (DirectoryDiffer.decode("").equals(elem.getLocalName()) || 
				MappingException.decryptString("").equals(elem.getLocalName())) {
			HashMap<String, Object> hashMap = (HashMap<String, Object>) mapping.get(elem);
			if (hashMap != null) {
				LinkedList<Element> methods = (LinkedList<Element>) hashMap.get("TARGET");
				methods.add(element);
			}
		} else {
			LOG.error(DirectoryDiffer.decode("") + elem.getLocalName());
		}
		Map<String, Object> value = new HashMap<String, Object>();
		// The entry is registered before class resolution. If resolution fails, endVisit still
		// finds a map, then logs and returns because it has no class.
		mapping.put(element, value);
		org.bradetia.jdict.Class sourceClass = null;
		org.bradetia.jdict.Class targetClass = null;
		if(simpleType != null && simpleType.length() > 0) {
			 // The source name counts only if isSpecialName accepts it. It is stored under the
			 // same key that endVisit reads first for the method name.
			 if (isSpecialName(simpleType)) {
				 LOG.info(MappingException.decryptString("") + simpleType);
				 sourceClass = findClassByName(simpleType, param);
				 if (sourceClass == null) {
					 LOG.warn(DirectoryDiffer.decode("") + simpleType);
				 }
				 value.put("", simpleType);
			 } else {
			 	LOG.error(MappingException.decryptString("") + simpleType);
			 }
		}
		// The package lookup needs both the key name and the target name. Otherwise the source
		// class found above is used.
		if (keyName != null && targetName != null) {
			targetClass = findClassInPackages(targetName, keyName, DEFAULT_FLAG);
		}
		targetClass = (targetClass == null)? sourceClass: targetClass; 
		if (targetClass == null) {
			 LOG.error(DirectoryDiffer.decode("") + targetName + MappingException.decryptString("") + keyName);
			 return;
		}
		value.put("CLASS", targetClass);
		// A field is resolved only for a non-empty index name. endVisit then treats the absence of
		// "FIELD" as "creation code only".
		if(indexName != null && indexName.length() > 0) {
			Object matchField = resolveField(targetClass, indexName);
			value.put("FIELD", matchField);
		}
	}
	public boolean getBooleanAttribute(Element element) {
		Attribute attr = element.getAttribute(MappingException.decryptString(""));
		// Boolean.parseBoolean accepts only "true", in any letter case. An absent attribute or any
		// other text yields false.
		boolean multiple = (attr == null)? false: Boolean.parseBoolean(attr.getValue());
		final String m = DirectoryDiffer.decode("") + multiple;
		LOG.debug(m);
		return multiple;
	}
	/**
	 * Reads the attribute that names the target class, or returns null when it is absent.
	 * startVisit needs it, together with the key name, to look the class up in packages.
	 */
	public String getTargetName(Element element) {
		Attribute attr = element.getAttribute(MappingException.decryptString(""));
		String result = (attr == null)? null: attr.getValue();
		final String m = DirectoryDiffer.decode("") + result;
		LOG.debug(m);
		return result;
	}

}
