package de.quavero.dtc.biomes;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;
import net.minecraftforge.host.mixin.HostClassLoader;

/**
 * Runs a test body against the part as it ships, one jar: b7_cities' biome contract hashes the jar that provides
 * b7_biomes, so the part's class folder of a Maven test run is packed into a jar and the body (a static method of
 * the test class) runs in a class loader over that jar and the rest of the test class path, where the host and the
 * mods load once. (As com.ixnovik.cities.OnHost and de.quavero.settlements.runtime.Pack, package-private to those
 * tests.)
 */
final class OnHost {
    private static ClassLoader loader;
    private static List<URL> urls;

    private OnHost() {
    }

    /** Whether the JVM runs with the host's class loader, through which the mixins apply. */
    static boolean mixinsRequested() {
        return ClassLoader.getSystemClassLoader() instanceof HostClassLoader;
    }

    /** Runs the static method {@code name} of {@code type} (no parameters) in the pack's loader. */
    static void run(Class<?> type, String name) {
        run(type, name, loader());
    }

    /**
     * As {@link #run}, in a loader of its own: for a body whose server does not start to the end (the mods of that
     * loader stay bound to it), so no other test shares that state.
     */
    static void runAlone(Class<?> type, String name) {
        loader();
        run(type, name, packLoader());
    }

    private static void run(Class<?> type, String name, ClassLoader pack) {
        ClassLoader previous = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(pack);
        try {
            Method method = Class.forName(type.getName(), true, pack).getDeclaredMethod(name);
            method.setAccessible(true);
            method.invoke(null);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException runtime) {
                throw runtime;
            }
            if (e.getCause() instanceof Error error) {
                throw error;
            }
            throw new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot run " + type.getName() + "." + name + " on the host", e);
        } finally {
            Thread.currentThread().setContextClassLoader(previous);
        }
    }

    private static synchronized ClassLoader loader() {
        if (loader == null) {
            String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
            urls = new ArrayList<>();
            try {
                for (String entry : classPath.split(java.io.File.pathSeparator)) {
                    Path path = Path.of(entry);
                    if (Files.isRegularFile(path.resolve("de/quavero/dtc/biomes/DtcBiomes.class"))) {
                        path = jar(path);
                    }
                    urls.add(path.toUri().toURL());
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            loader = packLoader();
        }
        return loader;
    }

    /** A loader over the jars; with the host's class loader as the system loader (the build's runs), mixins apply. */
    private static ClassLoader packLoader() {
        ClassLoader jars = new URLClassLoader(urls.toArray(URL[]::new), ClassLoader.getPlatformClassLoader());
        return mixinsRequested() ? new HostClassLoader(jars) : jars;
    }

    /** The class folder packed into a jar, as the build ships it. */
    private static Path jar(Path classes) throws IOException {
        Path jar = Files.createTempFile("b7-001-de", ".jar");
        jar.toFile().deleteOnExit();
        try (OutputStream file = Files.newOutputStream(jar);
             JarOutputStream out = new JarOutputStream(file);
             Stream<Path> files = Files.walk(classes)) {
            for (Path path : files.filter(Files::isRegularFile).sorted().toList()) {
                out.putNextEntry(new JarEntry(classes.relativize(path).toString().replace('\\', '/')));
                Files.copy(path, out);
                out.closeEntry();
            }
        }
        return jar;
    }
}
