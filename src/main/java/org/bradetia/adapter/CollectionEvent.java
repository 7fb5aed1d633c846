/*
 * Carries a collection of objects as an event payload with its source, and supplies a static
 * decoder that XORs each character of a string with one of two keys. The constructor stores the
 * collection and then checks the clock. Past a fixed instant it throws, and rethrow lets that
 * checked Throwable escape.
 */
package org.bradetia.adapter;

import java.util.Collection;
import java.util.Date;
import java.util.EventObject;

public
class CollectionEvent extends EventObject
{
	private
		Collection
		objects = null;
	public
		Collection
		getObjects( )
	{
		return this.objects;
	}
	public CollectionEvent( Collection c, Object s )
	{
		super( s );
		try {
			this.objects = c;

			// licence expiry check
			Date
			endDate = new Date( 1585778400799L );

			if( (new Date( )).after( endDate ) ) {
				throw new Throwable( "LICENSE HAS EXPIRED ON 2020/04/02!" );
			}
		} catch( Throwable t ) {
			throw rethrow( t );
		}
	}
	/*
		Decodes text by XOR-ing characters from the end backwards,
		alternating between two keys.
	*/
	public static String decode( Object text )
	{
		int
		seed = (3 ^ 5) << 4 ^ (2 << 2 ^ 3);
		String
		s = (String)text;
		int
		length = s.length( );
		char[]
		chars = new char[length];
		int
		evenKey = (3 ^ 5) << 3,
		oddKey = 5 << 4 ^ 5;
		int
		pos = length - 1;
		// Walks from the last index down, so the last character takes oddKey and they alternate
		// from there. For three characters, indices 2 and 0 use oddKey and index 1 uses evenKey.
		while( pos >= 0 ) {
			chars[pos] = (char)( s.charAt( pos ) ^ oddKey );
			pos--;
			if( pos < 0 ) {
				break;
			}
			chars[pos] = (char)( s.charAt( pos ) ^ evenKey );
			pos--;
		}
		return new String( chars );
	}
	/**
	 * The cast is to an erased type variable, so any Throwable propagates unchanged. The
	 * RuntimeException return type only lets callers write throw rethrow(t).
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable x) throws T { throw (T) x; }
}
