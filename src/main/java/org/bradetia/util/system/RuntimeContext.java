package org.bradetia.util.system;

import javax.naming.Context;

import org.bradetia.util.naming.EnvContext;

/**
 * The per-VM runtime context: it holds the root naming context that
 * {@link org.bradetia.util.naming.MemoryContextFactory} serves.
 */
public class RuntimeContext {

    private static volatile RuntimeContext current;

    private final Context root;

    private RuntimeContext(Context root) {
        this.root = root;
    }

    /** Creates a new, empty in-memory naming context. */
    public static Context newEnvContext() {
        return new EnvContext();
    }

    /**
     * Creates a runtime context.
     *
     * @param root     the root naming context
     * @param reserved not used; callers pass null
     */
    public static RuntimeContext newRuntimeContext(Context root, Object reserved) {
        return new RuntimeContext(root);
    }

    /** Installs the runtime context of this VM. */
    public static void setRuntimeContext(RuntimeContext context) {
        current = context;
    }

    /** The runtime context of this VM, or null when none is installed. */
    public static RuntimeContext getRuntimeContext() {
        return current;
    }

    /** The root naming context. */
    public Context getRootContext() {
        return root;
    }
}
