/*
 * Static converters between org.json values and plain Java collections. Each call builds a new
 * container. Elements and values are read with the lenient opt accessors, so a non-string is
 * turned into its string form rather than rejected; a number 5 becomes "5".
 */
package ly.persona.sdk.util;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class JsonUtils {

    private JsonUtils() {
    }

    /**
     * Empty for a null array; each element is read as a string.
     */
    public static List<String> toStringList(JSONArray array) {
        List<String> list = new ArrayList<>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                list.add(array.optString(i));
            }
        }
        return list;
    }

    public static JSONArray toJsonArray(List<String> list) {
        JSONArray array = new JSONArray();
        if (list != null) {
            for (String value : list) {
                array.put(value);
            }
        }
        return array;
    }

    /**
     * A mutable map of every top-level key with its value as a string.
     */
    public static Map<String, String> toMap(JSONObject json) {
        Map<String, String> map = new HashMap<>();
        // Unlike the list helpers, this has no null guard: a null json fails with a
        // NullPointerException at keys().
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, json.optString(key));
        }
        return map;
    }
}
