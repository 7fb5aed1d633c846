package org.bradetia.adapter;

import org.bradetia.adapter.mbean.AdapterMBean;
import org.bradetia.binding.POID;
import org.bradetia.directory.event.State;
import org.bradetia.process.ProcessingRequest;

/**
 * Management interface of the adapter driver; it adds request submission, cancellation by process
 * id, stopping and process-state lookup to AdapterMBean.
 */
public interface AdapterDriverMBean  extends AdapterMBean {

    String submit(ProcessingRequest request);

    void cancel(String processId);

    void stop(Long now);

    State getProcessState(POID poid, POID request);
}
