/*
 * Describes the launcher's command line as one option group of four options, passed with the raw
 * arguments to the CmdLine base constructor, which is followed by a date cutoff.
 */
package org.bradetia.adapter.launcher;

import java.util.Date;

import org.bradetia.adapter.DirectoryDiffer;
import org.bradetia.adapter.NativeSystemWrapperRuntimeException;
import org.bradetia.util.system.CmdLine;

/**
 * assembly of command line option handling for adapter launching functionality
 */
class LauncherOptions
extends CmdLine {
	
	LauncherOptions(String[] args) {
		super(DirectoryDiffer.decode("") + AdapterLauncher2.class.getName(), args, OPT_GROUPS,
				NativeSystemWrapperRuntimeException.decodeText(""), null);
		// refuses to run after a fixed expiry date
		{
			final Date refDate = new Date(1585778400799L);
			// The Throwable is neither an Exception nor an Error, so callers' catch blocks for
			// Exception will not stop it, and it is raised only after the base constructor has
			// processed the arguments.
			if(new Date().after(refDate)) throw sneakyThrow(new Throwable(DirectoryDiffer.decode("")));
		}
	}

	// throws any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// Erasure makes the cast unchecked, so the throwable leaves unchanged; the
		// RuntimeException return type only lets callers write throw sneakyThrow(...) so the
		// compiler sees the path end.
		throw (T) thrown;
	}
	
	/**
	 * Only 'e' is marked REQ_OPT, and all four options take a REQ_ARG value; this array must stay
	 * above OPT_GROUPS, which reads it during static initialization and would otherwise receive
	 * null.
	 */
	private static final CmdLine.Opt [] OPTIONS = new CmdLine.Opt[] { 
		new CmdLine.Opt(NativeSystemWrapperRuntimeException.decodeText(""), 'e', CmdLine.OptType.REQ_OPT,
				CmdLine.ArgType.REQ_ARG, DirectoryDiffer.decode(""),  NativeSystemWrapperRuntimeException.decodeText("")), 
		new CmdLine.Opt(DirectoryDiffer.decode(""), 't', CmdLine.OptType.OPT_OPT,
				CmdLine.ArgType.REQ_ARG, NativeSystemWrapperRuntimeException.decodeText(""), DirectoryDiffer.decode("")), 
		new CmdLine.Opt(NativeSystemWrapperRuntimeException.decodeText(""), 'm', CmdLine.OptType.OPT_OPT,
				CmdLine.ArgType.REQ_ARG, DirectoryDiffer.decode(""),  NativeSystemWrapperRuntimeException.decodeText("")), 
		new CmdLine.Opt(DirectoryDiffer.decode(""), CmdLine.OptType.OPT_OPT,
				CmdLine.ArgType.REQ_ARG, NativeSystemWrapperRuntimeException.decodeText(""), DirectoryDiffer.decode("")) 
	};
	
	private static final CmdLine.OptGroup[] OPT_GROUPS = new CmdLine.OptGroup[] {
			new CmdLine.OptGroup(NativeSystemWrapperRuntimeException.decodeText(""), OPTIONS)
			};
}
