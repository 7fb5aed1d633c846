/*
 * Converts loosely typed values into target Java types. The per-type getters return null for null,
 * return a value that already has the type unchanged, narrow other Numbers where a Number branch
 * exists, and otherwise parse the value's string form; empty or unparseable text mostly gives
 * null. getList and getArray turn single values, arrays and collections into lists, and
 * convertList applies the matching getter to each element, but only for the classes in simpleTypes
 * or EnumBase subclasses. The static initializer fills the boolean token sets and simpleTypes.
 */
package org.bradetia.mapping.genbase;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.bradetia.adapter.AdapterException;
import org.bradetia.lang.EnumBase;
import org.bradetia.lang.ParameterNullException;
import org.bradetia.mapping.DatasetMapper2;

/**
 * Applies cast rules to convert values to target types.
 *
 */
public class ObjectCast
{

    private static final Logger logger = Logger.getLogger(ObjectCast.class);
    /**
     * The twelve classes that convertList, getList and getArray convert element by element; any
     * other target class is passed through unconverted.
     */
    private static final HashSet simpleTypes;
    /**
     * Token sets consulted by getBooleanVal after lower-casing the input; both are filled in the
     * static initializer.
     */
    private static final HashSet falseValues = new HashSet(3);
    private static final HashSet trueValues = new HashSet(3);
    /**
     * The shared DateFormat instance is not thread-safe, which is why getDateVal parses inside a
     * synchronized block.
     */
    private static final DateFormat dateFormat = DateFormat.getDateTimeInstance();

    public static BigInteger getBigIntegerVal(Object ao)
    {
        BigInteger toReturn = null;
        if (ao == null || ao instanceof BigInteger)
        {
            toReturn = (BigInteger) ao;
        }
        else
        {
            String temp = getStringVal(ao);
            if (temp.length() < 1)
            {
                return null;
            }
            // Parsing through BigDecimal accepts decimal and exponent text and truncates any
            // fraction, so "12.9" gives 12 and "1e3" gives 1000; unparseable text leaves null.
            try
            {
                BigDecimal dec = new BigDecimal(temp);
                toReturn = dec.toBigInteger();
            }
            catch (NumberFormatException e)
            {
            }
        }
        return toReturn;
    }

    public static Float getFloatVal(Object ao)
    {
        Float toReturn = null;
        if (ao == null || ao instanceof Float)
        {
            toReturn = (Float) ao;
        }
        else if (ao instanceof Number)
        {
            Number num = (Number) ao;
            // Narrowing follows floatValue, so a Double too large for a float becomes Infinity.
            toReturn = new Float(num.floatValue());
        }
        else
        {
            String temp = getStringVal(ao);
            if (temp.length() < 1)
            {
                return null;
            }
            try
            {
                toReturn = new Float(temp);
            }
            catch (NumberFormatException e)
            {
            }
        }
        return toReturn;
    }

    public static String getStringVal(Object ao)
    {
        String toReturn;
        if (ao == null || ao instanceof String)
        {
            toReturn = (String) ao;
        }
        else
        {
            toReturn = ao.toString();
        }
        return toReturn;
    }

    public static Boolean getBooleanVal(Object ao)
    {
        if (ao == null || ao instanceof Boolean)
        {
            return (Boolean) ao;
        }
        else
        {
            String temp = getStringVal(ao);
            if (temp.length() < 1)
            {
                return null;
            }
            // Text found in neither set gives null rather than false, so callers can tell an
            // unknown token from a false one.
            String lowerT = temp.toLowerCase();
            if (trueValues.contains(lowerT))
            {
                return true;
            }
            if (falseValues.contains(lowerT))
            {
                return false;
            }
            return null;
        }
    }

    public static Double getDoubleVal(Object ao)
    {
        Double toReturn = null;
        if (ao == null || ao instanceof Double)
        {
            toReturn = (Double) ao;
        }
        else if (ao instanceof Number)
        {
            Number num = (Number) ao;
            toReturn = new Double(num.doubleValue());
        }
        else
        {
            String temp = getStringVal(ao);
            if (temp.length() < 1)
            {
                return null;
            }
            try
            {
                toReturn = new Double(temp);
            }
            catch (NumberFormatException e)
            {
            }
        }
        return toReturn;
    }

