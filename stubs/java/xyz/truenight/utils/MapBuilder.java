// Stand-in for the truenight utils library (not served by any registry): fills a map by chained
// puts. The class is not generic and build() takes its types from where the map goes, so that a
// builder held in a plain `MapBuilder` variable (ServiceTracker) still gives a Map<String, String>
// without an unchecked call.
package xyz.truenight.utils;

import java.util.Map;

public class MapBuilder {
    private final Map<Object, Object> map;

    MapBuilder(Map<Object, Object> map) {
        this.map = map;
    }

    public MapBuilder put(Object key, Object value) {
        map.put(key, value);
        return this;
    }

    @SuppressWarnings("unchecked")
    public <K, V> Map<K, V> build() {
        return (Map<K, V>) (Map<?, ?>) map;
    }
}
