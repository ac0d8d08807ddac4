// Stand-in for de.calsator.neofab.Neuladen (outside code that cannot be had here); members as the pack calls them.
package de.calsator.neofab;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Reload support of the port layer: values held across a data reload, by key; emptied at world end. */
public final class Neuladen {
    public static final Map<String, Object> GEHALTEN = new ConcurrentHashMap<>();

    private Neuladen() {}

    public static void halte(String key, Object value) {
        GEHALTEN.put(key, value);
    }

    public static Object gehalten(String key) {
        return GEHALTEN.get(key);
    }
}
