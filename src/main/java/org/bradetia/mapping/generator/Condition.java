/*
 * Turns a condition mapping element into a generated boolean evaluate method and into the code
 * that calls it. startVisit picks a method name not yet in the parent's METHOD_NAME set and
 * registers the element with its parent. Under source_entity or operation the element is stored
 * directly. Under an enclosing condition it is appended to that condition's CONDITION list. It
 * then stores the call code, a fresh CONDITION list and the method name in a map kept under the
 * element in the current mapping map. endVisit combines children for OR, AND and XOR, or builds
 * one test for the other types, and stores the result as CODE. Combining works only if each
 * child's visit ends before its parent's endVisit.
 */
package org.bradetia.mapping.generator;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import nu.xom.Attribute;
import nu.xom.Element;

import org.bradetia.util.xom.ElementHandlerException;

public class Condition extends MappingElementHandlerBase {
	private static final org.apache.log4j.Logger log = org.apache.log4j.Logger
			.getLogger(Condition.class);
	/**
	 * Codes returned by getType; OR, AND and XOR combine subconditions, and every other code
	 * builds a single test in endVisit.
	 */
	protected static final int OR = 0;
	protected static final int AND = 1;
	protected static final int NULL = 2;
	protected static final int NOT_NULL = 3;
	protected static final int XOR = 4;
	protected static final int EQUAL = 5;
	protected static final int NOT_EQUAL = 6;
	protected static final int TEMPLATE_BOOLEAN = 7;
	protected static final int INSTANCEOF = 8;
	protected static final int EXACT_TYPE = 9;

	protected static final java.util.Set<String> attrSet = new java.util.HashSet<String>();

	static {
		attrSet.add("name");
		attrSet.add("type");
		attrSet.add("path");
		attrSet.add("parameters");
	}

