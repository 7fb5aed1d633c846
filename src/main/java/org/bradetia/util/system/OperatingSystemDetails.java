package org.bradetia.util.system;

/**
 * Facts about the operating system the VM runs on.
 */
public final class OperatingSystemDetails {

    private OperatingSystemDetails() {
    }

    /** Tells whether the VM runs on Microsoft Windows. */
    public static boolean isWindows() {
        return System.getProperty("os.name", "").startsWith("Windows");
    }
}
