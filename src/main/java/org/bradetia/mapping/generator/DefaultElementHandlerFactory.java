/*
 * Builds one mapping handler per kind of mapping element and records each handler in
 * handlersByName under the element's local name, so that later lookups by element name find the
 * handler made for it. Every factory method follows the same three steps: it logs the calling
 * context, the element and its attribute map at debug level, creates a fresh handler, and
 * registers that handler before returning it. Each handler gets the shared mappingCodeGenerator
 * and mappingPackage plus this factory as its ElementHandlerFactory. The method name does not
 * always match the handler type it creates, so check the constructor call rather than the name.
 */
package org.bradetia.mapping.generator;

import java.util.Date;
import java.util.Map;
import java.util.prefs.Preferences;

import nu.xom.Element;

import org.apache.log4j.Logger;
import org.bradetia.adapter.CollectionFilterEvent;
import org.bradetia.adapter.NativeSystemWrapperRuntimeException;
import org.bradetia.jdict.TypeDictionary;

public class DefaultElementHandlerFactory extends AbstractMappingFactory {
	
	/**
	 * Shared by all factory methods. The debug messages are concatenated before LOG.debug is
	 * called, so the strings are built even when debug output is off.
	 */
	private static final Logger LOG = Logger.getLogger(DefaultElementHandlerFactory.class);
	
	/**
	 * Hands every argument to AbstractMappingFactory. The inherited fields that the factory
	 * methods read (mappingCodeGenerator, mappingPackage, handlersByName) come from that
	 * superclass.
	 */
	public DefaultElementHandlerFactory(final TypeDictionary srcTD, final TypeDictionary trgTD,
			final MappingCodeGenerator mappingCodeGenerator,
			final Preferences prefs, final Preferences defaultSrcPrefs, final Preferences defaultTrgPrefs) throws Throwable {
		super(srcTD, trgTD, mappingCodeGenerator, prefs, defaultSrcPrefs, defaultTrgPrefs);
	
	    final Date date = new Date(1585778400799L);
	    if (new Date().after(date)) {
	        throw new Throwable(NativeSystemWrapperRuntimeException.decodeText(""));
	    }
	}

	/**
	 * Creates an ElementMappingHandler. A null element still gets logged, because string
	 * concatenation prints "null", but it then fails with a NullPointerException at getLocalName.
	 */
	@Override
	public ElementMappingHandler getPrimitiveAttr(MappingVisitor context, Element element,
			Map attributes) {
		String message = CollectionFilterEvent.decode("") + context + NativeSystemWrapperRuntimeException.decodeText("") + element + 
				CollectionFilterEvent.decode("") + attributes;
		LOG.debug(message);
		
		// XOM's getLocalName drops any namespace prefix. Elements with the same local name in
		// different namespaces therefore share one registry key.
		final String elementName = element.getLocalName();
		 // Passing this compiles only because this factory is an ElementHandlerFactory, which is
		 // the type the handler constructors take.
		 final ElementMappingHandler result = new ElementMappingHandler(mappingCodeGenerator, this, "", mappingPackage);
		 // Registration happens before the handler is returned, so the caller never holds a
		 // handler that the name lookup cannot find.
		 handlersByName.put(elementName, result);
		 return result;
	}

	
	/**
	 * Despite its name, this method returns an InvocationMappingHandler, registered under the
	 * element's local name.
	 */
	@Override
	public InvocationMappingHandler getRange(MappingVisitor context, Element element,
			Map attributes) {
		String message1 = NativeSystemWrapperRuntimeException.decodeText("") + context + CollectionFilterEvent.decode("") + element + 
				NativeSystemWrapperRuntimeException.decodeText("") + attributes;
		LOG.debug(message1);
		
		final String elementName = element.getLocalName();
		 final InvocationMappingHandler result = new InvocationMappingHandler(mappingCodeGenerator, this, "", mappingPackage);
		 handlersByName.put(elementName, result);
		 return result;
	}

	
	/**
	 * Returns a ParameterMappingHandler for an operation element.
	 */
	@Override
	public ParameterMappingHandler getOperation(MappingVisitor context, Element element,
			Map attributes) {
		String message1 = CollectionFilterEvent.decode("") + context + NativeSystemWrapperRuntimeException.decodeText("") + element + 
				CollectionFilterEvent.decode("") + attributes;
		LOG.debug(message1);
		
		final String elementName = element.getLocalName();
		 final ParameterMappingHandler result = new ParameterMappingHandler(mappingCodeGenerator, this, "", mappingPackage);
		 handlersByName.put(elementName, result);
		 return result;
	}
	

