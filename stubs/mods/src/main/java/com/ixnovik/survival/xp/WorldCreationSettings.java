// Stand-in for com.ixnovik.survival.xp.WorldCreationSettings (outside code that cannot be had here); members as the pack calls them.
package com.ixnovik.survival.xp;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.WeakHashMap;

import net.minecraft.server.MinecraftServer;

/**
 * The rule values chosen when a world was created, per running world. They are kept with the world in its folder,
 * in {@link #FILE} ("key=value" lines, one rule each), written when the world is made and read at every start.
 */
public final class WorldCreationSettings {
    public static final String FILE = "b7_world_rules.properties";

    private static final Map<MinecraftServer, WorldCreationSettings> WORLDS = Collections.synchronizedMap(new WeakHashMap<>());
    /** The values chosen on the create-world screen for the next world made. */
    private static volatile Map<String, Integer> chosen = Map.of();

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

    /** The create-world screen's values, for the next world made. */
    public static void choose(Map<String, Integer> regeln) {
        chosen = Map.copyOf(regeln);
    }

    /**
     * A new world: every rule's chosen value (else its default) is written to the world folder's file and becomes
     * the server's settings; the choice is used up.
     */
    public static WorldCreationSettings made(MinecraftServer server, Path worldDir) throws IOException {
        Map<String, Integer> values = new LinkedHashMap<>();
        for (B7Regeln.Regel regel : B7Regeln.ALLE) values.put(regel.key(), regel.standard());
        values.putAll(chosen);
        chosen = Map.of();
        StringBuilder text = new StringBuilder("# b7_survival world rules, chosen when the world was made; read at every start\n");
        values.forEach((key, value) -> text.append(key).append('=').append(value).append('\n'));
        Files.writeString(worldDir.resolve(FILE), text, StandardCharsets.UTF_8);
        return create(server, values);
    }

    /** At a start: the world folder's file (lines that are no whole number are left out) becomes the settings. */
    public static Optional<WorldCreationSettings> read(MinecraftServer server, Path worldDir) throws IOException {
        Path file = worldDir.resolve(FILE);
        if (!Files.isRegularFile(file)) return Optional.empty();
        Properties lines = new Properties();
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            lines.load(reader);
        }
        Map<String, Integer> values = new HashMap<>();
        for (String key : lines.stringPropertyNames()) {
            try {
                values.put(key, Integer.parseInt(lines.getProperty(key).trim()));
            } catch (NumberFormatException notANumber) {
                // not a rule value: the rule keeps its default
            }
        }
        return Optional.of(create(server, values));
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
