// Stand-in for net.minecraft.world.item.crafting.RecipeManager (outside code that cannot be had here); members as the stand-in's campfire calls them.
package net.minecraft.world.item.crafting;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.Container;
import net.minecraft.world.level.Level;

/**
 * The recipes of the loaded data packs (data/NS/recipes/PATH.json), read on each data reload. Of the game's recipe
 * types the campfire's is read; recipes of other types are left out.
 */
public class RecipeManager extends SimplePreparableReloadListener<Map<ResourceLocation, Recipe<?>>> {
    private static final String FOLDER = "recipes";
    /** How each recipe type that is read is made from its JSON, by the file's "type". */
    private static final Map<String, Function<JsonObject, Recipe<?>>> SERIALIZERS =
            Map.of("minecraft:campfire_cooking", CampfireCookingRecipe::fromJson);
    private Map<ResourceLocation, Recipe<?>> recipes = Map.of();

    /** The first recipe of the type that matches the container. */
    @SuppressWarnings("unchecked")
    public <C extends Container, T extends Recipe<C>> Optional<T> getRecipeFor(RecipeType<T> type, C container,
            Level level) {
        return recipes.values().stream().filter(recipe -> recipe.getType() == type).map(recipe -> (T) recipe)
                .filter(recipe -> recipe.matches(container, level)).findFirst();
    }

    @Override
    protected Map<ResourceLocation, Recipe<?>> m_5944_(ResourceManager manager, ProfilerFiller profiler) {
        Map<ResourceLocation, Recipe<?>> read = new HashMap<>();
        for (Map.Entry<ResourceLocation, Resource> e : manager.m_214159_(FOLDER, id -> id.m_135815_().endsWith(".json")).entrySet()) {
            String path = e.getKey().m_135815_();
            ResourceLocation id = new ResourceLocation(e.getKey().m_135827_(),
                    path.substring(FOLDER.length() + 1, path.length() - ".json".length()));
            try (Reader reader = e.getValue().m_215508_()) {
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                Function<JsonObject, Recipe<?>> serializer = SERIALIZERS.get(json.get("type").getAsString());
                // Skips files of other types without a word. The game reads every registered
                // recipe type and logs any file whose type is unknown.
                if (serializer != null) {
                    read.put(id, serializer.apply(json));
                }
            } catch (Exception ex) {
                // One bad file fails the whole reload here. The game logs the error and skips only
                // that recipe.
                throw new IllegalStateException("Couldn't parse recipe " + id + ": " + ex.getMessage(), ex);
            }
        }
        return read;
    }

    @Override
    protected void m_5787_(Map<ResourceLocation, Recipe<?>> prepared, ResourceManager manager, ProfilerFiller profiler) {
        recipes = Map.copyOf(prepared);
    }
}
