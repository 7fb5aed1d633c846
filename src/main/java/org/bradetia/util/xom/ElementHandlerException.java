package org.bradetia.util.xom;

/**
 * An element handler cannot handle an element.
 */
public class ElementHandlerException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ElementHandlerException(String message) {
        super(message);
    }

    public ElementHandlerException(String message, Throwable cause) {
        super(message, cause);
    }
}
