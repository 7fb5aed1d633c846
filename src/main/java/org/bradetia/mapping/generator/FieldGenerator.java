/*
 * Handles one kind of XML element in a visit: startVisit records mapping data for the element, and
 * endVisit turns that data into generated subclass code. Where startVisit stores data depends on
 * the parent's local name. Under one parent name it stores a field mapping with the resolved
 * field, a mapper class name and an empty method-name set. Under another it stores an empty map,
 * keyed by the element, with only that method-name set. endVisit reads the field mapping back,
 * along with a getter entry and a code buffer left by child handlers, and stores the result under
 * "SUBCLASSCODE".
 */
package org.bradetia.mapping.generator;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import nu.xom.Attribute;
import nu.xom.Element;

import org.apache.log4j.Logger;
import org.bradetia.adapter.file.loader.FileLoaderRuntimeException;
import org.bradetia.adapter.mbean.AdapterNotificationEvent;
import org.bradetia.jdict.Field;
import org.bradetia.util.xom.ElementHandlerException;

public class FieldGenerator extends AbstractElementHandler
{
    private static final Logger LOG = Logger.getLogger(FieldGenerator.class);
    /**
     * Attribute names handed to checkAttributes in startVisit; the set is static and filled once
     * by the block below, so every instance shares it.
     */
    protected static final Set ATTRIBUTE_NAMES_TO_SKIP = new HashSet();

    static
    {
        ATTRIBUTE_NAMES_TO_SKIP.add(AdapterNotificationEvent.A(""));
        ATTRIBUTE_NAMES_TO_SKIP.add(FileLoaderRuntimeException.A(""));
        ATTRIBUTE_NAMES_TO_SKIP.add(AdapterNotificationEvent.A(""));
    }

