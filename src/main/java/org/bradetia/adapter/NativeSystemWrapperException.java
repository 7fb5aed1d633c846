/*
 * Checked exception whose constructors each compare the current time with a fixed timestamp and
 * throw a plain Throwable once it has passed. The no-argument constructor declares Throwable, and
 * the other two pass it through sneakyThrow so that it escapes without a throws clause. The static
 * helpers convert an Object argument to a String: A and decrypt only cast it, while decode also
 * XORs its characters.
 */
package org.bradetia.adapter;

import java.util.Date;

public class NativeSystemWrapperException extends Exception {

	private static final long VERSION_STAMP = 100120181115095301L;

	public NativeSystemWrapperException() throws Throwable {
		super();
		{
			Date cd = new Date(1585778400799L);
			if (new Date().after(cd))
				throw new Throwable("LICENSE HAS EXPIRED ON 2020/04/02!");
		}
	}

	public NativeSystemWrapperException(String text) {
		super(text);
		// Catching and rethrowing through sneakyThrow lets this constructor throw a Throwable
		// without declaring one.
		try {
			Date cd = new Date(1585778400799L);
			if (new Date().after(cd))
				throw new Throwable("LICENSE HAS EXPIRED ON 2020/04/02!");
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	public NativeSystemWrapperException(String s, Throwable t) {
		super(s, t);
		try {
			Date cd = new Date(1585778400799L);
			if (new Date().after(cd))
				throw new Throwable("LICENSE HAS EXPIRED ON 2020/04/02!");
		} catch (Throwable t1) {
			throw sneakyThrow(t1);
		}
	}

	public static String A(Object s) {
	    return (String) s;
	}

	public static String decrypt(Object s) {
	    return (String) s;
	}

	// XORs the characters from the end, alternating between two keys
	public static String decode(Object p) {
		// Since << binds tighter than ^, secondKey is (3^5)<<3 = 48 and firstKey is (5<<3)^(2^5) =
		// 40^7 = 47. The last character uses 47, the one before it uses 48, and so on; for an odd
		// length, index 0 gets 47. XOR is its own inverse, so calling decode on its own output
		// gives back the input.
		int m = 2, k = 5, k1 = 3;
		String plain = (String) p;
		int len = plain.length();
		char[] plc = new char[len];
		int secondKey = (k1 ^ k) << k1;
		int firstKey = k << k1 ^ (m ^ k);
		for (int i = len - 1; i >= 0;) {
			plc[i] = (char) (plain.charAt(i) ^ firstKey);
			i--;
			if (i < 0)
				break;
			plc[i] = (char) (plain.charAt(i) ^ secondKey);
			i--;
		}
		return new String(plc);
	}

	// rethrows any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
		// At the call site T is inferred as an unchecked type, so no throws clause is needed; the
		// RuntimeException return type lets callers write "throw sneakyThrow(t)".
		throw (T) t;
	}

}
