/*
 * Stands in for the information-directory server's client API (in-process, in-memory).
 */
package org.bradetia.directory;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the open connections of this JVM.
 */
public class ConnectionManager {
    private static final ConnectionManager INSTANCE = new ConnectionManager();

    private final List<ConnectionDescriptor> connections = new CopyOnWriteArrayList<>();

    public static ConnectionManager getInstance() {
        return INSTANCE;
    }

    public Collection<ConnectionDescriptor> getActiveConnections() {
        return Collections.unmodifiableList(connections);
    }

    /** The connections that have a current project. */
    public Set<ConnectionDescriptor> getActiveProjectConnections() {
        Set<ConnectionDescriptor> result = new LinkedHashSet<>();
        for (ConnectionDescriptor d : connections) {
            if (d.getCurrentProject() != null) {
                result.add(d);
            }
        }
        return result;
    }

    /** The connections that have a current organisation. */
    public Set<ConnectionDescriptor> getActiveOrganizationConnections() {
        Set<ConnectionDescriptor> result = new LinkedHashSet<>();
        for (ConnectionDescriptor d : connections) {
            if (d.getCurrentOrganization() != null) {
                result.add(d);
            }
        }
        return result;
    }

    void add(ConnectionDescriptor connection) {
        connections.add(connection);
    }

    /** Drops the connections to a directory. */
    void remove(InformationDirectory infoDir) {
        connections.removeIf(d -> d.getInfoDir() == infoDir);
    }
}
