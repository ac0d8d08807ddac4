// Stand-in for net.minecraft.world.item.crafting.Ingredient (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.item.crafting;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.function.Predicate;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** What a recipe slot accepts: a list of values, each an item or an item tag. */
public class Ingredient implements Predicate<ItemStack> {
    private final Value[] values;

    protected Ingredient(Value... values) {
        this.values = values;
    }

    /** of(TagKey) */
    public static Ingredient m_204132_(TagKey<Item> tag) {
        return new Ingredient(new TagValue(tag));
    }

    /** fromJson: the game's {"item": id} form */
    public static Ingredient m_43917_(JsonElement json) {
        // Reads only a single object with item, and throws IllegalStateException for an unknown
        // item. The game also takes tag objects and arrays of values, and throws
        // JsonSyntaxException for an unknown item.
        ResourceLocation item = new ResourceLocation(json.getAsJsonObject().get("item").getAsString());
        if (!BuiltInRegistries.ITEM.containsKey(item)) {
            throw new IllegalStateException("Unknown item '" + item + "'");
        }
        return new Ingredient(new ItemValue(BuiltInRegistries.ITEM.get(item)));
    }

    /** A stack that some value accepts; never an empty one. */
    @Override
    public boolean test(ItemStack stack) {
        // An empty stack is always refused here. In the game, an ingredient with no values accepts
        // an empty stack.
        if (stack == null || stack.m_41619_()) {
            return false;
        }
        for (Value value : values) {
            if (value.accepts(stack)) {
                return true;
            }
        }
        return false;
    }

    /** toJson: one value as its object, several as an array */
    public JsonElement m_43942_() {
        if (values.length == 1) {
            return values[0].m_6544_();
        }
        JsonArray array = new JsonArray();
        for (Value value : values) {
            array.add(value.m_6544_());
        }
        return array;
    }

    public interface Value {
        /** serialize */
        JsonObject m_6544_();

        /** Whether the stack is of this value. */
        boolean accepts(ItemStack stack);
    }

    public static class ItemValue implements Value {
        private final Item item;

        public ItemValue(Item item) {
            this.item = item;
        }

        @Override
        public JsonObject m_6544_() {
            JsonObject object = new JsonObject();
            object.addProperty("item", BuiltInRegistries.ITEM.getKey(item).toString());
            return object;
        }

        @Override
        public boolean accepts(ItemStack stack) {
            return stack.m_150930_(item);
        }
    }

    public static class TagValue implements Value {
        private final TagKey<Item> tag;

        public TagValue(TagKey<Item> tag) {
            this.tag = tag;
        }

        @Override
        public JsonObject m_6544_() {
            JsonObject object = new JsonObject();
            object.addProperty("tag", tag.f_203868_().toString());
            return object;
        }

        @Override
        public boolean accepts(ItemStack stack) {
            return stack.is(tag);
        }
    }
}
