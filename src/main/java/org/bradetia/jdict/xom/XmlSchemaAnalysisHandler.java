package org.bradetia.jdict.xom;

/**
 * The log4j category of the XSD analysis: TypeDictionary logs the reading of schemas under this
 * class's name, so that a program can set its level.
 */
public final class XmlSchemaAnalysisHandler {
    private XmlSchemaAnalysisHandler() {
    }
}
