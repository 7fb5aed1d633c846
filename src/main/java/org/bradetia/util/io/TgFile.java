package org.bradetia.util.io;

import java.io.File;
import java.io.IOException;

/**
 * The product's directories. The root is the system property <code>org.bradetia.root</code>,
 * by default <code>${user.home}/.bradetia</code>; the system (state) directory is its
 * <code>system</code> subdirectory, the adapter installation directory its
 * <code>adapter</code> subdirectory and the adapter system directory
 * <code>system/adapter</code>.
 */
public final class TgFile {

    /** The system property naming the root directory. */
    private static final String ROOT_PROPERTY = "org.bradetia.root";

    private TgFile() {
    }

    /** The product root directory. */
    public static String getTgRoot() {
        return System.getProperty(ROOT_PROPERTY,
                System.getProperty("user.home") + File.separator + ".bradetia");
    }

    /**
     * A file under the system directory.
     *
     * @param relPath the path relative to the system directory
     * @param create  whether to create the missing parent directories of the file
     */
    public static File getSystemFile(String relPath, boolean create) {
        File file = new File(new File(getTgRoot(), "system"), relPath);
        if (create) {
            file.getParentFile().mkdirs();
        }
        return file;
    }

    /**
     * A directory under the system directory.
     *
     * @param relPath the path relative to the system directory
     * @param create  whether to create the directory when it is absent
     * @throws IOException the directory cannot be created
     */
    public static File getSystemDir(String relPath, boolean create) throws IOException {
        File dir = getSystemFile(relPath, false);
        if (create && !dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create directory " + dir);
        }
        return dir;
    }

    /**
     * The adapter installation directory.
     *
     * @throws IOException the path cannot be resolved
     */
    public static File getAdapterInstallationDir() throws IOException {
        return new File(getTgRoot(), "adapter").getCanonicalFile();
    }

    /**
     * The adapter system directory; it is created when absent.
     *
     * @throws IOException the directory cannot be created
     */
    public static File getAdapterSystemDir() throws IOException {
        return getSystemDir("adapter", true).getCanonicalFile();
    }
}