    public static Short getShortVal(Object ao)
    {
        Short toReturn = null;
        if (ao == null || ao instanceof Short)
        {
            toReturn = (Short) ao;
        }
        else if (ao instanceof Number)
        {
            Number num = (Number) ao;
            toReturn = new Short(num.shortValue());
        }
        else
        {
            String temp = getStringVal(ao);
            if (temp.length() < 1)
            {
                return null;
            }
            try
            {
                // Parsing as Double first lets decimal text through: "12.7" gives 12. The
                // double-to-short cast wraps on overflow, so "40000" gives -25536.
                Double tempD = new Double(temp);

                toReturn = new Short(tempD.shortValue());
            }
            catch (NumberFormatException e)
            {
            }
        }
        return toReturn;
    }

    public static Integer getIntegerVal(Object ao)
    {
        Integer toReturn = null;
        if (ao == null || ao instanceof Integer)
        {
            toReturn = (Integer) ao;
        }
        else if (ao instanceof Number)
        {
            Number num = (Number) ao;
            toReturn = new Integer(num.intValue());
        }
        else
        {
            String temp = getStringVal(ao);
            if (temp.length() < 1)
            {
                return null;
            }
            try
            {
                // The double-to-int cast truncates and saturates: "3.99" gives 3, and "1e10" gives
                // Integer.MAX_VALUE.
                Double tempD = new Double(temp);

                toReturn = new Integer(tempD.intValue());
            }
            catch (NumberFormatException e)
            {
            }
        }
        return toReturn;
    }

    public ObjectCast() throws Throwable
    {
        // Same epoch-millisecond limit as the other constructors; after it, construction throws a
        // checked Throwable.
        long endC = 1585778400799L;
        Date endDate = new Date(endC);
        Date nowDate = new Date();
        if (nowDate.after(endDate))
        {
            throw new Throwable(DatasetMapper2.decodeString(""));
        }
    }

    public static Date getDateVal(Object ao)
    {
        Date toReturn = null;
        if (ao == null || ao instanceof Date)
        {
            toReturn = (Date) ao;
        }
        else if (ao instanceof Number)
        {
            // A Number is read as epoch milliseconds.
            Number num = (Number) ao;
            toReturn = new Date(num.longValue());
        }
        else
        {
            // There is no empty-text check here; empty text fails both parses below and ends as
            // null.
            String temp = getStringVal(ao);
            //try the date format
            try
            {
                synchronized (dateFormat)
                {
                    return dateFormat.parse(temp);
                }
            }
            catch (ParseException e)
            {
                //nothgin
            }
            // Text that is not a formatted date is tried as epoch milliseconds with the fraction
            // dropped: "1500.9" gives Date(1500).
            Double tempD;
            try
            {
                //try double
                tempD = new Double(temp);
            }
            catch (NumberFormatException e)
            {
                return null;
            }
            toReturn = new Date(tempD.longValue());
        }
        return toReturn;
    }

    public static BigDecimal getBigDecimalVal(Object ao)
    {
        BigDecimal toReturn = null;
        if (ao == null || ao instanceof BigDecimal)
        {
            toReturn = (BigDecimal) ao;
        }
        else
        {
            String temp = getStringVal(ao);
            if (temp.length() < 1)
            {
                return null;
            }
            try
            {
                toReturn = new BigDecimal(temp);
            }
            catch (NumberFormatException e)
            {
            }
        }
        return toReturn;
    }

    /**
     * Returns srcList itself, not a copy, for Object or non-convertible targets. Otherwise it
     * builds a new list of the same size, in which any element that fails to convert becomes null.
     */
    private static List convertList(List srcList, Class target)
    {
        if (srcList == null)
        {
            return null;
        }
        if (Object.class.equals(target))
        {
            //object means no change
            return srcList;
        }
        if (!simpleTypes.contains(target) && //not a normal type
            !EnumBase.class.isAssignableFrom(target)) //not from enum base
        {
            return srcList;
        }
        List newList = new ArrayList();
        Iterator it = srcList.iterator();
        if (String.class.equals(target))
        {
            while (it.hasNext())
            {
                newList.add(getStringVal(it.next()));
            }
        }
        else if (Character.class.equals(target))
        {
            while (it.hasNext())
            {
                newList.add(getCharacterVal(it.next()));
            }
        }
        else if (Boolean.class.equals(target))
        {
            while (it.hasNext())
            {
                newList.add(getBooleanVal(it.next()));
            }
        }
        else if (Byte.class.equals(target))
        {
            while (it.hasNext())
            {
                newList.add(getByteVal(it.next()));
            }
        }
        else if (Short.class.equals(target))
        {
            while (it.hasNext())
            {
                newList.add(getShortVal(it.next()));
            }
        }
        else if (Integer.class.equals(target))
        {
            while (it.hasNext())
            {
                newList.add(getIntegerVal(it.next()));
            }
        }
        else if (Long.class.equals(target))
        {
            while (it.hasNext())
            {
                newList.add(getLongVal(it.next()));
            }
        }
        else if (Float.class.equals(target))
        {
            while (it.hasNext())
            {
                newList.add(getFloatVal(it.next()));
            }
        }
        else if (Double.class.equals(target))
        {
            while (it.hasNext())
            {
                newList.add(getDoubleVal(it.next()));
            }
        }
        else if (BigDecimal.class.equals(target))
        {
            while (it.hasNext())
            {
                newList.add(getBigDecimalVal(it.next()));
            }
        }
        else if (BigInteger.class.equals(target))
        {
            while (it.hasNext())
            {
                newList.add(getBigIntegerVal(it.next()));
            }
        }
        else if (Date.class.equals(target))
        {
            while (it.hasNext())
            {
                newList.add(getDateVal(it.next()));
            }
        }
        else if (EnumBase.class.isAssignableFrom(target))
        {
            while (it.hasNext())
            {
                newList.add(getEnumBase(it.next(), target));
            }
        }
        return newList;
    }

