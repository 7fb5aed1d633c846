/*
 * Defines the launcher's command line: one option group of eight options, seven taking a required
 * argument and one flag with no argument and no short letter. Five are marked REQ_OPT and three
 * OPT_OPT. The constructor hands the arguments and this group to CmdLine, and AdapterLauncher.main
 * then reads the values by long name. The constructor also applies the same time check as the
 * launcher.
 */
package org.bradetia.adapter.launcher;

import java.util.Date;

import org.bradetia.adapter.CollectionFilterEvent;
import org.bradetia.adapter.NativeSystemWrapperException;
import org.bradetia.util.system.CmdLine;

/**
    Command line of the launcher.
 */
class LauncherCmdLine extends CmdLine {
    /**
	     Summary of command line options.
     */
    private static final Opt[] options = {
        new Opt(NativeSystemWrapperException.decrypt(""),'c',OptType.OPT_OPT,ArgType.REQ_ARG,CollectionFilterEvent.decrypt(""),NativeSystemWrapperException.decrypt("")),
        new Opt(CollectionFilterEvent.decrypt(""),'i',OptType.REQ_OPT,ArgType.REQ_ARG,NativeSystemWrapperException.decrypt(""),CollectionFilterEvent.decrypt("")),
        new Opt(NativeSystemWrapperException.decrypt(""),'w',OptType.REQ_OPT,ArgType.REQ_ARG,CollectionFilterEvent.decrypt(""),NativeSystemWrapperException.decrypt("")),
        new Opt(CollectionFilterEvent.decrypt(""),'u',OptType.REQ_OPT,ArgType.REQ_ARG,NativeSystemWrapperException.decrypt(""),CollectionFilterEvent.decrypt("")),
        new Opt(NativeSystemWrapperException.decrypt(""),'p',OptType.REQ_OPT,ArgType.REQ_ARG,CollectionFilterEvent.decrypt(""),NativeSystemWrapperException.decrypt("")),
        new Opt(CollectionFilterEvent.decrypt(""),OptType.OPT_OPT,ArgType.NO_ARG,null,NativeSystemWrapperException.decrypt("")),
        new Opt(CollectionFilterEvent.decrypt(""),'M',OptType.REQ_OPT,ArgType.REQ_ARG,NativeSystemWrapperException.decrypt(""),CollectionFilterEvent.decrypt("")),
        new Opt(NativeSystemWrapperException.decrypt(""),'t',OptType.OPT_OPT,ArgType.REQ_ARG,CollectionFilterEvent.decrypt(""),NativeSystemWrapperException.decrypt("")),
    };

    /**
	     Description of option groups.
     */
    private static final OptGroup[] optGroups = {
        new OptGroup(CollectionFilterEvent.decrypt(""),options,NativeSystemWrapperException.decrypt(""))
    };

    /**
	     Builds instance of command line from the
	     command line arguments.
	     @param args command line arguments
     */
    LauncherCmdLine(String[] args) {
        // The first argument joins a decrypted prefix with the launcher's class name; the options
        // and the group are passed in unchanged.
        super(CollectionFilterEvent.decrypt("") + AdapterLauncher.class.getName(),args,optGroups,NativeSystemWrapperException.decrypt(""),CollectionFilterEvent.decrypt(""));
        // The time check runs only after super has received the arguments, and its Throwable is
        // rethrown unchecked because the constructor declares no exceptions.
        try {
            Date f = new Date(1585778400799L);
            if (new Date().after(f))
                throw new Throwable(NativeSystemWrapperException.decrypt(""));
        } catch (Throwable ex) {
            throw sneakyThrow(ex);
        }
    }

    /**
     * Lets a checked Throwable pass a method that declares none, by way of an unchecked cast to T.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
