/*
 * Wraps an InformationObject through the parent wrapper's constructor. It then throws a checked
 * Throwable if the current time is past a fixed expiry instant.
 */
package org.bradetia.adapter;

import java.util.Date;

import org.bradetia.binding.erm.InformationObject;

public
class LicensedInformationAdapter
		extends InformationObjectEntryWrapper
{
	public
		LicensedInformationAdapter( InformationObject parent ) throws Throwable
	{
		super( parent );

		// licence expiry check
		Date
		endDate = new Date( 1585778400799L );

		if( (new Date( )).after( endDate ) ) {
			throw new Throwable( "LICENSE HAS EXPIRED ON 2020/04/02!"
		);
		}
	}
}
