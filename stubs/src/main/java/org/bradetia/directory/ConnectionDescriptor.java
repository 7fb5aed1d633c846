/*
 * Stands in for the information-directory server's client API (in-process, in-memory).
 */
package org.bradetia.directory;

import org.bradetia.directory.schema.Context;
import org.bradetia.directory.schema.Organization;
import org.bradetia.directory.schema.Product;
import org.bradetia.directory.schema.Project;

/**
 * A connection made by {@link InformationServer#connect}. Such a connection is not bound to a
 * project, organisation or product, so it has no current context.
 */
public class ConnectionDescriptor {
    private final InformationDirectory infoDir;
    private final String userId;

    ConnectionDescriptor(InformationDirectory infoDir, String userId) {
        this.infoDir = infoDir;
        this.userId = userId;
    }

    public InformationDirectory getInfoDir() {
        return infoDir;
    }

    public String getUserId() {
        return userId;
    }

    /** Always null: see the class comment. */
    public Context getCurrentContext() {
        return null;
    }

    /** Always null: see the class comment. */
    public Product getCurrentProduct() {
        return null;
    }

    /** Always null: see the class comment. */
    public Project getCurrentProject() {
        return null;
    }

    /** Always null: see the class comment. */
    public Organization getCurrentOrganization() {
        return null;
    }
}
