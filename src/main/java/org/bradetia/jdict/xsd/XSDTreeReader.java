package org.bradetia.jdict.xsd;

import java.io.File;
import java.util.Arrays;

import org.bradetia.jdict.TypeDictionary;

/**
 * Fills a type dictionary from an XSD file, or from all .xsd files of a directory tree.
 */
public class XSDTreeReader {
    private final TypeDictionary td;
    private String packagePrefix = "";

    public XSDTreeReader(TypeDictionary td) {
        this.td = td;
    }

    /** The prefix of the package names (default ""). */
    public XSDTreeReader setPackagePrefix(String prefix) {
        this.packagePrefix = prefix;
        return this;
    }

    /**
     * Reads the schema file, or every .xsd file below the directory, with its imports. Failures
     * go out as RuntimeException.
     */
    public void build(File xsd) {
        if (xsd.isDirectory()) {
            File[] files = xsd.listFiles();
            Arrays.sort(files);
            for (File file : files) {
                if (file.isDirectory() || file.getName().endsWith(".xsd")) {
                    build(file);
                }
            }
        } else {
            td.readSchema(xsd.toURI(), packagePrefix, false);
        }
    }
}
