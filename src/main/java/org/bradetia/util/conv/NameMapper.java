package org.bradetia.util.conv;

/**
 * Converts between XML, ODBC and Java naming styles.
 */
public final class NameMapper {

    private NameMapper() {
    }

    /**
     * XML name to Java identifier: each <code>_</code>, <code>-</code> or <code>.</code> is dropped
     * and the letter after it upper-cased, e.g. <code>ship_hull</code> gives
     * <code>shipHull</code>.
     */
    public static String xmlToJava(String name) {
        return camelCase(name, "_-.");
    }

    /** ODBC name to a lower camel case name (a field name), e.g. <code>ship_hull</code> gives <code>shipHull</code>. */
    public static String odbcToXml(String name) {
        String s = camelCase(name, "_");
        return s.isEmpty() ? s : Character.toLowerCase(s.charAt(0)) + s.substring(1);
    }

    /** ODBC name to an upper camel case name (a class name), e.g. <code>ship_hull</code> gives <code>ShipHull</code>. */
    public static String odbcToXmlFirstUpperCase(String name) {
        String s = camelCase(name, "_");
        return s.isEmpty() ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    /** Drops the separator characters and upper-cases the character after each. */
    private static String camelCase(String name, String separators) {
        StringBuilder sb = new StringBuilder(name.length());
        boolean upper = false;
        for (char c : name.toCharArray()) {
            if (separators.indexOf(c) >= 0) {
                upper = sb.length() > 0;
            } else {
                sb.append(upper ? Character.toUpperCase(c) : c);
                upper = false;
            }
        }
        return sb.toString();
    }
}
