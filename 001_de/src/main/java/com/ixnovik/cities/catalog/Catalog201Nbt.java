/*
 * Converts item stacks and block entity data from a component-based NBT layout into an older
 * layout. The component layout has a lowercase "count" and a "components" compound of namespaced
 * keys. The older layout has a byte "Count" and a "tag" compound with display, enchantment, block
 * entity and other fields. legacyStack rewrites the count and merges what componentsToTag builds
 * into the stack's tag, while retargetBlockEntity and legacyBlockEntity rewrite placed block
 * entity compounds in place. Stacks nested in containers, bundles and projectiles go through
 * nestedStack to Catalog211Remap.convertItem. All paths share the static lookup tables and the
 * small helpers for numbers, strings and namespaced ids.
 */
package com.ixnovik.cities.catalog;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

/**
 * Holds only static conversion methods and tables; the private constructor keeps it from being
 * instantiated.
 */
final class Catalog201Nbt {
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    /**
     * List position is the numeric color id written for banners, so the order must not change:
     * "red" at index 14 is written as 14. indexOf gives -1 for an unknown name, and callers clamp
     * that to 0 (white).
     */
    private static final List<String> DYE = List.of("white", "orange", "magenta", "light_blue", "yellow", "lime", "pink", "gray",
            "light_gray", "cyan", "purple", "blue", "brown", "green", "red", "black");
    /**
     * Maps modifier operation names to the integer Operation codes; attributeModifiers writes 0
     * for any name not listed here.
     */
    private static final Map<String, Integer> OPS = Map.of("add_value", 0, "add_multiplied_base", 1, "add_multiplied_total", 2);
    /**
     * Maps firework shape names to the byte Type; explosion writes 0 for an unknown shape.
     */
    private static final Map<String, Integer> FIREWORK_SHAPES = Map.of("small_ball", 0, "large_ball", 1, "star", 2, "creeper", 3, "burst", 4);
    /**
     * Keys are pattern paths with the namespace already stripped, and values are the short codes
     * written as "Pattern"; bannerPatterns drops any pattern that has no entry here.
     */
    private static final Map<String, String> BANNER_CODE = Map.ofEntries(Map.entry("base", "b"), Map.entry("square_bottom_left", "bl"),
            Map.entry("square_bottom_right", "br"), Map.entry("square_top_left", "tl"), Map.entry("square_top_right", "tr"),
            Map.entry("stripe_bottom", "bs"), Map.entry("stripe_top", "ts"), Map.entry("stripe_left", "ls"), Map.entry("stripe_right", "rs"),
            Map.entry("stripe_center", "cs"), Map.entry("stripe_middle", "ms"), Map.entry("stripe_downright", "drs"),
            Map.entry("stripe_downleft", "dls"), Map.entry("small_stripes", "ss"), Map.entry("cross", "cr"), Map.entry("straight_cross", "sc"),
            Map.entry("triangle_bottom", "bt"), Map.entry("triangle_top", "tt"), Map.entry("triangles_bottom", "bts"), Map.entry("triangles_top", "tts"),
            Map.entry("diagonal_left", "ld"), Map.entry("diagonal_up_right", "rd"), Map.entry("diagonal_up_left", "lud"),
            Map.entry("diagonal_right", "rud"), Map.entry("circle", "mc"), Map.entry("rhombus", "mr"), Map.entry("half_vertical", "vh"),
            Map.entry("half_horizontal", "hh"), Map.entry("half_vertical_right", "vhr"), Map.entry("half_horizontal_bottom", "hhb"),
            Map.entry("border", "bo"), Map.entry("curly_border", "cbo"), Map.entry("gradient", "gra"), Map.entry("gradient_up", "gru"),
            Map.entry("bricks", "bri"), Map.entry("globe", "glb"), Map.entry("creeper", "cre"), Map.entry("skull", "sku"),
            Map.entry("flower", "flo"), Map.entry("mojang", "moj"), Map.entry("piglin", "pig"), Map.entry("flow", "flo"), Map.entry("guster", "flo"));

    private Catalog201Nbt() {
    }

