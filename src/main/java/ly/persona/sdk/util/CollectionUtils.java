/*
 * Emptiness checks for collections, maps and SparseArray that accept null, plus a first-element
 * read that returns null instead of throwing.
 */
package ly.persona.sdk.util;

import android.util.SparseArray;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public final class CollectionUtils {

    private CollectionUtils() {
    }

    public static boolean isEmpty(Collection<?> collection) {
        // A null collection counts as empty, so callers need no separate null check.
        return collection == null || collection.isEmpty();
    }

    public static boolean isNotEmpty(Collection<?> collection) {
        return !isEmpty(collection);
    }

    public static boolean isNotEmpty(Map<?, ?> map) {
        return map != null && !map.isEmpty();
    }

    public static boolean isNotEmpty(SparseArray<?> array) {
        return array != null && array.size() != 0;
    }

    /**
     * Null for a null or empty list.
     */
    public static <E> E getFirst(List<E> list) {
        // A list whose first element is itself null also gives null, so the result alone can't
        // tell the two cases apart.
        return isEmpty(list) ? null : list.get(0);
    }
}
