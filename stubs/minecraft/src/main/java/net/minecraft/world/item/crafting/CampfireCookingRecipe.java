// Stand-in for net.minecraft.world.item.crafting.CampfireCookingRecipe (outside code that cannot be had here); members as the stand-in's campfire calls them.
package net.minecraft.world.item.crafting;

import com.google.gson.JsonObject;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** Cooking on a campfire: one item the ingredient accepts becomes the result once its cooking time has passed. */
public class CampfireCookingRecipe implements Recipe<Container> {
    /** The cooking time of a campfire recipe that names none. */
    private static final int DEFAULT_COOKING_TIME = 100;

    private final Ingredient ingredient;
    private final ItemStack result;
    private final int cookingTime;

    public CampfireCookingRecipe(Ingredient ingredient, ItemStack result, int cookingTime) {
        this.ingredient = ingredient;
        this.result = result;
        this.cookingTime = cookingTime;
    }

    /** The game's JSON form: "ingredient", "result" (an item id) and "cookingtime" in ticks. */
    static CampfireCookingRecipe fromJson(JsonObject json) {
        // Takes the result only as an item id string, and ignores experience and group. The game
        // also accepts a result object with item and count, and reads experience and group.
        ResourceLocation item = new ResourceLocation(json.get("result").getAsString());
        if (!BuiltInRegistries.ITEM.containsKey(item)) {
            throw new IllegalStateException("Item: " + item + " does not exist");
        }
        return new CampfireCookingRecipe(Ingredient.m_43917_(json.get("ingredient")),
                new ItemStack(BuiltInRegistries.ITEM.get(item)),
                json.has("cookingtime") ? json.get("cookingtime").getAsInt() : DEFAULT_COOKING_TIME);
    }

    /** The first slot holds what the ingredient accepts. */
    @Override
    public boolean matches(Container container, Level level) {
        return ingredient.test(container.m_8020_(0));
    }

    @Override
    public ItemStack assemble(Container container, RegistryAccess registryAccess) {
        return result.m_41777_();
    }

    public int getCookingTime() {
        return cookingTime;
    }

    @Override
    public RecipeType<?> getType() {
        return RecipeType.CAMPFIRE_COOKING;
    }
}