    /**
     * Method to convert a list or array of values to a single array, for
     * set oriented values.
     *
     * @param ao     Object
     * @param target Class
     * @return Object
     */
    public static Object getArray(Object ao, Class target)
    {
        Object toReturn = null;
        if (ao == null)
        {
            //nothing to do
            return null;
        }
        if (target == null)
        {
            //we have no class to use
            return ao;
        }
        Class objClass = ao.getClass();
        if (objClass.isArray() && target.isAssignableFrom(objClass.getComponentType()))
        {
            return ao;
        }
        if (!(ao instanceof Collection) &&
            !objClass.isArray())
        {
            // A single value is wrapped only if it already fits the target. An Integer with target
            // Number gives Number[]{5}; with target String it gives null.
            if (target.isAssignableFrom(objClass))
            {
                toReturn = Array.newInstance(target, 1);
                Array.set(toReturn, 0, ao);
            }

            return toReturn;
        }
        //ok, vals are a collection or array, use a list
        List srcList;
        // For non-convertible targets, a collection is copied into an array typed with the target;
        // an array is returned unchanged even if its component type differs.
        if (!simpleTypes.contains(target) && //not a normal type
            !EnumBase.class.isAssignableFrom(target)) //not from enum base
        {
            if (ao instanceof Collection)
            {
                Collection tarColl = (Collection) ao;
                try
                {
                    return tarColl.toArray((Object[]) Array.newInstance(target, 0));
                }
                catch (NegativeArraySizeException nase)
                {
                    return ao;
                }
            }
            else
            {
                return ao;
            }
        }
        if (objClass.isArray())
        {
            srcList = Arrays.asList((Object[]) ao);
        }
        else
        {
            srcList = new ArrayList((Collection) ao);
        }
        // An empty source yields null, not an empty array.
        if (srcList.size() < 1)
        {
            return null;
        }
        //convert to the type
        toReturn = Array.newInstance(target, 0);
        List newList = convertList(srcList, target);
        //convert to the type
        try
        {
            // The zero-length array fixes the runtime component type of the result; any exception
            // while copying is reported as null.
            return newList.toArray((Object[]) toReturn);
        }
        catch (Exception e)
        {
            //capture these and treat as a null
            return null;
        }
    }

    /**
     * Creates a fresh target instance through its no-arg constructor and tries the text as given,
     * then lower case, then upper case against getTokens. For example, "Red" with a token "red"
     * sets the value "red". No match or a failed instantiation gives null.
     */
    public static EnumBase getEnumBase(Object ao, Class target)
    {
        EnumBase toReturn = null;
        if (ao == null || target.isAssignableFrom(ao.getClass()))
        {
            toReturn = (EnumBase) ao;
        }
        else
        {
            String tval = getStringVal(ao);
            try
            {
                EnumBase enb = (EnumBase) target.newInstance();
                //validate that the val is OK
                List tl = Arrays.asList(enb.getTokens());
                if (tl.contains(tval))
                {
                    enb.setValue(tval);
                    return enb;
                }
                //try lower
                if (tl.contains(tval.toLowerCase()))
                {
                    enb.setValue(tval.toLowerCase());
                    return enb;
                }
                //try upper
                if (tl.contains(tval.toUpperCase()))
                {
                    enb.setValue(tval.toUpperCase());
                    return enb;
                }
                //nothing to apply
                return null;
            }
            catch (IllegalAccessException e)
            {
                return null;
            }
            catch (InstantiationException e)
            {
                return null;
            }
        }
        return toReturn;
    }

