/*
 * Records type information for elements in the same tree walk. startVisit reads a type code, a
 * numeric length and a string attribute, then creates a record for the element in the shared type
 * map from findMapping. It stores a type string, chosen by the code, under the "" key, then links
 * the element into its parent's record according to the parent's name. endVisit only logs.
 * Construction fails once the current time passes a fixed instant.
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
import org.bradetia.adapter.H;
import org.bradetia.util.xom.ElementHandlerException;

public class TypeMappingHandler extends ElementMapper {

    private static final Logger LOG = Logger.getLogger(TypeMappingHandler.class);

    protected static final Set<String> ignoredAttributes = new HashSet<String>();

    // type codes returned by readTypeCode
    protected static final int TYPE_LONG = 0;
    protected static final int TYPE_STRING = 2;
    protected static final int TYPE_TEXT = 3;
    protected static final int TYPE_FLAG = 4;
    protected static final int TYPE_DECIMAL = 5;
    protected static final int TYPE_REFERENCE = 6;

    /**
     * These two codes have no case in startVisit's switch, so they keep the default type string.
     */
    protected static final int TYPE_NONE = 1;
    protected static final int TYPE_INVALID = -1;

    static {
        ignoredAttributes.add(org.bradetia.adapter.file.b.A(""));
        ignoredAttributes.add(H.A(""));
        ignoredAttributes.add(org.bradetia.adapter.file.b.A(""));
    }


    @Override
    public void endVisit(Element element, Object contextObject) throws ElementHandlerException {

        LOG.debug(this.getClass().getName() + org.bradetia.adapter.file.b.A("") + element.getLocalName());

    }


    /**
     * Returns -1 when the attribute is absent or cannot be parsed; for example, "abc" logs the
     * NumberFormatException and yields -1.
     */
    public long readLongAttribute(Element element) {

        Attribute attr = element.getAttribute(H.A(""));
        String v = (attr == null ? null : attr.getValue());

        long lg = -1;

        try {
            lg = (attr == null ? lg : Long.parseLong(attr.getValue()));
        } catch (NumberFormatException e) {
            LOG.error(org.bradetia.adapter.file.b.A(""), e);
        }
        LOG.debug(H.A("") + lg);
        return lg;
    }


    public String getStringAttribute(Element element) {

        Attribute attr = element.getAttribute(org.bradetia.adapter.file.b.A(""));
        String n = (attr == null ? null : attr.getValue());
        LOG.debug(H.A("") + n);

        return n;
    }


    @Override
    @SuppressWarnings("unchecked")
    public void startVisit(Element element, Object context) throws ElementHandlerException {

        LOG.debug(this.getClass().getName() + H.A("") + element.getLocalName());

        checkAttributes(element, ignoredAttributes);

        int typeCode = readTypeCode(element);
        long length = readLongAttribute(element);
        String fieldName = getStringAttribute(element);

        Element parent = ElementUtils.getParent(element);
        // element map
        Map typeMap = findMapping(element, context);
        // This is read before the current record is added, and it is null when the parent never
        // got a record.
        Map parentMap = (Map) typeMap.get(parent);
        Map map = new HashMap();
        typeMap.put(element, map);

        boolean foldParent = org.bradetia.adapter.file.b.A("").equals(parent.getLocalName());
        boolean trgParent = H.A("").equals(parent.getLocalName());

        // A reference under this parent is rejected after the empty record was already put into
        // the type map.
        if (trgParent && (typeCode == TYPE_REFERENCE)) {
            LOG.error(org.bradetia.adapter.file.b.A(""));
            return;
        }

        String type = H.A("");
        switch (typeCode) {
            case TYPE_LONG: {
                // The length itself becomes the type string; for example, a length of 20 gives
                // "20", and a missing length gives "-1".
                type = String.valueOf(length);
                break;
            }
            case TYPE_FLAG: {
                type = org.bradetia.adapter.file.b.A("");
                map.put(H.A(""), Boolean.TRUE);
                break;
            }
            case TYPE_DECIMAL: {
                type = org.bradetia.adapter.file.b.A("");
                break;
            }
            case TYPE_REFERENCE: {
                type = org.bradetia.adapter.file.b.A("");
                break;
            }
            case TYPE_STRING: {
                type = fieldName;
                map.put(H.A(""), Boolean.TRUE);
                break;
            }
            case TYPE_TEXT: {
                type = H.A("");
                break;
            }
        }
        map.put("", type);

        // Each branch that links the element stores it under the same "" key of the parent's
        // record and returns.
        if (foldParent) {
            parentMap.put("", element);
            return;
        }

        if (trgParent) {
            // These branches test the direct XOM parent's name, not the parent found through
            // ElementUtils.
            if (org.bradetia.adapter.file.b.A("").equals(((Element) element.getParent()).getLocalName())) {
                parentMap.put("", element);
                return;
            } else if (H.A("").equals(((Element) element.getParent()).getLocalName())) {
                parentMap.put("", element);
                return;
            } else {
                if (parentMap.containsKey("")) {
                    parentMap.put("", element);
                    return;
                } else {
                    parentMap.put("", element);
                    return;
                }
            }
        }

        // Reached only when the parent matched neither accepted name, so the element's record is
        // never linked.
        LOG.error(org.bradetia.adapter.file.b.A("") + parent.getLocalName());

    }


    /**
     * The comparison ignores case through toUpperCase and takes the first match in order. A
     * missing attribute gives TYPE_INVALID, and an unmatched value is logged and keeps the initial
     * -1.
     */
    public int readTypeCode(Element element) {

        Attribute attr = element.getAttribute(H.A(""));
        String typeValue = (attr == null ? null : attr.getValue());
        int type = -1;
        if (typeValue == null) {
            type = TYPE_INVALID;
        } else {
            if (typeValue.toUpperCase().equals(org.bradetia.adapter.file.b.A(""))) {
                type = TYPE_LONG;
            } else if (typeValue.toUpperCase().equals(H.A(""))) {
                type = TYPE_NONE;
            } else if (typeValue.toUpperCase().equals(org.bradetia.adapter.file.b.A(""))) {
                type = TYPE_STRING;
            } else if (typeValue.toUpperCase().equals(H.A(""))) {
                type = TYPE_TEXT;
            } else if (typeValue.toUpperCase().equals(org.bradetia.adapter.file.b.A(""))) {
                type = TYPE_FLAG;
            } else if (typeValue.toUpperCase().equals(H.A(""))) {
                type = TYPE_DECIMAL;
            } else if (typeValue.toUpperCase().equals(org.bradetia.adapter.file.b.A(""))) {
                type = TYPE_REFERENCE;
            } else {
                LOG.error(H.A("") + typeValue + org.bradetia.adapter.file.b.A(""));
            }
        }

        LOG.debug(H.A("") + typeValue + org.bradetia.adapter.file.b.A("") + type);

        return type;
    }


    /**
     * Fails with the thrown Throwable once the current time is past a fixed instant.
     */
    public TypeMappingHandler(MappingCodeGenerator owner, ElementHandlerFactory factory, String targetPath, String sourcePath) {
        super(owner, factory, targetPath, sourcePath);
        // refuses to work after the expiry date
        try {
            Date expiryDate = new Date(1585778400799L);
            if (new Date().after(expiryDate)) {
                throw new Throwable(H.A(""));
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }


    // rethrows a checked throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast to T lets a checked Throwable be thrown undeclared; the method never
        // returns normally.
        throw (T) thrown;
    }

}
