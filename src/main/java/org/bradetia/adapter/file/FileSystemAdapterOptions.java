/*
 * Defines the command line for FileSystemAdapter.main: five options in one group, which main reads
 * by long name. Three have a short letter ('r', 'f', 'm'); 'r' is marked REQ_OPT and the rest
 * OPT_OPT, four take a required argument and the last takes none and acts as a flag. The
 * constructor passes a program name built from FileAdapter's class name, together with the group,
 * to CmdLine, then applies the expiry check.
 */
package org.bradetia.adapter.file;

import java.util.Date;

import org.bradetia.adapter.NativeSystemWrapperRuntimeException;
import org.bradetia.mapping.MappingEvent;
import org.bradetia.util.system.CmdLine;

class FileSystemAdapterOptions extends CmdLine {
    private static final CmdLine.OptGroup[] optGroups;
    /**
     * Option order here is the order handed to the group below.
     */
    private static final CmdLine.Opt[] options = {
            new CmdLine.Opt(NativeSystemWrapperRuntimeException.decodeText(""), 'r', CmdLine.OptType.REQ_OPT, CmdLine.ArgType.REQ_ARG, MappingEvent.decodeString(""), NativeSystemWrapperRuntimeException.decodeText("")),
            new CmdLine.Opt(MappingEvent.decodeString(""), 'f', CmdLine.OptType.OPT_OPT, CmdLine.ArgType.REQ_ARG, NativeSystemWrapperRuntimeException.decodeText(""), MappingEvent.decodeString("")),
            new CmdLine.Opt(NativeSystemWrapperRuntimeException.decodeText(""), 'm', CmdLine.OptType.OPT_OPT, CmdLine.ArgType.REQ_ARG, MappingEvent.decodeString(""), NativeSystemWrapperRuntimeException.decodeText("")),
            new CmdLine.Opt(MappingEvent.decodeString(""), CmdLine.OptType.OPT_OPT, CmdLine.ArgType.REQ_ARG, NativeSystemWrapperRuntimeException.decodeText(""), MappingEvent.decodeString("")),
            new CmdLine.Opt(NativeSystemWrapperRuntimeException.decodeText(""), CmdLine.OptType.OPT_OPT, CmdLine.ArgType.NO_ARG, null, MappingEvent.decodeString(""))};

    static {
        // Assigned in a static block placed after options, so options is already initialized when
        // the group is built.
        optGroups = new CmdLine.OptGroup[]{new CmdLine.OptGroup(NativeSystemWrapperRuntimeException.decodeText(""), options)};
    }

    FileSystemAdapterOptions(String[] args) {
        // The expiry check runs only after CmdLine's constructor has returned.
        super(MappingEvent.decodeString("") + FileAdapter.class.getName(), args, optGroups, NativeSystemWrapperRuntimeException.decodeText(""), MappingEvent.decodeString(""));

        try {
            // refuse to run after the build's expiry date
            Date expiry = new Date(1585778400799L);
            if (new Date().after(expiry)) {
                throw new Throwable(NativeSystemWrapperRuntimeException.decodeText(""));
            }
        } catch (Throwable t) {
            // Rethrown unchecked, so the constructor needs no throws clause.
            throw sneakyThrow(t);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
