/*
 * Reads a per-mod JSON resource and turns each property definition in it into a client
 * item-property function registered on a known item. register defers registerNow onto the setup
 * event's work queue. registerNow finds /assets/<modid>/b7port/item_properties.json on the
 * classpath, walks its items object and hands each definition to function, which picks a lambda by
 * the definition's type string. The lambdas share the helpers isUsing, cmdList and indexMap. The
 * cmd_ types read lists from a compound stored under CMD_KEY in the stack's tag.
 */
package com.ixnovik.cities.deko.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import de.calsator.world.port201.DataComponentType;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.client.renderer.item.ItemPropertyFunction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

import org.slf4j.Logger;

/**
 * Registers item-property predicates read from a JSON file in a mod's assets.
 */
public final class B7PortItemProperties {

    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Name of the compound in a stack's tag that the cmd_flag, cmd_float and cmd_string functions
     * read their flags, floats and strings lists from.
     */
    public static final String CMD_KEY = "b7port_cmd";

    private B7PortItemProperties() {}

    /**
     * Registers the predicates for {@code modid} from its
     * {@code /assets/<modid>/b7port/item_properties.json}, on the client thread.
     * <p>Call from a {@code FMLClientSetupEvent} listener.
     */
    public static void register(final FMLClientSetupEvent event, final String modid) {
        // enqueueWork runs the lambda later, so the count that registerNow returns is dropped on
        // this path.
        event.enqueueWork(() -> registerNow(modid));
    }

    /** Reads the file and registers its predicates. Returns the count registered. */
    public static int registerNow(final String modid) {
        // The leading slash makes getResourceAsStream resolve from the classpath root, not this
        // class's package; modid b7_cities gives /assets/b7_cities/b7port/item_properties.json.
        final String path = "/assets/" + modid + "/b7port/item_properties.json";
        int count = 0;
        // Malformed JSON, a non-object value or an invalid id throws into the catch below and
        // stops the rest of the file. Predicates already registered stay, and their count is still
        // returned.
        try (InputStream in = B7PortItemProperties.class.getResourceAsStream(path)) {
            if (in == null) {
                LOGGER.warn("B7Port item properties: {} not found", path);
                return 0;
            }
            final JsonObject root = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            // Without an items key the loop runs over an empty object and 0 is returned.
            final JsonObject items = root.has("items") ? root.getAsJsonObject("items") : new JsonObject();
            for (final Map.Entry<String, JsonElement> itemEntry : items.entrySet()) {
                final ResourceLocation itemId = ResourceLocation.parse(itemEntry.getKey());
                // Ids missing from the registry are skipped with a warning, and the remaining
                // items are still processed.
                if (!BuiltInRegistries.f_257033_.m_7804_(itemId)) {
                    LOGGER.warn("B7Port item properties: unknown item {}", itemId);
                    continue;
                }
                final Item item = BuiltInRegistries.f_257033_.m_7745_(itemId);
                // Each key in an item's object becomes the property id passed to
                // ItemProperties.register, and its value is the definition handed to function.
                for (final Map.Entry<String, JsonElement> prop : itemEntry.getValue().getAsJsonObject().entrySet()) {
                    final JsonObject def = prop.getValue().getAsJsonObject();
                    final ItemPropertyFunction fn = function(def);
                    if (fn == null) {
                        LOGGER.warn("B7Port item properties: {} on {} has an unsupported type", prop.getKey(), itemId);
                        continue;
                    }
                    ItemProperties.register(item, ResourceLocation.parse(prop.getKey()), fn);
                    // Counts only registered predicates; skipped unknown types are not included.
                    count++;
                }
            }
            LOGGER.info("B7Port item properties: registered {} predicates for {}", count, modid);
        } catch (final Exception e) {
            LOGGER.error("B7Port item properties: could not read {}", path, e);
        }
        return count;
    }

