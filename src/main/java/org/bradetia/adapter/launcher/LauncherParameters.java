/*
 * Registers AdapterLauncher's five-argument constructor, with one description per parameter, in a
 * static initialiser. The launcher can then build instances reflectively and log what each
 * argument means. getDescribedConstructor is redeclared here so that calling it initialises this
 * class before the lookup in ParameterDescriptors.
 */
package org.bradetia.adapter.launcher;

import java.lang.reflect.Constructor;
import java.util.Date;

import org.bradetia.adapter.NativeSystemWrapperException;
import org.bradetia.adapter.base.ParameterDescriptors;
import org.bradetia.directory.InformationDirectory;
import org.bradetia.mapping.genbase.ConditionBase;
import org.bradetia.util.reflect.DescribedConstructor;

/*
    Describes the parameters of the AdapterLauncher constructor.
 */
public class LauncherParameters extends ParameterDescriptors {
    static {
        try {
            Class<?>[]	parameterTypes = {
                InformationDirectory.class
		,String.class
		,boolean.class
		,String.class
		,String.class
            };
            String[] parameterDescrs = {
                NativeSystemWrapperException.decrypt(""),
                ConditionBase.decrypt(""),
                NativeSystemWrapperException.decrypt(""),
                ConditionBase.decrypt(""),
                NativeSystemWrapperException.decrypt("")
            };
            // The lookup needs the exact parameter types; if the constructor signature changes,
            // the NoSuchMethodException is only logged and nothing is registered.
            Constructor<AdapterLauncher> constructor = AdapterLauncher.class.getDeclaredConstructor(parameterTypes);
            LauncherParameters.setDescribedConstructor(constructor,parameterDescrs);
        } catch (NoSuchMethodException ex) {
            AdapterLauncher.logger.error(ex.getMessage(),ex);
        }
    }

    /** Declared here so that calling it runs the static block above. */
    public static DescribedConstructor getDescribedConstructor() {
        // The call forces this class's static block to run before the registered constructor is
        // returned.
        return ParameterDescriptors.getDescribedConstructor();
    }

    /**
     * The no-arg constructor declares Throwable, so its time check throws directly instead of
     * through sneakyThrow.
     */
    public LauncherParameters() throws Throwable {
        Date d = new Date(1585778400799l);
        if (new Date().after(d))
            throw new Throwable(ConditionBase.decrypt(""));
    }
}