    /**
     * Rewrites the stack in place; a stack with neither "count" nor "components" is left alone, so
     * repeat calls and stacks already in the older layout are no-ops.
     */
    static void legacyStack(CompoundTag stack) {
        if (!stack.m_128441_("count") && !stack.m_128441_("components")) {
            return;
        }
        // The count is read before it is removed. A missing or non-numeric count becomes 1 and is
        // clamped to byte range, so 300 becomes 127 and -200 becomes -128. An existing "Count" is
        // kept, not overwritten.
        Tag count = stack.m_128423_("count");
        stack.m_128473_("count");
        if (!stack.m_128441_("Count")) {
            stack.m_128344_("Count", (byte) Math.max(-128, Math.min(127, num(count, 1))));
        }
        // "components" is removed in every case but is only converted when it is a compound. An
        // empty conversion adds nothing. When a "tag" compound already exists, converted keys are
        // merged into it and replace any keys of the same name.
        Tag componentsTag = stack.m_128423_("components");
        stack.m_128473_("components");
        if (componentsTag instanceof CompoundTag components) {
            CompoundTag converted = componentsToTag(components);
            if (!converted.m_128456_()) {
                if (stack.m_128423_("tag") instanceof CompoundTag existing) {
                    for (String key : converted.m_128431_()) {
                        existing.m_128365_(key, converted.m_128423_(key));
                    }
                } else {
                    stack.m_128365_("tag", converted);
                }
            }
        }
    }

