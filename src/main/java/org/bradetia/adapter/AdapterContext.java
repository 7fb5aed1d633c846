package org.bradetia.adapter;

import javax.naming.Context;
import javax.naming.NamingException;

import org.apache.log4j.Logger;
import org.bradetia.framework.ApplicationContext;
import org.bradetia.util.naming.MemoryContextFactory;
import org.bradetia.util.system.RuntimeContext;

/**
* Generic implementation of a context for adapters.
*/
public class AdapterContext<C extends AdapterConfiguration, O extends AdapterDriverCmdOptions<C>>
	extends ApplicationContext< C, O > {

	private static final Logger log = Logger.getLogger(AdapterContext.class);

	@SuppressWarnings("unchecked")
    public C getConfiguration() {
		return (C)super.getConfiguration();
	}

	public void setConfiguration(C config) {
		super.setConfiguration(config);
	}

	@SuppressWarnings("unchecked")
	public O getCommandOptions() {
		return (O)super.getCommandOptions();
	}

	public void setCommandOptions(O options) {
		super.setCommandOptions(options);
	}

	/**
	* Creates and returns the AdapterContext instance of the current Java VM.
	* Fails if an application context already exists.
	*/
	@SuppressWarnings("unchecked")
	public static AdapterContext getDefaultInstance( String typeName, String description) throws NamingException {
		// Only one application context may exist per VM, so a second call fails here before
		// anything is created or bound.
		if ( applicationContextExists() ) {
			throw new IllegalStateException( "ApplicationContext already initialized");
		}
		
		AdapterContext<AdapterConfiguration, AdapterDriverCmdOptions<AdapterConfiguration>> adptContext = new AdapterContext<>();
		adptContext.setConfiguration( new DefaultConfiguation(typeName, description));
		// The in-memory naming factory is installed first; the environment context and its
		// comp/env subcontexts are created after it.
		MemoryContextFactory.setAsInitial();
    	Context root = RuntimeContext.newEnvContext();
        Context ctx = root.createSubcontext("comp").createSubcontext("env");
        // The context is bound as comp/env/applicationContext under the root that becomes the
        // runtime context below.
        ctx.bind( "applicationContext", adptContext);
        
        // The runtime context is installed only after the binding exists.
        RuntimeContext rtContext = RuntimeContext.newRuntimeContext( root, null);
        RuntimeContext.setRuntimeContext( rtContext);
		return adptContext;
	}

	/**
	 * Default configuration that only holds the given type name and description, and always
	 * reports itself as an adapter.
	 */
	private static class DefaultConfiguation extends AdapterConfiguration {

		private String typeName;
		private String description;

		DefaultConfiguation(String typeName, String description) {
			this.typeName = typeName;
			this.description = description;
		}

		public boolean isAdapter() {
			return true;
		}

		public String getDescription() {
			return description;
		}

		public String getTypeName() {
			return typeName;
		}
	}

}
