// Stand-in for com.ixnovik.survival.xp.WorldCreationSettings (outside code that cannot be had here); members as the pack calls them.
package com.ixnovik.survival.xp;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import net.minecraft.server.MinecraftServer;

/** The rule values chosen when a world was created, per running world. */
public final class WorldCreationSettings {
    private static final Map<MinecraftServer, WorldCreationSettings> WORLDS = Collections.synchronizedMap(new WeakHashMap<>());

    private final Map<String, Integer> regeln;

    private WorldCreationSettings(Map<String, Integer> regeln) {
        this.regeln = Map.copyOf(regeln);
    }

    /** Records the values chosen for the server's world. */
    public static WorldCreationSettings create(MinecraftServer server, Map<String, Integer> regeln) {
        WorldCreationSettings settings = new WorldCreationSettings(new HashMap<>(regeln));
        WORLDS.put(server, settings);
        return settings;
    }

    /** The settings of the server's world; empty for a world made without them. */
    public static Optional<WorldCreationSettings> forWorld(MinecraftServer server) {
        return Optional.ofNullable(server == null ? null : WORLDS.get(server));
    }

    /** The chosen value, else the rule's default; Integer.MIN_VALUE for an unknown rule. */
    public int regel(String key) {
        Integer value = regeln.get(key);
        if (value != null) return value;
        B7Regeln.Regel regel = B7Regeln.regel(key);
        return regel == null ? Integer.MIN_VALUE : regel.standard();
    }

    public Map<String, Integer> regeln() {
        return regeln;
    }
}
