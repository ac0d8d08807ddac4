// Stand-in for net.minecraftforge.fml.ModLoadingContext (outside code that cannot be had here); members as the pack calls them.
package net.minecraftforge.fml;

import net.minecraftforge.fml.config.ConfigTracker;
import net.minecraftforge.fml.config.IConfigSpec;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.fml.loading.FMLPaths;

/** The mod being loaded on this thread, and the configs it registers. */
public class ModLoadingContext {
    private static final ModLoadingContext INSTANCE = new ModLoadingContext();

    private final ThreadLocal<ModContainer> active = new ThreadLocal<>();

    public static ModLoadingContext get() {
        return INSTANCE;
    }

    /** The mod being loaded; the minecraft container when none is. */
    public ModContainer getActiveContainer() {
        ModContainer container = active.get();
        if (container != null) {
            return container;
        }
        return ModList.get().getModContainerById("minecraft")
                .orElseThrow(() -> new IllegalStateException("No mod is being loaded"));
    }

    /** The mod being loaded on this thread, or null. */
    public ModContainer getActiveContainerOrNull() {
        return active.get();
    }

    public String getActiveNamespace() {
        return getActiveContainer().getNamespace();
    }

    public void setActiveContainer(ModContainer container) {
        if (container == null) {
            active.remove();
        } else {
            active.set(container);
        }
    }

    /**
     * Registers a config of the active mod under {@code <modid>-<type>.toml}. A COMMON config, and a CLIENT config
     * on the client, is read from config/ at once; SERVER configs are read when a server starts.
     */
    public void registerConfig(ModConfig.Type type, IConfigSpec<?> spec) {
        register(new ModConfig(type, spec, getActiveContainer()));
    }

    public void registerConfig(ModConfig.Type type, IConfigSpec<?> spec, String fileName) {
        register(new ModConfig(type, spec, getActiveContainer(), fileName));
    }

    private void register(ModConfig config) {
        ConfigTracker.INSTANCE.trackConfig(config);
        if (config.getType() == ModConfig.Type.COMMON
                || config.getType() == ModConfig.Type.CLIENT && FMLEnvironment.dist.isClient()) {
            config.load(FMLPaths.CONFIGDIR.get());
        }
    }
}
