/*
 * Stands in for the information-directory server's client API (in-process, in-memory).
 */
package org.bradetia.directory;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

/**
 * Opens directories. There is one directory per server URI (null included) in a JVM; it lives
 * as long as the JVM, so a later connection sees what earlier ones left.
 */
public final class InformationServer {
    private static final Map<URI, InformationDirectory> DIRECTORIES = new HashMap<>();

    /**
     * Connects to the directory of a server URI. Any user and password is accepted.
     *
     * @param server the server URI, may be null
     */
    public static synchronized InformationDirectory connect(URI server, String user, char[] password) {
        InformationDirectory infoDir = DIRECTORIES.computeIfAbsent(server, InformationDirectory::new);
        ConnectionManager.getInstance().add(new ConnectionDescriptor(infoDir, user));
        return infoDir;
    }
}
