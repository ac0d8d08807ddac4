// Stand-in for net.minecraft.world.item.crafting.Ingredient (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.item.crafting;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;

/** What a recipe slot accepts: a list of values, each an item tag. */
public class Ingredient {
    private final Value[] values;

    protected Ingredient(Value... values) {
        this.values = values;
    }

    /** of(TagKey) */
    public static Ingredient m_204132_(TagKey<Item> tag) {
        return new Ingredient(new TagValue(tag));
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
    }
}
