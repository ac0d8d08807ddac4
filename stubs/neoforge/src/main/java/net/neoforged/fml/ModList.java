// Stand-in for net.neoforged.fml.ModList (outside code that cannot be had here); members as the pack calls them.
package net.neoforged.fml;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The loaded mods: the [[mods]] entries of every mods.toml on the class path, plus minecraft and neoforge. */
public class ModList {
    private static final Pattern ENTRY = Pattern.compile("^\\s*(modId|version)\\s*=\\s*[\"']([^\"']*)[\"']");
    private static volatile ModList instance;

    private final Map<String, ModContainer> containers = new LinkedHashMap<>();

    private ModList() {
        // These versions are fixed in this stub, while NeoForge takes them from the running game
        // and loader.
        containers.put("minecraft", new ModContainer("minecraft", "1.20.1"));
        containers.put("neoforge", new ModContainer("neoforge", "20.1"));
    }

    public static ModList get() {
        ModList list = instance;
        if (list == null) {
            synchronized (ModList.class) {
                list = instance;
                if (list == null) {
                    list = new ModList();
                    ClassLoader loader = Thread.currentThread().getContextClassLoader();
                    list.discover(loader != null ? loader : ModList.class.getClassLoader());
                    instance = list;
                }
            }
        }
        return list;
    }

    /** Reads the modId and version of each [[mods]] entry. */
    private void discover(ClassLoader loader) {
        for (String name : List.of("META-INF/mods.toml", "META-INF/neoforge.mods.toml")) {
            try {
                Enumeration<URL> urls = loader.getResources(name);
                while (urls.hasMoreElements()) {
                    read(urls.nextElement());
                }
            } catch (IOException e) {
                throw new IllegalStateException("Cannot read the mods on the class path", e);
            }
        }
    }

    private void read(URL url) throws IOException {
        List<String[]> mods = new ArrayList<>();
        String[] current = null;
        try (BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream(), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                String trimmed = line.trim();
                if (trimmed.startsWith("[")) {
                    current = trimmed.equals("[[mods]]") ? new String[] {null, "0.0NONE"} : null;
                    if (current != null) {
                        mods.add(current);
                    }
                    continue;
                }
                Matcher m = ENTRY.matcher(line);
                if (current != null && m.find()) {
                    // Values are kept exactly as written in this stub: a ${file.jarVersion}
                    // placeholder stays literal, while NeoForge fills it in from the jar's
                    // manifest, and unquoted or multi-line values are not read.
                    current[m.group(1).equals("modId") ? 0 : 1] = m.group(2);
                }
            }
        }
        for (String[] mod : mods) {
            if (mod[0] != null) {
                containers.putIfAbsent(mod[0], new ModContainer(mod[0], mod[1]));
            }
        }
    }

    /** The container of a mod, made when the mod list does not know it yet. */
    public synchronized ModContainer containerFor(String modId, String version) {
        return containers.computeIfAbsent(modId, id -> new ModContainer(id, version));
    }

    public boolean isLoaded(String modId) {
        return containers.containsKey(modId);
    }

    public Optional<? extends ModContainer> getModContainerById(String modId) {
        return Optional.ofNullable(containers.get(modId));
    }

}
