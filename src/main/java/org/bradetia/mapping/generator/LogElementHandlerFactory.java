/*
 * Builds one new generator handler per request and hands it back, writing the requesting parent,
 * the element and the parameter map to the debug log first. Every getter follows the same path:
 * read the element's local name, construct the handler with the inherited default source
 * generator, this factory and the inherited mapper package, record it in the inherited handler map
 * under that name, and return it. The parent and parameter arguments are only logged, never used
 * to choose or configure the handler, so the result depends on the element alone.
 */
package org.bradetia.mapping.generator;

import java.util.Map;
import java.util.prefs.Preferences;

import nu.xom.Element;

import org.apache.log4j.Logger;
import org.bradetia.jdict.TypeDictionary;

/**
 * Factory that logs each handler request before creating the handler.
 */
public class LogElementHandlerFactory extends ElementHandlerFactoryBase {
	private static final Logger log = Logger.getLogger(LogElementHandlerFactory.class);
	
	  /**
	   * Passes the source and target type dictionaries, the source generator and the three
	   * preference nodes straight to the base factory, which supplies the defaults used by every
	   * getter below.
	   */
	  public LogElementHandlerFactory(TypeDictionary srcTD, TypeDictionary targetTD, SourceGenerator sg, Preferences myPrefs, Preferences srcPrefs, Preferences targetPrefs) {
		  super(srcTD, targetTD, sg,  myPrefs,srcPrefs, targetPrefs);
	  }
	  
	  @Override
	  public AggrAttr getAggrAttr(MappingElementHandler parent, Element el, Map parameters) {
			log.debug("getAggrAttr "+ parent+", "+el+", "+ parameters);
	        String name = el.getLocalName();
	        // The handler gets an empty class name; passing this factory as its factory lets the
	        // handler call back into it, as Index does when it asks the factory for an element's
	        // parent.
	        AggrAttr handler = new AggrAttr(defaultSourceGenerator,this,"", mapperPackage);
	        // A fresh handler is created and written to the map on every call, even when a handler
	        // for the same element name was registered before.
	        handlerMap.put(name, handler);
	        return handler;
	  }
	  
