// Stand-in for net.minecraftforge.fml.config.ModConfig (outside code that cannot be had here); members as the pack calls them.
package net.minecraftforge.fml.config;

import java.nio.file.Path;
import java.util.Locale;
import net.minecraftforge.fml.ModContainer;

/** One registered config of a mod: its kind, spec and file name. */
public class ModConfig {
    public enum Type {
        /** Read on both sides from config/ when the mod loads. */
        COMMON,
        /** Read from config/ on the client only. */
        CLIENT,
        /** Read per world from serverconfig/ when a server starts. */
        SERVER;

        public String extension() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    private final Type type;
    private final IConfigSpec<?> spec;
    private final String modId;
    private final String fileName;

    public ModConfig(Type type, IConfigSpec<?> spec, ModContainer container, String fileName) {
        this.type = type;
        this.spec = spec;
        this.modId = container == null ? "unknown" : container.getModId();
        this.fileName = fileName;
    }

    public ModConfig(Type type, IConfigSpec<?> spec, ModContainer container) {
        this(type, spec, container, defaultName(container == null ? "unknown" : container.getModId(), type));
    }

    static String defaultName(String modId, Type type) {
        return modId + "-" + type.extension() + ".toml";
    }

    public Type getType() {
        return type;
    }

    public String getFileName() {
        return fileName;
    }

    public String getModId() {
        return modId;
    }

    /** Loads the spec from {@code directory/fileName}. */
    public void load(Path directory) {
        spec.load(directory.resolve(fileName));
    }

    public void unload() {
        spec.unload();
    }

}
