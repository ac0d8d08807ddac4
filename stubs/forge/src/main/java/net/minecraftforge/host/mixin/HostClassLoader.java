// Part of the stand-in host (Forge's launcher): the class loader of the game and the mods, which applies their Mixins.
package net.minecraftforge.host.mixin;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.CodeSigner;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Loads the game, the stand-ins, the mods and whatever else is not a library of the start itself (the JDK, Mixin,
 * ASM and the served libraries, which come from the parent): it reads each class file from the parent's class path
 * and defines the class itself, after the Mixin transformer has applied the mods' mixins to it. The Mixin
 * environment starts ({@link HostMixins#start}) before the first class this loader defines.
 *
 * <p>The host's main makes one over its own loader; a JVM started with
 * {@code -Djava.system.class.loader=net.minecraftforge.host.mixin.HostClassLoader} (as a test run that calls
 * {@code Host.start}) has it as its system class loader.
 */
public class HostClassLoader extends ClassLoader {
    static {
        ClassLoader.registerAsParallelCapable();
    }

    /** Packages the parent loads: the JDK, the start's own libraries and the Mixin machinery shared by both loaders. */
    private static final String[] PARENT_FIRST = {"java.", "javax.", "jdk.", "sun.", "com.sun.", "org.spongepowered.",
            "org.objectweb.asm.", "com.llamalad7.mixinextras.", "net.minecraftforge.host.mixin.", "org.slf4j.",
            "org.apache.logging.", "com.google.gson.", "com.google.common.", "it.unimi.dsi.", "io.netty.", "org.joml.",
            "org.lwjgl.", "org.junit.", "org.opentest4j.", "org.apiguardian.", "org.apache.maven.", "net.jodah."};

    private final Map<String, ProtectionDomain> domains = new ConcurrentHashMap<>();

    public HostClassLoader(ClassLoader parent) {
        super("host", parent);
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        for (String prefix : PARENT_FIRST) {
            if (name.startsWith(prefix)) {
                return super.loadClass(name, resolve);
            }
        }
        synchronized (getClassLoadingLock(name)) {
            Class<?> loaded = findLoadedClass(name);
            if (loaded == null) {
                URL url = getParent().getResource(name.replace('.', '/') + ".class");
                if (url == null) {
                    return super.loadClass(name, resolve);
                }
                byte[] bytes = read(url, name);
                HostMixins.start(this);
                byte[] transformed = HostMixins.transform(name, bytes);
                loaded = defineClass(name, transformed, 0, transformed.length, domain(url, name));
            }
            if (resolve) {
                resolveClass(loaded);
            }
            return loaded;
        }
    }

    /** The class file of a class as the class path holds it (before any mixin), or null. */
    byte[] classBytes(String name) {
        URL url = getParent().getResource(name.replace('.', '/') + ".class");
        if (url == null) {
            return null;
        }
        try {
            return read(url, name);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    private static byte[] read(URL url, String name) throws ClassNotFoundException {
        try (InputStream in = url.openStream()) {
            return in.readAllBytes();
        } catch (IOException e) {
            throw new ClassNotFoundException(name, e);
        }
    }

    /** The protection domain of the jar or folder the class file is in (mods find their files through it). */
    private ProtectionDomain domain(URL url, String name) {
        String text = url.toString();
        String location;
        if (text.startsWith("jar:") && text.contains("!/")) {
            location = text.substring("jar:".length(), text.indexOf("!/"));
        } else {
            location = text.substring(0, text.length() - (name.replace('.', '/') + ".class").length());
        }
        return domains.computeIfAbsent(location, where -> {
            try {
                return new ProtectionDomain(new CodeSource(new URL(where), (CodeSigner[]) null), null, this, null);
            } catch (MalformedURLException e) {
                return new ProtectionDomain(null, null, this, null);
            }
        });
    }
}