    /** Builds the client-side vanilla predicate for one JSON definition, or null if unsupported. */
    static ItemPropertyFunction function(final JsonObject def) {
        // A definition without a type key makes def.get return null and throws, which
        // registerNow's catch handles. An unrecognised type falls to default and yields null.
        return switch (def.get("type").getAsString()) {
            case "damage_raw" -> (stack, level, entity, seed) -> stack.m_41773_();
            case "crossbow_pull" -> (stack, level, entity, seed) -> {
                // The == test requires this exact stack instance, not an equal one; with no
                // holder, or when m_40932_ is true, the value stays 0.
                if (entity == null || CrossbowItem.m_40932_(stack) || entity.m_21211_() != stack) {
                    return 0f;
                }
                final int remaining = stack.m_41779_() - entity.m_21212_();
                // The cast comes before the division so the result keeps its fraction; e.g.
                // m_41779_ 72 minus m_21212_ 62 is 10, and a divisor of 25 gives 0.4.
                return (float) remaining / CrossbowItem.m_40939_(stack);
            };
            case "crossbow_charged" ->
                (stack, level, entity, seed) -> CrossbowItem.m_40932_(stack) ? 1f : 0f;
            case "crossbow_firework" -> (stack, level, entity, seed) ->
                CrossbowItem.m_40871_(stack, Items.f_42688_) ? 1f : 0f;
            case "using_item" ->
                (stack, level, entity, seed) -> isUsing(stack, entity) ? 1f : 0f;
            case "use_ticks" -> {
                // The divisor is read once when the function is built, not on each call, and
                // defaults to 1.
                final float divisor = def.has("divisor") ? def.get("divisor").getAsFloat() : 1f;
                yield (stack, level, entity, seed) ->
                    isUsing(stack, entity) ? (stack.m_41779_() - entity.m_21212_()) / divisor : 0f;
            }
            case "use_remaining" -> {
                final float divisor = def.has("divisor") ? def.get("divisor").getAsFloat() : 1f;
                yield (stack, level, entity, seed) ->
                    isUsing(stack, entity) ? entity.m_21212_() / divisor : 0f;
            }
            case "has_component" -> {
                // The id is parsed once, but DataComponentType.byId runs on every call. An id that
                // resolves to null gives 0.
                final ResourceLocation id = ResourceLocation.parse(def.get("component").getAsString());
                yield (stack, level, entity, seed) -> {
                    final DataComponentType type = DataComponentType.byId(id);
                    return type != null && type.has(stack) ? 1f : 0f;
                };
            }
            case "block_state" -> {
                final String property = def.get("property").getAsString();
                // values maps a state string to the float to report. A missing values object gives
                // an empty map, so every lookup returns 0.
                final Map<String, Float> values = indexMap(def.getAsJsonObject("values"));
                yield (stack, level, entity, seed) -> {
                    final CompoundTag root = stack.m_41783_();
                    if (root == null || !root.m_128425_("BlockStateTag", 10)) {
                        return 0f;
                    }
                    final CompoundTag state = root.m_128469_("BlockStateTag");
                    final String value = state.m_128425_(property, 8) ? state.m_128461_(property) : null;
                    final Float index = value == null ? null : values.get(value);
                    // A missing tag, a missing property or a value absent from the map all return
                    // 0, so 0 also serves as the default.
                    return index == null ? 0f : index;
                };
            }
            case "cmd_flag" -> {
                final int index = def.get("index").getAsInt();
                yield (stack, level, entity, seed) -> {
                    final ListTag list = cmdList(stack, "flags", 1);
                    // An index past the end of the list gives 0. Each element is cast to
                    // NumericTag, and any nonzero value counts as set.
                    return index < list.size() && ((NumericTag) list.get(index)).m_7063_() != 0 ? 1f : 0f;
                };
            }
            case "cmd_float" -> {
                final int index = def.get("index").getAsInt();
                yield (stack, level, entity, seed) -> {
                    final ListTag list = cmdList(stack, "floats", 5);
                    return index < list.size() ? list.m_128775_(index) : 0f;
                };
            }
            case "cmd_string" -> {
                final int index = def.get("index").getAsInt();
                final Map<String, Float> values = indexMap(def.getAsJsonObject("values"));
                yield (stack, level, entity, seed) -> {
                    final ListTag list = cmdList(stack, "strings", 8);
                    // The string at the index is mapped through values. A string with no entry, or
                    // an index past the end, gives 0.
                    final Float value = index < list.size() ? values.get(list.m_128778_(index)) : null;
                    return value == null ? 0f : value;
                };
            }
            default -> null;
        };
    }

    /**
     * Besides requiring a holder, == demands the very same stack instance, as in crossbow_pull.
     */
    private static boolean isUsing(final ItemStack stack, final LivingEntity entity) {
        return entity != null && entity.m_6117_() && entity.m_21211_() == stack;
    }

    /**
     * Returns a fresh empty list when the stack has no tag or no CMD_KEY compound. Callers can
     * then test size() without null checks.
     */
    private static ListTag cmdList(final ItemStack stack, final String key, final int type) {
        final CompoundTag root = stack.m_41783_();
        if (root == null || !root.m_128441_(CMD_KEY)) {
            return new ListTag();
        }
        return root.m_128469_(CMD_KEY).m_128437_(key, type);
    }

    /**
     * Each value goes through getAsFloat, so a non-numeric entry throws while the function is
     * built. That aborts registerNow through its catch.
     */
    private static Map<String, Float> indexMap(final JsonObject object) {
        final Map<String, Float> map = new HashMap<>();
        if (object != null) {
            for (final Map.Entry<String, JsonElement> e : object.entrySet()) {
                map.put(e.getKey(), e.getValue().getAsFloat());
            }
        }
        return map;
    }
}
