/*
 * Tests ObjectCast's conversions of single values, lists, arrays, Java enums and EnumBase
 * subclasses. Two test types help: Colour, whose tokens differ in case, and Hull, whose toString
 * differs from its constant names. A further test reads one date string from many threads at once
 * and expects every result to equal the source date.
 */
package org.bradetia.mapping.genbase;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigInteger;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.bradetia.lang.EnumBase;
import org.bradetia.lang.ParameterNullException;
import org.junit.jupiter.api.Test;

class ObjectCastTest {

    public static class Colour extends EnumBase {
        @Override
        public String[] getTokens() {
            // One token in lower case and one in upper case, so a match made as-is, in lower case
            // or in upper case can be told apart.
            return new String[] {"red", "GREEN"};
        }
    }

    /**
     * A subtype used to show that getEnumBase returns an instance of a subclass unchanged.
     */
    public static class DarkColour extends Colour {
    }

    enum Hull {
        /**
         * The empty body makes MONO's runtime class an anonymous subclass of Hull; getEnum still
         * returns the same constant.
         */
        MONO {
        },
        CAT;

        @Override
        public String toString() {
            // toString gives "cat", while getEnum matches "CAT", the constant name, as
            // convertsToEnums checks.
            return name().toLowerCase();
        }
    }

    private static String value(Object enumBase) {
        // Gives the token of a converted EnumBase, or null where no token matched and the element
        // stayed null.
        return enumBase == null ? null : enumBase.toString();
    }

    @Test
    void convertsSingleValues() {
        // "3.7" gives 3: the fraction is dropped, not rounded; 5.9 gives 5 and "12.9" gives 12 the
        // same way.
        assertEquals(3, ObjectCast.getIntegerVal("3.7"));
        assertEquals(5L, ObjectCast.getLongVal(5.9d));
        // a long above 2^53 is read exactly, not through a double
        assertEquals(9007199254740993L, ObjectCast.getLongVal("9007199254740993"));
        assertEquals(BigInteger.valueOf(12), ObjectCast.getBigIntegerVal("12.9"));
        // Only the first character of the text is kept.
        assertEquals('x', ObjectCast.getCharacterVal("xyz"));
        // A long is taken as milliseconds since the epoch.
        assertEquals(new Date(1000), ObjectCast.getDateVal(1000L));
        assertEquals("7", ObjectCast.getStringVal(7));
        // text that is no number, and empty text, give null
        assertNull(ObjectCast.getIntegerVal("abc"));
        assertNull(ObjectCast.getDoubleVal(""));
        assertNull(ObjectCast.getDateVal("no date"));
    }

    @Test
    void convertsListsAndArraysToTheTargetType() {
        // values already of the target type are kept, others are converted element by element
        String[] strings = {"a"};
        // A String[] is already an Object array, so the same instance comes back.
        assertSame(strings, ObjectCast.getArray(strings, Object.class));
        assertArrayEquals(new String[] {"a", "1"}, (Object[]) ObjectCast.getArray(new Object[] {"a", 1}, String.class));
        assertArrayEquals(new Integer[] {1, 2}, (Object[]) ObjectCast.getArray(List.of(1.5, "2"), Integer.class));
        // A single value that is no collection or array gives a one-element array; an empty list
        // gives null, not an empty array.
        assertArrayEquals(new Number[] {5}, (Object[]) ObjectCast.getArray(5, Number.class));
        assertNull(ObjectCast.getArray(Collections.emptyList(), String.class));
        assertArrayEquals(new String[] {"7"}, (Object[]) ObjectCast.getArray(Set.of(7), String.class));
        assertEquals(List.of("4"), ObjectCast.getList(4, String.class));

        // EnumBase subclasses: the token is matched as it is, in lower case or in upper case
        Object[] colours = (Object[]) ObjectCast.getArray(Arrays.asList("RED", "green", "blue"), Colour.class);
        assertEquals(Colour.class, colours.getClass().getComponentType());
        assertEquals(Arrays.asList("red", "GREEN", null), Arrays.asList(value(colours[0]), value(colours[1]),
                value(colours[2])));
        // "Red" matches only after lower-casing, giving "red".
        assertEquals("red", value(ObjectCast.getList("Red", Colour.class).get(0)));
    }

    @Test
    void datesAreReadFromTextByManyThreadsAtOnce() throws Exception {
        // 10^12 ms is a whole number of seconds, so the round trip gives an equal Date even if the
        // formatted text carries no milliseconds.
        Date date = new Date(1_000_000_000_000L);
        String text = DateFormat.getDateTimeInstance().format(date);
        ExecutorService pool = Executors.newFixedThreadPool(4);
        try {
            List<Future<Date>> dates = new ArrayList<>();
            // 2000 tasks on 4 threads make parses overlap; each must give the same Date.
            for (int i = 0; i < 2000; i++) {
                dates.add(pool.submit(() -> ObjectCast.getDateVal(text)));
            }
            for (Future<Date> read : dates) {
                assertEquals(date, read.get());
            }
        } finally {
            pool.shutdown();
        }
    }

    @Test
    void convertsToEnums() {
        assertEquals(Hull.CAT, ObjectCast.getEnum("CAT", Hull.class));
        assertSame(Hull.MONO, ObjectCast.getEnum(Hull.MONO, Hull.class));
        // An unknown constant name and a non-enum target class both give IllegalArgumentException;
        // a null class gives ParameterNullException.
        assertThrows(IllegalArgumentException.class, () -> ObjectCast.getEnum("CATAMARAN", Hull.class));
        assertThrows(IllegalArgumentException.class, () -> ObjectCast.getEnum(5, String.class));
        assertThrows(ParameterNullException.class, () -> ObjectCast.getEnum("CAT", null));

        DarkColour dark = new DarkColour();
        assertSame(dark, ObjectCast.getEnumBase(dark, Colour.class));
        // "green" is matched through upper case, giving the GREEN token.
        assertEquals("GREEN", value(ObjectCast.getEnumBase("green", Colour.class)));
    }
}
