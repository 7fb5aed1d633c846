package org.bradetia.jdict;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Names a binding cannot use as they are: Java reserved words, and field names whose accessors
 * would clash with the accessors every bound object has.
 */
public final class BindingResWords {
    private static final Set<String> JAVA_WORDS = new HashSet<>(Arrays.asList(
            "abstract", "assert", "boolean", "break", "byte", "case", "catch", "char", "class",
            "const", "continue", "default", "do", "double", "else", "enum", "extends", "final",
            "finally", "float", "for", "goto", "if", "implements", "import", "instanceof", "int",
            "interface", "long", "native", "new", "package", "private", "protected", "public",
            "return", "short", "static", "strictfp", "super", "switch", "synchronized", "this",
            "throw", "throws", "transient", "try", "void", "volatile", "while", "true", "false",
            "null"));
    /** Accessor suffixes of java.lang.Object and of the bound objects (EarlyBoundObject). */
    private static final Set<String> ACCESSORS = new HashSet<>(Arrays.asList(
            "Class", "POID", "ObjectSet", "BaseObjectPOID", "Version", "Creator"));

    private BindingResWords() {
    }

    /** Returns name + suffix for a reserved name, otherwise name. */
    public static String handle(String name, String suffix) {
        if (JAVA_WORDS.contains(name) || ACCESSORS.contains(Class.mapFieldName2MethodName(name))) {
            return name + suffix;
        }
        return name;
    }
}
