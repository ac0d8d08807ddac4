package de.quavero.settlements.runtime;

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
 * Runs test bodies against the part as it ships, one jar: the mods find their own files through the jar that holds
 * them (b7_biomes accepts only a regular file as its provider), so the part's class folder of a test run is packed
 * into a jar and each body runs in a class loader over that jar and the rest of the test class path. When the test
 * JVM runs with the host's class loader (mixins requested), that loader is the host's own over the jar, so the mods'
 * mixins apply there too. The host, the mods and the test classes are loaded once per JVM in that loader.
 */
final class Pack {
    private static ClassLoader loader;

    private Pack() {
    }

    /** Whether the test JVM runs with the host's class loader, so the pack's loader applies the mods' mixins. */
    static boolean mixinsRequested() {
        return ClassLoader.getSystemClassLoader() instanceof HostClassLoader;
    }

    /** Runs the static method {@code name} of {@code type} (no parameters) in the pack's loader. */
    static void run(Class<?> type, String name) {
        ClassLoader previous = Thread.currentThread().getContextClassLoader();
        ClassLoader pack = loader();
        Thread.currentThread().setContextClassLoader(pack);
        try {
            Method method = Class.forName(type.getName(), true, pack).getDeclaredMethod(name);
            method.setAccessible(true);
            method.invoke(null);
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
            throw new IllegalStateException("Cannot run " + type.getName() + "." + name + " in the pack", e);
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
                    if (Files.isRegularFile(path.resolve("META-INF/mods.toml"))
                            && Files.isRegularFile(path.resolve("de/quavero/settlements/runtime/DtcSettlements.class"))) {
                        path = jar(path);
                    }
                    urls.add(path.toUri().toURL());
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            ClassLoader jars = new URLClassLoader(urls.toArray(URL[]::new), ClassLoader.getPlatformClassLoader());
            loader = mixinsRequested() ? new HostClassLoader(jars) : jars;
        }
        return loader;
    }

    /** The class folder packed into a jar, as the build ships it. */
    private static Path jar(Path classes) throws IOException {
        Path jar = Files.createTempFile("b7-001-de-settlements", ".jar");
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