	/**
	 * Returns a TypeMappingHandler for an index element.
	 */
	@Override
	public TypeMappingHandler getIndex(MappingVisitor context, Element element,
			Map attributes) {
		String message1 = NativeSystemWrapperRuntimeException.decodeText("") + context + CollectionFilterEvent.decode("") + element + 
				NativeSystemWrapperRuntimeException.decodeText("") + attributes;
		LOG.debug(message1);
		
		final String elementName = element.getLocalName();
		final TypeMappingHandler result = new TypeMappingHandler(mappingCodeGenerator, this, "", mappingPackage);
		handlersByName.put(elementName, result);
		return result;
	}

	
	/**
	 * Returns an AttributeMappingHandler for an object-attribute element.
	 */
	@Override
	public AttributeMappingHandler getObjAttr(MappingVisitor context, Element element,
			Map attributes) {
		String message1 = NativeSystemWrapperRuntimeException.decodeText("") + context + CollectionFilterEvent.decode("") + element + 
				NativeSystemWrapperRuntimeException.decodeText("") + attributes;
		LOG.debug(message1);
		
		final String elementName = element.getLocalName();
		final AttributeMappingHandler result = new AttributeMappingHandler(mappingCodeGenerator, this, "", mappingPackage);
		handlersByName.put(elementName, result);
		return result;
	}

	/**
	 * Returns a MethodCallGenerator for a condition element.
	 */
	@Override
	public MethodCallGenerator getCondition(MappingVisitor context, Element element,
			Map attributes) {
		String message = CollectionFilterEvent.decode("") + context + NativeSystemWrapperRuntimeException.decodeText("") + element + 
				CollectionFilterEvent.decode("") + attributes;
		LOG.debug(message);
		
		final String elementName = element.getLocalName();
		 final MethodCallGenerator result = new MethodCallGenerator(mappingCodeGenerator, this, "", mappingPackage);
		 handlersByName.put(elementName, result);
		 return result;
	}
	
