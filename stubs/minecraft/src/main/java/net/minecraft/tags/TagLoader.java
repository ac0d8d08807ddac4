// Stand-in for net.minecraft.tags.TagLoader (outside code that cannot be had here): reads tag files from resources and resolves them into sets of values.
package net.minecraft.tags;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import net.minecraft.resources.FileToIdConverter;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import org.slf4j.Logger;

/**
 * The game's TagLoader also has loadAndBuild, which runs the load step and then the build step in
 * one call; this stub offers only the two separate steps (m_144495_, then m_203898_), so callers
 * have to chain them.
 */
public class TagLoader<T> {
    private static final Logger LOGGER = LogUtils.getLogger();

    private final Function<ResourceLocation, Optional<? extends T>> idToValue;
    private final String directory;

    public TagLoader(Function<ResourceLocation, Optional<? extends T>> idToValue, String directory) {
        this.idToValue = idToValue;
        this.directory = directory;
    }

    /**
     * The entries of every tag file, per tag id, in pack order; a file with "replace": true drops
     * the entries of the packs before it.
     */
    public Map<ResourceLocation, List<EntryWithSource>> m_144495_(ResourceManager manager) {
        FileToIdConverter converter = FileToIdConverter.m_246568_(directory);
        Map<ResourceLocation, List<EntryWithSource>> result = new LinkedHashMap<>();
        for (Map.Entry<ResourceLocation, List<Resource>> file : converter.m_246760_(manager).entrySet()) {
            ResourceLocation tagId = converter.m_245273_(file.getKey());
            for (Resource resource : file.getValue()) {
                try (Reader reader = resource.m_215508_()) {
                    JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                    List<EntryWithSource> entries = result.computeIfAbsent(tagId, k -> new ArrayList<>());
                    if (json.has("replace") && json.get("replace").getAsBoolean()) entries.clear();
                    String source = resource.m_215506_();
                    for (JsonElement value : json.getAsJsonArray("values")) entries.add(new EntryWithSource(Entry.read(value), source));
                } catch (Exception e) {
                    LOGGER.error("Couldn't read tag list {} from {} in data pack {}", tagId, file.getKey(), resource.m_215506_(), e);
                }
            }
        }
        return result;
    }

    /** Resolves every tag; a tag with a missing required entry or a cycle is left out. */
    public Map<ResourceLocation, Collection<T>> m_203898_(Map<ResourceLocation, List<EntryWithSource>> entries) {
        Map<ResourceLocation, Collection<T>> built = new HashMap<>();
        for (ResourceLocation id : entries.keySet()) build(id, entries, built, new HashSet<>());
        Map<ResourceLocation, Collection<T>> result = new LinkedHashMap<>();
        for (ResourceLocation id : entries.keySet()) {
            Collection<T> values = built.get(id);
            if (values != null) result.put(id, values);
        }
        return result;
    }

    private Collection<T> build(ResourceLocation id, Map<ResourceLocation, List<EntryWithSource>> entries,
                                Map<ResourceLocation, Collection<T>> built, Set<ResourceLocation> visiting) {
        if (built.containsKey(id)) return built.get(id);
        if (!visiting.add(id)) {
            LOGGER.error("Tag {} refers to itself", id);
            return null;
        }
        List<EntryWithSource> list = entries.get(id);
        Set<T> values = new LinkedHashSet<>();
        List<String> missing = new ArrayList<>();
        for (EntryWithSource entry : list == null ? List.<EntryWithSource>of() : list) {
            Entry e = entry.entry();
            if (e.tag()) {
                Collection<T> nested = entries.containsKey(e.id()) ? build(e.id(), entries, built, visiting) : null;
                if (nested != null) values.addAll(nested);
                else if (e.required()) missing.add("#" + e.id());
            } else {
                Optional<? extends T> value = idToValue.apply(e.id());
                if (value.isPresent()) values.add(value.get());
                else if (e.required()) missing.add(e.id().toString());
            }
        }
        visiting.remove(id);
        if (!missing.isEmpty()) {
            LOGGER.error("Couldn't load tag {} as it is missing following references: {}", id, missing);
            built.put(id, null);
            return null;
        }
        built.put(id, values);
        return values;
    }

    /** One value of a tag file: an id, or "#" and a tag id; optional entries may be missing. */
    public record Entry(ResourceLocation id, boolean tag, boolean required) {
        static Entry read(JsonElement json) {
            String text;
            boolean required = true;
            if (json.isJsonObject()) {
                text = json.getAsJsonObject().get("id").getAsString();
                if (json.getAsJsonObject().has("required")) required = json.getAsJsonObject().get("required").getAsBoolean();
            } else {
                text = json.getAsString();
            }
            boolean tag = text.startsWith("#");
            return new Entry(new ResourceLocation(tag ? text.substring(1) : text), tag, required);
        }
    }

    /** An entry and the pack it came from. */
    public record EntryWithSource(Entry entry, String source) {
    }
}
