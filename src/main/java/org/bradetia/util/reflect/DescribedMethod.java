package org.bradetia.util.reflect;

import java.lang.reflect.Method;

/**
 * A method together with human-readable descriptions of it and of its parameters.
 */
public class DescribedMethod {

    private final Method method;

    private final String descr;

    private final String[] paramDescr;

    /**
     * @param method     the method
     * @param descr      what the method does
     * @param paramDescr one description per parameter, in parameter order
     */
    public DescribedMethod(Method method, String descr, String[] paramDescr) {
        this.method = method;
        this.descr = descr;
        this.paramDescr = paramDescr;
    }
}
