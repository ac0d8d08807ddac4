/*
 * Rewrites structure template tags and stack data, using rename tables for block and item ids and
 * handing stack and block entity details to Catalog201Nbt. convertStructure walks the palettes
 * first, then block entities with their palette state name, then entity data, and finally lowers
 * the data version. convertItem is the per-stack step that the recursive stack walk applies. The
 * JSON helpers turn NBT text components into JSON strings, with GSON set not to escape HTML
 * characters so text stays literal.
 */
package com.ixnovik.cities.catalog;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Map;

import net.minecraft.nbt.ByteArrayTag;
import net.minecraft.nbt.ByteTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongArrayTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

/**
 * Converts catalog data written in the newer (item-component) format into what 1.20.1 reads:
 * renamed block and item ids, block entities of blocks 1.20.1 lacks retargeted, stacks with
 * "count"/"components" turned into "Count"/"tag", and text components stored as NBT turned into
 * JSON text. Data already in the older format passes unchanged.
 */
public final class Catalog211Remap {
    /** The data version of 1.20.1; newer structures are stamped down to it once converted. */
    public static final int TARGET_DATA_VERSION = 3465;
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    /** Blocks 1.20.1 does not have, whose block entity data Catalog201Nbt reduces to the stand-in. */
    private static final Map<String, String> RETARGETED_BLOCKS = Map.of(
            "minecraft:vault", "minecraft:chest",
            "minecraft:trial_spawner", "minecraft:spawner");

    private Catalog211Remap() {
    }

    /** A converted copy of a structure template tag; the input is not changed. */
    public static CompoundTag convertStructure(CompoundTag raw) {
        CompoundTag structure = raw.m_6426_();
        // A missing list comes back as a new empty ListTag that is not attached to the structure,
        // so the conversions below do nothing for it.
        ListTag palette = Port.list(structure, "palette");
        convertPalette(palette);
        for (Tag entry : Port.list(structure, "palettes")) {
            if (entry instanceof ListTag list) {
                convertPalette(list);
            }
        }
        // Block state indices resolve against palette, or against the first entry of palettes when
        // palette is empty; a structure with only palettes uses palettes[0].
        ListTag firstPalette = palette.isEmpty() && Port.list(structure, "palettes").size() > 0
                && Port.list(structure, "palettes").get(0) instanceof ListTag list ? list : palette;
        for (Tag entry : Port.list(structure, "blocks")) {
            if (entry instanceof CompoundTag block && block.m_128423_("nbt") instanceof CompoundTag nbt) {
                // The palettes are already converted at this point, so the name looked up is the
                // remapped one.
                String stateName = stateName(firstPalette, block);
                convertBlockEntity(nbt, stateName);
            }
        }
        // Entity data only gets stack conversion; entity ids are not remapped.
        for (Tag entry : Port.list(structure, "entities")) {
            if (entry instanceof CompoundTag entity && entity.m_128423_("nbt") instanceof CompoundTag nbt) {
                convertStacksWithin(nbt);
            }
        }
        // Only lowered: a version of 3465 or less is left as it is.
        if (structure.m_128423_("DataVersion") instanceof NumericTag version && version.m_7047_() > TARGET_DATA_VERSION) {
            structure.m_128405_("DataVersion", TARGET_DATA_VERSION);
        }
        return structure;
    }

    /** Converts one item stack in place: id renames, then count and components. */
    public static void convertItem(CompoundTag item) {
        if (item.m_128423_("id") instanceof StringTag id) {
            // The lookup adds the minecraft: namespace when none is given, but an unmapped id is
            // stored back unchanged.
            item.m_128359_("id", mapped(Catalog211RemapTable.ITEMS, id.m_7916_()));
        }
        Catalog201Nbt.legacyStack(item);
    }

    /** "id[prop=value,...]" with the block id remapped; the property part is kept. */
    public static String blockStateString(String state) {
        if (state == null || state.isEmpty()) {
            return state;
        }
        // Cuts at whichever of '[' or '{' comes first. For example, minecraft:foo[axis=y] splits
        // into minecraft:foo and [axis=y], and a state without either character is all id.
        int cut = firstOf(state, '[', '{');
        String id = cut < 0 ? state : state.substring(0, cut);
        String rest = cut < 0 ? "" : state.substring(cut);
        // Only the id is trimmed; the property part is appended exactly as written.
        return blockId(id.trim()) + rest;
    }