    /**
     * Builds and returns a new compound from the components. Display and block entity fields
     * collect in separate compounds that are attached only at the end. hasCustomName is computed
     * before the loop so item_name yields to custom_name whatever order the keys come in.
     */
    static CompoundTag componentsToTag(CompoundTag components) {
        CompoundTag tag = new CompoundTag();
        CompoundTag display = new CompoundTag();
        CompoundTag blockEntityTag = new CompoundTag();
        boolean hasCustomName = components.m_128441_("minecraft:custom_name") || components.m_128441_("custom_name");
        // Iterates over a snapshot of the key set; any key starting with "!" is skipped entirely.
        for (String key : new ArrayList<>(components.m_128431_())) {
            if (key.startsWith("!")) {
                continue;
            }
            Tag value = components.m_128423_(key);
            // full adds "minecraft:" to bare keys so "lore" and "minecraft:lore" reach the same
            // case. Keys in any other namespace are stored unchanged under "b7_components", keyed
            // by their full id.
            String id = full(key);
            if (!"minecraft".equals(namespace(id))) {
                CompoundTag custom = tag.m_128423_("b7_components") instanceof CompoundTag existing ? existing : new CompoundTag();
                custom.m_128365_(id, value.m_6426_());
                tag.m_128365_("b7_components", custom);
                continue;
            }
            // Dispatches on the path part of the id; minecraft components without a case fall to
            // default and produce nothing.
            switch (path(id)) {
                case "custom_name" -> display.m_128359_("Name", textJson(value, false));
                // item_name supplies Name only without a custom name, and passes forceItalic so
                // italic=false is added unless the text already sets italic.
                case "item_name" -> {
                    if (!hasCustomName) {
                        display.m_128359_("Name", textJson(value, true));
                    }
                }
                // A list gives one JSON text string per lore line; any other value becomes a
                // single-line lore.
                case "lore" -> {
                    ListTag lore = new ListTag();
                    if (value instanceof ListTag list) {
                        for (Tag line : list) {
                            lore.add(StringTag.m_129297_(textJson(line, false)));
                        }
                    } else {
                        lore.add(StringTag.m_129297_(textJson(value, false)));
                    }
                    display.m_128365_("Lore", lore);
                }
                case "damage" -> tag.m_128405_("Damage", num(value, 0));
                case "repair_cost" -> tag.m_128405_("RepairCost", num(value, 0));
                // Only the presence of the component matters; its value is not read.
                case "unbreakable" -> tag.m_128344_("Unbreakable", (byte) 1);
                // A plain number is used directly. A compound with a non-empty "floats" list uses
                // its first entry, converted to int by num.
                case "custom_model_data" -> {
                    int model = num(value, 0);
                    if (value instanceof CompoundTag compound && compound.m_128423_("floats") instanceof ListTag floats && !floats.isEmpty()) {
                        model = num(floats.get(0), 0);
                    }
                    tag.m_128405_("CustomModelData", model);
                }
                // Accepts either a compound carrying "rgb" or a bare number; a missing value gives
                // 0.
                case "dyed_color" -> display.m_128405_("color", value instanceof CompoundTag compound ? num(compound.m_128423_("rgb"), 0) : num(value, 0));
                // Levels come from a nested "levels" compound, or from the compound itself when it
                // has no "show_in_tooltip" key; otherwise the list is empty. Ids go through the
                // ENCHANTMENTS table, a missing level becomes 1 and is narrowed to short, and the
                // output key follows the component name.
                case "enchantments", "stored_enchantments" -> {
                    CompoundTag enchants = new CompoundTag();
                    if (value instanceof CompoundTag compound) {
                        if (compound.m_128423_("levels") instanceof CompoundTag levels) {
                            enchants = levels;
                        } else if (!compound.m_128441_("show_in_tooltip")) {
                            enchants = compound;
                        }
                    }
                    ListTag list = new ListTag();
                    for (String enchantment : enchants.m_128431_()) {
                        CompoundTag enchant = new CompoundTag();
                        enchant.m_128359_("id", mapped(Catalog211RemapTable.ENCHANTMENTS, enchantment));
                        enchant.m_128376_("lvl", (short) num(enchants.m_128423_(enchantment), 1));
                        list.add(enchant);
                    }
                    tag.m_128365_(path(id).equals("enchantments") ? "Enchantments" : "StoredEnchantments", list);
                }
                case "banner_patterns" -> blockEntityTag.m_128365_("Patterns", bannerPatterns(value));
                // An unknown or non-string color gives index -1, which Math.max turns into 0.
                case "base_color" -> blockEntityTag.m_128405_("Base", Math.max(0, DYE.indexOf(str(value, "white"))));
                // Entries that are not strings become "minecraft:brick" before remapping; a
                // non-list value still writes an empty "sherds" list.
                case "pot_decorations" -> {
                    ListTag sherds = new ListTag();
                    if (value instanceof ListTag list) {
                        for (Tag item : list) {
                            sherds.add(StringTag.m_129297_(mapped(Catalog211RemapTable.ITEMS, str(item, "minecraft:brick"))));
                        }
                    }
                    blockEntityTag.m_128365_("sherds", sherds);
                }
                // The title and every page may be wrapped in a {raw: ...} compound and are
                // unwrapped first; pages are stored as JSON text strings. "generation" is written
                // only when present, and "resolved" defaults to 1.
                case "written_book_content" -> {
                    if (value instanceof CompoundTag book) {
                        tag.m_128359_("title", rawText(book.m_128423_("title")));
                        tag.m_128359_("author", str(book.m_128423_("author"), ""));
                        ListTag pages = new ListTag();
                        if (book.m_128423_("pages") instanceof ListTag list) {
                            for (Tag page : list) {
                                pages.add(StringTag.m_129297_(textJson(rawTag(page), false)));
                            }
                        }
                        tag.m_128365_("pages", pages);
                        if (book.m_128441_("generation")) {
                            tag.m_128405_("generation", num(book.m_128423_("generation"), 0));
                        }
                        tag.m_128344_("resolved", (byte) (num(book.m_128423_("resolved"), 1) != 0 ? 1 : 0));
                    }
                }
                // Writable book pages stay plain strings, not JSON text, after the same raw
                // unwrapping.
                case "writable_book_content" -> {
                    ListTag pages = new ListTag();
                    if (value instanceof CompoundTag book && book.m_128423_("pages") instanceof ListTag list) {
                        for (Tag page : list) {
                            pages.add(StringTag.m_129297_(rawText(page)));
                        }
                    }
                    tag.m_128365_("pages", pages);
                }
                // A string lock is copied as it is; any other shape is serialized with
                // Catalog211Remap.plainJson and stored as a JSON string.
                case "lock" -> blockEntityTag.m_128359_("Lock", value instanceof StringTag string ? string.m_7916_() : GSON.toJson(Catalog211Remap.plainJson(value)));
                // Each entry is a {slot, item} wrapper; entries whose item nestedStack rejects are
                // skipped, and a missing slot becomes 0.
                case "container" -> {
                    ListTag items = new ListTag();
                    if (value instanceof ListTag list) {
                        for (Tag entry : list) {
                            if (entry instanceof CompoundTag wrapper) {
                                CompoundTag item = nestedStack(wrapper.m_128423_("item"));
                                if (item != null) {
                                    item.m_128344_("Slot", (byte) num(wrapper.m_128423_("slot"), 0));
                                    items.add(item);
                                }
                            }
                        }
                    }
                    blockEntityTag.m_128365_("Items", items);
                }
                // Every property value is stored as a string, using the string form for non-string
                // tags.
                case "block_state" -> {
                    if (value instanceof CompoundTag states) {
                        CompoundTag legacy = new CompoundTag();
                        for (String state : states.m_128431_()) {
                            Tag state_value = states.m_128423_(state);
                            legacy.m_128359_(state, state_value instanceof StringTag string ? string.m_7916_() : state_value.m_7916_());
                        }
                        tag.m_128365_("BlockStateTag", legacy);
                    }
                }
                // Every field except "id" is merged into BlockEntityTag, replacing any field of
                // the same name written earlier in this loop.
                case "block_entity_data" -> {
                    if (value instanceof CompoundTag data) {
                        for (String field : data.m_128431_()) {
                            if (!field.equals("id")) {
                                blockEntityTag.m_128365_(field, data.m_128423_(field).m_6426_());
                            }
                        }
                    }
                }
                case "entity_data" -> tag.m_128365_("EntityTag", value.m_6426_());
                // Fields of bucket_entity_data, like those of custom_data below, go straight into
                // the root tag, so a field can replace a key another component wrote earlier.
                case "bucket_entity_data" -> {
                    if (value instanceof CompoundTag data) {
                        for (String field : data.m_128431_()) {
                            tag.m_128365_(field, data.m_128423_(field).m_6426_());
                        }
                    }
                }
                // A missing or non-compound value still writes Fireworks with Flight 1 and an
                // empty Explosions list; non-compound explosion entries are skipped.
                case "fireworks" -> {
                    CompoundTag fireworks = new CompoundTag();
                    CompoundTag source = value instanceof CompoundTag compound ? compound : new CompoundTag();
                    fireworks.m_128344_("Flight", (byte) num(source.m_128423_("flight_duration"), 1));
                    ListTag explosions = new ListTag();
                    if (source.m_128423_("explosions") instanceof ListTag list) {
                        for (Tag explosion : list) {
                            if (explosion instanceof CompoundTag compound) {
                                explosions.add(explosion(compound));
                            }
                        }
                    }
                    fireworks.m_128365_("Explosions", explosions);
                    tag.m_128365_("Fireworks", fireworks);
                }
                case "firework_explosion" -> {
                    if (value instanceof CompoundTag compound) {
                        tag.m_128365_("Explosion", explosion(compound));
                    }
                }
                // A string profile is stored as a plain name; a compound keeps only its name and
                // id through skullOwner.
                case "profile" -> {
                    if (value instanceof StringTag name) {
                        tag.m_128359_("SkullOwner", name.m_7916_());
                    } else if (value instanceof CompoundTag profile) {
                        tag.m_128365_("SkullOwner", skullOwner(profile));
                    }
                }
                case "potion_contents" -> potion(value, tag);
                // A non-string value falls back to the ponder goat horn id.
                case "instrument" -> tag.m_128359_("instrument", value instanceof StringTag string ? full(string.m_7916_()) : "minecraft:ponder_goat_horn");
                case "bundle_contents" -> tag.m_128365_("Items", stacks(value));
                // Charged is 1 whenever the value is a non-empty list, even if stacks skips every
                // entry in it.
                case "charged_projectiles" -> {
                    tag.m_128365_("ChargedProjectiles", stacks(value));
                    tag.m_128344_("Charged", (byte) (value instanceof ListTag list && !list.isEmpty() ? 1 : 0));
                }
                case "map_id" -> tag.m_128405_("map", num(value, 0));
                case "trim" -> {
                    if (value instanceof CompoundTag compound) {
                        CompoundTag trim = new CompoundTag();
                        trim.m_128359_("material", full(str(compound.m_128423_("material"), "")));
                        trim.m_128359_("pattern", full(str(compound.m_128423_("pattern"), "")));
                        tag.m_128365_("Trim", trim);
                    }
                }
                case "custom_data" -> {
                    if (value instanceof CompoundTag data) {
                        for (String field : data.m_128431_()) {
                            tag.m_128365_(field, data.m_128423_(field).m_6426_());
                        }
                    }
                }
                case "attribute_modifiers" -> tag.m_128365_("AttributeModifiers", attributeModifiers(value));
                // Raises HideFlags to at least 32 while keeping any larger value, so a 127 already
                // set by hide_tooltip survives regardless of key order.
                case "hide_additional_tooltip" -> tag.m_128405_("HideFlags", Math.max(32, tag.m_128451_("HideFlags")));
                case "hide_tooltip" -> tag.m_128405_("HideFlags", 127);
                default -> {
                }
            }
        }
        // display and BlockEntityTag are attached only when some component wrote to them, so
        // unrelated items get neither.
        if (!display.m_128456_()) {
            tag.m_128365_("display", display);
        }
        if (!blockEntityTag.m_128456_()) {
            tag.m_128365_("BlockEntityTag", blockEntityTag);
        }
        return tag;
    }

