/*
 * Ordered list of key/value pairs that can be written out as a URL query string. put appends
 * without replacing, so duplicate keys are kept, get returns the first match, and toQueryParams
 * encodes the pairs in insertion order.
 */
package ly.persona.sdk.model;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import ly.persona.sdk.util.CollectionUtils;

@SuppressWarnings("unused")
public final class UrlMap<K, V> {

    private final List<Item> mItems;

    public UrlMap() {
        mItems = new ArrayList<>();
    }

    public void put(K key, V object) {
        mItems.add(new Item(key, object));
    }

    public void putAll(UrlMap<K, V> map) {
        if (map == null || CollectionUtils.isEmpty(map.getItems())) {
            return;
        }
        final List<Item> items = map.getItems();
        // The other map's Item objects are added, not copied, so both maps share them.
        mItems.addAll(items);
    }

    public List<Item> getItems() {
        return mItems;
    }

    /**
     * Keys are matched by toString ignoring case, so the argument and every stored key must be
     * non-null; returns null when nothing matches.
     */
    public V get(K key) {
        V v = null;
        for (Item i : mItems) {
            if (i.key.toString().equalsIgnoreCase(key.toString())) {
                v = i.value;
                break;
            }
        }
        return v;
    }

    public final String toQueryParams() {
        final StringBuilder builder = new StringBuilder();
        if (!CollectionUtils.isNotEmpty(mItems)) {
            return builder.toString();
        }
        builder.append("?");
        for (Item item : mItems) {
            if (item == null || item.key == null || item.value == null) {
                continue;
            }
            try {
                builder.append(URLEncoder.encode(String.valueOf(item.key), "UTF-8")).append("=")
                        .append(URLEncoder.encode(String.valueOf(item.value), "UTF-8")).append("&");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        // Removes the last character: the trailing & or, when every pair was skipped, the lone ?.
        // Example: (a,1),(b,null),(c d,x) gives ?a=1&c+d=x.
        if (builder.length() != 0) {
            builder.deleteCharAt(builder.length() - 1);
        }
        return builder.toString();
    }

    public int size() {
        return mItems.size();
    }

    public final class Item {
        K key;
        V value;

        Item(K k, V v) {
            key = k;
            value = v;
        }
    }
}
