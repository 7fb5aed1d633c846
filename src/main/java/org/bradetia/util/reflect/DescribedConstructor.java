package org.bradetia.util.reflect;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

/**
 * A constructor together with human-readable descriptions of its parameters.
 */
public class DescribedConstructor {

    private final Constructor<?> constructor;

    private final String[] paramDescr;

    /**
     * @param constructor the constructor
     * @param paramDescr  one description per parameter, in parameter order
     */
    public DescribedConstructor(Constructor<?> constructor, String[] paramDescr) {
        this.constructor = constructor;
        this.paramDescr = paramDescr;
    }

    /** The parameter types of the constructor. */
    public Class<?>[] getParameterTypes() {
        return constructor.getParameterTypes();
    }

    /** The parameter descriptions. */
    public String[] getParameterDescr() {
        return paramDescr;
    }

    /** Calls the constructor with the arguments; see {@link Constructor#newInstance(Object...)}. */
    public Object newInstance(Object[] args)
            throws IllegalAccessException, InstantiationException, InvocationTargetException {
        return constructor.newInstance(args);
    }
}
