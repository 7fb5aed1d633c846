/*
 * Moves information objects from an import wrapper to an export wrapper. synchronize starts both
 * wrappers if needed and reads objects into a temporary replica object set. It orders them
 * parents-first with sortByParents, exports them, and runs the prepareSource and postProcess hooks
 * around the transfer before saving status. Cleanup then removes every sorted object and the set,
 * and stops the wrappers if this call started them. The started flag, shared by start, stop and
 * synchronize, records whether both wrappers are running.
 */
package org.bradetia.adapter;

import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.InformationObject;
import org.bradetia.directory.InformationDirectory;
import org.bradetia.directory.schema.AdapterType;
import org.bradetia.directory.schema.Project;
import org.bradetia.jeb.EarlyBoundObject;
import org.bradetia.jeb.ObjectSet;
import org.bradetia.jeb.ObjectSetRegistry;
import org.bradetia.mapping.genbase.ConditionBase;

public abstract
class SystemWrapperAdapter extends Adapter
{
	private static 
		final Logger
		log = Logger.getLogger( SystemWrapperAdapter.class );

	/**
	 * Set only after both wrappers start, and cleared only after both shut down cleanly.
	 */
	private
		boolean
		started = false;
	/**
	 * The constructor throws before assigning a null wrapper, so a built instance holds both.
	 * Target, application and revision all delegate to this import side.
	 */
	private
		NativeSystemWrapperImport
		importWrapper;

