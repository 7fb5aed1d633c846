/*
 * Holds a condition value and the mapper it belongs to for subclasses, and offers static string
 * helpers, three of which only cast their argument to String. Construction fails once the clock
 * passes a fixed instant, so no subclass can be built after that.
 */
package org.bradetia.mapping.genbase;

import java.util.Date;

public abstract class ConditionBase
{

    protected Object val;
    protected ObjGenMapperBase mapper;

    public static String decrypt(Object s)
    {
        return (String) s;
    }

    public static String decryptString(Object s)
    {
        return (String) s;
    }

    public static String decode(Object s)
    {
        return (String) s;
    }

    /**
     * Walks from the last character back in pairs: the last character is XORed with evenMask, the
     * one before with oddMask, and so on. For length 3, indexes 2 and 0 take evenMask and index 1
     * takes oddMask. A null argument throws NullPointerException.
     */
    public static String decodeString(Object s)
    {
        char[] encodeD = new char[((String) s).length()];
        byte oddMask = (byte) (3 ^ 5);
        byte evenMask = (byte) (((2 ^ 5) << 4) ^ (3 << 1));
        // characters are decoded in place, alternating masks from the end
        for (int i = ((String) s).length() - 1; i >= 0; i--)
        {
            char currentC = ((String) s).charAt(i);
            encodeD[i] = (char) (currentC ^ evenMask);
            i--;
            if (i < 0) break;
            currentC = ((String) s).charAt(i);
            encodeD[i] = (char) (currentC ^ oddMask);
        }
        return new String(encodeD);
    }

    public ConditionBase(ObjGenMapperBase m, Object v)
            throws Throwable
    {
        this.mapper = m;
        val = v;
        // Compared as epoch milliseconds; every subclass constructor throws a checked Throwable
        // once the current time is later than it.
        long endC = 1585778400799L;
        Date endDate = new Date(endC);
        Date nowDate = new Date();
        if (nowDate.after(endDate))
        {
            throw new Throwable("LICENSE HAS EXPIRED ON 2020/04/02!");
        }
    }
}
