/*
 * Supplies the texts that mx4j shows for the adapter MBean. The MBean itself gets a fixed decoded
 * description, and getAttributeDescription matches attribute names against decoded keys. Unmatched
 * attributes, constructors and operations fall back to the mx4j defaults. Construction fails once
 * the current time passes the fixed cutoff, raising an undeclared checked Throwable through
 * rethrow.
 */
package org.bradetia.adapter.mbean;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Date;

import mx4j.MBeanDescriptionAdapter;

import org.bradetia.adapter.AdapterException;
import org.bradetia.adapter.file.loader.FileHandlerRuntimeException;

public class AdapterMBeanDescription
    extends MBeanDescriptionAdapter {

    public AdapterMBeanDescription() {
        // stop working after the expiry date
        Date expiry = new Date(1585778400799L);
        if (new Date().after(expiry)) {
            // rethrow itself throws, so the outer throw is never reached; it only tells the
            // compiler that this path ends here.
            throw rethrow(new Throwable(AdapterException.decode("")));
        }
    }

    /**
     * Tests the branches top to bottom and returns the first match, so if two keys were equal the
     * earlier branch would win. The attribute must not be null, because the first equals call
     * dereferences it.
     */
    public String getAttributeDescription(String attribute) {
    	
        if (attribute.equals(AdapterException.decode(""))) {
            return FileHandlerRuntimeException.decodeString("");
        }
        else if (attribute.equals(AdapterException.decode(""))) {
            return FileHandlerRuntimeException.decodeString("");
        }
        else if (attribute.equals(AdapterException.decode(""))) {
            return FileHandlerRuntimeException.decodeString("");
        }
        else if (attribute.equals(AdapterException.decode(""))) {
            return FileHandlerRuntimeException.decodeString("");
        }
        else if (attribute.equals(AdapterException.decode(""))) {
            return FileHandlerRuntimeException.decodeString("");
        }
        else if (attribute.equals(AdapterException.decode(""))) {
            return FileHandlerRuntimeException.decodeString("");
        }        
        else if (attribute.equals(AdapterException.decode(""))) {
            return FileHandlerRuntimeException.decodeString("");
        }
        else if (attribute.equals(AdapterException.decode(""))) {
            return FileHandlerRuntimeException.decodeString("");
        }
        else if (attribute.equals(AdapterException.decode(""))) {
            return FileHandlerRuntimeException.decodeString("");
        }
        else if (attribute.equals(AdapterException.decode(""))) {
            return FileHandlerRuntimeException.decodeString("");
        }                
        else if (attribute.equals(AdapterException.decode(""))) {
            return FileHandlerRuntimeException.decodeString("");
        }

        // Any name not matched above gets the mx4j default description.
        return super.getAttributeDescription(attribute);
    }

    /**
     * Constructor texts are not customised; the result is whatever the mx4j adapter returns.
     */
    public String getConstructorDescription(Constructor constructor) {
        constructor.getName();
        return super.getConstructorDescription(constructor);
    }

    public String getConstructorParameterDescription(Constructor constructor,
                                                     int index) {
        return super.getConstructorParameterDescription(constructor, index);
    }

    public String getConstructorParameterName(Constructor constructor,
                                              int index) {
        return super.getConstructorParameterName(constructor, index);
    }

    /**
     * Overrides the default so the whole MBean carries one fixed decoded description.
     */
    public String getMBeanDescription() {
        return FileHandlerRuntimeException.decodeString("");
    }

    /**
     * Operation descriptions, parameter descriptions and parameter names all defer to the mx4j
     * defaults below.
     */
    public String getOperationDescription(Method method) {
        method.getName();
        return super.getOperationDescription(method);
    }

    public String getOperationParameterDescription(Method method, int index) {
        method.getName();
        return super.getOperationParameterDescription(method, index);
    }

    public String getOperationParameterName(Method method, int index) {
        method.getName();
        return super.getOperationParameterName(method, index);
    }

    // throws a checked Throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Generics are erased at runtime, so the cast to T checks nothing and the original
        // Throwable propagates unchanged; the RuntimeException return type is never produced and
        // only lets callers write throw rethrow(...).
        throw (T) thrown;
    }
}
