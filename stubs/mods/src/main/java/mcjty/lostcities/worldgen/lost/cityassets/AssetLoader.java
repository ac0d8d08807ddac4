// Part of the Lost Cities stand-in (outside code that cannot be had here): loads the assets from the data packs.
package mcjty.lostcities.worldgen.lost.cityassets;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;

import java.io.Reader;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;

import mcjty.lostcities.worldgen.lost.regassets.BuildingPartRE;
import mcjty.lostcities.worldgen.lost.regassets.BuildingRE;
import mcjty.lostcities.worldgen.lost.regassets.CityStyleRE;
import mcjty.lostcities.worldgen.lost.regassets.JsonAssetRE;
import mcjty.lostcities.worldgen.lost.regassets.MultiBuildingRE;
import mcjty.lostcities.worldgen.lost.regassets.PaletteRE;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;

/**
 * Reads {@code data/<namespace>/lostcities/<kind>/<name>.json} of every data pack on each reload
 * and replaces the asset registries with what it found. A file that does not decode is skipped.
 */
public final class AssetLoader extends SimplePreparableReloadListener<Map<String, Map<ResourceLocation, JsonAssetRE>>> {
    private static final String ROOT = "lostcities/";

    @Override
    protected Map<String, Map<ResourceLocation, JsonAssetRE>> m_5944_(ResourceManager manager, ProfilerFiller profiler) {
        Map<String, Map<ResourceLocation, JsonAssetRE>> result = new HashMap<>();
        read(manager, "citystyles", CityStyleRE.CODEC, result);
        read(manager, "buildings", BuildingRE.CODEC, result);
        read(manager, "multibuildings", MultiBuildingRE.CODEC, result);
        read(manager, "parts", BuildingPartRE.CODEC, result);
        read(manager, "palettes", PaletteRE.CODEC, result);
        return result;
    }

    private static <T extends JsonAssetRE> void read(ResourceManager manager, String kind, Codec<T> codec,
                                                    Map<String, Map<ResourceLocation, JsonAssetRE>> result) {
        Map<ResourceLocation, JsonAssetRE> found = new HashMap<>();
        String folder = ROOT + kind;
        for (Map.Entry<ResourceLocation, Resource> file : manager.m_214159_(folder, id -> id.m_135815_().endsWith(".json")).entrySet()) {
            String path = file.getKey().m_135815_();
            String name = path.substring(folder.length() + 1, path.length() - ".json".length());
            ResourceLocation id = new ResourceLocation(file.getKey().m_135827_(), name);
            try (Reader reader = file.getValue().m_215508_()) {
                JsonElement json = JsonParser.parseReader(reader);
                T asset = codec.parse(JsonOps.INSTANCE, json).result().orElse(null);
                if (asset == null) continue;
                asset.setRegistryName(id);
                found.put(id, asset);
            } catch (Exception unreadable) {
                // An unreadable or malformed file is left out.
            }
        }
        result.put(kind, found);
    }

    @Override
    protected void m_5787_(Map<String, Map<ResourceLocation, JsonAssetRE>> prepared, ResourceManager manager,
                           ProfilerFiller profiler) {
        AssetRegistries.reset();
        load(prepared, "citystyles", (id, raw) -> AssetRegistries.CITYSTYLES.load(id, (CityStyleRE) raw));
        load(prepared, "buildings", (id, raw) -> AssetRegistries.BUILDINGS.load(id, (BuildingRE) raw));
        load(prepared, "multibuildings", (id, raw) -> AssetRegistries.MULTI_BUILDINGS.load(id, (MultiBuildingRE) raw));
        load(prepared, "parts", (id, raw) -> AssetRegistries.PARTS.load(id, (BuildingPartRE) raw));
        load(prepared, "palettes", (id, raw) -> AssetRegistries.PALETTES.load(id, (PaletteRE) raw));
    }

    private static void load(Map<String, Map<ResourceLocation, JsonAssetRE>> prepared, String kind,
                             BiConsumer<ResourceLocation, JsonAssetRE> loader) {
        prepared.getOrDefault(kind, Map.of()).forEach(loader);
    }
}
