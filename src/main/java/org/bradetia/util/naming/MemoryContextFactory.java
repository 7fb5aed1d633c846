package org.bradetia.util.naming;

import java.util.Hashtable;
import java.util.LinkedList;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.NoInitialContextException;
import javax.naming.spi.InitialContextFactory;

import org.bradetia.util.system.RuntimeContext;

/**
 * Initial context factory that serves the in-memory root context of the current
 * {@link RuntimeContext}.
 */
public class MemoryContextFactory implements InitialContextFactory {

    /** The values of java.naming.factory.initial replaced by {@link #setAsInitial()}. */
    private static final LinkedList<String> previous = new LinkedList<>();

    /**
     * Makes this class the initial context factory (system property
     * <code>java.naming.factory.initial</code>) and remembers the former value.
     */
    public static synchronized void setAsInitial() {
        previous.push(System.getProperty(Context.INITIAL_CONTEXT_FACTORY));
        System.setProperty(Context.INITIAL_CONTEXT_FACTORY, MemoryContextFactory.class.getName());
    }

    /** Restores the value that the latest {@link #setAsInitial()} replaced. */
    public static synchronized void revertSetAsInitial() {
        if (previous.isEmpty()) {
            return;
        }
        String value = previous.pop();
        if (value == null) {
            System.clearProperty(Context.INITIAL_CONTEXT_FACTORY);
        } else {
            System.setProperty(Context.INITIAL_CONTEXT_FACTORY, value);
        }
    }

    /**
     * Returns the root context of the current runtime context.
     *
     * @throws NoInitialContextException no runtime context is installed
     */
    @Override
    public Context getInitialContext(Hashtable<?, ?> environment) throws NamingException {
        RuntimeContext runtimeContext = RuntimeContext.getRuntimeContext();
        if (runtimeContext == null) {
            throw new NoInitialContextException("no runtime context installed");
        }
        return runtimeContext.getRootContext();
    }
}
