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
	org.bradetia.jdict.Package[] getPackage(String mappingPackage, int flag);
	ElementMappingHandler getPrimitiveAttr(MappingVisitor context, Element element,
			Map attributes);
	ClassMappingHandler getSourceEntity(MappingVisitor context, Element element,
			Map attributes);
	MethodCallGenerator getCondition(MappingVisitor context, Element element,
			Map attributes);
	InvocationMappingHandler getRange(MappingVisitor context, Element element,
			Map attributes);
	TypeMappingHandler getIndex(MappingVisitor context, Element element,
			Map attributes);
	AttributeMappingHandler getObjAttr(MappingVisitor context, Element element,
			Map attributes);
	FieldGenerator getAggrAttr(MappingVisitor context, Element element,
			Map attributes);
	BooleanAttributeHandler getMultipleAttr(MappingVisitor context, Element element,
			Map attributes);
	ParameterMappingHandler getOperation(MappingVisitor context, Element element,
			Map attributes);
	MappingHandler2 getMapping(MappingVisitor context, Element element,
			Map attributes);
	ClassMappingHandler2 getTarget(MappingVisitor context, Element element,
			Map attributes);
	TargetMappingHandler getTargetWithIndex(MappingVisitor context, Element element,
			Map attributes);
	MappingHandler getParameter(MappingVisitor context, Element element,
			Map attributes);
	MapperClassGenerator getMappingTable(MappingVisitor context, Element element,
			Map attributes);
	TypeDictionary getSourceTD();
	TypeDictionary getTargetTD();
	MappingVisitor getHandler(Element element);
	String getTrgFactoryName(String string);
}
