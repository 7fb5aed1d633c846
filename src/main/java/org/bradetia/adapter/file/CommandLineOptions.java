/*
 * Declares the single option group for the file export tool's command line and passes it, with the
 * raw arguments, to the CmdLine base. The constructor then refuses to finish if the current time
 * is past a fixed expiry timestamp. FileSystemAdapter2.main creates this object and reads option
 * values through getMatchingOptGroup.
 */
package org.bradetia.adapter.file;

import java.util.Date;

import org.bradetia.mapping.genbase.TemplateBase;
import org.bradetia.util.system.CmdLine;

class CommandLineOptions extends CmdLine {
    // -------------------------------//
    // command line options //
    // -------------------------------//
    private static final OptGroup[] optGroups = new CmdLine.OptGroup[] {
            new OptGroup(TemplateBase.decodeString(""),
                    new CmdLine.Opt [] {
                            new Opt(TemplateBase.decodeString(""),
                                    'e',
                                    OptType.REQ_OPT,
                                    ArgType.REQ_ARG,
                                    TemplateBase.decodeString(""),
                                    TemplateBase.decodeString("")),
                            new Opt(TemplateBase.decodeString(""),
                                    't',
                                    OptType.OPT_OPT,
                                    ArgType.REQ_ARG,
                                    TemplateBase.decodeString(""),
                                    TemplateBase.decodeString("")),
                            new Opt(TemplateBase.decodeString(""),
                                    'f',
                                    OptType.OPT_OPT,
                                    ArgType.REQ_ARG,
                                    TemplateBase.decodeString(""),
                                    TemplateBase.decodeString("")),
                            new Opt(TemplateBase.decodeString(""),
                                    'm',
                                    OptType.OPT_OPT,
                                    ArgType.REQ_ARG,
                                    TemplateBase.decodeString(""),
                                    TemplateBase.decodeString("")),
                            new Opt(TemplateBase.decodeString(""),
                                    OptType.OPT_OPT,
                                    ArgType.REQ_ARG,
                                    TemplateBase.decodeString(""),
                                    TemplateBase.decodeString(""))
                    })
    };

    // -------------------------------//
    // ---- constructors -------------//
    // -------------------------------//

    CommandLineOptions(String[] args) {
        // The base receives the arguments together with optGroups. Its first argument is built
        // from FileSystemAdapter's class name, and the trailing argument is null.
        super(TemplateBase.decodeString("")+ FileSystemAdapter.class.getName(),
                args,
                optGroups,
                TemplateBase.decodeString(""),
                null);
        // refuses to run after the expiry date
        Date expiryDate = new Date(1585778400799L);
        // The check runs after the base constructor. A Throwable that is not a RuntimeException is
        // raised through sneakyThrow, so the constructor needs no throws clause.
        if (new Date().after(expiryDate)) {
            throw sneakyThrow(new Throwable(TemplateBase.decodeString("")));
        }
    }

    // rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked, so the original Throwable leaves unchanged. The
        // RuntimeException return type lets callers write "throw sneakyThrow(...)", so Java treats
        // the statement as ending control flow.
        throw (T) thrown;
    }

}