    /** The 1.20.1 id of a block; an id that was not renamed is returned as given. */
    public static String blockId(String id) {
        if (id == null || id.isEmpty()) {
            return id;
        }
        // The lookup key gets the minecraft: namespace when none is present, so vault and
        // minecraft:vault find the same entry.
        String full = full(id);
        String mapped = Catalog211RemapTable.BLOCKS.get(full);
        if (mapped == null) {
            mapped = RETARGETED_BLOCKS.get(full);
        }
        // An unmapped id is returned in its original form, without the added namespace.
        return mapped == null ? id : mapped;
    }

    /** NBT as plain JSON: bytes 0/1 become booleans, arrays and lists become arrays. */
    public static JsonElement plainJson(Tag value) {
        if (value == null) {
            return JsonNull.INSTANCE;
        }
        if (value instanceof CompoundTag compound) {
            JsonObject object = new JsonObject();
            for (String key : compound.m_128431_()) {
                object.add(key, plainJson(compound.m_128423_(key)));
            }
            return object;
        }
        if (value instanceof ListTag list) {
            JsonArray array = new JsonArray();
            for (Tag element : list) {
                array.add(plainJson(element));
            }
            return array;
        }
        if (value instanceof ByteArrayTag bytes) {
            JsonArray array = new JsonArray();
            for (byte b : bytes.m_128227_()) {
                array.add(b);
            }
            return array;
        }
        if (value instanceof IntArrayTag ints) {
            JsonArray array = new JsonArray();
            for (int i : ints.m_128648_()) {
                array.add(i);
            }
            return array;
        }
        if (value instanceof LongArrayTag longs) {
            JsonArray array = new JsonArray();
            for (long l : longs.m_128851_()) {
                array.add(l);
            }
            return array;
        }
        // Only bytes 0 and 1 become booleans; any other byte value falls through to a number.
        if (value instanceof ByteTag b && (b.m_7063_() == 0 || b.m_7063_() == 1)) {
            return new JsonPrimitive(b.m_7063_() == 1);
        }
        if (value instanceof NumericTag number) {
            return new JsonPrimitive(number.m_8103_());
        }
        // Any remaining tag, a string among them, becomes a JSON string from m_7916_.
        return new JsonPrimitive(value.m_7916_());
    }

    /**
     * A text component as JSON text. A string holding JSON is kept; a plain string becomes a text
     * component; compounds and lists (the NBT form of components) are written as JSON.
     */
    public static String jsonText(Tag value) {
        if (value instanceof StringTag string) {
            String raw = string.m_7916_();
            String trimmed = raw.trim();
            // Text starting with {, [ or a quote after trimming is taken as JSON and returned
            // trimmed, without being parsed or checked.
            if (trimmed.startsWith("{") || trimmed.startsWith("[") || trimmed.startsWith("\"")) {
                return trimmed;
            }
            JsonObject text = new JsonObject();
            // The untrimmed text goes in, so Chest becomes {"text":"Chest"} and any surrounding
            // spaces are kept.
            text.addProperty("text", raw);
            return GSON.toJson(text);
        }
        return GSON.toJson(textElement(value));
    }

    /** Text components in NBT keep nested components as NBT; plain strings inside lists stay strings. */
    private static JsonElement textElement(Tag value) {
        if (value instanceof CompoundTag compound) {
            JsonObject object = new JsonObject();
            for (String key : compound.m_128431_()) {
                Tag child = compound.m_128423_(key);
                // Only extra and with hold nested components; every other key, such as a color or
                // style value, is written as plain JSON.
                object.add(key, "extra".equals(key) || "with".equals(key) ? textElement(child) : plainJson(child));
            }
            return object;
        }
        if (value instanceof ListTag list) {
            JsonArray array = new JsonArray();
            for (Tag element : list) {
                array.add(textElement(element));
            }
            return array;
        }
        // A plain string inside a list therefore stays a JSON string, not an object.
        return plainJson(value);
    }

