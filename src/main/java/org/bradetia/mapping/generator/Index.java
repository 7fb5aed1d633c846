package org.bradetia.mapping.generator;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import nu.xom.Attribute;
import nu.xom.Element;

import org.apache.log4j.Logger;
import org.bradetia.util.xom.ElementHandlerException;

/**
 * Handler for index elements. Each visited index gets its own map in the mapping map, keyed by the
 * element, holding "INDEX" and the flags "KEY_VALUE" and "NULL". The element is then linked into
 * its parent's map so the parent can find it.
 */
public class  Index extends MappingElementHandlerBase {
	private static final Logger log = Logger.getLogger(Index.class);
      /**
       * Index type codes returned by getType. UNSET covers both a missing and an unrecognised type
       * attribute.
       */
      protected static final int UNSET 			= -1;
      protected static final int NUMERIC 		=  0;
      protected static final int EXPRESSION 	=  1;
      protected static final int KEY_VALUE 		=  2;
      protected static final int START 			=  3;
      protected static final int NULL_OR_START 	=  4;
      protected static final int END 			=  5;
      protected static final int EQUAL_TO_SOURCE=  6;
               
    /**
     * The only attributes validate accepts on an index element.
     */
    protected static final Set<String> attrSet = new HashSet<String>();
    static {
    	attrSet.add("type");
    	attrSet.add("numerical_value");
    	attrSet.add("expression");
    }
    public Index(SourceGenerator sourceGen,ElementHandlerFactory factory, String className, String packageName) {
        super(sourceGen,factory, className, packageName);
    }
    /**
     * get the attribute type of the current Element
     * @param element
     * @return Integer the value of Attribute
     * is returned, if the attribute exist. If not
     * <code> UNSET </code> is returned.
     */
    public int getType(Element element) {
            // Attribute Type
    	int type;
        Attribute att = element.getAttribute("type");
        String typeString = (att == null)? null:att.getValue();
    	if (typeString == null){
    		type = UNSET;
    	} else if (typeString.toUpperCase().equals("NUMERIC")){
    		type = NUMERIC;
    	} else if (typeString.toUpperCase().equals("EXPRESSION")){
    		type = EXPRESSION;
    	} else if (typeString.toUpperCase().equals("KEY_VALUE")){
    		type = KEY_VALUE;
    	} else if (typeString.toUpperCase().equals("START")){
    		type = START;
    	} else if (typeString.toUpperCase().equals("NULL_OR_START")){
    		type = NULL_OR_START;
    	} else if (typeString.toUpperCase().equals("END")){
    		type = END;
    	} else  if (typeString.toUpperCase().equals("EQUAL_TO_SOURCE")){
    		type = EQUAL_TO_SOURCE;
        } else {
            type = UNSET;
            log.error("Illegal parameter Type: " + typeString+ " - assuming UNSET");
        }
        log.debug("\t Attribute type: " + typeString + "-" + type);
        return type;
    }
    /**
     * get the attribute numerical_value of the current Element
     * @param element
     * @return long the value of Attribute
     * is returned, if the attribute exist. If not
     * <code> -1 </code> is returned.
     */
    public long getNumericalValue(Element element) {
    	// -1 is returned both when the attribute is missing and when it is not a valid long, so
    	// callers cannot tell these apart.
    	long numerical_value = -1;
        Attribute att = element.getAttribute("numerical_value");
        try {
            numerical_value = (att == null)? numerical_value:Long.parseLong(att.getValue());
        } catch (NumberFormatException e) {
        	log.error("Attr. numerical_value should be a long , use default "+numerical_value,e);
        }
        String path = (att == null)? null:att.getValue();
        log.debug("\t Attribute numerical_value: " + numerical_value);
        return numerical_value;
    }
    /**
     * get the attribute expression of the current Element
     * @param element
     * @return String the value of Attribute
     * if the attribute exist. If not
     * <code> null </code> is returned.
     */
    public String getExpression(Element element) {
    	String expression = null;
        Attribute att = element.getAttribute("expression");
        expression = (att == null)? null:att.getValue();
        log.debug("\t Attribute expression: " + expression);
        return expression;
    }
    
    
    /**
     * process an XML-Element:
     *   make validation 
     *   get attributes
     * @param element -Element to be processed
     * @param context -context used to look up the current mapping map
     * @throws ElementHandlerException 
     */
    @Override
    public void startVisit(Element element, Object context) throws ElementHandlerException {
        log.debug(getClass().getName() + ".startVisit: " + element.getLocalName());
        validate(element, attrSet);
        int 	type 	= getType(element);
        long 	numVal  = getNumericalValue(element);
        String 	exp		= getExpression(element);
        Element parent 	= (Element) factory.getParent(element);
        Map		mappings= getCurrentMappingMap(element,context);
        // The parent's handler must already have stored a map for the parent. Otherwise parentMap
        // is null and the put for a target_with_index or range parent throws.
        Map 	parentMap	= (Map) mappings.get(parent);
        Map		indexMap	= new HashMap();
        // The index map is registered before the EQUAL_TO_SOURCE check, so a rejected index still
        // leaves an empty map behind.
        mappings.put(element, indexMap);
        
        boolean isTarget 	= "target_with_index".equals(parent.getLocalName());
        boolean isRange 	= "range".equals(parent.getLocalName());

        // A range cannot take EQUAL_TO_SOURCE. The method returns without setting INDEX or linking
        // the element into the parent.
        if (isRange && type == EQUAL_TO_SOURCE ){
        	log.error("illegal indexType for range parent: EQUAL_TO_SOURCE");
        	return;
        }
        
        // UNSET and any unmatched type fall through with "-1", the same value END gives.
        String indexString = "-1";
        	switch (type) {
			case NUMERIC:
				indexString = String.valueOf(numVal);
				break;
			case KEY_VALUE:
				// The key is taken from the expression attribute and is null when that attribute
				// is missing.
				indexString = exp;
				indexMap.put("KEY_VALUE",Boolean.TRUE);
				break;
			case START:
				indexString = "0";
				break;
			case NULL_OR_START:
				indexString = "0";
				indexMap.put("NULL",Boolean.TRUE);
				break;
			case END:
				indexString = "-1";
				break;
			case EQUAL_TO_SOURCE:
				// the handler supplies a parameter named "index"
				indexString = "index";
				break;
			default: ;
			}
		// INDEX always holds a string, either a literal number or a name.
		indexMap.put("INDEX",indexString);
		
		if ( isTarget){
        	parentMap.put("INDEX",element);
        } else if (isRange){
        	// This uses the direct XML parent, not the factory's parent, to see whether the index
        	// sits in a start or end wrapper.
        	if ("start".equals(((Element) element.getParent()).getLocalName())){
            	parentMap.put("START_INDEX",element);
            } else if ("end".equals(((Element) element.getParent()).getLocalName())){
            	parentMap.put("END_INDEX",element);
        	} else if ( parentMap.containsKey("START_INDEX")){
            	parentMap.put("END_INDEX",element);
            } else{
            	parentMap.put("START_INDEX",element);
            }
        } else {
        	// For any other parent nothing is linked, but the index map stays in the mapping map.
        	log.error("illegal parent of index: "+parent.getLocalName());
        }
    }
    /**
     * process ends of an XML-Element
     * @param element
     * @param context -unused
     * @throws ElementHandlerException 
     */
    @Override
    public void endVisit(Element element, Object context) throws ElementHandlerException {
        log.debug(getClass().getName() + ".endVisit: " + element.getLocalName());
    }
}