	private
		NativeSystemWrapperExport
		exportWrapper;
	@Override
	public final
		String
		getTarget( )
		throws AdapterException
	{
		return this.importWrapper.getTarget( );
	}
	@Override
	public final
		String
		getApplication( )
	{
		return this.importWrapper.getApplication( );
	}
	@Override
	public final
		String
		getApplicationRevision( )
	{
		return this.importWrapper.getApplicationRevision( );
	}
	public
		NativeSystemWrapperImport
		getImportWrapper( )
	{
		return this.importWrapper;
	}
	public
		NativeSystemWrapperExport
		getExportWrapper( )
	{
		return this.exportWrapper;
	}
	/**
	 * Joins the import wrapper's application and revision, then the export wrapper's, with decoded
	 * separators between them.
	 */
	public
		String
		getApplicationInfo( )
	{
		StringBuilder
		sb = new StringBuilder( );
		sb.append( this.importWrapper.getApplication( ) );
		sb.append( ConditionBase.decode( "" ) );
		sb.append( this.importWrapper.getApplicationRevision( ) );
		sb.append( AdapterStrings.decode( "" ) );
		sb.append( this.exportWrapper.getApplication( ) );
		sb.append( ConditionBase.decode( "" ) );
		sb.append( this.exportWrapper.getApplicationRevision( ) );
		return sb.toString( );
	}
	@Override
	public
		boolean
		isStarted( )
	{
		return this.started;
	}
	/*
		Orders the objects so that parents come before their children:
		first the roots, then every object whose parent is already placed,
		and finally whatever is left over.
	*/
	protected
		List
		sortByParents( List objects )
		throws AdapterException
	{
		// Full IDs of objects already placed in outList. A child qualifies once any one of its
		// parents' IDs appears here.
		Set
		identifiedSet = new HashSet( );

		List
		outList = new ArrayList( );

		// Every pass removes elements through the iterator, so the caller's list is empty when
		// this returns.
		Iterator
		oI = objects.iterator( );

		if( SystemWrapperAdapter.log.isDebugEnabled( ) ) {
			SystemWrapperAdapter.log.debug( AdapterStrings.decode( "" ) );
		}
		while( oI.hasNext( ) ) {
			Object
			object = oI.next( );
			// Elements that are not InformationObjects are dropped with a warning and never reach
			// the output. Null and empty parent lists both count as roots.
			if( object instanceof InformationObject ) {
				InformationObject
				io = (InformationObject)object;
				if(
						( io.getParents( ) == null )
					||
						( io.getParents( ).isEmpty( ) )
				) {
					if( SystemWrapperAdapter.log.isDebugEnabled( ) ) {
						SystemWrapperAdapter.log.debug( ConditionBase.decode( "" ) + io.getPOID( ) );
					}
					oI.remove( );
					outList.add( object );
					identifiedSet.add( io.getPOID( ).getFullID( ) );
				}
			}
			else {
				SystemWrapperAdapter.log.warn( AdapterStrings.decode( "" ) + object.getClass( ).getName( ) );
				oI.remove( );
			}
		}

		if( SystemWrapperAdapter.log.isDebugEnabled( ) ) {
			SystemWrapperAdapter.log.debug( ConditionBase.decode( "" ) );
		}
		boolean
		matchedParent = true;
		// Passes repeat while the last pass placed something. A child may be placed in the same
		// pass as its parent if it comes after it. Example: with root A placed and C, B left (B a
		// child of A, C a child of B), pass one skips C and places B, pass two places C, and the
		// loop ends when the list is empty.
		while( ( objects.size( ) > 0 ) && ( matchedParent ) ) {
			oI = objects.iterator( );
			matchedParent = false;
			while( oI.hasNext( ) ) {
				Object
				object = oI.next( );
				// Everything left here is an InformationObject with a non-empty parent list,
				// because the first pass removed all other elements.
				InformationObject
				io = (InformationObject)object;
				List
				parents = io.getParents( );
				Iterator
				pIT = parents.iterator( );

				while( pIT.hasNext( ) ) {
					InformationObject
					parent = (InformationObject)pIT.next( );

					if( identifiedSet.contains( parent.getPOID( ).getFullID( ) ) ) {
						if( SystemWrapperAdapter.log.isDebugEnabled( ) ) {
							SystemWrapperAdapter.log.debug( AdapterStrings.decode( "" ) + io.getPOID( ) );
						}
						matchedParent = true;
						oI.remove( );
						outList.add( object );
						identifiedSet.add( io.getPOID( ).getFullID( ) );
						break;
					}
				}
			}
		}
		// Remaining objects have no placed parent, for example those in a parent cycle or whose
		// parents are absent from the input. They are appended in their current order.
		oI = objects.iterator( );
		if( SystemWrapperAdapter.log.isDebugEnabled( ) ) 
			SystemWrapperAdapter.log.debug( ConditionBase.decode( "" ) );
		while( oI.hasNext( )  ) {
			Object
			object = oI.next( );
			InformationObject
			io = (InformationObject)object;
			if( SystemWrapperAdapter.log.isDebugEnabled( ) ) {
				SystemWrapperAdapter.log.debug( AdapterStrings.decode( "" ) + io.getPOID( ) );
			}
			oI.remove( );
			outList.add( object );
		}
		return outList;
	}
	protected abstract void prepareSource( ) throws AdapterException;
	protected abstract void postProcess( ) throws AdapterException;
	public void synchronize( ) throws AdapterException
	{
		// Set when this call started the adapter, so each exit path stops it again: the open
		// failure below and the finally block.
		boolean
		restart = false;
		if( ! isStarted( ) ) {
			this.start( );
			restart = true;
		}

		ObjectSetRegistry
		objectSetRegistry = ObjectSetRegistry.getInstance( ConditionBase.decode( "" ) + Instant.now( ) );

		ObjectSet
		objectSet = null;
		try {
			// A failure to open the replica set stops a self-started adapter and is raised as
			// AdapterException before anything else runs.
			objectSet =
				objectSetRegistry.getInstance
				(
					AdapterStrings.decode( "" ),
					ConditionBase.decode( "" ),
					ObjectSet.OpMode.REPLICA,
					ObjectSet.VersioningModel.DEFAULT,
					null
				)
			;
		} catch( IOException ioX ) {
			SystemWrapperAdapter.log.fatal( AdapterStrings.decode( "" ) + ioX.getMessage( ) );
			if( restart ) {
				stop( );
			}
			throw new AdapterException( ConditionBase.decode( "" ), ioX );
		}

		Map
		eventMap = new HashMap( );

		List
		objects = new ArrayList( );

		List
		registered = null;

		try {
			// prepareSource runs before any read, and postProcess runs only after a successful
			// export. Any exception skips the later steps but still reaches the cleanup below.
			this.prepareSource( );

			try {
				this.importWrapper.getInfoObjects( null, objectSet, eventMap, objects );
			}
			catch( NativeSystemWrapperException txX ) {
				SystemWrapperAdapter.log.error( txX.getMessage( ) );
				throw new AdapterException( txX.getMessage( ), txX );
			}

			// registered stays null if reading or sorting throws, which tells the finally block
			// there is nothing to remove.
			registered = this.sortByParents( objects );

			try {
				this.exportWrapper.putObjects( registered );
			}
			catch( NativeSystemWrapperException txX ) {
				SystemWrapperAdapter.log.error( txX.getMessage( ) );
				throw new AdapterException( txX.getMessage( ), txX );
			}

			this.postProcess( );

			try {
				this.getStatus( ).save( );
			} catch( IOException ioX ) {
				throw new AdapterException( AdapterStrings.decode( "" ), ioX );
			}
		}
		finally {
			// Every sorted InformationObject is removed through its EarlyBoundObject view, and its
			// POID is dropped from eventMap, whether or not the export succeeded.
			if( registered != null ) {
				Iterator
				ri = registered.iterator( );

				while( ri.hasNext( ) ) {
					Object
					o = ri.next( );

					if( o instanceof InformationObject ) {
						InformationObject
						io = (InformationObject)o;

						POID
						id = io.getPOID( );

						if( SystemWrapperAdapter.log.isDebugEnabled( ) ) {
							SystemWrapperAdapter.log.debug( ConditionBase.decode( "" ) + id );
						}

						((EarlyBoundObject)io).remove( );

						// containsKey only decides whether the debug lines run, because
						// HashMap.remove of an absent key changes nothing.
						synchronized( eventMap ) {
							if( eventMap.containsKey( id ) ) {
								if( SystemWrapperAdapter.log.isDebugEnabled( ) ) {
									SystemWrapperAdapter.log.debug( AdapterStrings.decode( "" ) + id );
								}
								eventMap.remove( id );
								if( SystemWrapperAdapter.log.isDebugEnabled( ) ) {
									SystemWrapperAdapter.log.debug( eventMap.keySet( ).size( ) + ConditionBase.decode( "" ) + id );
								}
							}
						}
					}
				}
			}
			// objectSet is non-null here because a failed open already threw before this try
			// began.
			objectSet.remove( );
			if( restart ) {
				stop( );
			}
		}
	}
	@Override
	public void start( ) 
	{
		// Starting an adapter that is already started first stops it, so start restarts both
		// wrappers rather than leaving them running twice.
		if( started ) { 
			if( log.isDebugEnabled( ) ) {
				log.debug( ConditionBase.decode( "" ) );
			}
			stop( );
		}
		if( log.isDebugEnabled( ) ) {
			log.debug( AdapterStrings.decode( "" ) );
		}
		try {
			this.importWrapper.startup( this );
		} catch( NativeSystemWrapperException txX ) {
			String
			message = ConditionBase.decode( "" ) + txX.getMessage( );
			log.error( message );
			throw new AdapterException( message, txX );
		}
		if( log.isDebugEnabled( ) ) {
			log.debug( AdapterStrings.decode( "" ) );
		}
		if( log.isDebugEnabled( ) ) {
			log.debug( ConditionBase.decode( "" ) );
		}
		// If the export wrapper fails, the import wrapper is shut down to undo its startup. A
		// shutdown error there is only logged, and the export error is the one thrown.
		try {
			this.exportWrapper.startup( this );
		} catch( NativeSystemWrapperException txX ) {
			String
			message = AdapterStrings.decode( "" ) + txX.getMessage( );
			log.error( message );
			try {
				this.importWrapper.shutdown( );
			} catch( NativeSystemWrapperException txX2 ) {
				log.error( AdapterStrings.decode( "" ) + txX2.getMessage( ) );
			}
			throw new AdapterException( message, txX );
		}
		started = true;
		if( log.isDebugEnabled( ) ) {
			log.debug( ConditionBase.decode( "" ) );
		}
	}
	@Override
	public void stop( ) 
	{
		if( SystemWrapperAdapter.log.isDebugEnabled( ) ) {
			SystemWrapperAdapter.log.debug( ConditionBase.decode( "" ) );
		}
		// Stopping an adapter that is not started is a no-op.
		if( ! started ) { 
			if( SystemWrapperAdapter.log.isDebugEnabled( ) ) {
				SystemWrapperAdapter.log.debug( AdapterStrings.decode( "" ) );
			}
			return;
		}
		if( SystemWrapperAdapter.log.isDebugEnabled( ) ) {
			SystemWrapperAdapter.log.debug( ConditionBase.decode( "" ) );
		}
		// If the import shutdown fails, the export wrapper is still shut down before rethrowing.
		// started stays true after any shutdown failure.
		try {
			this.importWrapper.shutdown( );
		} catch( NativeSystemWrapperException txX ) {
			String
			message = AdapterStrings.decode( "" ) + txX.getMessage( );
			SystemWrapperAdapter.log.error( message );
			try {
				this.exportWrapper.shutdown( );
			} catch( NativeSystemWrapperException txX2 ) {
				SystemWrapperAdapter.log.error( AdapterStrings.decode( "" ) + txX2.getMessage( ) );
			}
			throw new AdapterException( message, txX );
		}
		if( SystemWrapperAdapter.log.isDebugEnabled( ) ) {
			SystemWrapperAdapter.log.debug( ConditionBase.decode( "" ) );
		}
		try {
			this.exportWrapper.shutdown( );
		} catch( NativeSystemWrapperException txX ) {
			String
			message = AdapterStrings.decode( "" ) + txX.getMessage( );
			SystemWrapperAdapter.log.error( message );
			throw new AdapterException( message, txX );
		}
		if( SystemWrapperAdapter.log.isDebugEnabled( ) ) {
			SystemWrapperAdapter.log.debug( ConditionBase.decode( "" ) );
		}
		started = false;
		if( SystemWrapperAdapter.log.isDebugEnabled( ) ) {
			SystemWrapperAdapter.log.debug( AdapterStrings.decode( "" ) );
		}
	}
	@Override
	public final
		AdapterType
		getMode( )
	{
		// Final, so every subclass reports TRANSLATOR.
		return AdapterType.TRANSLATOR;
	}
	public SystemWrapperAdapter(
		boolean
			ignored,
		NativeSystemWrapperImport
			importW,
		NativeSystemWrapperExport
			exportW
	) throws AdapterException
	{
		try {
			// The import wrapper is assigned before the export wrapper is checked. A null in
			// either argument throws AdapterException.
			this.importWrapper = null;
			this.exportWrapper = null;
			if( importW == null ) {
				log.error( AdapterStrings.decode( "" ) );
				throw new AdapterException( ConditionBase.decode( "" ) );
			}
			log.info( AdapterStrings.decode( "" ) + importW.getName( ) + ConditionBase.decode( "" ) );
			this.importWrapper = importW;
			if( log.isDebugEnabled( ) ) {
				log.debug( AdapterStrings.decode( "" ) );
			}
			if( exportW == null ) {
				log.error( ConditionBase.decode( "" ) );
				throw new AdapterException( AdapterStrings.decode( "" ) );
			}
			log.info( ConditionBase.decode( "" ) + exportW.getName( ) + AdapterStrings.decode( "" ) );
			this.exportWrapper = exportW;
			if( log.isDebugEnabled( ) ) {
				log.debug( ConditionBase.decode( "" ) );
			}
			// The status is initialised with the flag, then its directory and project are cleared,
			// matching getInfoDir and getProject, which both return null.
			initStatus( ignored );
			this.getStatus( ).setInfoDir( (InformationDirectory) null );
			this.getStatus( ).setProject( (Project) null );

			// licence expiry check
			Date
			endDate = new Date( 1585778400799L );

			// Past a fixed instant this throws a checked Throwable, which rethrow lets escape
			// although the constructor declares only AdapterException.
			if( (new Date( )).after( endDate ) ) {
				throw new Throwable( AdapterStrings.decode( "" ) ); 
			}
		} catch( Throwable t ) {
			throw rethrow( t );
		}
	}
	@Override
	public
		InformationDirectory
		getInfoDir( )
	{
		return null;
	}
	@Override
	public
		Project
		getProject()
	{
		return null;
	}
	private static <T extends Throwable> RuntimeException rethrow(Throwable x) throws T { throw (T) x; }
}
