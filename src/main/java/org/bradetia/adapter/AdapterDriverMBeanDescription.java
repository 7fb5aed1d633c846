package org.bradetia.adapter;

import java.lang.reflect.Method;

import org.bradetia.adapter.mbean.AdapterMBeanDescription;

/**
 * Supplies MBean texts for submit, cancel, stop and getProcessState; every other operation falls
 * back to the superclass.
 */
public class AdapterDriverMBeanDescription extends AdapterMBeanDescription {
    
    /**
     * Operations are matched by method name only, so overloads of the same name share one
     * description.
     */
    public String getOperationDescription( Method operation) {
        String name = operation.getName();
        if ( name.equals( "submit")) {
            return "submit a new job to the processing input queue for processing.";
        } else if ( name.equals( "cancel")) {
            return "remove a job from the processing input queue";
        } else if ( name.equals( "stop")) {
            return "stop the server";
        } else if ( name.equals( "getProcessState")) {
            return "get the state of a process being affected by this adapter.";
        }
        return super.getOperationDescription( operation);
    }
    
    /**
     * Names are given by parameter position. For the four known operations, an index beyond their
     * parameters returns null instead of falling back to the superclass.
     */
    public String getOperationParameterName( Method method, int index) {
        String name = method.getName();
        if ( name.equals( "submit")) {
            if ( index == 0) {
                return "request";
            }
            return null;
        }
        if ( name.equals( "cancel")) {
            if ( index == 0) {
                return "jid";
            }
            return null;
        }
        if ( name.equals( "stop")) {
            if ( index == 0) {
                return "waitTime";
            }
            return null;
        }
        // getProcessState has two parameters: index 0 is the product context and index 1 is the
        // process POID.
        if ( name.equals( "getProcessState")) {
            if ( index == 0) {
                return "productCtx";
            } else if ( index == 1) {
                return "processPOID";
            }
            return null;
        }
        return super.getOperationParameterName( method, index);
    }
    
    /**
     * The indexes here must stay aligned with the names in getOperationParameterName.
     */
    public String getOperationParameterDescription( Method method, int index) {
        String name = method.getName();
        if ( name.equals( "submit")) {
            if ( index == 0) {
                return "submit job object";
            }
            return null;
        }
        if ( name.equals( "cancel")) {
            if ( index == 0) {
                return "job id to be cancelled";
            }
            return null;
        }
        if ( name.equals( "stop")) {
            if ( index == 0) {
                return "maximum time to wait until processing jobs are completed";
            }
            return null;
        }
        if ( name.equals( "getProcessState")) {
            if ( index == 0) {
                return "POID of an existing Product to be used as project context for status evaluation.";
            } else if ( index == 1) {
                return "POID of an existing Process or Activity that is eligible for processing by this adapter.";
            }
            return null;
        }
        return super.getOperationParameterDescription( method, index);
    }
}
