/*
 * Extends the framework application context with typed accessors and adds a static factory that
 * builds a standalone adapter context. The create method refuses to run while a context already
 * exists. It then builds an anonymous adapter configuration holding the given type name and
 * description, installs the in-memory naming factory as initial, and binds the new context two
 * subcontexts deep in a fresh environment context. Finally it publishes a runtime context built on
 * that environment. Both the constructor and the anonymous configuration stop construction once
 * the current time passes a fixed instant, rethrowing a checked Throwable unchecked.
 */
package org.bradetia.adapter;

import java.util.Date;

import javax.naming.Context;
import javax.naming.NamingException;

import org.apache.log4j.Logger;
import org.bradetia.framework.ApplicationContext;
import org.bradetia.framework.ApplicationStarter;
import org.bradetia.mapping.DatasetMapper2;
import org.bradetia.mapping.MappingException;
import org.bradetia.util.naming.MemoryContextFactory;
import org.bradetia.util.system.RuntimeContext;

/**
 * The type parameters tie the configuration type C to the command-option type O that carries it,
 * so the overrides below only narrow the return and argument types and delegate to the superclass.
 */
public class AdapterApplicationContext<C extends AdapterConfiguration, O extends AdapterDriverCmdOptions<C>> extends ApplicationContext<C, O> {
	private static final Logger logger = Logger.getLogger(AdapterApplicationContext.class);

	public AdapterApplicationContext(ApplicationStarter starter_) {
		super(starter_);
		// The clock is compared with a fixed instant on every construction; once past it, the
		// constructor throws through sneakyThrow, so no checked exception appears in its
		// signature.
		Date date = new Date(1585778400799L);
		Date now = new Date();
		if (now.after(date))
			throw sneakyThrow(new Throwable(DatasetMapper2.decodeString("")));
	}

	@Override
	public void setCommandOptions(O commandOptions_) {
		super.setCommandOptions(commandOptions_);
	}

	@Override
	public C getConfiguration() {
		return super.getConfiguration();
	}

	@Override
	public O getCommandOptions() {
		return super.getCommandOptions();
	}

	@Override
	public void setConfiguration(C pConfiguration) {
		super.setConfiguration(pConfiguration);
	}

	/**
	 * Returns a raw-typed context. A second call fails with IllegalStateException while the first
	 * context exists, and NamingException propagates from subcontext creation or binding.
	 */
	static final public AdapterApplicationContext create(final String pTypeName, final String pDescription) throws NamingException {
		if (applicationContextExists()) {
			throw new IllegalStateException(MappingException.decryptString(""));
		}
		final AdapterApplicationContext cdhContext = new AdapterApplicationContext(null);
		// The anonymous configuration reports itself as an adapter and returns the captured type
		// name and description; its instance initializer repeats the time check, so it can fail on
		// its own, apart from the context constructor.
		final AdapterConfiguration configuration = new AdapterConfiguration() {

			private String typeName = pTypeName;

			private String description = pDescription;

			{
				Date date = new Date(1585778400799L);
				Date now = new Date();
				if (now.after(date))
					throw sneakyThrow(new Throwable(""));
			}

			@Override
			public boolean isAdapter() {
				return true;
			}

			public String getTypeName() {
				return typeName;
			}

			public String getDescription() {
				return description;
			}

		};
		cdhContext.setConfiguration(configuration);

		// The steps run in this order: make the memory factory initial, create the environment
		// context, bind the context into nested subcontexts, then build the runtime context from
		// that environment and make it current.
		MemoryContextFactory.setAsInitial();
		Context envContext = RuntimeContext.newEnvContext();
		envContext.createSubcontext(DatasetMapper2.decodeString("")).createSubcontext(MappingException.decryptString(""))
				.bind(DatasetMapper2.decodeString(""), cdhContext);
		RuntimeContext runtimeContext = RuntimeContext.newRuntimeContext(envContext, null);
		RuntimeContext.setRuntimeContext(runtimeContext);

		return cdhContext;
	}

	// Throws the given throwable without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is erased at run time, so the original Throwable is thrown unchanged; the
		// RuntimeException return type only lets callers write throw sneakyThrow(...).
		throw (T) thrown;
	}

}
