/*
 * Read-only management view of an adapter: its identity, state, deployment details, mode and
 * processing queues, each getter able to fail with AdapterException. As a JMX standard MBean
 * interface, it is matched to a class whose name is this one without the MBean suffix.
 */
package org.bradetia.adapter.mbean;

import java.util.Collection;

import org.bradetia.adapter.AdapterException;
import org.bradetia.directory.schema.AdapterType;

public interface AdapterMBean {

    String getName() throws AdapterException;

    String getDescription() throws AdapterException;

    String getState() throws AdapterException;

    String getOrganizationName() throws AdapterException;

    String getApplicationRevision() throws AdapterException;

    String getRCID() throws AdapterException;

    AdapterType getMode() throws AdapterException;

    String getProjectName() throws AdapterException;

    String getRevision() throws AdapterException;

    String getContextName() throws AdapterException;

    String getTarget() throws AdapterException;

    String getApplication() throws AdapterException;
    
    /**
     * Raw Collection, so callers get no element type and must cast each item.
     */
    Collection getProcessingQueues() throws AdapterException;

}
