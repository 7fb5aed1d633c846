/*
 * Generates a mapping method for a <range> element. startVisit registers an empty map for the
 * element, which nested elements fill; for example, a nested source entity stores
 * SRC_ENTITY_INVOKE in it. endVisit wraps the inner mapping code in a key-value or range method
 * built from the start and end index maps, and stores the result in the parent element's map as
 * MAPPING_CODE.
 */
package org.bradetia.mapping.generator;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import nu.xom.Attribute;
import nu.xom.Element;

import org.apache.log4j.Logger;
import org.bradetia.util.xom.ElementHandlerException;

public class Range extends MappingElementHandlerBase {
	private static final Logger log = Logger.getLogger(Range.class);
	protected static final Set<String> attrSet = new HashSet();

	static {// defines the set of allowed attributes
		attrSet.add("optional");
	}

	/** Constructor */
	public Range(SourceGenerator sourceGen, ElementHandlerFactory factory, String className, String packageName) {
		super(sourceGen,factory,className, packageName);
	}

	/** returns the optional attribute */
	public boolean getOptional(Element element) {
		Attribute att = element.getAttribute("optional");
		boolean optional = false;
		optional = (att == null) ? optional : Boolean.parseBoolean(att
				.getValue());
		log.debug("\t Attribute optional: " + optional);
		return optional;
	}

	/** handles the <range> element and it's nested elements */
	@Override
	public void startVisit(Element element, Object context) throws ElementHandlerException {
		log.debug(this.getClass().getName() + ".startVisit: "
				+ element.getLocalName());
		validate(element, attrSet);
		boolean optional = getOptional(element);
		Map mappings=getCurrentMappingMap(element, context);
		Map mappingMap= new HashMap();// contains all attributes for this level
		mappingMap.put("TARGET", new LinkedList()); // store the key for result obj in mapping
		mappings.put(element, mappingMap);

	}

	/** handles the <range> element and it's nested elements */
	@Override
	public void endVisit(Element element, Object context)
			throws ElementHandlerException {
		log.debug(this.getClass().getName() + ".endVisit: "
				+ element.getLocalName());
		Map mappings=getCurrentMappingMap(element, context);
		Map mappingMap= (Map)mappings.get(element);
		// START_INDEX and END_INDEX hold keys of other entries in this mappings map, and a null
		// map here means the defaults below apply.
		Map start=(Map)mappings.get(mappingMap.get("START_INDEX"));
		Map end=(Map)mappings.get(mappingMap.get("END_INDEX"));
		
		StringBuilder mapBuff=(StringBuilder)mappingMap.get("MAPPING_CODE");
		StringBuilder srcEntityInvokeCode=(StringBuilder)mappingMap.get("SRC_ENTITY_INVOKE");
		if(srcEntityInvokeCode == null && mapBuff == null){
			log.warn("nothing to do");
			return;
		}
		boolean nullStart =start==null?false:Boolean.TRUE.equals(start.get("NULL"));
		// True only when a start map exists and its KEY_VALUE is Boolean true; orElse covers a
		// null start.
		boolean isKeyValue =Boolean.TRUE.equals(Optional.ofNullable(start).map( m-> m.get("KEY_VALUE")).orElse(false));
		
		// For example, with neither map the range runs from "0" to "-1" with nullStart false,
		// while a key-value range ignores endVal and nullStart.
		String startVal=start==null? "0": (String)start.get("INDEX");
		String endVal=end==null? "-1": (String)end.get("INDEX");
		StringBuilder rangeBuff = null;
		if(isKeyValue){
			rangeBuff= sourceGenerator.getKeyValueMappingMethod("mapping", startVal, null);	
		}else{
			rangeBuff= sourceGenerator.getRangeMappingMethod("mapping",nullStart,startVal,endVal, null);
		}
		
		// Without direct mapping code, the nested source entity's invoke code becomes the body,
		// wrapped in a single mapping method.
		if(mapBuff==null){
			LinkedList ll = new LinkedList();
			ll.add(srcEntityInvokeCode);
			mapBuff=sourceGenerator.getSingleMappingMethod("singleMapping", ll, null);
		}
		rangeBuff.append(mapBuff);
		
		Element parent = factory.getParent(element);
		
		// The parent needs its own map in the same mappings map, or the put fails.
		Map parentMap= (Map)mappings.get(parent);
		parentMap.put("MAPPING_CODE", rangeBuff);
	}
}