    // Replaces the block entity's data with only the parts the older format can hold.
    static void retargetBlockEntity(CompoundTag tag, String id) {
        // For a vault only config.loot_table survives, as "LootTable". It is read before the keys
        // are cleared because clearing removes "config", and the keys are snapshotted so removal
        // does not run over the live key set.
        if (id.equals("vault")) {
            Tag lootTable = tag.m_128423_("config") instanceof CompoundTag config ? config.m_128423_("loot_table") : null;
            for (String key : new ArrayList<>(tag.m_128431_())) {
                tag.m_128473_(key);
            }
            if (lootTable != null) {
                tag.m_128365_("LootTable", lootTable.m_6426_());
            }
        } else if (id.equals("trial_spawner")) {
            Tag potentials = tag.m_128423_("normal_config") instanceof CompoundTag config ? config.m_128423_("spawn_potentials") : null;
            for (String key : new ArrayList<>(tag.m_128431_())) {
                tag.m_128473_(key);
            }
            if (potentials instanceof ListTag list && !list.isEmpty()) {
                tag.m_128365_("SpawnPotentials", list.m_6426_());
                if (list.get(0) instanceof CompoundTag first && first.m_128423_("data") instanceof CompoundTag data) {
                    tag.m_128365_("SpawnData", data.m_6426_());
                }
            }
        }
    }

