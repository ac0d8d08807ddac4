// Part of the stand-in host (Forge's launcher): starts Mixin for the side the game runs as with every mod's mixin configs.
package net.minecraftforge.host.mixin;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraftforge.fml.config.Toml;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.fml.loading.moddiscovery.ModDiscoverer;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;

/**
 * The Mixin side of the start. {@link #start} runs once per JVM, before the host's class loader defines its first
 * class: Mixin boots with the host's service, MixinExtras is initialised when it is on the class path, the side is
 * the client when the game runs as one ({@code -Dfml.dist=CLIENT}, FMLEnvironment) and the server otherwise, each config named by a {@code [[mixins]]} entry of a {@code META-INF/mods.toml} on the class path is
 * added, and the environment moves to its default phase (the configs are selected). From then on
 * {@link #transform} applies the mixins to each class the loader defines.
 */
public final class HostMixins {
    private static final String MIXINEXTRAS_BOOTSTRAP = "com.llamalad7.mixinextras.MixinExtrasBootstrap";

    private static final List<String> CONFIGS = new ArrayList<>();
    private static boolean starting;

    private HostMixins() {
    }

    /** Whether the class was loaded through the host's class loader, so that the mods' mixins apply to it. */
    public static boolean applies(Class<?> type) {
        return type.getClassLoader() instanceof HostClassLoader;
    }

    /** The mixin configs that were added, in the order of the class path. */
    public static synchronized List<String> configs() {
        return List.copyOf(CONFIGS);
    }

    /**
     * Runs the main class through a new host class loader over the caller's loader: its classes, and all the game
     * and mod classes it reaches, are defined with the mixins applied. The loader is the thread's context loader
     * while the main method runs.
     */
    public static void launch(Class<?> caller, String mainClass, String[] args) throws Exception {
        HostClassLoader loader = new HostClassLoader(caller.getClassLoader());
        Thread thread = Thread.currentThread();
        ClassLoader previous = thread.getContextClassLoader();
        thread.setContextClassLoader(loader);
        try {
            Method main = Class.forName(mainClass, true, loader).getMethod("main", String[].class);
            main.invoke(null, (Object) args);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof Exception cause) {
                throw cause;
            }
            if (e.getCause() instanceof Error error) {
                throw error;
            }
            throw e;
        } finally {
            thread.setContextClassLoader(previous);
        }
    }

    /**
     * Starts Mixin over the loader, once per JVM. A class the loader defines while this runs (a config's plugin)
     * is defined as it is.
     */
    static synchronized void start(HostClassLoader loader) {
        if (starting) {
            return;
        }
        starting = true;
        HostMixinService.loader = loader;
        MixinBootstrap.init();
        initMixinExtras();
        MixinEnvironment.getDefaultEnvironment().setSide(
                FMLEnvironment.dist.isClient() ? MixinEnvironment.Side.CLIENT : MixinEnvironment.Side.SERVER);
        for (String config : modConfigs(loader)) {
            Mixins.addConfiguration(config);
            CONFIGS.add(config);
        }
        gotoPhase(MixinEnvironment.Phase.INIT);
        gotoPhase(MixinEnvironment.Phase.DEFAULT);
    }

    /** The class with the mixins that target it applied; as it is before Mixin has started. */
    static byte[] transform(String name, byte[] bytes) {
        return HostMixinService.transformer == null ? bytes
                : HostMixinService.transformer.transformClassBytes(name, name, bytes);
    }

    private static void initMixinExtras() {
        Class<?> bootstrap;
        try {
            bootstrap = Class.forName(MIXINEXTRAS_BOOTSTRAP, true, HostMixins.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            // MixinExtras is not on the class path: no mod here can use it.
            return;
        }
        try {
            bootstrap.getMethod("init").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot initialise MixinExtras", e);
        }
    }

    /**
     * The configs named by {@code [[mixins]] config = "..."} in every META-INF/mods.toml (or neoforge.mods.toml) the
     * loader sees.
     */
    private static Set<String> modConfigs(ClassLoader loader) {
        Set<String> configs = new LinkedHashSet<>();
        try {
            for (String name : ModDiscoverer.TOML_NAMES) {
                Enumeration<URL> tomls = loader.getResources(name);
                while (tomls.hasMoreElements()) {
                    String text;
                    try (InputStream in = tomls.nextElement().openStream()) {
                        text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                    }
                    if (Toml.parse(text).get("mixins") instanceof List<?> entries) {
                        for (Object entry : entries) {
                            if (entry instanceof Map<?, ?> table && table.get("config") instanceof String config) {
                                configs.add(config);
                            }
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read the mods on the class path", e);
        }
        return configs;
    }

    /** Moves the environment to a phase, as a launcher does once its mixin configs are in. */
    private static void gotoPhase(MixinEnvironment.Phase phase) {
        try {
            Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
            gotoPhase.setAccessible(true);
            gotoPhase.invoke(null, phase);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException runtime) {
                throw runtime;
            }
            if (e.getCause() instanceof Error error) {
                throw error;
            }
            throw new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot move the Mixin environment to " + phase, e);
        }
    }
}
