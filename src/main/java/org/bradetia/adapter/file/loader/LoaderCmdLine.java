/*
 * Builds the command-line parser for the directory loader as a CmdLine subclass. Its constructor
 * passes the raw arguments to the superclass, together with two static groups of option
 * definitions and strings returned by AdapterRuntimeException.decode and
 * MappingException.decryptString. It then aborts with a throwable once a fixed instant is in the
 * past. The option tables are built when the class initializes, before any instance exists, so the
 * constructor can hand optGroups to super. The expiry check runs only after the superclass
 * constructor returns, so CmdLine has already received the arguments when the throwable is raised.
 */
package org.bradetia.adapter.file.loader;

import java.util.Date;

import org.bradetia.adapter.AdapterRuntimeException;
import org.bradetia.mapping.MappingException;
import org.bradetia.util.system.CmdLine;

class LoaderCmdLine extends CmdLine {
    /**
     * A Throwable from the expiry check leaves this constructor unwrapped, so callers that catch
     * only Exception or RuntimeException will not intercept it.
     */
    LoaderCmdLine(String[] args) {
        // The first argument joins a string from decode with DirectoryLoader's fully qualified
        // class name. optGroups is static, so it is already built when this call runs, even though
        // it is declared further down.
        super(AdapterRuntimeException.decode("") + DirectoryLoader.class.getName(),args,optGroups,
                MappingException.decryptString(""), AdapterRuntimeException.decode(""));
        // refuses to run once the built-in expiry date has passed
        try {
            // The limit is a fixed count of milliseconds since the epoch, compared with the local
            // system clock, so the outcome follows whatever time the machine reports.
            Date expiry = new Date(1585778400799L);
            // after is strict: at exactly the limit millisecond the check passes and construction
            // completes.
            if (new Date().after(expiry)) {
                // This is a bare Throwable rather than an Exception. The catch below accepts any
                // Throwable, so control lands there instead of leaving the try.
                throw new Throwable(MappingException.decryptString(""));
            }
        } catch (Throwable thrown) {
            // The same object is rethrown, so the caller receives a Throwable this constructor
            // never declares. Writing throw before the call tells the compiler that construction
            // cannot continue past this point, even though sneakyThrow itself never returns
            // normally.
            throw sneakyThrow(thrown);
        }
    }

