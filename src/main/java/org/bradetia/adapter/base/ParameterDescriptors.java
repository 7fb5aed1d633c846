package org.bradetia.adapter.base;

import java.lang.reflect.Constructor;

import org.bradetia.util.reflect.DescribedConstructor;

/**
 * Holds the described constructor of an adapter, set by a subclass's static block.
 * The slot is static here, so all subclasses share it.
 */
public class ParameterDescriptors {

    private static DescribedConstructor descCtor = null;

    protected static void setDescribedConstructor(Constructor ctor, String[] paramDescr) {
        descCtor = new DescribedConstructor(ctor, paramDescr);
    }

    /** @return the constructor last set, or null */
    public static DescribedConstructor getDescribedConstructor() {
        return descCtor;
    }
}