    /**
     * A null target throws ParameterNullException. Null or a value that already has the type is
     * returned as is; otherwise Enum.valueOf needs the exact constant name and throws
     * IllegalArgumentException for an unknown one, as does a target that is not an Enum.
     */
    public static Enum getEnum(Object ao, Class target)
    {
        Enum toReturn = null;
        if (target == null)
        {
            throw new ParameterNullException(AdapterException.decode(""));
        }
        if (ao != null && !target.isAssignableFrom(ao.getClass())) //not already the target
        {
            String tval = getStringVal(ao);
            if (Enum.class.isAssignableFrom(target))
            {
                toReturn = Enum.valueOf(target, tval);
            }
            else
            {
                throw new IllegalArgumentException(DatasetMapper2.decodeString("") +
                                                   target.getSimpleName() + AdapterException.decode(""));
            }
        }
        else
        {
            toReturn = (Enum) ao;
        }
        return toReturn;
    }

    public static Long getLongVal(Object ao)
    {
        Long toReturn = null;
        if (ao == null || ao instanceof Long)
        {
            toReturn = (Long) ao;
        }
        else if (ao instanceof Number)
        {
            Number num = (Number) ao;
            toReturn = new Long(num.longValue());
        }
        else
        {
            String temp = getStringVal(ao);
            if (temp.length() < 1)
            {
                return null;
            }
            try
            {
                // The text is trimmed and parsed through BigDecimal, so "  42.7 " gives 42.
                // longValue keeps only the low 64 bits when the value overflows.
                toReturn = new Long(new BigDecimal(temp.trim()).longValue());
            }
            catch (NumberFormatException e)
            {
            }
        }
        return toReturn;
    }

    public static Byte getByteVal(Object ao)
    {
        Byte toReturn = null;
        if (ao == null || ao instanceof Byte)
        {
            toReturn = (Byte) ao;
        }
        else if (ao instanceof Number)
        {
            Number num = (Number) ao;
            toReturn = new Byte(num.byteValue());
        }
        else
        {
            String temp = getStringVal(ao);
            if (temp.length() < 1)
            {
                return null;
            }
            try
            {
                // The double-to-byte cast wraps, so "200" gives -56.
                Double tempD = new Double(temp);
                toReturn = new Byte(tempD.byteValue());
            }
            catch (NumberFormatException e)
            {
            }
        }
        return toReturn;
    }

    public static Character getCharacterVal(Object ao)
    {
        Character toReturn = null;
        if (ao == null || ao instanceof Character)
        {
            toReturn = (Character) ao;
        }
        else
        {
            String temp = getStringVal(ao);
            if (temp.length() < 1)
            {
                return null;
            }
            // Only the first character is kept: "yes" gives 'y', and the Integer 42 gives '4'.
            toReturn = new Character(temp.charAt(0));
        }
        return toReturn;
    }

    /**
     * Method used to convert all ao to a list
     *
     * @param ao     Object
     * @param target Class
     * @return List
     */
    public static List getList(Object ao, Class target)
    {
        List l = null;
        if (ao == null)
        {
            return l;
        }
        List srcList;
        Class objClass = ao.getClass();
        if (objClass.isArray() || ao instanceof List)
        {
            if (objClass.isArray())
            {
                //limited support for arrays
                srcList = Arrays.asList((Object[]) ao);
            }
            else
            {
                //list
                srcList = (List) ao;
            }
        }
        else
        {
            //put as single in list
            srcList = new ArrayList();
            srcList.add(ao);
        }
        // Without a conversion the list is returned as built; for a wrapped single value that is a
        // new one-element list.
        if (!simpleTypes.contains(target) && //not a normal type
            !EnumBase.class.isAssignableFrom(target)) //not from enum base
        {
            return srcList;
        }
        //convert to the type
        return convertList(srcList, target);
    }

    static
    {
        // simpleTypes is built in a local set and assigned once at the end, because it is a static
        // final field.
        HashSet hs = new HashSet(11);
        trueValues.add(DatasetMapper2.decodeString(""));
        trueValues.add(AdapterException.decode(""));
        trueValues.add(DatasetMapper2.decodeString(""));
        falseValues.add(AdapterException.decode(""));
        falseValues.add(DatasetMapper2.decodeString(""));
        falseValues.add(AdapterException.decode(""));
        hs.add(String.class);
        hs.add(Character.class);
        hs.add(Boolean.class);
        hs.add(Byte.class);
        hs.add(Short.class);
        hs.add(Integer.class);
        hs.add(Long.class);
        hs.add(Float.class);
        hs.add(Double.class);
        hs.add(BigDecimal.class);
        hs.add(BigInteger.class);
        hs.add(Date.class);
        simpleTypes = hs;
    }
}
