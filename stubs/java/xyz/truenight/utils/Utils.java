// Stand-in for the truenight utils library (not served by any registry): the null-safe helpers the
// app calls.
package xyz.truenight.utils;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Utils {
    private Utils() {
    }

    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static int sizeOf(Collection<?> collection) {
        return collection == null ? 0 : collection.size();
    }

    /**
     * Null when the list is null or the index is out of range.
     */
    public static <T> T get(List<T> list, int index) {
        return list == null || index < 0 || index >= list.size() ? null : list.get(index);
    }

    /**
     * Null when the array is null or empty.
     */
    public static <T> T first(T[] array) {
        return array == null || array.length == 0 ? null : array[0];
    }

    public static int safe(Integer value, int defaultValue) {
        return value == null ? defaultValue : value;
    }

    public static String safe(String text) {
        return text == null ? "" : text;
    }

    /**
     * Null for null.
     */
    public static String toString(Object object) {
        return object == null ? null : object.toString();
    }

    /**
     * "null" for null.
     */
    public static String string(Object object) {
        return String.valueOf(object);
    }

    public static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Joins the items whose text is neither null nor empty, e.g. (" ", "Doe", null, "John") gives
     * "Doe John".
     */
    public static String joinNotEmpty(CharSequence separator, Object... items) {
        StringBuilder result = new StringBuilder();
        for (Object item : items) {
            String text = item == null ? null : item.toString();
            if (isEmpty(text)) continue;
            if (result.length() > 0) result.append(separator);
            result.append(text);
        }
        return result.toString();
    }

    public static boolean startsWith(String text, String prefix) {
        return text != null && prefix != null && text.startsWith(prefix);
    }

    /**
     * The type arguments only document the intended map, e.g. Utils.<String, String>map().
     */
    public static <K, V> MapBuilder map() {
        return new MapBuilder(new LinkedHashMap<>());
    }

    /**
     * Puts into the given map.
     */
    @SuppressWarnings("unchecked")
    public static <K, V> MapBuilder map(Map<K, V> map) {
        return new MapBuilder((Map<Object, Object>) map);
    }
}
