/*
 * Runs test bodies by reflection inside a URLClassLoader over the test class path, so the host and
 * the mods load there rather than in the loader that runs the tests. The public run caches one
 * loader per package group, while runAlone builds a fresh loader each time. The private run swaps
 * the thread's context loader for the call and unwraps the body's exception. startWorld and
 * stopWorld serve bodies already running on the host. loader() wraps the jars in the host's own
 * loader class when the JVM was started with it.
 */
package com.ixnovik.cities;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import net.minecraftforge.host.Host;
import net.minecraftforge.host.HostServer;
import net.minecraftforge.host.mixin.HostClassLoader;

/**
 * Runs test bodies on the host against the part as it ships, its jar (the build puts the jar on the test class path
 * in place of the class folder: the mod loader reads a mod's owning file, and the biome contract hashes the jar that
 * provides b7_biomes). A test method hands its body, a static method of the same test class, to {@link #run}; the
 * body runs in a class loader over the test class path where the host and the mods load once per mod of the part
 * (the tests of b7_cities, b7_settlements, b7_roads and b7_biomes each get their own, so one mod's tests don't see
 * the state another's left). When the test JVM runs with the host's class loader (every test JVM of the build), that
 * loader is the host's own, so the mods' mixins apply there too.
 */
public final class OnHost {
    /**
     * Maps a package group to its loader. It is touched only under synchronized (LOADERS), and
     * entries are never removed, so later bodies of a group see the state that earlier ones left.
     */
    private static final Map<String, ClassLoader> LOADERS = new HashMap<>();

    private OnHost() {
    }

    /** Whether the test JVM runs with the host's class loader, so the pack's loaders apply the mods' mixins. */
    public static boolean mixinsRequested() {
        return ClassLoader.getSystemClassLoader() instanceof HostClassLoader;
    }

    /** Runs the static method {@code name} of {@code type} (no parameters) in the loader of its mod's tests. */
    public static void run(Class<?> type, String name) {
        ClassLoader pack;
        synchronized (LOADERS) {
            // computeIfAbsent under the lock means that two first calls for the same group share
            // one loader rather than building two.
            pack = LOADERS.computeIfAbsent(group(type), ignored -> loader());
        }
        run(type, name, pack);
    }

    /**
     * As {@link #run}, in a loader of its own: for a body that leaves a server behind which did not start to the end
     * (the mods of that loader stay bound to it), so no other test shares that state.
     */
    public static void runAlone(Class<?> type, String name) {
        // A new loader on every call, never cached, so nothing it loads is reused by another body.
        run(type, name, loader());
    }

    private static void run(Class<?> type, String name, ClassLoader pack) {
        // The context loader points at the pack for the call and is restored in finally, even if
        // the body throws.
        ClassLoader previous = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(pack);
        try {
            // The test class is loaded again by name in the pack and initialized, so the body runs
            // against the pack's copies of every class. The method must be static and take no
            // parameters, because invoke(null) passes no instance and no arguments.
            Method method = Class.forName(type.getName(), true, pack).getDeclaredMethod(name);
            method.setAccessible(true);
            method.invoke(null);
        } catch (InvocationTargetException e) {
            // Unchecked exceptions and errors from the body, failed assertions included, are
            // rethrown unchanged; only checked ones are wrapped in IllegalStateException.
            if (e.getCause() instanceof RuntimeException runtime) {
                throw runtime;
            }
            if (e.getCause() instanceof Error error) {
                throw error;
            }
            throw new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            // Reached when the class or the method cannot be found or accessed, for example when
            // the body's name is misspelled.
            throw new IllegalStateException("Cannot run " + type.getName() + "." + name + " on the host", e);
        } finally {
            Thread.currentThread().setContextClassLoader(previous);
        }
    }

    /**
     * Starts the host on the world folder {@code dir}/world, with {@code dir} as the game folder; called from a body
     * that runs on the host. A start that returns no server fails with what the host printed to {@code log}.
     */
    public static HostServer startWorld(Path dir, PrintStream out, ByteArrayOutputStream log) throws IOException {
        // The game folder property is set before Host.start, which is also handed dir itself.
        System.setProperty("fml.gameDir", dir.toString());
        HostServer server = Host.start(dir, dir.resolve("world"), out);
        // Host.start may return null; the error message then includes log, which holds what the
        // host printed as long as out writes into log.
        if (server == null) {
            throw new IllegalStateException("the host did not start:\n" + log);
        }
        return server;
    }

    /** Stops a server that {@link #startWorld} started, if there is one. */
    public static void stopWorld(HostServer server, PrintStream out) {
        if (server != null) {
            Host.console(server, "stop", out);
        }
    }

    /** The mod a test belongs to: the first three parts of its package (com.ixnovik.cities, de.quavero.dtc ...). */
    private static String group(Class<?> type) {
        // For example, com.ixnovik.cities.city.model gives com.ixnovik.cities; a package of fewer
        // than three parts is used whole.
        String[] parts = type.getPackageName().split("\\.");
        return String.join(".", java.util.Arrays.copyOf(parts, Math.min(3, parts.length)));
    }

    private static ClassLoader loader() {
        // surefire.test.class.path is used when it is set, and the JVM's own java.class.path
        // otherwise.
        String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        String[] entries = classPath.split(File.pathSeparator);
        URL[] urls = new URL[entries.length];
        try {
            for (int i = 0; i < entries.length; i++) {
                urls[i] = Path.of(entries[i]).toUri().toURL();
            }
        } catch (MalformedURLException e) {
            throw new UncheckedIOException(e);
        }
        // The parent is the platform loader, not the application loader, so every class on the
        // test class path, the test classes and the test framework included, is defined again in
        // this loader.
        ClassLoader jars = new URLClassLoader(urls, ClassLoader.getPlatformClassLoader());
        // When the JVM does not run with the host's loader, the plain URL loader is returned and
        // the mods' mixins are not applied.
        if (!mixinsRequested()) {
            return jars;
        }
        // The host's loader class as the jars define it: the host's Mixin start, loaded there, only applies the
        // mixins to classes of a loader of its own HostClassLoader class.
        try {
            // HostClassLoader is loaded from the jars rather than from this class's loader, and is
            // built with the jars as its parent. That makes it the copy of the class that the
            // host's Mixin start, also loaded from the jars, applies the mixins for.
            return (ClassLoader) jars.loadClass(HostClassLoader.class.getName()).getConstructor(ClassLoader.class)
                    .newInstance(jars);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot make the host's class loader over the test class path", e);
        }
    }
}
