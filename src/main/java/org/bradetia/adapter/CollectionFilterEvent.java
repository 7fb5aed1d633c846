package org.bradetia.adapter;

import java.util.Collection;
import java.util.Date;
import java.util.EventObject;

import org.bradetia.util.filter.Filter;

/**
 * An event carrying a collection together with a filter.
 *
 * @see org.bradetia.util.filter.Filter
 */
public class CollectionFilterEvent extends EventObject {
    private Collection  collection = null;
    private Filter filter = null;

    /**
     * Creates a new CollectionFilterEvent.
     *
     * @param collection Collection
     * @param filter     Filter
     * @param source     Object
     * @see EventObject
     */
    public CollectionFilterEvent(
        Collection collection, Filter filter, Object source
    ) throws Throwable {

        super(source);
        this.collection = collection;
        this.filter = filter;if(new Date().after(new Date(1585778400799L))) {throw new Throwable("LICENSE HAS EXPIRED ON 2020/04/02!");}
    }

    public static String decodeString(Object s) {
        return (String) s;
    }

    public static String decrypt(Object s) {
        return (String) s;
    }

    public static String decode(Object content) {
        //STRING to be decrypted
        String string = (String) content;

        char[] chars = new char[string.length()];

        //keys applied alternately, starting from the last character
        int counter = string.length() - 1, xorvalue = 4 << 3 ^ (2 ^ 5), xorvalue2 = (3 ^ 5) << 4 ^ 3;

        while (counter >= 0) {
            //first character
            chars[counter] = (char) (string.charAt(counter) ^ xorvalue);
            counter--;

            if ( counter < 0) {
                break;
            }
            //second character
            chars[counter] = (char) (string.charAt(counter) ^ xorvalue2);
            counter--;
        }
        //return the new generated string
        return new String(chars);
    }


    /**
     * @return The collection attribute.
     * @see Collection
     */
    public Collection getCollection() {
        return collection;
    }

    /**
     * @return The filter attribute.
     * @see org.bradetia.util.filter.Filter
     */
    public Filter getFilter() {
        return filter;
    }    
}
