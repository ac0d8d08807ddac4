// Stand-in for de.ixvenia.dtcruinwerk.Catalog (outside code that cannot be had here); members as the pack calls them.
package de.ixvenia.dtcruinwerk;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

/** The ruin blocks by id: each with its shape (boxes in sixteenths) and the turn of its model. */
public final class Catalog {
    /** One ruin block: boxes facing north, and quarter turns the model is rotated by. */
    public record Entry(String id, double[][] shape, int turn) {
        public Entry {
            Objects.requireNonNull(id, "id");
            shape = shape.clone();
        }
    }

    private static final Map<String, Entry> ENTRIES = new ConcurrentHashMap<>();

    private Catalog() {}

    public static Entry register(String id, double[][] shape, int turn) {
        Entry entry = new Entry(id, shape, turn);
        ENTRIES.put(id, entry);
        return entry;
    }

    public static Entry get(String id) {
        return ENTRIES.get(id);
    }
}
