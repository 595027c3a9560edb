package cern.accsoft.commons.util;

import java.util.Collection;

/**
 * <p>
 * Conversions of collections into arrays, as needed by the array bind variables of the data access helpers.
 * </p>
 *
 */
public final class ArrayUtils {

    /**
     * Static utility methods only.
     */
    private ArrayUtils() {
        super();
    }

    /**
     * Converts a collection of strings into an array, in the iteration order of the collection.
     *
     * @param collection
     *            the collection to convert
     * @return the array holding the elements of the collection
     */
    public static String[] toStringArray(Collection<String> collection) {
        return collection.toArray(new String[collection.size()]);
    }

    /**
     * Converts a collection of longs into a primitive array, in the iteration order of the collection.
     *
     * @param collection
     *            the collection to convert
     * @return the array holding the elements of the collection
     */
    public static long[] toLongArray(Collection<Long> collection) {
        long[] array = new long[collection.size()];
        int i = 0;
        for (Long value : collection) {
            array[i++] = value;
        }
        return array;
    }
}
