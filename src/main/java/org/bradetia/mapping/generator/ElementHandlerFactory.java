/*
 * Declares what mapping handlers may ask of the factory that made them. This covers the source and
 * target implementations and type dictionaries, class-name and parent lookups, package lookup, and
 * one factory method per mapping element kind. Each factory method takes the calling handler, the
 * XOM element and that element's raw attribute map.
 */
package org.bradetia.mapping.generator;

import java.util.Map;

import nu.xom.Element;

import org.bradetia.jdict.TypeDictionary;

public interface ElementHandlerFactory {
	String getSrcImpl();
	String getTrgImpl();
	String getClassName(Element element);
	boolean isEmbeddedModel(String name);
	Element getParent(Element element);
	/**
	 * Returns an array of packages for the given mapping package. The meaning of flag is left to
	 * implementations.
	 */
	org.bradetia.jdict.Package[] getPackage(String mappingPackage, int flag);
	/**
	 * The factory methods below all share one parameter shape: the handler currently visiting, the
	 * element being handled and an untyped attribute map.
	 */
	PrimitiveAttr getPrimitiveAttr(MappingElementHandler context, Element element,
			Map attributes);
	SourceEntity getSourceEntity(MappingElementHandler context, Element element,
			Map attributes);
	Condition getCondition(MappingElementHandler context, Element element,
			Map attributes);
	Range getRange(MappingElementHandler context, Element element,
			Map attributes);
	Index getIndex(MappingElementHandler context, Element element,
			Map attributes);
	ObjAttr getObjAttr(MappingElementHandler context, Element element,
			Map attributes);
	AggrAttr getAggrAttr(MappingElementHandler context, Element element,
			Map attributes);
	MultipleAttr getMultipleAttr(MappingElementHandler context, Element element,
			Map attributes);
	Operation getOperation(MappingElementHandler context, Element element,
			Map attributes);
	Mapping getMapping(MappingElementHandler context, Element element,
			Map attributes);
	Target getTarget(MappingElementHandler context, Element element,
			Map attributes);
	TargetWithIndex getTargetWithIndex(MappingElementHandler context, Element element,
			Map attributes);
	Parameter getParameter(MappingElementHandler context, Element element,
			Map attributes);
	MappingTable getMappingTable(MappingElementHandler context, Element element,
			Map attributes);
	TypeDictionary getSourceTD();
	TypeDictionary getTargetTD();
	/**
	 * Finds the handler that belongs to an already visited element.
	 */
	MappingElementHandler getHandler(Element element);
	/**
	 * Maps a package name to the name of the target factory class.
	 */
	String getTrgFactoryName(String string);
}
