// Stand-in for net.minecraftforge.fml.loading.moddiscovery.ModDiscoverer (outside code that cannot be had here).
package net.minecraftforge.fml.loading.moddiscovery;

import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraftforge.fml.config.Toml;

/**
 * Finds the mods on a class path: every META-INF/mods.toml (or neoforge.mods.toml), plus the built-in minecraft and
 * forge entries.
 */
public final class ModDiscoverer {
    /** The Minecraft version this stand-in plays. */
    public static final String MC_VERSION = "1.20.1";
    /** The Forge version this stand-in plays. */
    public static final String FORGE_VERSION = "47.3.0";

    /** The mod metadata files a mod jar may carry: Forge's, and NeoForge's for mods made for that loader. */
    public static final List<String> TOML_NAMES = List.of("META-INF/mods.toml", "META-INF/neoforge.mods.toml");

    private static final Map<Path, FileSystem> OPENED = new HashMap<>();

    private ModDiscoverer() {
    }

    /**
     * Every mods.toml that the class loader can see counts as a mod here, unlike Forge, which
     * finds mod jars through its mod locators, for example in the mods folder.
     */
    public static List<ModFileInfo> discover(ClassLoader loader) {
        List<ModFileInfo> files = new ArrayList<>();
        files.add(new ModFileInfo(builtIn(net.minecraft.resources.ResourceLocation.class), "minecraft", MC_VERSION,
                "Minecraft"));
        files.add(new ModFileInfo(builtIn(ModDiscoverer.class), "forge", FORGE_VERSION, "Forge"));
        Set<String> seen = new LinkedHashSet<>();
        try {
            // Forge 1.20.1 reads only META-INF/mods.toml, while this list also takes
            // neoforge.mods.toml.
            for (String name : TOML_NAMES) {
                Enumeration<URL> urls = loader.getResources(name);
                while (urls.hasMoreElements()) {
                    URL url = urls.nextElement();
                    if (!seen.add(url.toString())) {
                        continue;
                    }
                    ModFile file = locate(url);
                    String text;
                    try (InputStream in = url.openStream()) {
                        text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                    }
                    files.add(new ModFileInfo(file, Toml.parse(text)));
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read the mods on the class path", e);
        }
        return files;
    }

    /** The jar or folder a class was loaded from, as a mod file. */
    private static ModFile builtIn(Class<?> type) {
        try {
            URL location = type.getProtectionDomain().getCodeSource().getLocation();
            Path path = Path.of(location.toURI());
            return new ModFile(path, rootOf(path));
        } catch (RuntimeException | URISyntaxException | IOException e) {
            Path here = Path.of("").toAbsolutePath();
            return new ModFile(here, here);
        }
    }

    private static ModFile locate(URL url) throws IOException {
        try {
            if ("jar".equals(url.getProtocol())) {
                JarURLConnection connection = (JarURLConnection) url.openConnection();
                Path jar = Path.of(connection.getJarFileURL().toURI());
                return new ModFile(jar, rootOf(jar));
            }
            Path toml = Path.of(url.toURI());
            Path root = toml.getParent().getParent();
            return new ModFile(root, root);
        } catch (URISyntaxException e) {
            throw new IOException(e);
        }
    }

    private static Path rootOf(Path path) throws IOException {
        if (!path.toString().endsWith(".jar")) {
            return path;
        }
        synchronized (OPENED) {
            FileSystem fs = OPENED.get(path);
            if (fs == null || !fs.isOpen()) {
                fs = FileSystems.newFileSystem(path);
                OPENED.put(path, fs);
            }
            return fs.getPath("/");
        }
    }
}
