package org.bradetia.util.base;

import java.io.File;
import java.io.IOException;

/**
 * Supplies the file to write to in a target directory. Implementations need a public no-arg
 * constructor.
 */
public interface FileSupplierI {

    /**
     * @param dir the target directory
     * @return the file to write to
     * @throws IOException the file cannot be supplied
     */
    File getFile(File dir) throws IOException;
}