	public Condition(SourceGenerator sourceGen, ElementHandlerFactory factory,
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

	public int getType(Element element) {
		Attribute att;
		String typeString;
		int type;
		att = element.getAttribute("type");
		typeString = att == null ? null : att.getValue();
		// Matching ignores case, so "xor" gives XOR (4); a missing attribute gives AND, and an
		// unknown value logs an error and also gives AND.
		if (typeString == null)
			type = AND;
		else if (typeString.toUpperCase().equals("OR"))
			type = OR;
		else if (typeString.toUpperCase().equals("AND"))
			type = AND;
		else if (typeString.toUpperCase().equals("NULL"))
			type = NULL;
		else if (typeString.toUpperCase().equals("NOT_NULL"))
			type = NOT_NULL;
		else if (typeString.toUpperCase().equals("XOR"))
			type = XOR;
		else if (typeString.toUpperCase().equals("EQUAL"))
			type = EQUAL;
		else if (typeString.toUpperCase().equals("NOT_EQUAL"))
			type = NOT_EQUAL;
		else if (typeString.toUpperCase().equals("TEMPLATE_BOOLEAN"))
			type = TEMPLATE_BOOLEAN;
		else if (typeString.toUpperCase().equals("INSTANCEOF"))
			type = INSTANCEOF;
		else if (typeString.toUpperCase().equals("EXACT_TYPE"))
			type = EXACT_TYPE;
		else {
			type = AND;
			log.error("Illegal parameter Type: " + typeString
					+ " - assuming AND");
		}
		log.debug("\t Attribute type: " + typeString + "-" + type);
		return type;
	}

	public String getPath(Element element) {
		Attribute att;
		String path;
		att = element.getAttribute("path");
		path = att == null ? null : att.getValue();
		log.debug("\t Attribute path: " + path);
		return path;
	}

	public String getParameters(Element element) {
		Attribute att;
		String parameter;
		att = element.getAttribute("parameters");
		parameter = att == null ? null : att.getValue();
		log.debug("\t Attribute parameter: " + parameter);
		return parameter;
	}

	@Override
	public void startVisit(Element element, Object context)
			throws ElementHandlerException {
		log.debug(getClass().getName() + ".startVisit: "
				+ element.getLocalName());
		validate(element, attrSet);

		// Return values are discarded here; the calls only log the attributes.
		getName(element);
		getType(element);
		getPath(element);
		getParameters(element);

		Element parent = factory.getParent(element);

		boolean isSourceEntity;
		Map mappings = getCurrentMappingMap(element, context);
		Map elementMap;
		Set methodNames;
		isSourceEntity = "source_entity".equals(parent.getLocalName());
		boolean isOperation = "operation".equals(parent.getLocalName());
		boolean isCondition = "condition".equals(parent.getLocalName());
		// For operation or condition parents the parent's map comes from the current mapping map;
		// for source_entity it comes from the context itself, which must then be a Map keyed by
		// element.
		if (isOperation || isCondition) {
			elementMap = (Map) mappings.get(parent);
			Map attMapping = getAttributeMapping(element, context);
			methodNames = (Set) attMapping.get("METHOD_NAME");
		} else if (isSourceEntity) {
			Map conMap = (Map) context;
			elementMap = (Map) conMap.get(parent);
			methodNames = (Set) elementMap.get("METHOD_NAME");
		} else {
			log.error("illegal parent of condition: " + parent.getLocalName());
			return;
		}
		Map cmap = new HashMap();
		// The name is built from "evaluate" and the set of names already used for this parent.
		String methodName = getMethodName("evaluate", null, null, methodNames);
		String invoke;
		// source_entity and operation parents hold one CONDITION element, while a condition parent
		// holds a list to which each child adds itself.
		boolean isCmpCond = isSourceEntity || isOperation;
		if (isCmpCond) {
			elementMap.put("CONDITION", element);
			invoke = isSourceEntity ? sourceGenerator
					.getSrcEntityCondition(methodName) : sourceGenerator
					.getOpCondition(methodName);
		} else {
			// This is the list that the enclosing condition's own startVisit put into its map
			// below.
			List cli = (List) elementMap.get("CONDITION");
			cli.add(element);
			invoke = sourceGenerator.getConditionCondition(methodName);
		}
		cmap.put("INVOCE_CODE", invoke);
		cmap.put("CONDITION", new java.util.LinkedList());
		cmap.put("METHOD_NAME", methodName);
		// Keyed by the element so that this element's endVisit and an enclosing condition's
		// endVisit can find the map.
		mappings.put(element, cmap);
		return;
	}

	@Override
	public void endVisit(Element element, Object context)
			throws ElementHandlerException {
		log.debug(getClass().getName() + ".endVisit: " + element.getLocalName());
		String name = getName(element);
		int type = getType(element);
		String path = getPath(element);
		String para = getParameters(element);

		Map mappings = getCurrentMappingMap(element, context);
		Map cmap = (Map) mappings.get(element);
		String mName = (String) cmap.get("METHOD_NAME");

		LinkedList ops = new LinkedList();
		String operator = null;
		boolean isSingle = false;
		StringBuilder addCode = new StringBuilder();
		switch (type) {
		case OR:
			operator = "||";
			break;
		case AND:
			operator = "&&";
			break;
		case XOR:
			operator = "^";
			break;
		default:
			isSingle = true;
			break;
		}
		if (!isSingle) {
			LinkedList cli = (LinkedList) cmap.get("CONDITION");
			// With fewer than two subconditions an error is logged and a condition method with no
			// operations is generated.
			if (cli.size() < 2) {
				log.error("nested condition should have more than one subcondition");
				cmap.put("CODE", sourceGenerator.getCondition(mName, null,
						null));
				return;
			}
			if (para != null)
				log.error("nested condition parameter not suported for XOR OR AND");
			String ret = "return (";
			// Children are joined in document order; e.g. an AND with children whose INVOCE_CODE
			// is a() and b() yields "return (a()&&b());\n". Each child's CODE is appended after
			// this method, and removeFirst leaves the list empty.
			HashMap op = (HashMap) mappings.get(cli.removeFirst());
			addCode.append(op.get("CODE"));
			ret += (String) op.get("INVOCE_CODE");
			while (cli.size() > 0) {
				op = (HashMap) mappings.get(cli.removeFirst());
				addCode.append(op.get("CODE"));
				ret += operator + (String) op.get("INVOCE_CODE");
			}
			ret += ");\n";
			LinkedList operationsList = new LinkedList();
			operationsList.add(ret);
			StringBuilder code = sourceGenerator.getCondition(mName,
					operationsList, null);
			code.append(addCode);
			cmap.put("CODE", code);
			return;
		}

		// singolo
		if (type == INSTANCEOF || type == EXACT_TYPE) {
			if (para == null) {
				log.error("INSTANCEOF or EXACT_TYPE condition require a parameter");
				cmap.put("CODE", sourceGenerator.getCondition(mName, null, null));
				return;
			}

			// The split is at the last comma: whichever part isParRef accepts becomes the
			// parameter name and the other the class name; with no comma the whole value is the
			// class name.
			int index = para.lastIndexOf(',');
			String p1;
			String parName = null;
			String compClsName;
			if (index == -1) {
				compClsName = para;
			} else {
				p1 = para.substring(0, index);
				String p2 = para.substring(index + 1);
				if (isParRef(p1)) {
					parName = p1;
					compClsName = p2;
				} else {
					parName = p2;
					compClsName = p1;
				}
			}
			if (parName != null)
				ops.add(sourceGenerator.getConditionVal(parName));
			// A "prefix:Name" class name is looked up in the source dictionary, then the target
			// one, and replaced by the found class's name; index > 0 leaves a leading colon
			// unsplit.
			index = compClsName.lastIndexOf(':');
			if (index > 0) {
				p1 = compClsName.substring(0, index);
				String p2 = compClsName.substring(index + 1);
				org.bradetia.jdict.Class cls = getClass(p1, p2, SRC);
				if (cls == null)
					cls = getClass(p1, p2, TRG);
				if (cls == null)
					log.warn("can't find  class " + p1 + "  " + p2);
				else
					compClsName = cls.getName();
			}

			if (type == EXACT_TYPE)
				ops.add(sourceGenerator.getExactType(compClsName));
			else
				// instanceOf
				ops.add(sourceGenerator.getInstanceOf(compClsName));

			cmap.put("CODE", sourceGenerator.getCondition(mName, ops, null));
			return;
		}
		// equaly
		if (type == EQUAL || type == NOT_EQUAL) {
			if (para == null) {
				log.error("EQUAL condition requires a parameter");
				cmap.put("CODE", sourceGenerator.getCondition(mName, null, null));
				return;
			}
			// Without a comma only a compare value is added; with one, the compare value goes
			// before the parameter value, whichever side isParRef matches.
			int index = para.lastIndexOf(',');
			String p1;
			if (index == -1)
				ops.add(sourceGenerator.getCompareVal(para));
			else {
				p1 = para.substring(0, index);
				String p2 = para.substring(index + 1);
				if (isParRef(p1)) {
					ops.add(sourceGenerator.getCompareVal(p2));
					ops.add(sourceGenerator.getConditionVal(p1));
				} else {
					ops.add(sourceGenerator.getCompareVal(p1));
					ops.add(sourceGenerator.getConditionVal(p2));
				}
			}
			if (type == NOT_EQUAL)
				ops.add(sourceGenerator.getNotEqual());
			else {
				ops.add(sourceGenerator.getEqual());
			}
			cmap.put("CODE", sourceGenerator.getCondition(mName, ops, null));
			return;
		}
		// For the remaining types, a parameter becomes the value tested and is added before the
		// test itself.
		if (para != null) {
			ops.add(sourceGenerator.getConditionVal(para));
		}

		switch (type) {
		case TEMPLATE_BOOLEAN:
			if (name == null || path == null) {
				log.error("TEMPLATE_BOOLEAN  requires a path and a  name");
				cmap.put("CODE", sourceGenerator.getCondition(mName, null, null));
				return;
			}
			// The template key is path and name joined by a dot, e.g. path "a.b" and name "c" give
			// "a.b.c".
			ops.add(sourceGenerator.getConditionTemplate(path + '.' + name));
			break;
		case NULL:
			ops.add(sourceGenerator.getNull());
			break;
		case NOT_NULL:
			ops.add(sourceGenerator.getNotNull());
			break;
		}
		cmap.put("CODE", sourceGenerator.getCondition(mName, ops, null));
		return;
	}

}
