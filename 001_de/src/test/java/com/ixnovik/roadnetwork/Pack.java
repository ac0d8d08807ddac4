package com.ixnovik.roadnetwork;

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
 * The part as it ships, for tests that start the host: Cities hashes the jar its biome provider comes from, so the
 * class folder of a Maven test run (which holds b7_roads too) is packed into one jar, and a test's body, a static
 * method of its test class, runs in a class loader over that jar and the rest of the test class path. The host and
 * the mods load once in that loader.
 */
public final class Pack {
    private static ClassLoader loader;

    private Pack() {
    }

    /** Runs the static method {@code name} of {@code type} (no parameters) in the part's loader. */
    public static void run(Class<?> type, String name) {
        run(type, name, loader());
    }

    /**
     * As {@link #run}, in a loader of its own: for a body whose server may stop during its start (the mods of that
     * loader stay bound to it), so no other test shares that state.
     */
    public static void runAlone(Class<?> type, String name) {
        URLClassLoader shared = (URLClassLoader) loader();
        run(type, name, new URLClassLoader(shared.getURLs(), ClassLoader.getPlatformClassLoader()));
    }

    private static void run(Class<?> type, String name, ClassLoader pack) {
        ClassLoader previous = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(pack);
        try {
            Method body = Class.forName(type.getName(), true, pack).getDeclaredMethod(name);
            body.setAccessible(true);
            body.invoke(null);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException runtime) {
                throw runtime;
            }
            if (e.getCause() instanceof Error error) {
                throw error;
            }
            throw new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot run " + type.getName() + "." + name + " in the part's loader", e);
        } finally {
            Thread.currentThread().setContextClassLoader(previous);
        }
    }

    private static synchronized ClassLoader loader() {
        if (loader == null) {
            String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
            List<URL> urls = new ArrayList<>();
            try {
                for (String entry : classPath.split(java.io.File.pathSeparator)) {
                    Path path = Path.of(entry);
                    if (Files.isRegularFile(path.resolve("com/ixnovik/roadnetwork/DtcRoadNetwork.class"))) {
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

    private static Path jar(Path classes) throws IOException {
        Path jar = Files.createTempFile("b7-roads-part", ".jar");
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
