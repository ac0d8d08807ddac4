// Part of the stand-in for the host's start (Forge's biome modifiers: data/<ns>/forge/biome_modifier/<id>.json).
package net.minecraftforge.host;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;
import java.io.PrintStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.RegistryCodecs;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeGenerationSettings;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.carver.ConfiguredWorldCarver;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;

/**
 * Runs the biome modifiers of the data packs before the server starts, as Forge does: each {@code forge:add_features}
 * modifier ({@code biomes}: an id, a list, a "#tag" or {@code {"type": "forge:any"}}; {@code features}: placed
 * features the same way; {@code step}: a decoration step) appends its features to that step of every biome it names.
 * A modifier of another type or one that does not read is logged and left out.
 */
public final class BiomeModifiers {
    private static final String FOLDER = "forge/biome_modifier";

    private BiomeModifiers() {
    }

    public static void apply(ResourceManager resources, RegistryAccess registries, PrintStream out) {
        Registry<Biome> biomes = registries.registryOrThrow(Registries.BIOME);
        RegistryOps<JsonElement> ops = RegistryOps.create(JsonOps.INSTANCE, registries);
        Map<Biome, Map<GenerationStep.Decoration, List<Holder<PlacedFeature>>>> added = new LinkedHashMap<>();
        for (Map.Entry<ResourceLocation, Resource> file
                : resources.m_214159_(FOLDER, id -> id.m_135815_().endsWith(".json")).entrySet()) {
            try (Reader reader = file.getValue().m_215508_()) {
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                String type = json.get("type").getAsString();
                if (!"forge:add_features".equals(type)) {
                    out.println("[host] biome modifier " + file.getKey() + " of type " + type + " left out");
                    continue;
                }
                JsonElement biomesJson = json.get("biomes");
                // Of Forge's holder-set types only forge:any is read here; an object of another
                // type that Forge accepts, such as forge:or or forge:not, fails the list codec, so
                // the modifier is logged and left out.
                List<Holder<Biome>> targets = biomesJson.isJsonObject()
                        && "forge:any".equals(biomesJson.getAsJsonObject().get("type").getAsString())
                        ? List.copyOf(biomes.holders().toList())
                        : RegistryCodecs.homogeneousList(Registries.BIOME).parse(ops, biomesJson)
                                .getOrThrow(false, message -> { }).m_203614_().toList();
                HolderSet<PlacedFeature> features = RegistryCodecs.homogeneousList(Registries.PLACED_FEATURE)
                        .parse(ops, json.get("features")).getOrThrow(false, message -> { });
                // Reads the step name in any case: underground_ores and UNDERGROUND_ORES both give
                // UNDERGROUND_ORES. Forge's codec takes only the lowercase serialized name.
                GenerationStep.Decoration step =
                        GenerationStep.Decoration.valueOf(json.get("step").getAsString().toUpperCase(Locale.ROOT));
                for (Holder<Biome> biome : targets) {
                    List<Holder<PlacedFeature>> list = added.computeIfAbsent(biome.m_203334_(),
                            b -> new EnumMap<>(GenerationStep.Decoration.class)).computeIfAbsent(step, s -> new ArrayList<>());
                    for (Holder<PlacedFeature> feature : features) {
                        list.add(feature);
                    }
                }
            } catch (Exception e) {
                out.println("[host] biome modifier " + file.getKey() + " left out: " + e);
            }
        }
        for (Map.Entry<Biome, Map<GenerationStep.Decoration, List<Holder<PlacedFeature>>>> entry : added.entrySet()) {
            BiomeGenerationSettings settings = entry.getKey().m_47536_();
            List<HolderSet<PlacedFeature>> steps = new ArrayList<>(settings.m_47818_());
            for (Map.Entry<GenerationStep.Decoration, List<Holder<PlacedFeature>>> step : entry.getValue().entrySet()) {
                int index = step.getKey().ordinal();
                while (steps.size() <= index) {
                    steps.add(HolderSet.m_205800_(List.of()));
                }
                List<Holder<PlacedFeature>> features = new ArrayList<>(steps.get(index).m_203614_().toList());
                features.addAll(step.getValue());
                steps.set(index, HolderSet.m_205800_(features));
            }
            Map<GenerationStep.Carving, HolderSet<ConfiguredWorldCarver<?>>> carvers =
                    new EnumMap<>(GenerationStep.Carving.class);
            for (GenerationStep.Carving carving : GenerationStep.Carving.values()) {
                List<Holder<ConfiguredWorldCarver<?>>> list = new ArrayList<>();
                settings.m_204187_(carving).forEach(list::add);
                carvers.put(carving, HolderSet.m_205800_(list));
            }
            entry.getKey().setModifiedGenerationSettings(new BiomeGenerationSettings(carvers, steps));
        }
    }
}