    /**
     * Each branch runs only when its lowercase key is present, and it removes that key before
     * writing the renamed one; "components" is dropped for every id.
     */
    static void legacyBlockEntity(CompoundTag tag, String id) {
        if (id.equals("banner") && tag.m_128441_("patterns")) {
            Tag patterns = tag.m_128423_("patterns");
            tag.m_128473_("patterns");
            tag.m_128365_("Patterns", bannerPatterns(patterns));
        }
        if (id.equals("skull") && tag.m_128441_("profile")) {
            Tag profile = tag.m_128423_("profile");
            tag.m_128473_("profile");
            // A string profile is moved unchanged; a compound is reduced by skullOwner.
            if (profile instanceof StringTag) {
                tag.m_128365_("SkullOwner", profile);
            } else if (profile instanceof CompoundTag compound) {
                tag.m_128365_("SkullOwner", skullOwner(compound));
            }
        }
        // Each compound bee becomes an occupant with renamed keys, and absent keys are simply left
        // out. Non-compound entries are dropped, and a non-list value gives an empty "Bees" list.
        if (id.equals("beehive") && tag.m_128441_("bees")) {
            Tag bees = tag.m_128423_("bees");
            tag.m_128473_("bees");
            ListTag occupants = new ListTag();
            if (bees instanceof ListTag list) {
                for (Tag bee : list) {
                    if (bee instanceof CompoundTag source) {
                        CompoundTag occupant = new CompoundTag();
                        if (source.m_128441_("entity_data")) {
                            occupant.m_128365_("EntityData", source.m_128423_("entity_data").m_6426_());
                        }
                        if (source.m_128441_("ticks_in_hive")) {
                            occupant.m_128365_("TicksInHive", source.m_128423_("ticks_in_hive").m_6426_());
                        }
                        if (source.m_128441_("min_ticks_in_hive")) {
                            occupant.m_128365_("MinOccupationTicks", source.m_128423_("min_ticks_in_hive").m_6426_());
                        }
                        occupants.add(occupant);
                    }
                }
            }
            tag.m_128365_("Bees", occupants);
        }
        tag.m_128473_("components");
    }

