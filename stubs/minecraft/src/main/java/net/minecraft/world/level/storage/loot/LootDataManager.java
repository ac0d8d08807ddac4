// Stand-in for net.minecraft.world.level.storage.loot.LootDataManager (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.storage.loot;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.item.ItemStack;

/**
 * The loot tables of the loaded data packs (data/NS/loot_tables/PATH.json), read on each data reload. Pools with
 * item and empty entries, weight, quality and set_count are read; other functions and all conditions are left out.
 */
public class LootDataManager extends SimplePreparableReloadListener<Map<ResourceLocation, LootTable>> {
    private static final String FOLDER = "loot_tables";
    private Map<ResourceLocation, LootTable> tables = Map.of();

    /** getLootTable: the table with that id, or the empty table. */
    public LootTable m_278676_(ResourceLocation id) {
        return tables.getOrDefault(id, LootTable.EMPTY);
    }

    @Override
    protected Map<ResourceLocation, LootTable> m_5944_(ResourceManager manager, ProfilerFiller profiler) {
        Map<ResourceLocation, LootTable> read = new HashMap<>();
        for (Map.Entry<ResourceLocation, Resource> e : manager.m_214159_(FOLDER, id -> id.m_135815_().endsWith(".json")).entrySet()) {
            String path = e.getKey().m_135815_();
            ResourceLocation id = new ResourceLocation(e.getKey().m_135827_(),
                    path.substring(FOLDER.length() + 1, path.length() - ".json".length()));
            try (Reader reader = e.getValue().m_215508_()) {
                read.put(id, parse(JsonParser.parseReader(reader).getAsJsonObject()));
            } catch (Exception ex) {
                // One bad file fails the whole reload here; the game logs the file that couldn't
                // be parsed, skips it and loads the other tables.
                throw new IllegalStateException("Couldn't parse loot table " + id + ": " + ex.getMessage(), ex);
            }
        }
        return read;
    }

    @Override
    protected void m_5787_(Map<ResourceLocation, LootTable> prepared, ResourceManager manager, ProfilerFiller profiler) {
        tables = Map.copyOf(prepared);
    }

    static LootTable parse(JsonObject json) {
        List<LootTable.Pool> pools = new ArrayList<>();
        JsonArray poolArray = json.has("pools") ? json.getAsJsonArray("pools") : new JsonArray();
        for (JsonElement p : poolArray) {
            JsonObject pool = p.getAsJsonObject();
            int[] rolls = range(pool.get("rolls"), 1);
            List<LootTable.Entry> entries = new ArrayList<>();
            for (JsonElement en : pool.getAsJsonArray("entries")) {
                JsonObject entry = en.getAsJsonObject();
                String type = entry.has("type") ? entry.get("type").getAsString() : "minecraft:item";
                int weight = entry.has("weight") ? entry.get("weight").getAsInt() : 1;
                int quality = entry.has("quality") ? entry.get("quality").getAsInt() : 0;
                ItemStack stack = null;
                int[] count = {1, 1};
                // Any other entry type (tag, loot_table, alternatives and so on) becomes an entry
                // that yields nothing but still takes its weight in the pool's draw.
                if (type.equals("minecraft:item")) {
                    stack = new ItemStack(BuiltInRegistries.ITEM.get(new ResourceLocation(entry.get("name").getAsString())));
                    if (entry.has("functions")) {
                        for (JsonElement f : entry.getAsJsonArray("functions")) {
                            JsonObject function = f.getAsJsonObject();
                            if (function.get("function").getAsString().equals("minecraft:set_count")) {
                                count = range(function.get("count"), 1);
                            }
                        }
                    }
                }
                entries.add(new LootTable.Entry(stack, count[0], count[1], weight, quality));
            }
            pools.add(new LootTable.Pool(rolls[0], rolls[1], entries));
        }
        return new LootTable(pools);
    }

    /** A number, or a {min, max} uniform range. */
    private static int[] range(JsonElement value, int fallback) {
        if (value == null) return new int[] {fallback, fallback};
        if (value.isJsonPrimitive()) {
            int n = (int) value.getAsFloat();
            return new int[] {n, n};
        }
        // Only a uniform min/max object is read, with floats truncated toward zero; an object
        // without min or max, such as a binomial provider, fails here, while the game accepts
        // those number providers.
        JsonObject o = value.getAsJsonObject();
        return new int[] {(int) o.get("min").getAsFloat(), (int) o.get("max").getAsFloat()};
    }
}
