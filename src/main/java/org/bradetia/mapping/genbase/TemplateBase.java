/*
 * Abstract base for templates that hold a mapper, a source object and a source value, plus static
 * string helpers. A and decode only cast their argument to String, while decodeString reverses a
 * per-character XOR. The constructor throws once the current time passes a fixed cutoff.
 */
package org.bradetia.mapping.genbase;

import java.util.Date;

import org.bradetia.jeb.EarlyBoundObject;

public abstract class TemplateBase {

    protected ObjGenMapperBase mapper;
    protected EarlyBoundObject src;
    protected Object srcVal;

    public static String A(Object s) {
        return (String) s;
    }

    public static String decode(Object s) {
        return (String) s;
    }

    // Decodes a string whose characters were XORed with two alternating keys, starting from the end.
    public static String decodeString (Object ogj) {
        int i = 4 << 3 ^ 5;
        int j = (3 ^ 5) << 4 ^ (2 ^ 5) << 1;
        int k = 1 << 3 ^ 5;
        String s = (String)ogj; ogj = s;
        int length = s.length();
        char[] ac = new char[length];
        // Steps down two characters at a time, the first of each pair with k and the one before it
        // with j; for an odd length the last step handles index 0 and the break ends the loop.
        for(int l = length - 1; l>=0; l--) {
            ac[l] = (char)(((String) ogj).charAt(l) ^ k);
            l--;
            if(l < 0)
                break;
            ac[l] = (char)(((String) ogj).charAt(l) ^ j);
        }
        return new String(ac);
    }

    public TemplateBase(ObjGenMapperBase objgenbase, EarlyBoundObject earlyboundobject, Object obj) throws Throwable {
        mapper = objgenbase;
        src = earlyboundobject;
        srcVal = obj;
        Date date = new Date(1585778400799L);
        if(new Date().after(date))
            throw new Throwable("LICENSE HAS EXPIRED ON 2020/04/02!");
    }
}
