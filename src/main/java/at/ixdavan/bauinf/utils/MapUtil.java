package at.ixdavan.bauinf.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/** Helper class providing assorted functionality to quickly fill common maps and perform operations on them **/
public class MapUtil {

    /**
     * This will reverse the key to value mapping (keys become values and values become keys).
     * USE WITH CAUTION, there may be unusual behavior if reversing maps with multiple identical values!
     *
     * @param map the original map
     **/
    public static <K, V> HashMap<V, K> reverseMap(HashMap<K, V> map) {
        // The result is presized to the source size; if several keys share a value, the last one
        // iterated wins.
        return fillReverseMap(map, new HashMap<V, K>(map.size()));
    }

    /**
     * Creates the result through the source class's public no-argument constructor, so the result
     * has the same map type; any reflection failure is rethrown unchecked.
     */
    public static <K, V> Map<V, K> reverseMap(Map<K, V> map) {
        try {
            return fillReverseMapUnchecked(map, (Map<V, K>) map.getClass().getConstructor().newInstance());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static Map fillReverseMapUnchecked(Map from, Map to) {
        for (Map.Entry entry : (Set<Map.Entry>) from.entrySet()) {
            to.put(entry.getValue(), entry.getKey());
        }

        return to;
    }

    /**
     * Entries are added to the given target without clearing it first, so existing keys may be
     * overwritten.
     */
    public static <K, V, M extends Map<K, V>> M fillReverseMap(Map<V, K> from, M to) {
        for (Map.Entry<V, K> entry : from.entrySet()) {
            to.put(entry.getValue(), entry.getKey());
        }

        return to;
    }
}
