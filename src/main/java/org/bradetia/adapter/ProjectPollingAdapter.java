/*
 * Turns directory events into polls. handleEvent accepts only Project entries and passes each one,
 * with the directory, to the owning PublisherBase's poll method. getKind joins a decoded label
 * with a revision that is extracted once, when the class loads. The constructor hands every
 * setting to the event-adapter base and then throws past a fixed expiry instant.
 */
package org.bradetia.adapter;

import java.util.Date;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.bradetia.directory.AdapterAccessPointBase;
import org.bradetia.directory.DirectoryEntry;
import org.bradetia.directory.InformationDirectory;
import org.bradetia.directory.event.Event;
import org.bradetia.directory.schema.Project;
import org.bradetia.util.TimeStamp;

public
class ProjectPollingAdapter
		extends AbstractEventAdapter
{
	private static 
		Logger
		log = Logger.getLogger( "" );
	/**
	 * Computed once during class initialisation and shared by all instances, so getKind returns
	 * the same suffix on every call.
	 */
	private
		static final
		String
		revision = AdapterAccessPointBase.extractRevision( org.bradetia.adapter.file.FileAdapterUtils.decodeString( "" ) );

	@Override
	public
		String
		getKind( )
	{
		return ( NativeSystemWrapperRuntimeException.decodeText( "" ) + revision );
	}

	@Override
	protected
		void
		handleEvent( InformationDirectory ignored, DirectoryEntry d, Event event ) throws AdapterException
	{
		// A non-Project entry is rejected with an AdapterException that names its class, so the
		// later cast to Project cannot fail. The poll call also casts getAdapter() to
		// PublisherBase, the type the constructor receives.
		if( ! (d instanceof Project) ) {
			throw new AdapterException(
				NativeSystemWrapperRuntimeException.decodeText( "" ) +
				d.getClass( ).getName( )
			)
			;
		}

		if( ProjectPollingAdapter.log.isDebugEnabled( ) ) {
			log.debug( org.bradetia.adapter.file.FileAdapterUtils.decodeString( "" ) + getAdapter( ).getRCID( ) );
		}

		((PublisherBase)getAdapter( )).poll( ignored, (Project)d );
	}
	public
		ProjectPollingAdapter(
			PublisherBase
				pBase,
			String
				name,
			Properties
				config,
			TimeStamp
				stamp,
			byte
				prio
		)
	{
		super( pBase, name, config, stamp, prio );
		// The base is already built when this runs, so the expiry check can only abort
		// construction. The checked Throwable escapes through rethrow.
		try {
			// licence expiry check
			Date
			endDate = new Date( 1585778400799L );

			if( (new Date( )).after( endDate ) ) {
				throw new Throwable( org.bradetia.adapter.file.FileAdapterUtils.decodeString( "" ) );
			}
		} catch( Throwable t ) {
			throw rethrow( t );
		}
	}
	private static <T extends Throwable> RuntimeException rethrow(Throwable x) throws T { throw (T) x; }
}