    /**
     * A bare string is treated as {potion: id}; any type other than a string or compound writes
     * nothing.
     */
    private static void potion(Tag value, CompoundTag tag) {
        CompoundTag potion;
        if (value instanceof StringTag string) {
            potion = new CompoundTag();
            potion.m_128359_("potion", string.m_7916_());
        } else if (value instanceof CompoundTag compound) {
            potion = compound;
        } else {
            return;
        }
        // The base potion goes through the POTIONS table; CustomPotionColor is written only when
        // "custom_color" exists.
        if (potion.m_128423_("potion") instanceof StringTag base) {
            tag.m_128359_("Potion", mapped(Catalog211RemapTable.POTIONS, base.m_7916_()));
        }
        if (potion.m_128441_("custom_color")) {
            tag.m_128405_("CustomPotionColor", num(potion.m_128423_("custom_color"), 0));
        }
        ListTag effects = new ListTag();
        // Effect ids are normalized and those in DROPPED_EFFECTS are skipped. Defaults are
        // amplifier 0, duration 1, ambient off, and particles and icon on. CustomPotionEffects is
        // written only if at least one effect remains.
        if (potion.m_128423_("custom_effects") instanceof ListTag list) {
            for (Tag effectValue : list) {
                if (effectValue instanceof CompoundTag effect) {
                    String id = full(str(effect.m_128423_("id"), ""));
                    if (Catalog211RemapTable.DROPPED_EFFECTS.contains(id)) {
                        continue;
                    }
                    CompoundTag converted = new CompoundTag();
                    converted.m_128359_("forge:id", mapped(Catalog211RemapTable.EFFECTS, id));
                    converted.m_128344_("Amplifier", (byte) num(effect.m_128423_("amplifier"), 0));
                    converted.m_128405_("Duration", num(effect.m_128423_("duration"), 1));
                    converted.m_128344_("Ambient", (byte) (num(effect.m_128423_("ambient"), 0) != 0 ? 1 : 0));
                    converted.m_128344_("ShowParticles", (byte) (num(effect.m_128423_("show_particles"), 1) != 0 ? 1 : 0));
                    converted.m_128344_("ShowIcon", (byte) (num(effect.m_128423_("show_icon"), 1) != 0 ? 1 : 0));
                    effects.add(converted);
                }
            }
        }
        if (!effects.isEmpty()) {
            tag.m_128365_("CustomPotionEffects", effects);
        }
    }

    /**
     * Missing shapes and flags fall back to small ball (Type 0) with no trail or flicker; colors
     * come from ints.
     */
    private static CompoundTag explosion(CompoundTag source) {
        CompoundTag target = new CompoundTag();
        Integer shape = FIREWORK_SHAPES.get(str(source.m_128423_("shape"), "small_ball"));
        target.m_128344_("Type", (byte) (shape == null ? 0 : shape));
        target.m_128365_("Colors", new IntArrayTag(ints(source.m_128423_("colors"))));
        target.m_128365_("FadeColors", new IntArrayTag(ints(source.m_128423_("fade_colors"))));
        target.m_128344_("Trail", (byte) (num(source.m_128423_("has_trail"), 0) != 0 ? 1 : 0));
        target.m_128344_("Flicker", (byte) (num(source.m_128423_("has_twinkle"), 0) != 0 ? 1 : 0));
        return target;
    }

    /**
     * Accepts an int array or a list of numbers; non-numeric list entries become 0, and any other
     * tag gives an empty array.
     */
    private static int[] ints(Tag tag) {
        if (tag instanceof IntArrayTag values) {
            return values.m_128648_();
        }
        if (tag instanceof ListTag list) {
            int[] result = new int[list.size()];
            for (int index = 0; index < result.length; index++) {
                result[index] = num(list.get(index), 0);
            }
            return result;
        }
        return new int[0];
    }