    private static void convertPalette(ListTag palette) {
        for (Tag entry : palette) {
            if (entry instanceof CompoundTag state && state.m_128423_("Name") instanceof StringTag name) {
                // Only Name is rewritten; the state properties in the palette entry are left
                // alone.
                state.m_128359_("Name", blockId(name.m_7916_()));
            }
        }
    }

    private static String stateName(ListTag palette, CompoundTag block) {
        // An index outside the palette, a non-numeric state or a nameless palette entry all give
        // an empty name.
        if (block.m_128423_("state") instanceof NumericTag index) {
            int i = index.m_7047_();
            if (i >= 0 && i < palette.size() && palette.get(i) instanceof CompoundTag state
                    && state.m_128423_("Name") instanceof StringTag name) {
                return name.m_7916_();
            }
        }
        return "";
    }

    private static void convertBlockEntity(CompoundTag nbt, String stateName) {
        // A missing or non-string id leaves id and path empty, so only the CustomName and stack
        // steps below apply.
        String id = nbt.m_128423_("id") instanceof StringTag idTag ? full(idTag.m_7916_()) : "";
        // path is the part after the namespace; for example, minecraft:vault gives vault.
        String path = id.isEmpty() ? "" : id.substring(id.indexOf(':') + 1);
        if ("minecraft:vault".equals(id) || "minecraft:trial_spawner".equals(id)) {
            Catalog201Nbt.retargetBlockEntity(nbt, path);
            // The block entity id differs from the block mapping: trial spawner data becomes
            // minecraft:mob_spawner, while the block itself maps to minecraft:spawner.
            nbt.m_128359_("id", "minecraft:vault".equals(id) ? "minecraft:chest" : "minecraft:mob_spawner");
        } else if (!path.isEmpty()) {
            Catalog201Nbt.legacyBlockEntity(nbt, path);
        }
        // A string CustomName is left untouched; compound or list forms are rewritten as JSON
        // text.
        if (nbt.m_128423_("CustomName") != null && !(nbt.m_128423_("CustomName") instanceof StringTag)) {
            nbt.m_128359_("CustomName", jsonText(nbt.m_128423_("CustomName")));
        }
        convertStacksWithin(nbt);
    }

    /** Every stack (a string "id" with "count" or "components") inside the tag, depth first. */
    private static void convertStacksWithin(CompoundTag tag) {
        // The key names are copied before iterating, so the loop walks a fixed snapshot of this
        // tag's keys.
        for (String key : new ArrayList<>(tag.m_128431_())) {
            Tag child = tag.m_128423_(key);
            if (child instanceof CompoundTag compound) {
                // A stack is converted before its own children are walked, so stacks nested inside
                // it are reached after its keys have been rewritten.
                if (isNewStack(compound)) {
                    convertItem(compound);
                }
                convertStacksWithin(compound);
            } else if (child instanceof ListTag list) {
                for (Tag element : list) {
                    if (element instanceof CompoundTag compound) {
                        if (isNewStack(compound)) {
                            convertItem(compound);
                        }
                        convertStacksWithin(compound);
                    }
                }
            }
        }
    }

    private static boolean isNewStack(CompoundTag tag) {
        // A string id plus count or components marks the newer stack format; a stack with only
        // Count and tag does not match.
        return tag.m_128423_("id") instanceof StringTag && (tag.m_128441_("count") || tag.m_128441_("components"));
    }

    private static int firstOf(String text, char a, char b) {
        int ia = text.indexOf(a);
        int ib = text.indexOf(b);
        if (ia < 0) {
            return ib;
        }
        return ib < 0 ? ia : Math.min(ia, ib);
    }

    private static String mapped(Map<String, String> table, String id) {
        String mapped = table.get(full(id));
        return mapped == null ? id : mapped;
    }

    private static String full(String id) {
        // Adds the minecraft: namespace only when the id has no colon.
        return id.indexOf(':') < 0 ? "minecraft:" + id : id;
    }

    /** Reads a list without creating it. */
    private static final class Port {
        static ListTag list(CompoundTag tag, String key) {
            // A non-list value under the key is treated the same as a missing one.
            return tag.m_128423_(key) instanceof ListTag list ? list : new ListTag();
        }
    }
}
