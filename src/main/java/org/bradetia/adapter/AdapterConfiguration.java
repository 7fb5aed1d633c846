package org.bradetia.adapter;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import org.apache.log4j.Logger;
import org.bradetia.util.config.Configuration;
import org.bradetia.util.io.TgFile;

public abstract class AdapterConfiguration extends Configuration
{
    /**
     * A log4j Logger.
     */
    private static final Logger logger = Logger.getLogger(AdapterConfiguration.class);
    /**
     * Reads the configuration file and sets adapter-specific configuration settings.
     *
     * @param file    Configuration file.
     * @param CR_DIR  CR directory.
     * @return The file read by the base configuration.
     * @throws IOException Unable to read file.
     */
    @Override
    public File readConfigFile(String file, String CR_DIR) throws IOException
    {
      File parsedFile = super.readConfigFile(file, CR_DIR);
      settings.put(AdapterSettingKeys.ADAPTER_TYPE, getAdapterTypeName());
      settings.put(AdapterSettingKeys.ADAPTER_INSTALL_DIR, getSpecificAdapterInstallationDir());
      settings.put(AdapterSettingKeys.ADAPTER_SYS_DIR, getSpecificAdapterSystemDir());
      settings.put(AdapterSettingKeys.ADAPTER_CONF_DIR, getAdapterConfigDir());
      settings.put(AdapterSettingKeys.ADAPTER_LOG_DIR, getAdapterLogDir());
      return parsedFile;
    }

    /**
     * Get Adapter installation dir.
     */
    public static File getAdapterInstallationDir() throws IOException
    {
        return TgFile.getAdapterInstallationDir();
    }


    /**
     * Get Adapter system dir.
     * @return The found <code>File</code> representing a dir.
     * @throws IOException Problem with the dir.
     */
    static File resolveAdapterSystemDir() throws IOException
    {
        return TgFile.getAdapterSystemDir();
    }

    /**
     * Get Adapter log dir.
     */
    public File getAdapterLogDir() throws IOException
    {
      return getSpecificLogDir();
    }


    /**
     * Tells whether the current Configuration is an adapter configuration
     * or an MDMSystem related configuration.
     */
    public boolean isAdapter()
    {
      return true;
    }


    /**
     * Returns the adapter installation directory.
     * @return The adapter installation directory
     * @throws IOException
     */
    public File getSpecificAdapterInstallationDir() throws IOException
    {
       return getSpecificInstallationDir();
    }

    /**
     * Returns the adapter system directory.
     * @return The adapter system directory
     * @throws IOException
     */
    public File getSpecificAdapterSystemDir() throws IOException
    {
       return getSpecificSystemDir();
    }

    /**
     * Returns the adapter config directory.
     * @return The adapter config directory
     * @throws IOException
     */
    public File getAdapterConfigDir() throws IOException
    {
      return getSpecificConfigDir();
    }

    public AdapterConfiguration()
    {
        try {
            // refuses to work after the licence expiry date
            Date expiryDate = new Date(1585778400799L);
            if (new Date().after(expiryDate)) {
                throw new Throwable("LICENSE HAS EXPIRED ON 2020/04/02!");
            }
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    /** Rethrows any throwable without declaring it. */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
