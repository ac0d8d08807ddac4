// Stand-in for de.ixvenia.dtczombie.port.client.RenderStates (outside code that cannot be had here); members as the pack calls them.
package de.ixvenia.dtczombie.port.client;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Client render state of each zombie (by entity id) for the current frame. */
public final class RenderStates {
    /** Render state per entity id; emptied when the world is left. */
    public static final Map<Integer, Object> CURRENT = new ConcurrentHashMap<>();

    private RenderStates() {}

    public static void put(int entityId, Object state) {
        CURRENT.put(entityId, state);
    }

    public static Object get(int entityId) {
        return CURRENT.get(entityId);
    }
}