    /**
     * Carries only "name" and "id", renamed to "Name" and "Id"; any other profile fields are
     * dropped.
     */
    private static CompoundTag skullOwner(CompoundTag source) {
        CompoundTag skull = new CompoundTag();
        if (source.m_128441_("name")) {
            skull.m_128365_("Name", source.m_128423_("name").m_6426_());
        }
        if (source.m_128441_("id")) {
            skull.m_128365_("Id", source.m_128423_("id").m_6426_());
        }
        return skull;
    }

    /**
     * An entry needs a compound with a string "pattern". The namespace is stripped before lookup,
     * so "minecraft:cross" gives "cr". An unknown color gives 0.
     */
    private static ListTag bannerPatterns(Tag value) {
        ListTag patterns = new ListTag();
        if (value instanceof ListTag list) {
            for (Tag tag : list) {
                if (!(tag instanceof CompoundTag pattern) || !(pattern.m_128423_("pattern") instanceof StringTag name)) {
                    continue;
                }
                String id = BANNER_CODE.get(path(name.m_7916_()));
                if (id == null) {
                    continue;
                }
                CompoundTag converted = new CompoundTag();
                converted.m_128359_("Pattern", id);
                converted.m_128405_("Color", Math.max(0, DYE.indexOf(str(pattern.m_128423_("color"), "white"))));
                patterns.add(converted);
            }
        }
        return patterns;
    }

    /**
     * The value may be a compound holding a "modifiers" list or the list itself. Non-compound
     * entries are skipped, and a missing type or operation falls back to the table default or 0.
     */
    private static ListTag attributeModifiers(Tag value) {
        Tag list = value instanceof CompoundTag compound ? compound.m_128423_("modifiers") : value;
        ListTag target = new ListTag();
        if (list instanceof ListTag modifiers) {
            for (Tag tag : modifiers) {
                if (!(tag instanceof CompoundTag modifier)) {
                    continue;
                }
                String attribute = mapped(Catalog211RemapTable.ATTRIBUTES, str(modifier.m_128423_("type"), ""));
                // The id doubles as Name and as the seed of a name-based (type 3) UUID below, so
                // the same id always gives the same UUID; a missing id uses "b7port:modifier".
                String id = str(modifier.m_128423_("id"), "b7port:modifier");
                CompoundTag converted = new CompoundTag();
                converted.m_128359_("AttributeName", attribute);
                converted.m_128359_("Name", id);
                converted.m_128347_("Amount", modifier.m_128423_("amount") instanceof NumericTag amount ? amount.m_7061_() : 0.0D);
                Integer operation = OPS.get(str(modifier.m_128423_("operation"), ""));
                converted.m_128405_("Operation", operation == null ? 0 : operation);
                converted.m_128365_("UUID", new IntArrayTag(UUIDUtil.m_235881_(UUID.nameUUIDFromBytes(id.getBytes(StandardCharsets.UTF_8)))));
                // Slot is written only when it is non-empty and not one of any, hand, armor or
                // body; other values are copied verbatim.
                String slot = str(modifier.m_128423_("slot"), "");
                if (!slot.isEmpty() && !List.of("any", "hand", "armor", "body").contains(slot)) {
                    converted.m_128359_("Slot", slot);
                }
                target.add(converted);
            }
        }
        return target;
    }

    /**
     * Unwraps a compound carrying "raw" to its inner value; anything else is returned unchanged.
     */
    private static Tag rawTag(Tag value) {
        return value instanceof CompoundTag compound && compound.m_128441_("raw") ? compound.m_128423_("raw") : value;
    }

    /**
     * Gives string contents directly, the string form of other tags, and "" for null.
     */
    private static String rawText(Tag value) {
        Tag raw = rawTag(value);
        return raw instanceof StringTag string ? string.m_7916_() : raw == null ? "" : raw.m_7916_();
    }