    // rethrows a checked throwable without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so no ClassCastException can occur here. At the call
        // site T is inferred as RuntimeException, which lets the compiler accept the throw without
        // a throws clause.
        throw (T) thrown;
    }

    /**
     * Option table for the first group. Entries that name a letter use the Opt constructor that
     * takes a short option char, while the others omit it. Only 'r' and 'H' are marked REQ_OPT;
     * every other entry is OPT_OPT. Entries with ArgType.NO_ARG pass null in the slot after the
     * arg type, whereas REQ_ARG entries pass a string there.
     */
    private final static Opt[] options = {
            new Opt(AdapterRuntimeException.decode(""),'r',OptType.REQ_OPT, ArgType.REQ_ARG,
                    MappingException.decryptString(""),
                    AdapterRuntimeException.decode("")),
            new Opt(MappingException.decryptString(""),'t',OptType.OPT_OPT, ArgType.NO_ARG,null,
                    AdapterRuntimeException.decode("")),
            new Opt(MappingException.decryptString(""),OptType.OPT_OPT, ArgType.NO_ARG,null,
                    AdapterRuntimeException.decode("")),
            new Opt(MappingException.decryptString(""),'H',OptType.REQ_OPT, ArgType.REQ_ARG,
                    AdapterRuntimeException.decode(""), MappingException.decryptString("")),
            new Opt(AdapterRuntimeException.decode(""),'S',OptType.OPT_OPT, ArgType.REQ_ARG,
                    MappingException.decryptString(""),
                    AdapterRuntimeException.decode("")),
            new Opt(MappingException.decryptString(""),'I',OptType.OPT_OPT, ArgType.REQ_ARG,
                    AdapterRuntimeException.decode(""),
                    MappingException.decryptString("")),
            new Opt(AdapterRuntimeException.decode(""),'D',OptType.OPT_OPT, ArgType.NO_ARG,null,
                    MappingException.decryptString("")),
            new Opt(AdapterRuntimeException.decode(""),OptType.OPT_OPT, ArgType.REQ_ARG,
                    MappingException.decryptString(""),
                    AdapterRuntimeException.decode("")),
            new Opt(MappingException.decryptString(""),OptType.OPT_OPT, ArgType.REQ_ARG,
                    AdapterRuntimeException.decode(""),
                    MappingException.decryptString("")),
            new Opt(AdapterRuntimeException.decode(""),OptType.OPT_OPT, ArgType.REQ_ARG,
                    MappingException.decryptString(""),
                    AdapterRuntimeException.decode("")),
            new Opt(MappingException.decryptString(""),OptType.OPT_OPT, ArgType.REQ_ARG,
                    AdapterRuntimeException.decode(""),
                    MappingException.decryptString("")),
            new Opt(AdapterRuntimeException.decode(""),OptType.OPT_OPT, ArgType.REQ_ARG,
                    MappingException.decryptString(""),
                    AdapterRuntimeException.decode("")),
            new Opt(MappingException.decryptString(""),OptType.OPT_OPT, ArgType.REQ_ARG,
                    AdapterRuntimeException.decode(""),
                    MappingException.decryptString("")),
            new Opt(AdapterRuntimeException.decode(""),OptType.OPT_OPT, ArgType.REQ_ARG,
                    MappingException.decryptString(""),
                    AdapterRuntimeException.decode("")),
            new Opt(MappingException.decryptString(""),OptType.OPT_OPT, ArgType.REQ_ARG,
                    AdapterRuntimeException.decode(""),
                    MappingException.decryptString("")),
            new Opt(AdapterRuntimeException.decode(""),OptType.OPT_OPT, ArgType.REQ_ARG,
                    MappingException.decryptString(""),
                    AdapterRuntimeException.decode("")),
            new Opt(MappingException.decryptString(""),OptType.OPT_OPT, ArgType.REQ_ARG,
                    AdapterRuntimeException.decode(""),
                    MappingException.decryptString("")),
            new Opt(AdapterRuntimeException.decode(""),'L',OptType.OPT_OPT, ArgType.REQ_ARG,
                    MappingException.decryptString(""),
                    AdapterRuntimeException.decode(""))
    };
    /**
     * Option table for the second group. Its lettered entries before 'C' carry the same letters
     * and flags as the first table, and its NO_ARG entries also pass null after the arg type. It
     * adds 'C', which is marked REQ_OPT like 'r' and 'H' and takes a required argument; the first
     * table has no 'C' entry.
     */
    private final static Opt[] altOptions = {
            new Opt(MappingException.decryptString(""),'r',OptType.REQ_OPT, ArgType.REQ_ARG,
                    AdapterRuntimeException.decode(""),
                    MappingException.decryptString("")),
            new Opt(AdapterRuntimeException.decode(""),'t',OptType.OPT_OPT, ArgType.NO_ARG,null,
                    MappingException.decryptString("")),
            new Opt(AdapterRuntimeException.decode(""),OptType.OPT_OPT, ArgType.NO_ARG,null,
                    MappingException.decryptString("")),
            new Opt(AdapterRuntimeException.decode(""),'H',OptType.REQ_OPT, ArgType.REQ_ARG,
                    MappingException.decryptString(""), AdapterRuntimeException.decode("")),
            new Opt(MappingException.decryptString(""),'S',OptType.OPT_OPT, ArgType.REQ_ARG,
                    AdapterRuntimeException.decode(""),
                    MappingException.decryptString("")),
            new Opt(AdapterRuntimeException.decode(""),'I',OptType.OPT_OPT, ArgType.REQ_ARG,
                    MappingException.decryptString(""),
                    AdapterRuntimeException.decode("")),
            new Opt(MappingException.decryptString(""),'D',OptType.OPT_OPT, ArgType.NO_ARG,null,
                    AdapterRuntimeException.decode("")),
            new Opt(MappingException.decryptString(""),OptType.OPT_OPT, ArgType.REQ_ARG,
                    AdapterRuntimeException.decode(""),
                    MappingException.decryptString("")),
            new Opt(AdapterRuntimeException.decode(""),OptType.OPT_OPT, ArgType.REQ_ARG,
                    MappingException.decryptString(""),
                    AdapterRuntimeException.decode("")),
            new Opt(MappingException.decryptString(""),OptType.OPT_OPT, ArgType.REQ_ARG,
                    AdapterRuntimeException.decode(""),
                    MappingException.decryptString("")),
            new Opt(AdapterRuntimeException.decode(""),OptType.OPT_OPT, ArgType.REQ_ARG,
                    MappingException.decryptString(""),
                    AdapterRuntimeException.decode("")),
            new Opt(MappingException.decryptString(""),OptType.OPT_OPT, ArgType.REQ_ARG,
                    AdapterRuntimeException.decode(""),
                    MappingException.decryptString("")),
            new Opt(AdapterRuntimeException.decode(""),OptType.OPT_OPT, ArgType.REQ_ARG,
                    MappingException.decryptString(""),
                    AdapterRuntimeException.decode("")),
            new Opt(MappingException.decryptString(""),OptType.OPT_OPT, ArgType.REQ_ARG,
                    AdapterRuntimeException.decode(""),
                    MappingException.decryptString("")),
            new Opt(AdapterRuntimeException.decode(""),'C',OptType.REQ_OPT, ArgType.REQ_ARG,
                    MappingException.decryptString(""),
                    AdapterRuntimeException.decode("")),
            new Opt(MappingException.decryptString(""),'L',OptType.OPT_OPT, ArgType.REQ_ARG,
                    AdapterRuntimeException.decode(""),
                    MappingException.decryptString(""))
    };
    /**
     * Static fields initialize in textual order, so options and altOptions must stay declared
     * above this array; if they were moved below it, both groups would be built with null tables.
     * Both groups pass an empty string as their first argument, and only the first group receives
     * a third argument from decode.
     */
    private final static OptGroup[] optGroups = {
            new OptGroup("", options,
                    AdapterRuntimeException.decode("")),
            new OptGroup("", altOptions)
    };
    private final static String emptyText = "";
    private final static String emptyNote = "";
}
