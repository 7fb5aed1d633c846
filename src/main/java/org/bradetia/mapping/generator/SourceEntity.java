/*
 * Generates mapper classes for <source_entity> elements, each of which names a class of the source
 * data model or refers to a parameter. Both visits share a HashMap context that holds a
 * SOURCE_ENTITY_STACK of open entities, the set GEN_CLS_NAMES of used mapper names,
 * GLOBAL_PARAMETERS, INVOKE_CLASS, and one map per element keyed by the element. startVisit
 * resolves the class, picks a unique mapper name and builds the entity's map, which nested
 * handlers then fill. endVisit pops the stack, assembles and writes the class, and reports its
 * invoke code to the parent.
 */
package org.bradetia.mapping.generator;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import nu.xom.Attribute;
import nu.xom.Element;

import org.apache.log4j.Logger;
import org.bradetia.util.xom.ElementHandlerException;

public class SourceEntity extends MappingElementHandlerBase {
	private static final Logger log = Logger.getLogger(SourceEntity.class);
	protected static final Set<String> attrSet = new HashSet();

	static {// defines the set of allowed attributes
		attrSet.add("name");
		attrSet.add("path");
	}

	/** Constructor */
	public SourceEntity(SourceGenerator sourceGen, ElementHandlerFactory factory, String className, String packageName) {
		super(sourceGen,factory,className, packageName);
	}

	/** returns the name Attribute of the element */
	public String getName(Element element) {
		Attribute att = element.getAttribute("name");
		String name = (att == null) ? null : att.getValue();
		log.debug("\t Attribute name:" + name);
		return name;
	}

	/** returns the path Attribute of the element */
	public String getPath(Element element) {
		Attribute att = element.getAttribute("path");
		String path = (att == null) ? null : att.getValue();
		log.debug("\t Attribute path:" + path);
		return path;
	}

	/** handles the <source_entity> element and it's nested elements */
	@Override
	public void startVisit(Element element, Object context)
			throws ElementHandlerException {
		log.debug(this.getClass().getName() + ".startVisit: "
				+ element.getLocalName());
		validate(element, attrSet);
		String name = getName(element);
		String path = getPath(element);
		Map parMap = (HashMap)context;
		Map srcEntityMap = new HashMap();// contains all things around the source entity
		Stack srcEntityStack = (Stack) parMap.get("SOURCE_ENTITY_STACK");
		org.bradetia.jdict.Class cls=null;
		// Parameter references leave cls null, so they get no mapper name, and only the "@" form
		// returns early.
		if(isParRef(name)){
			log.info("found parameter reference in src_entity: "+name);
			if(name.startsWith("@")){
				if(element.getChildCount()>0){
					log.error("mapping references children not allowed");
					throw new IllegalStateException("mapping reference "+name+" must not have children");
				}
				// This is a two-step lookup: the entry under the name is a key whose own entry
				// becomes this element's map. The element is pushed but builds no new map.
				Object par = parMap.get(name);
				if(par==null){
					log.error("mapping reference not found: "+name);
					throw new IllegalStateException("mapping reference not found: "+name);
				}
				parMap.put(element, parMap.get(par));
				srcEntityStack.push(element);
				return;
			}
		}else{
			cls = getClass(path, name, SRC);
			// A type the data model lacks stops generation with IllegalStateException.
			if (cls == null ) {
				log.error("could not find jdict class for src_entity: "+path+":"+name);
				throw new IllegalStateException("data model does not match with mapping specification: type "+name+" is not defined");
			}else{
				log.info("Found jdict class for src_entity: "+cls.getName());
			}
		}
		Set classNames = (Set)parMap.get("GEN_CLS_NAMES");
		String mapClsName = null;
		Set imports =new HashSet();
		Map inherPara = new HashMap();//[import classname:alias]
		Map localPara = new HashMap();//[import classname:alias]
		// Inherited parameters come from the innermost open entity, read before this one is
		// pushed, and a top-level entity starts with none.
		if(!srcEntityStack.empty()){
			Element parSE  =  (Element)srcEntityStack.peek();
			Map pip = (Map)parMap.get(parSE);
			Map pinherPara = (Map) pip.get("INHERITED_PARAMETERS");
			inherPara.putAll(pinherPara);			
		}
		Map	globalP = (Map)parMap.get("GLOBAL_PARAMETERS");//<name, variable name> for global parameters
		imports.addAll(globalP.values());

		if(cls!=null){
			mapClsName=getMapperName(cls, classNames);
			log.info("Mapper class name for src_entity: "+mapClsName);
			// Adding the name to the shared set makes a later entity with the same simple class
			// name get a numbered one.
			classNames.add(mapClsName);
			parMap.put("GEN_CLS_NAMES", classNames);
			
		}
		srcEntityMap.put("INHERITED_PARAMETERS", inherPara);
		srcEntityMap.put("LOCAL_PARAMETERS", localPara);
		srcEntityMap.put("IMPORTS", imports);
		srcEntityMap.put("CLASS", cls);
		srcEntityMap.put("CLASS_NAME", mapClsName);
		srcEntityMap.put("MAIN_TARGET_KEY", "");
		srcEntityMap.put("TARGET", new HashMap());
		srcEntityMap.put("MAPPING", new HashMap());
		srcEntityMap.put("ATTRIBUTES", new LinkedList());
		// Nested handlers fill these before endVisit; CONDITION holds a key into MAPPING, and
		// ATTRIBUTES lists MAPPING keys in order.
		srcEntityMap.put("CONDITION", null);
		
		srcEntityMap.put("GEN_CLS_NAMES", new HashSet<>());
		srcEntityMap.put("METHOD_NAME", new HashSet());//generated methodes
		srcEntityStack.push(element);
		parMap.put(element, srcEntityMap);
	}