    /**
     * A string whose trimmed form starts with {, [ or " is parsed as JSON; a failed parse or any
     * other string becomes {"text": raw} with the untrimmed text. Other tags go through
     * Catalog211Remap.jsonText and are parsed, and a parse failure there is not caught.
     */
    private static String textJson(Tag value, boolean forceItalic) {
        JsonElement element;
        if (value instanceof StringTag stringTag) {
            String raw = stringTag.m_7916_();
            String trimmed = raw.trim();
            element = null;
            if (trimmed.startsWith("{") || trimmed.startsWith("[") || trimmed.startsWith("\"")) {
                try {
                    element = JsonParser.parseString(trimmed);
                } catch (RuntimeException ignored) {
                    // Not valid JSON; treated as plain text below.
                    element = null;
                }
            }
            if (element == null) {
                JsonObject text = new JsonObject();
                text.addProperty("text", raw);
                element = text;
            }
        } else {
            element = JsonParser.parseString(Catalog211Remap.jsonText(value));
        }
        // Objects get italic=false on a deep copy unless already set: "Sword" becomes
        // {"text":"Sword","italic":false}. Arrays and primitives are wrapped as
        // {"text":"","italic":false,"extra":[...]}, and any other element is wrapped as its string
        // form.
        if (forceItalic) {
            if (element.isJsonObject()) {
                JsonObject copy = element.getAsJsonObject().deepCopy();
                if (!copy.has("italic")) {
                    copy.addProperty("italic", false);
                }
                element = copy;
            } else {
                JsonObject object = new JsonObject();
                object.addProperty("text", "");
                object.addProperty("italic", false);
                JsonArray extra;
                if (element.isJsonArray()) {
                    extra = element.getAsJsonArray();
                } else {
                    extra = new JsonArray();
                    extra.add(element.isJsonPrimitive() ? element : new JsonPrimitive(element.toString()));
                }
                object.add("extra", extra);
                element = object;
            }
        }
        return GSON.toJson(element);
    }

    /**
     * Builds a stack list with nestedStack, skipping entries it rejects; a non-list value gives an
     * empty list.
     */
    private static ListTag stacks(Tag value) {
        ListTag items = new ListTag();
        if (value instanceof ListTag list) {
            for (Tag tag : list) {
                CompoundTag item = nestedStack(tag);
                if (item != null) {
                    items.add(item);
                }
            }
        }
        return items;
    }

    /**
     * A bare string becomes {id}. A compound needs a string "id" and is used through its m_6426_
     * result; anything else returns null.
     */
    private static CompoundTag nestedStack(Tag value) {
        CompoundTag item;
        if (value instanceof StringTag id) {
            item = new CompoundTag();
            item.m_128359_("id", id.m_7916_());
        } else if (value instanceof CompoundTag compound && compound.m_128423_("id") instanceof StringTag) {
            item = compound.m_6426_();
        } else {
            return null;
        }
        // A count of 1 is added only when neither "count" nor "Count" exists, then the stack goes
        // to Catalog211Remap.convertItem.
        if (!item.m_128441_("count") && !item.m_128441_("Count")) {
            item.m_128405_("count", 1);
        }
        Catalog211Remap.convertItem(item);
        return item;
    }

    /**
     * Returns the fallback for null and for any non-numeric tag, since instanceof fails on both.
     */
    private static int num(Tag tag, int fallback) {
        return tag instanceof NumericTag number ? number.m_7047_() : fallback;
    }

    private static String str(Tag tag, String fallback) {
        return tag instanceof StringTag string ? string.m_7916_() : fallback;
    }

    /**
     * Looks up the namespaced id and returns that id when there is no entry, so "sharpness" comes
     * back as "minecraft:sharpness" unless the table maps it.
     */
    private static String mapped(Map<String, String> table, String id) {
        String mapped = table.get(full(id));
        return mapped == null ? full(id) : mapped;
    }

    /**
     * Any colon counts as a namespace; only ids without one get "minecraft:" added.
     */
    private static String full(String id) {
        return id.indexOf(':') < 0 ? "minecraft:" + id : id;
    }

    /**
     * Splits at the first colon after normalizing: "lore" gives "minecraft", and "a:b:c" gives
     * "a".
     */
    private static String namespace(String id) {
        String full = full(id);
        return full.substring(0, full.indexOf(':'));
    }

    /**
     * Returns everything after the first colon, so "lore" gives "lore" and "a:b:c" gives "b:c".
     */
    private static String path(String id) {
        String full = full(id);
        return full.substring(full.indexOf(':') + 1);
    }
}
