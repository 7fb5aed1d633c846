package org.bradetia.adapter.file.loader;

import java.io.File;

/**
 * This interface declares a single method for processing files.
 */
interface FileProcessor
{

    /**
     * This method processes the supplied file.
     *
     * @param fileAdded The file to process.
     * @throws FileLoaderException if processing was not performed
     */
    void process(File fileAdded) throws FileLoaderException;
    
}