	/** handles the <source_entity> element and it's nested elements */
	@Override
	public void endVisit(Element element, Object context)
			throws ElementHandlerException {
		log.debug(this.getClass().getName() + ".endVisit: "
				+ element.getLocalName());
		Map parMap =(HashMap)context;
		Stack seStack = (Stack) parMap.get("SOURCE_ENTITY_STACK");
		// A mismatch with this element is only logged, and processing goes on with this element's
		// map.
		Element stel=(Element) seStack.pop();
		parMap.put("SOURCE_ENTITY_STACK", seStack);
		
		if(!element.equals(stel)){
			log.error("INTERN -- last Stack element is not equal to element: "+getName(element)+"<->"+getName(stel)  );
		}else{
			log.debug("pop source-entity :"+getName(element));
		}
		Map seMap =(HashMap)parMap.get(element);
		
		String mapperName = (String)seMap.get("CLASS_NAME");
		String name=getName(element);
		// "@" references reuse the referenced map and write no class, so only their invoke code
		// reaches the parent.
		if(!name.startsWith("@")){
			Object conKey = seMap.remove("CONDITION");
			Map mappings = (Map)seMap.remove("MAPPING");
			StringBuilder subClassInvoke = new StringBuilder();
			StringBuilder subClasses = new StringBuilder();
			
			StringBuilder condition = null;
			// The condition entry leaves MAPPING here, and its invoke code opens the sub class
			// invoke code.
			if(conKey!=null){
				Map conMap= (Map)mappings.remove(conKey);
				subClassInvoke.append(conMap.remove("INVOCE_CODE"));
				condition=(StringBuilder)conMap.remove("CODE");	
			}
			Map pmap = (Map)seMap.remove("PARAMETER");// parameters may have children
			if(pmap!=null){
				String pinvoke=(String)pmap.remove("INVOCE_CODE");
				if(pinvoke!=null){
					// Appending "src);\n" closes the parameter's invocation with src as its last
					// argument.
					subClassInvoke.append(pinvoke).append("src);\n");
				}
			}
			
			LinkedList attList=(LinkedList)seMap.remove("ATTRIBUTES");
			// Entries are drained in list order, so calls and sub classes follow ATTRIBUTES; a
			// missing CLASS_NAME or SUBCLASSCODE is skipped.
			while(attList.size()>0){
				Map attMap=(Map)mappings.remove(attList.removeFirst());
				String sci= (String)attMap.get("CLASS_NAME");
				Object sc=attMap.remove("SUBCLASSCODE");
				if(sci!=null){
					subClassInvoke.append(sourceGenerator.getMainSubClassCode(sci));
				}
				if(sc!=null){
					subClasses.append(sc);
				}
			}
			String mainTargetKey=(String)seMap.get("MAIN_TARGET_KEY");
			org.bradetia.jdict.Class cls= (org.bradetia.jdict.Class)seMap.get("CLASS");
			StringBuilder mapperCode=sourceGenerator.getSrcEntityCode(packageName, mapperName, mainTargetKey, condition, subClassInvoke, subClasses);
			writeMapperClass(mapperName, mapperCode);
		}
		
		Element parent = factory.getParent(element);
		switch (parent.getLocalName()) {
		case "mapping_table":
			// Top-level entities are queued in INVOKE_CLASS, while nested ones store their invoke
			// code in the enclosing element's map, which Range.endVisit reads.
			LinkedList seClasses = (LinkedList) parMap.get("INVOKE_CLASS");
			seClasses.add(element);
			break;
		case "range":
		case "obj_attr":
			HashMap mapping = (HashMap)getCurrentMappingMap(parent, context);
			mapping=(HashMap)mapping.get(parent);
			mapping.put("SRC_ENTITY_INVOKE", sourceGenerator.getSrcEntityInvokeCode(mapperName, null));	
			// The map is kept only if some context entry holds this element as a value, since the
			// "@" lookup uses such values as keys.
			if(!parMap.containsValue(element)){
				parMap.remove(element);				
			}
			break;
		default:
			// Other parents are only logged, so the class is written but no invoke code is
			// reported.
			log.error("illegal parent of source_entity: "+parent.getLocalName());
		}
	}

	/** checks the correct usage of elements and their attributes within the <source_entity> element */
	public void validate(Element element, HashSet attrSet) {
		super.validate(element, attrSet);
	}
	
	/** returns a mapper class name not yet in genClassNames; numbered suffixes start at 1 */
	public String getMapperName(org.bradetia.jdict.Class cls, Set genClassNames) {
		String mapperShortName = cls.getSimpleName() + "Mapper";
		int i = 0;
		// For example, for Order with OrderMapper and OrderMapper1 taken, i reaches 2 and
		// OrderMapper2 is returned; the set is not changed here.
		while (genClassNames.contains(mapperShortName)) {
			i++;
			mapperShortName = cls.getSimpleName() + "Mapper"+String.valueOf(i);
		}
		return mapperShortName;
	}

}