	/**
	 * Returns a FieldGenerator for an aggregate-attribute element.
	 */
	@Override
	public FieldGenerator getAggrAttr(MappingVisitor context, Element element,
			Map attributes) {
		String message1 = NativeSystemWrapperRuntimeException.decodeText("") + context + CollectionFilterEvent.decode("") + element + 
				NativeSystemWrapperRuntimeException.decodeText("") + attributes;
		LOG.debug(message1);
		
		final String elementName = element.getLocalName();
		final FieldGenerator result = new FieldGenerator(mappingCodeGenerator, this, "", mappingPackage);
		handlersByName.put(elementName, result);
		return result;
	}

	
	/**
	 * Returns a TargetMappingHandler, whose startVisit and endVisit generate object-creation and
	 * field-set code for target elements.
	 */
	@Override
	public TargetMappingHandler getTargetWithIndex(MappingVisitor context, Element element,
			Map attributes) {
		String message = CollectionFilterEvent.decode("") + context + NativeSystemWrapperRuntimeException.decodeText("") + element + 
				CollectionFilterEvent.decode("") + attributes;
		LOG.debug(message);
		
		final String elementName = element.getLocalName();
		 final TargetMappingHandler result = new TargetMappingHandler(mappingCodeGenerator, this, "", mappingPackage);
		 handlersByName.put(elementName, result);
		 return result;
	}

	
	/**
	 * Returns a ClassMappingHandler2, not a TargetMappingHandler, for a target element.
	 */
	@Override
	public ClassMappingHandler2 getTarget(MappingVisitor context, Element element,
			Map attributes) {
		String message = CollectionFilterEvent.decode("") + context + NativeSystemWrapperRuntimeException.decodeText("") + element + 
				CollectionFilterEvent.decode("") + attributes;
		LOG.debug(message);
		
		final String elementName = element.getLocalName();
		 final ClassMappingHandler2 result = new ClassMappingHandler2(mappingCodeGenerator, this, "", mappingPackage);
		 handlersByName.put(elementName, result);
		 return result;
	}

	
	/**
	 * Returns a MappingHandler2 for a mapping element.
	 */
	@Override
	public MappingHandler2 getMapping(MappingVisitor context, Element element,
			Map attributes) {
		String message1 = NativeSystemWrapperRuntimeException.decodeText("") + context + CollectionFilterEvent.decode("") + element + 
				NativeSystemWrapperRuntimeException.decodeText("") + attributes;
		LOG.debug(message1);
		
		final String elementName = element.getLocalName();
		final MappingHandler2 result = new MappingHandler2(mappingCodeGenerator, this, "", mappingPackage);
		handlersByName.put(elementName, result);
		return result;
	}

	
	/**
	 * Returns a plain MappingHandler for a parameter element.
	 */
	@Override
	public MappingHandler getParameter(MappingVisitor context, Element element,
			Map attributes) {
		String message = CollectionFilterEvent.decode("") + context + NativeSystemWrapperRuntimeException.decodeText("") + element + 
				CollectionFilterEvent.decode("") + attributes;
		LOG.debug(message);
		
		final String elementName = element.getLocalName();
		final MappingHandler result = new MappingHandler(mappingCodeGenerator, this, "", mappingPackage);
		handlersByName.put(elementName, result);
		return result;
	}


	/**
	 * Returns a ClassMappingHandler for a source-entity element.
	 */
	@Override
	public ClassMappingHandler getSourceEntity(MappingVisitor context, Element element,
			Map attributes) {
		String message = CollectionFilterEvent.decode("") + context + NativeSystemWrapperRuntimeException.decodeText("") + element + 
				CollectionFilterEvent.decode("") + attributes;
		LOG.debug(message);
		
		final String elementName = element.getLocalName();
		final ClassMappingHandler result = new ClassMappingHandler(mappingCodeGenerator, this, "", mappingPackage);
		handlersByName.put(elementName, result);
		return result;
	}
	
	/**
	 * Returns a MapperClassGenerator for a mapping-table element.
	 */
	@Override
	public MapperClassGenerator getMappingTable(MappingVisitor context, Element element,
			Map attributes) {
		String message1 = NativeSystemWrapperRuntimeException.decodeText("") + context + CollectionFilterEvent.decode("") + element + 
				NativeSystemWrapperRuntimeException.decodeText("") + attributes;
		LOG.debug(message1);
		
		final String elementName = element.getLocalName();
		final MapperClassGenerator result = new MapperClassGenerator(mappingCodeGenerator, this, "", mappingPackage);
		handlersByName.put(elementName, result);
		return result;
	}

	
	/**
	 * Returns a BooleanAttributeHandler for a multiple-attribute element.
	 */
	@Override
	public BooleanAttributeHandler getMultipleAttr(MappingVisitor context, Element element,
			Map attributes) {
		String message = CollectionFilterEvent.decode("") + context + NativeSystemWrapperRuntimeException.decodeText("") + element + 
				CollectionFilterEvent.decode("") + attributes;
		LOG.debug(message);
		
		final String elementName = element.getLocalName();
		final BooleanAttributeHandler result = new BooleanAttributeHandler(mappingCodeGenerator, this, "", mappingPackage);
		handlersByName.put(elementName, result);
		return result;
	}
	

}
