package org.bradetia.util.base;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Asks for the file name on the console.
 */
public class CmdLineFileSupplier implements FileSupplierI {

    /** Standard input, shared so that no buffered line is lost between calls. */
    private static final BufferedReader IN = new BufferedReader(new InputStreamReader(System.in));

    /**
     * Prints a prompt and reads a file name from standard input.
     *
     * @return the named file in <code>dir</code>, or null when no name is given
     * @throws IOException standard input cannot be read
     */
    @Override
    public File getFile(File dir) throws IOException {
        System.out.print("file name in " + dir + ": ");
        System.out.flush();
        String name = IN.readLine();
        if (name == null || name.trim().isEmpty()) {
            return null;
        }
        return new File(dir, name.trim());
    }
}