    public FieldGenerator(MappingContext context, ElementHandlerFactory factory, String nodeAxis, String className)
    {
        super(context, factory, nodeAxis, className);
        // refuses to work after a fixed expiry date
        try
        {
            Date expiryDate = new Date(1585778400799L);
            if (new Date().after(expiryDate))
            {
                throw new Throwable(FileLoaderRuntimeException.A(""));
            }
        } catch (Throwable thrown)
        {
            // Every Throwable from the block is rethrown unchecked through sneakyThrow, so the
            // constructor needs no throws clause, and callers receive a plain Throwable rather
            // than a RuntimeException.
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public void startVisit(Element element, Object data) throws ElementHandlerException
    {
        LOG.debug(getClass().getName() + AdapterNotificationEvent.A("") + element.getLocalName());
        checkAttributes(element, ATTRIBUTE_NAMES_TO_SKIP);
        // The value attribute is the member name that resolveField later looks up on the class
        // entry.
        String value = readValue(element);
        readName(element);
        readBooleanAttribute(element);
        Element parentElement = ElementUtil.getParent(element);
        String localName = parentElement.getLocalName();
        if (localName.equals(FileLoaderRuntimeException.A("")))
        {
            // In this branch the element maps a field of the class entry found in data, and
            // endVisit reads the mapping stored here back through findAttributeMapping.
            org.bradetia.jdict.Class classEntry = findClassEntry(data);

            addAttribute(element, data);
            Map mapping = findAttributeMapping(element, data);
            Map fieldMap = resolveField(classEntry, value);

            String className = generateMapperName(fieldMap, getGeneratedClassNames(data));

            mapping.put("CLASS_NAME", className);
            mapping.put("FIELD", fieldMap);
            // Nested method-call handlers read this set as their parent's method names when they
            // generate unique call names.
            mapping.put("METHOD_NAME", new HashSet());
        } else if (localName.equals(AdapterNotificationEvent.A("")))
        {
            // In this branch no field is resolved; the new map is keyed by the element itself, so
            // endVisit later finds no FIELD entry.
            Map h = findMapping(element, data);
            Map f = new HashMap();
            h.put(element, f);
            f.put("METHOD_NAME", new HashSet());
        } else
        {
            LOG.error(FileLoaderRuntimeException.A("") + parentElement.getLocalName());
        }
    }


    @Override
    public void endVisit(Element element, Object data) throws ElementHandlerException
    {
        LOG.debug(getClass().getName() + FileLoaderRuntimeException.A("") + element.getLocalName());
        Element parentElement = ElementUtil.getParent(element);
        // A parent with another local name only produces a warning, and processing continues.
        if (!AdapterNotificationEvent.A("").equals(parentElement.getLocalName()))
        {
            LOG.warn(FileLoaderRuntimeException.A("") + parentElement.getLocalName());
        }
        Map elementMappingData = findAttributeMapping(element, data);
        Map fieldMap = (Map) elementMappingData.get("FIELD");
        // A missing FIELD entry becomes an empty map, so field is null and the plain body path
        // below is taken.
        fieldMap = fieldMap == null ? new HashMap() : fieldMap;
        String className = (String) elementMappingData.get("CLASS_NAME");
        StringBuilder subClassBody = new StringBuilder();
        Map getterHandlerMap = (Map) elementMappingData.get("PARAMETER");
        // The PARAMETER entry comes from a child handler; without it the getter code passed on is
        // null.
        String getterCode = getterHandlerMap == null ? null : (String) getterHandlerMap.get("INVOCE_CODE");
        // remove takes the buffer out of the mapping, so later lookups no longer find it.
        StringBuilder startMappings = (StringBuilder) elementMappingData.remove("MAPPING_CODE");
        Field field = (Field) fieldMap.get("FIELD");
        if (field == null)
        {
            CodeBuilder.appendFieldBody(className, (StringBuilder) null, getterCode, subClassBody);
            elementMappingData.put("SUBCLASSCODE", subClassBody);
        } else
        {
            org.bradetia.jdict.Class type = field.getType();
            org.bradetia.jdict.Class entryType = type;
            // Component types are unwrapped until none is an array, collection or map; for
            // example, an array of lists of X ends at X.
            while (entryType.isArray() || entryType.isCollection() || entryType.isMap())
            {
                entryType = entryType.getComponentType();
            }
            boolean isArrayField = type.isArray();
            // A field typed as Object is built as a collection field, just like a real collection
            // type.
            boolean isIterableField = type.isCollection() || org.bradetia.jdict.Class.OBJECT.equals(type);
            if (isArrayField)
            {
                CodeBuilder.appendArrayField(className, field, getterCode, startMappings, subClassBody);
                elementMappingData.put("SUBCLASSCODE", subClassBody);
            } else if (isIterableField)
            {
                CodeBuilder.appendCollectionField(className, field, getterCode, startMappings, subClassBody);
                elementMappingData.put("SUBCLASSCODE", subClassBody);
            } else
            {
                // Any other field type stores no SUBCLASSCODE entry and only logs a warning.
                LOG.warn(AdapterNotificationEvent.A("") + field.getType());
            }
        }
    }

    public boolean readBooleanAttribute(Element element)
    {
        Attribute attribute = element.getAttribute(FileLoaderRuntimeException.A(""));
        // A missing attribute reads as false, and Boolean.parseBoolean gives true only for "true"
        // in any letter case.
        boolean result = attribute == null ? false : Boolean.parseBoolean(attribute.getValue());
        LOG.debug(AdapterNotificationEvent.A("") + result);
        return result;
    }

    public String readName(Element element)
    {
        Attribute attribute = element.getAttribute(AdapterNotificationEvent.A(""));
        // Returns null when the attribute is absent.
        String name = attribute == null ? null : attribute.getValue();
        LOG.debug(FileLoaderRuntimeException.A("") + name);
        return name;
    }

    public String readValue(Element element)
    {
        Attribute attribute;
        // Returns null when the attribute is absent.
        String result = (attribute = element.getAttribute(AdapterNotificationEvent.A(""))) == null ? null : attribute.getValue();
        LOG.debug(FileLoaderRuntimeException.A("") + result);
        return result;
    }

    /**
     * The cast to T is erased at run time, so a checked Throwable passes out unchecked; the
     * RuntimeException return type lets callers write throw sneakyThrow(...), so the compiler
     * treats that path as ended.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }
}
