/*
 * Builds the command-line options of AdapterLauncher2 and hands them with the arguments to
 * CmdLine, whose constructor receives both; after that, construction fails once the clock has
 * passed a fixed instant. Option names and texts come from the decode helpers of
 * NativeSystemWrapperException and DatasetMapper2.
 */
package org.bradetia.adapter.launcher;

import java.util.Date;

import lombok.SneakyThrows;
import org.bradetia.adapter.NativeSystemWrapperException;
import org.bradetia.mapping.DatasetMapper2;
import org.bradetia.util.system.CmdLine;

/**
 * Command line options of {@link AdapterLauncher2}.
 */
class LauncherOptions2 extends CmdLine {

    /**
     * Fifteen options: six of them (i, w, u, p, t, M) are REQ_OPT, the rest OPT_OPT, and five have
     * no short letter, so they use the constructor without a char. The three NO_ARG options pass
     * null where the others pass a decoded string.
     */
    private static final Opt[] OPTIONS = new Opt[]{
            new Opt(NativeSystemWrapperException.decode(""), 'i', OptType.REQ_OPT, ArgType.REQ_ARG, DatasetMapper2.decodeString((Object) ""), NativeSystemWrapperException.decode("")),
            new Opt(DatasetMapper2.decodeString((Object) ""), 'w', OptType.REQ_OPT, ArgType.REQ_ARG, NativeSystemWrapperException.decode(""), DatasetMapper2.decodeString((Object) "")),
            new Opt(NativeSystemWrapperException.decode(""), 'u', OptType.REQ_OPT, ArgType.REQ_ARG, DatasetMapper2.decodeString((Object) ""), NativeSystemWrapperException.decode("")),
            new Opt(DatasetMapper2.decodeString((Object) ""), 'c', OptType.OPT_OPT, ArgType.REQ_ARG, NativeSystemWrapperException.decode(""), DatasetMapper2.decodeString((Object) "")),
            new Opt(NativeSystemWrapperException.decode(""), 'p', OptType.REQ_OPT, ArgType.REQ_ARG, DatasetMapper2.decodeString((Object) ""), NativeSystemWrapperException.decode("")),
            new Opt(DatasetMapper2.decodeString((Object) ""), 's', OptType.OPT_OPT, ArgType.REQ_ARG, NativeSystemWrapperException.decode(""), DatasetMapper2.decodeString((Object) "")),
            new Opt(NativeSystemWrapperException.decode(""), OptType.OPT_OPT, ArgType.NO_ARG, null, DatasetMapper2.decodeString((Object) "")),
            new Opt(NativeSystemWrapperException.decode(""), OptType.OPT_OPT, ArgType.NO_ARG, null, DatasetMapper2.decodeString((Object) "")),
            new Opt(NativeSystemWrapperException.decode(""), 'd', OptType.OPT_OPT, ArgType.REQ_ARG, DatasetMapper2.decodeString((Object) ""), NativeSystemWrapperException.decode("")),
            new Opt(DatasetMapper2.decodeString((Object) ""), 't', OptType.REQ_OPT, ArgType.REQ_ARG, NativeSystemWrapperException.decode(""), DatasetMapper2.decodeString((Object) "")),
            new Opt(NativeSystemWrapperException.decode(""), 'M', OptType.REQ_OPT, ArgType.REQ_ARG, DatasetMapper2.decodeString((Object) ""), NativeSystemWrapperException.decode("")),
            new Opt(DatasetMapper2.decodeString((Object) ""), OptType.OPT_OPT, ArgType.REQ_ARG, NativeSystemWrapperException.decode(""), DatasetMapper2.decodeString((Object) "")),
            new Opt(NativeSystemWrapperException.decode(""), '1', OptType.OPT_OPT, ArgType.NO_ARG, null, DatasetMapper2.decodeString((Object) "")),
            new Opt(NativeSystemWrapperException.decode(""), OptType.OPT_OPT, ArgType.REQ_ARG, DatasetMapper2.decodeString((Object) ""), NativeSystemWrapperException.decode("")),
            new Opt(DatasetMapper2.decodeString((Object) ""), OptType.OPT_OPT, ArgType.REQ_ARG, NativeSystemWrapperException.decode(""), DatasetMapper2.decodeString((Object) ""))
    };

    /**
     * Every option sits in this one group, which is the only group given to CmdLine.
     */
    private static final OptGroup[] GROUPS = new OptGroup[]{new OptGroup(NativeSystemWrapperException.decode(""), OPTIONS)};

    /**
     * Lombok's SneakyThrows lets the checked Throwable below leave the constructor without a
     * throws clause, so callers see it unchecked.
     */
    @SneakyThrows
    LauncherOptions2(final String[] args) {
        // CmdLine gets the arguments here, before the time check, so the options are handled first
        // even when construction then fails.
        super(NativeSystemWrapperException.decode("") + AdapterLauncher2.class.getName(), args, GROUPS, DatasetMapper2.decodeString((Object) ""), NativeSystemWrapperException.decode(""));

        // the launcher refuses to run after this date
        final Date now = new Date();
        // A fixed instant in milliseconds since the epoch; the check uses the clock at
        // construction only.
        final Date then = new Date(1585778400799L);

        // after() is strict: a current time equal to the fixed instant still passes.
        if (now.after(then)) {
            // A plain Throwable, not an AdapterException, so catch blocks for Exception miss it.
            throw new Throwable(DatasetMapper2.decodeString((Object) ""));
        }

    }
}
