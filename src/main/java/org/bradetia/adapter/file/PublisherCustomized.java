package org.bradetia.adapter.file;

import org.bradetia.directory.InformationDirectory;
import org.bradetia.directory.schema.Project;

/**
 * Hook for customization of the generic file publisher.
 * 
 */
public class PublisherCustomized {
    
    /**
     * Startup hook; does nothing here.
     * @param pub
     *            The publisher instance in operation.
     * @param infoDir
     *            The InformationDirectory that will be used.
     * @param proj
     *            The Project that will be used.
     */
    public static void startup(Publisher pub, InformationDirectory infoDir, Project proj) {
        // no-op;
        return;
    }
}
