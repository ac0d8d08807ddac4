// Stand-in for net.minecraft.world.item.crafting.RecipeType (outside code that cannot be had here); members as the stand-in's campfire calls them.
package net.minecraft.world.item.crafting;

/** The kind of a recipe, by which the recipe manager finds it; named by its id. */
public interface RecipeType<T extends Recipe<?>> {
    RecipeType<CampfireCookingRecipe> CAMPFIRE_COOKING = register("campfire_cooking");

    static <T extends Recipe<?>> RecipeType<T> register(String name) {
        // Unlike Minecraft, this stub adds the type to no registry.
        return new RecipeType<>() {
            @Override
            public String toString() {
                return "minecraft:" + name;
            }
        };
    }
}
