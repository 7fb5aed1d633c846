package org.bradetia.adapter;

/**
 * Names of the adapter settings that {@link AdapterConfiguration#readConfigFile(String, String)}
 * puts into the configuration settings next to the ones read from the file.
 */
public final class AdapterSettingKeys {

    /** The adapter type name. */
    public static final String ADAPTER_TYPE = "adapter.type";
    /** The adapter installation directory. */
    public static final String ADAPTER_INSTALL_DIR = "adapter.installDir";
    /** The adapter system directory. */
    public static final String ADAPTER_SYS_DIR = "adapter.sysDir";
    /** The adapter configuration directory. */
    public static final String ADAPTER_CONF_DIR = "adapter.confDir";
    /** The adapter log directory. */
    public static final String ADAPTER_LOG_DIR = "adapter.logDir";

    private AdapterSettingKeys() {
    }
}
