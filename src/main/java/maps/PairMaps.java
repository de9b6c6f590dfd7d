package maps;

import java.util.LinkedHashMap;
import java.util.Map;

import tuples.KeyValue;

/**
 * 由键值对构造 Map。
 */
public final class PairMaps {

    private PairMaps() {}

    /** 每个键映射到它的值，保持给定顺序。 */
    public static Map<String, Object> fromPairs(KeyValue[] pairs) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (KeyValue pair : pairs) {
            map.put(pair.key, pair.value);
        }
        return map;
    }
}
