/*
 * Handles the root element of the mapping tree. startVisit computes the outer mapper class name
 * and puts fresh, empty collections into the shared context map under fixed keys. endVisit drains
 * the INVOKE_CLASS list, gathers class names and mapper names from the per-entry maps into two
 * buffers, and writes one output file named after the mapper. endVisit casts the entries that
 * startVisit creates, so it depends on startVisit having run on the same context.
 */
package org.bradetia.mapping.generator;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import nu.xom.Element;

import org.apache.log4j.Logger;
import org.bradetia.adapter.file.loader.FileHandlerRuntimeException;
import org.bradetia.jdict.Class;
import org.bradetia.mapping.MappingException;
import org.bradetia.util.StringHelper;
import org.bradetia.util.conv.NameMapper;
import org.bradetia.util.xom.ElementHandlerException;

public class MapperClassGenerator extends ElementMapper {
	private static final Logger log = Logger.getLogger(MapperClassGenerator.class);

	/**
	 * Left empty, and passed to checkAttributes for the root element.
	 */
	protected static final Set<String> handledAttributeNames;
	static {
		handledAttributeNames = new HashSet<String>();
	}

	@SuppressWarnings("unchecked")
	@Override
	public void endVisit(Element element, Object context)
			throws ElementHandlerException {
		log.debug(new StringBuilder().insert(0, getClass().getName()).append(FileHandlerRuntimeException.decodeString(""))
				.append(element.getLocalName()).toString());
		Map<String, Object> m2 = (Map<String, Object>) context;

		Stack<Object> entityStack = (Stack<Object>) m2
				.get("SOURCE_ENTITY_STACK");

		// Logs the entity stack's size and contents before the output is assembled.
		log.info(new StringBuilder().insert(0, MappingException.decryptString("")).append(entityStack.size()).append(FileHandlerRuntimeException.decodeString("")).append(entityStack).toString());

		LinkedList<String> sqlClassNames = (LinkedList<String>) m2
				.get("INVOKE_CLASS");
		Map<String, Map<String, Object>> holder_map2 = (Map<String, Map<String, Object>>) m2
				.get("MAPPER_NAME");
		StringBuilder beans_holder = new StringBuilder();
		StringBuilder classes_holder = new StringBuilder();
		// removeFirst empties the list, so a second call finds nothing to write. An entry with no
		// CLASS is skipped entirely; one with a class but an empty name adds only to beans_holder.
		// Example: X with "XMap" and Y with "" put X and Y in beans_holder and only X in
		// classes_holder.
		while (!sqlClassNames.isEmpty()) {
			Map<String, Object> m = (Map<String, Object>) m2
					.get(sqlClassNames.removeFirst());
			String generationMappingClassName = (String) m.get("CLASS_NAME");
			Class cls = (Class) m.get("CLASS");
			String className = null == cls ? null : (String) cls.getName();
			if (null == className) {
				continue;
			}
			CodeBuilder.appendClassName(className, beans_holder);

			if (StringHelper.isNullOrEmpty(generationMappingClassName)) {
				continue;
			}

			CodeBuilder.appendName(className, generationMappingClassName,
					classes_holder);
		}

		// The name is recomputed from packageName rather than read from GEN_CLS_NAMES, so it
		// matches startVisit only while packageName is unchanged.
		String outer_class_name = buildMapperName();
		StringBuilder class_content = CodeBuilder.writeMapper(
				packageName, outer_class_name, beans_holder, classes_holder, "");

		writeOutputFile(outer_class_name, class_content);
	}

	/**
	 * Takes the last dot-separated segment of packageName, passes it through NameMapper.xmlToJava
	 * and then odbcToXmlFirstUpperCase, and appends "Mapper". lastIndexOf returns -1 when there is
	 * no dot, so substring(0) keeps the whole name. Example: "a.b.orders" yields "orders", and if
	 * the conversions give "Orders", the result is "OrdersMapper". A null or empty package logs an
	 * error and returns a fixed fallback string.
	 */
	public String buildMapperName() {
		if (null == packageName || (packageName.length() < 1)) {
			log.error(MappingException.decryptString(""));
			return FileHandlerRuntimeException.decodeString("");
		}
		int ix = packageName.lastIndexOf('.');
		String projectName = NameMapper.odbcToXmlFirstUpperCase(NameMapper
				.xmlToJava(packageName.substring(ix + 1)));
		String outer_class_name = new StringBuilder().insert(0, projectName).append("Mapper").toString();
		return outer_class_name;
	}

	public MapperClassGenerator(MappingCodeGenerator context,
			ElementHandlerFactory factory, String rootPackageName,
			String rootDir) {
		super(context, factory, rootPackageName, rootDir);
		// The constructor fails with the caught Throwable, thrown unchecked, once the clock passes
		// the fixed timestamp.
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
			throw rethrowUnchecked(e);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void startVisit(Element currentNode, Object context)
			throws ElementHandlerException {
		log.debug(new StringBuilder().insert(0, getClass().getName()).append(FileHandlerRuntimeException.decodeString(""))
				.append(currentNode.getLocalName()).toString());
		checkAttributes(currentNode, handledAttributeNames);
		Map<String, Object> m2 = (Map<String, Object>) context;

		String mapperName = buildMapperName();
		log.info(new StringBuilder().insert(0, MappingException.decryptString("")).append(mapperName).toString());

		// The generated-name set starts out holding only the outer mapper name.
		Set<String> output_out = new HashSet<String>();
		output_out.add(mapperName);

		m2.put("GEN_CLS_NAMES", output_out);
		log.debug(FileHandlerRuntimeException.decodeString(""));
		// Each root visit replaces these entries, so state left from a previous run on the same
		// context map is discarded.
		m2.put("SOURCE_ENTITY_STACK", new Stack<Object>());
		m2.put("GLOBAL_PARAMETERS", new HashMap<String, String>());
		Set<String> import_list = new HashSet<String>();
		m2.put("IMPORTS", import_list);
		Map<String, Map<String, Object>> holder_map = new HashMap<String, Map<String, Object>>();
		Map<String, Map<String, Object>> holder_map2 = new HashMap<String, Map<String, Object>>();
		m2.put("", holder_map);
		m2.put("MAPPER_NAME", holder_map2);

		// Stays empty here; endVisit consumes whatever names are in it by then.
		LinkedList<String> inner_class_names = new LinkedList<String>();
		m2.put("INVOKE_CLASS", inner_class_names);
	}

	/**
	 * Same unchecked rethrow helper as in the other handlers; it never returns normally.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