	  @Override
	  public Condition getCondition(MappingElementHandler parent, Element el, Map parameters) {
			log.debug("getCondition "+ parent+", "+el+", "+ parameters);
	        String name = el.getLocalName();
	        Condition handler = new Condition(defaultSourceGenerator,this,"", mapperPackage);
	        handlerMap.put(name, handler);
	        return handler;
	  }
	  
	  
	  @Override
	  public Index getIndex(MappingElementHandler parent, Element el, Map parameters) {
			log.debug("getIndex "+ parent+", "+el+", "+ parameters);
	        String name = el.getLocalName();
	        // Arguments follow the Index constructor order: source generator, factory, class name,
	        // package name; the Index later reads type, numerical_value and expression in
	        // startVisit and stores its results in the mapping map of its parent element.
	        Index handler = new Index(defaultSourceGenerator,this,"", mapperPackage);
	        handlerMap.put(name, handler);
	        return handler;
	  }
	  @Override
	  public Mapping getMapping(MappingElementHandler parent, Element el, Map parameters) {
			log.debug("getMapping "+ parent+", "+el+", "+ parameters);
	        String name = el.getLocalName();
	        Mapping handler = new Mapping(defaultSourceGenerator,this,"", mapperPackage);
	        handlerMap.put(name, handler);
	        return handler;
	  }
	  @Override
	  public MappingTable getMappingTable(MappingElementHandler parent, Element el, Map parameters) {
			log.debug("getMappingTable "+ parent+", "+el+", "+ parameters);
	        String name = el.getLocalName();
	        MappingTable handler = new MappingTable(defaultSourceGenerator,this,"", mapperPackage);
	        handlerMap.put(name, handler);
	        return handler;
	  }
	  @Override
	  public MultipleAttr getMultipleAttr(MappingElementHandler parent, Element el, Map parameters) {
			log.debug("getMultipleAttr "+ parent+", "+el+", "+ parameters);
	        String name = el.getLocalName();
	        MultipleAttr handler = new MultipleAttr(defaultSourceGenerator,this,"", mapperPackage);
	        handlerMap.put(name, handler);
	        return handler;
	  }
	  @Override
	  public ObjAttr getObjAttr(MappingElementHandler parent, Element el, Map parameters) {
			log.debug("getObjAttr "+ parent+", "+el+", "+ parameters);
	        String name = el.getLocalName();
	        ObjAttr handler = new ObjAttr(defaultSourceGenerator,this,"", mapperPackage);
	        handlerMap.put(name, handler);
	        return handler;
	  }
	  @Override
	  public Operation getOperation(MappingElementHandler parent, Element el, Map parameters) {
			log.debug("getOperation "+ parent+", "+el+", "+ parameters);
	        String name = el.getLocalName();
	        Operation handler = new Operation(defaultSourceGenerator,this,"", mapperPackage);
	        handlerMap.put(name, handler);
	        return handler;
	  }
	  @Override
	  public PrimitiveAttr getPrimitiveAttr(MappingElementHandler parent, Element el, Map parameters) {
			log.debug("getPrimitiveAttr "+ parent+", "+el+", "+ parameters);
	        String name = el.getLocalName();
	        PrimitiveAttr handler = new PrimitiveAttr(defaultSourceGenerator,this,"", mapperPackage);
	        handlerMap.put(name, handler);
	        return handler;
	  }
	  @Override
	  public Range getRange(MappingElementHandler parent, Element el, Map parameters) {
			log.debug("getRange "+ parent+", "+el+", "+ parameters);
	        String name = el.getLocalName();
	        // An Index element whose parent is a range element files itself in that parent's
	        // mapping map as START_INDEX or END_INDEX, so the Range built here and Index cooperate
	        // through that shared map.
	        Range handler = new Range(defaultSourceGenerator,this,"", mapperPackage);
	        handlerMap.put(name, handler);
	        return handler;
	  }
	  @Override
	  public SourceEntity getSourceEntity(MappingElementHandler parent, Element el, Map parameters) {
			log.debug("getSourceEntity "+ parent+", "+el+", "+ parameters);
	        String name = el.getLocalName();
	        SourceEntity handler = new SourceEntity(defaultSourceGenerator,this,"", mapperPackage);
	        handlerMap.put(name, handler);
	        return handler;
	  }
	  @Override
	  public Target getTarget(MappingElementHandler parent, Element el, Map parameters) {
			log.debug("getTarget "+ parent+", "+el+", "+ parameters);
	        String name = el.getLocalName();
	        Target handler = new Target(defaultSourceGenerator,this,"", mapperPackage);
	        handlerMap.put(name, handler);
	        return handler;
	  }
	  @Override
	  public TargetWithIndex getTargetWithIndex(MappingElementHandler parent, Element el, Map parameters) {
			log.debug("getTargetWithIndex "+ parent+", "+el+", "+ parameters);
	        String name = el.getLocalName();
	        // An Index element under target_with_index stores itself under INDEX in that parent's
	        // mapping map, which is how this handler reaches its index.
	        TargetWithIndex handler = new TargetWithIndex(defaultSourceGenerator,this,"", mapperPackage);
	        handlerMap.put(name, handler);
	        return handler;
	  }
	  @Override
	  public Parameter getParameter(MappingElementHandler parent, Element el, Map parameters) {
			log.debug("getTargetWithIndex "+ parent+", "+el+", "+ parameters);
	        String name = el.getLocalName();
	        Parameter handler = new Parameter(defaultSourceGenerator,this,"", mapperPackage);
	        handlerMap.put(name, handler);
	        return handler;
	  }
}
