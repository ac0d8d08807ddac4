package com.ixnovik.cities;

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

/**
 * Runs test code against the pack as it ships: one jar holding the part's classes and resources. The mod loader
 * reads a mod's owning file (the biome contract hashes the jar that provides b7_biomes), so the part's class folder
 * of a Maven test run is packed into a jar, and the code under test runs in a class loader over that jar and the rest
 * of the test class path. A test method hands its body, a static method of the same test class, to {@link #run};
 * the body runs in that loader, where the host, the mods and the test class itself are loaded once per JVM.
 */
final class OnHost {
    private static ClassLoader loader;
    private static List<URL> urls;

    private OnHost() {
    }

    /** Runs the static method {@code name} of {@code type} (no parameters) in the pack's loader and returns its result. */
    static Object run(Class<?> type, String name) {
        return run(type, name, loader());
    }

    /**
     * As {@link #run}, in a loader of its own: for a body that leaves a server behind which did not start (the
     * mods of that loader stay bound to it), so no other test shares that state.
     */
    static Object runAlone(Class<?> type, String name) {
        loader();
        return run(type, name, new URLClassLoader(urls.toArray(URL[]::new), ClassLoader.getPlatformClassLoader()));
    }

    private static Object run(Class<?> type, String name, ClassLoader pack) {
        ClassLoader previous = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(pack);
        try {
            Method method = Class.forName(type.getName(), true, pack).getDeclaredMethod(name);
            method.setAccessible(true);
            return method.invoke(null);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException runtime) {
                throw runtime;
            }
            if (cause instanceof Error error) {
                throw error;
            }
            throw new IllegalStateException(cause);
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
                    if (Files.isRegularFile(path.resolve("com/ixnovik/cities/DtcCities.class"))) {
                        path = jar(path);
                    }
                    urls.add(path.toUri().toURL());
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            loader = new URLClassLoader(urls.toArray(URL[]::new), ClassLoader.getPlatformClassLoader());
        }
        return loader;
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
