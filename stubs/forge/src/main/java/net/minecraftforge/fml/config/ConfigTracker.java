// Stand-in for net.minecraftforge.fml.config.ConfigTracker (outside code that cannot be had here); members as the pack calls them.
package net.minecraftforge.fml.config;

import java.nio.file.Path;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** Every registered config, by type; loads a type's configs from a directory. */
public final class ConfigTracker {
    public static final ConfigTracker INSTANCE = new ConfigTracker();

    private final Map<ModConfig.Type, List<ModConfig>> configs = new EnumMap<>(ModConfig.Type.class);

    private ConfigTracker() {
        for (ModConfig.Type type : ModConfig.Type.values()) {
            configs.put(type, new CopyOnWriteArrayList<>());
        }
    }

    public void trackConfig(ModConfig config) {
        for (ModConfig known : configs.get(config.getType())) {
            if (known.getFileName().equals(config.getFileName())) {
                throw new IllegalStateException("Duplicate config file name " + config.getFileName()
                        + " for mod " + config.getModId());
            }
        }
        configs.get(config.getType()).add(config);
    }

    /** Loads every config of the type from the directory (created if missing). */
    public void loadConfigs(ModConfig.Type type, Path directory) {
        for (ModConfig config : configs.get(type)) {
            config.load(directory);
        }
    }

    public void unloadConfigs(ModConfig.Type type) {
        for (ModConfig config : configs.get(type)) {
            config.unload();
        }
    }
}
