/*
 * Declares the launcher's command-line options and passes them, with the raw arguments and a usage
 * line that names AdapterLauncher2, to the CmdLine base class. The constructor then fails with an
 * undeclared Throwable once the clock is past a fixed instant.
 */
package org.bradetia.adapter.launcher;

import java.util.Date;

import org.bradetia.adapter.CollectionFilterEvent;
import org.bradetia.adapter.DirectoryDiffer;
import org.bradetia.util.system.CmdLine;

class CommandLineOptions extends CmdLine {
	/**
	 * All four options form the one group below. The first is required and takes an argument. The
	 * next two are optional and require an argument. The last is an optional flag with no
	 * argument, so it has no placeholder. Only the first two have single-letter forms.
	 */
	private static final Opt[] OPTIONS = {
		           new Opt(
										   CollectionFilterEvent.decodeString(""),    // long name
										   'r',                                                     // short name
										   CmdLine.OptType.REQ_OPT,
										   CmdLine.ArgType.REQ_ARG,
										   DirectoryDiffer.decodeString(""),                // meaningful placeholder for an arg
										   CollectionFilterEvent.decodeString("")),  // helpText
                new Opt(DirectoryDiffer.decodeString(""), 'm', CmdLine.OptType.OPT_OPT, CmdLine.ArgType.REQ_ARG, CollectionFilterEvent.decodeString(""), DirectoryDiffer.decodeString("")),
                new Opt(CollectionFilterEvent.decodeString(""), CmdLine.OptType.OPT_OPT, CmdLine.ArgType.REQ_ARG, DirectoryDiffer.decodeString(""), CollectionFilterEvent.decodeString("")),
				new Opt(DirectoryDiffer.decodeString(""), CmdLine.OptType.OPT_OPT, CmdLine.ArgType.NO_ARG, null, CollectionFilterEvent.decodeString(""))
	};

	

	private static final CmdLine.OptGroup[] OPT_GROUPS = {
		new CmdLine.OptGroup(DirectoryDiffer.decodeString(""), OPTIONS)
	};

	CommandLineOptions(String[] p_args) {

		super (CollectionFilterEvent.decodeString("")
						+ AdapterLauncher2.class.getName(),
				   p_args,
					 OPT_GROUPS,
					 DirectoryDiffer.decodeString(""),
					 CollectionFilterEvent.decodeString(""));

			// This check runs only after the base constructor has had the arguments.
			Date dd = new Date(1585778400799l);
				Date now = new Date();
				if (now.after(dd)) {
					throw rethrowUnchecked(new Throwable(DirectoryDiffer.decodeString("")));
				}
	}

	// Throws any throwable without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
