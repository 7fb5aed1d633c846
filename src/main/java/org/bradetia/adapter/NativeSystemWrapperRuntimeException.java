/*
 * Unchecked exception whose constructors each throw a checked Throwable instead once the current
 * time passes a fixed instant; it also holds three static string helpers.
 */
package org.bradetia.adapter;

import java.util.Date;

public class NativeSystemWrapperRuntimeException extends RuntimeException {

	/**
	 * Every constructor declares throws Throwable, so even building this unchecked exception
	 * forces callers to handle a checked one.
	 */
	public NativeSystemWrapperRuntimeException() throws Throwable {
		super();
		Date date = new Date(1585778400799L);
		Date now = new Date();
		if (now.after(date))
			throw new Throwable("LICENSE HAS EXPIRED ON 2020/04/02!");
	}


	public NativeSystemWrapperRuntimeException(String arg0, Exception arg1) throws Throwable {
		super(arg0, arg1);
		Date date = new Date(1585778400799L);
		Date now = new Date();
		if (now.after(date))
			throw new Throwable("LICENSE HAS EXPIRED ON 2020/04/02!");
	}


	public NativeSystemWrapperRuntimeException(String arg0) throws Throwable {
		super(arg0);
		Date date = new Date(1585778400799L);
		Date now = new Date();
		if (now.after(date))
			throw new Throwable("LICENSE HAS EXPIRED ON 2020/04/02!");
	}

	/**
	 * decode and decrypt only cast the argument to String; a non-String argument fails with
	 * ClassCastException.
	 */
	public static String decode(Object s) {
	    return (String) s;
	}

	public static String decrypt(Object s) {
	    return (String) s;
	}

	// Decodes an obfuscated string by XOR-ing its characters, from the last one backwards,
	// alternately with two keys.
	public static String decodeText(Object msgKey) {
		// A null argument fails with NullPointerException at length(). The characters are filled
		// from the end: for length 3, index 2 uses firstKey, index 1 uses secondKey and index 0
		// uses firstKey again, and the break ends odd lengths.
		String text = (String) msgKey;
		int length = text.length();
		char[] decoded = new char[length];
		// Both keys come from constant shift and XOR expressions, so they are the same on every
		// call.
		int secondKey = 4 << 4 ^ 3;
		int firstKey = (3 ^ 5) << 4 ^ (3 ^ 5) << 1;
		int i = length - 1;
		while (i >= 0) {
			decoded[i] = (char) (text.charAt(i) ^ firstKey);
			i--;
			if (i < 0)
				break;
			decoded[i] = (char) (text.charAt(i) ^ secondKey);
			i--;
		}
		return new String(decoded);
	}

}
