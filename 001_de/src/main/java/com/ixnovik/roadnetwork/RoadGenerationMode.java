/*
 * Reads two on/off switches from a properties file and guards the one-time registration of
 * generation hooks. Each getter rereads the file, so the two flags are read independently and a
 * missing file gives their defaults. register relies on a process-wide flag, so hooks are
 * registered at most once.
 */
package com.ixnovik.roadnetwork;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Road generation settings from {@code config/b7_roads.properties}.
 *
 * <p>Keys: {@code generation} (legacy runtime planner, default {@code off}) and
 * {@code corridor_network} (intercity corridor mode, default {@code on}). Values are
 * {@code on/off}, {@code true/false} or {@code yes/no}; anything else is rejected. A missing file
 * gives the defaults.
 */
public final class RoadGenerationMode {
    public static final String GENERATION_KEY = "generation";
    public static final String CORRIDOR_NETWORK_KEY = "corridor_network";
    private static final AtomicBoolean REGISTERED = new AtomicBoolean();

    private RoadGenerationMode() {
    }

    /** Whether the legacy runtime planner is switched on. */
    public static boolean load(Path file) throws IOException {
        return flag(read(file), GENERATION_KEY, false);
    }

    /** Whether corridor network mode is switched on. */
    public static boolean corridorNetwork(Path file) throws IOException {
        return flag(read(file), CORRIDOR_NETWORK_KEY, true);
    }

    /**
     * Runs the hooks in order when generation is enabled; with generation off nothing is bound or
     * subscribed. Only the first call per process registers, so listeners are never subscribed
     * twice; whether this call ran the hooks is returned.
     */
    public static boolean register(boolean enabled, Runnable... hooks) {
        // Every hook is null-checked before the once-only flag is touched, so a null hook throws
        // and leaves registration available for a later call.
        Objects.requireNonNull(hooks, "hooks");
        for (Runnable hook : hooks) {
            Objects.requireNonNull(hook, "hook");
        }
        // compareAndSet runs before enabled is checked, so the first call uses up the single slot
        // even when generation is off. Any later call then returns false, whatever its argument.
        if (!REGISTERED.compareAndSet(false, true) || !enabled) {
            return false;
        }
        for (Runnable hook : hooks) {
            hook.run();
        }
        return true;
    }

    private static Properties read(Path file) throws IOException {
        Objects.requireNonNull(file, "file");
        Properties properties = new Properties();
        // A missing file gives empty properties, so each flag falls back to its default. A file
        // that exists but cannot be read propagates the IOException.
        if (!Files.exists(file)) {
            return properties;
        }
        // Reading through a UTF-8 Reader avoids the ISO-8859-1 decoding that Properties applies to
        // a raw input stream.
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            properties.load(reader);
        }
        return properties;
    }

    private static boolean flag(Properties properties, String key, boolean fallback) {
        String raw = properties.getProperty(key);
        if (raw == null || raw.isBlank()) {
            return fallback;
        }
        // Values are trimmed and lower-cased with the root locale, so " ON " counts as true.
        // enabled and disabled are accepted as well. A missing or blank value has already returned
        // the fallback.
        return switch (raw.trim().toLowerCase(Locale.ROOT)) {
            case "on", "true", "yes", "enabled" -> true;
            case "off", "false", "no", "disabled" -> false;
            default -> throw new IllegalArgumentException("invalid " + key + " value: " + raw.trim());
        };
    }
}
