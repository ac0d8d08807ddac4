/*
 * Loads the four mods on the host and checks their client assets through a resource manager over
 * the b7_cities pack. One check walks every block and item of the four namespaces, resolving each
 * block state to a blockstate variant and following each model up its parent chain. The other
 * fills the mods' creative tabs and checks each stack's name key. For each block state property a
 * stack carries, it also checks that the registered item predicate returns that value's number.
 * Both collect every gap in a list and assert it empty at the end, so one run reports them all.
 */
package com.ixnovik.cities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ixnovik.cities.deko.block.WardrobeMotion;
import com.ixnovik.cities.deko.client.B7PortItemProperties;
import com.ixnovik.cities.deko.neu.NeuData;
import com.ixnovik.cities.leisure.client.render.RideEntityRenderer;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.client.renderer.item.ItemPropertyFunction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.locale.Language;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraftforge.host.Host;
import net.minecraftforge.resource.ResourcePackLoader;
import org.junit.jupiter.api.Test;

/**
 * The part's client resources, read as the client reads them: through a resource manager over the mods' pack
 * (CLIENT_RESOURCES). Models whose parent is the game's own (minecraft:) are not followed: the stand-in holds no
 * game assets.
 */
class ClientResourcesTest {
    /**
     * Namespaces treated as the part's own. Blocks, items, tabs, models and textures outside them
     * are skipped, so a minecraft: reference ends the walk.
     */
    private static final Set<String> MODS = Set.of("b7_cities", "b7_settlements", "b7_roads", "b7_biomes");

    /** Every registered block has a blockstate naming a model for each of its states, every item an item model. */
    @Test
    void everyBlockAndItemHasItsModelsAndTextures() {
        // Both bodies run in the loader shared by the tests of com.ixnovik.cities, so they see
        // what other bodies there have left behind.
        OnHost.run(ClientResourcesTest.class, "blocksAndItems");
    }

    /** The creative tabs' stacks have English names, and each state a stack carries has its item predicate. */
    @Test
    void tabStacksAreNamedAndTheirStatesHavePredicates() {
        OnHost.run(ClientResourcesTest.class, "tabStacks");
    }

    static void blocksAndItems() throws IOException {
        // Host output is thrown away; anything missing shows up in the missing list instead.
        Host.loadMods(new PrintStream(OutputStream.nullOutputStream()));
        // Only the b7_cities pack is opened, so the assets of all four mods must be found in that
        // one pack; orElseThrow fails the test when that pack is absent.
        ResourceManager resources = new MultiPackResourceManager(PackType.CLIENT_RESOURCES,
                List.of(ResourcePackLoader.getPackFor("b7_cities").orElseThrow()));
        List<String> missing = new ArrayList<>();
        int blocks = 0;
        for (Block block : BuiltInRegistries.BLOCK) {
            ResourceLocation id = BuiltInRegistries.BLOCK.getKey(block);
            if (!MODS.contains(id.getNamespace())) {
                continue;
            }
            blocks++;
            // A missing blockstate file is recorded once by json, and the block's states are then
            // skipped rather than each being reported.
            JsonObject file = json(resources, id.withPath("blockstates/" + id.getPath() + ".json"), missing);
            if (file == null) {
                continue;
            }
            // Every possible state of the block is checked, not just the default one, so a variant
            // set that misses one combination of values is reported.
            for (BlockState state : block.m_49965_().m_61056_()) {
                String model = variantModel(file.getAsJsonObject("variants"), state);
                if (model == null) {
                    missing.add(id + ": no variant for " + state.getValues());
                } else {
                    // The variant's model is a full id such as ns:block/name; model() then checks
                    // that file, its textures and its parents.
                    model(resources, ResourceLocation.parse(model), missing);
                }
            }
        }
        int items = 0;
        for (Item item : BuiltInRegistries.ITEM) {
            ResourceLocation id = BuiltInRegistries.ITEM.getKey(item);
            if (MODS.contains(id.getNamespace())) {
                items++;
                // Every item, block item or not, must have models/item/<path>.json in its own
                // namespace.
                model(resources, id.withPath("item/" + id.getPath()), missing);
            }
        }
        // the standalone models the wardrobe and Neudeko renderers register
        for (String path : WardrobeMotion.MODELS) {
            model(resources, ResourceLocation.parse(path), missing);
        }
        for (String path : NeuData.PART_MODELS) {
            model(resources, ResourceLocation.parse(path), missing);
        }
        // The ride texture is a full resource path and is checked directly, not through a model.
        if (resources.m_213713_(RideEntityRenderer.TEXTURE).isEmpty()) {
            missing.add("texture " + RideEntityRenderer.TEXTURE);
        }
        // Comparing with an empty list puts every missing entry into the failure message.
        assertEquals(List.of(), missing);
        // Guards against a run that found no block or item of the four namespaces and so checked
        // nothing.
        assertTrue(blocks > 0 && items > 0, "blocks and items of the four mods");
    }

    static void tabStacks() {
        Host.loadMods(new PrintStream(OutputStream.nullOutputStream()));
        // At least one item property must be registered, or the predicate checks below could not
        // pass.
        assertTrue(B7PortItemProperties.registerNow("b7_cities") > 0, "item properties registered");
        List<String> missing = new ArrayList<>();
        int carried = 0;
        for (CreativeModeTab tab : BuiltInRegistries.CREATIVE_MODE_TAB) {
            if (!MODS.contains(BuiltInRegistries.CREATIVE_MODE_TAB.getKey(tab).getNamespace())) {
                continue;
            }
            tab.m_269498_(new CreativeModeTab.ItemDisplayParameters(true));
            for (ItemStack stack : tab.m_260957_()) {
                // Only translatable names are checked, and their key must be known to
                // Language.m_128107_(); literal names are not checked.
                if (stack.m_41786_().m_214077_() instanceof TranslatableContents name
                        && !Language.m_128107_().m_6722_(name.m_237508_())) {
                    missing.add("name " + name.m_237508_());
                }
                CompoundTag tag = stack.m_41783_();
                // Stacks without a BlockStateTag carry no state and need no predicate.
                if (tag == null || !tag.m_128441_("BlockStateTag")) {
                    continue;
                }
                // The cast assumes that every stack carrying BlockStateTag is a BlockItem; any
                // other item fails the test with ClassCastException.
                Block block = ((BlockItem) stack.m_41720_()).m_40614_();
                for (String key : tag.m_128469_("BlockStateTag").m_128431_()) {
                    carried++;
                    // The predicate is looked up under b7_cities:<property name>, whichever of the
                    // four mods the item belongs to.
                    ItemPropertyFunction predicate = ItemProperties.m_117829_(stack.m_41720_(),
                            ResourceLocation.fromNamespaceAndPath("b7_cities", key));
                    String value = tag.m_128469_("BlockStateTag").m_128461_(key);
                    // The predicate is called with a null level, a null entity and 0. Its float
                    // must equal index() of the carried value; for example, a carried "3" needs
                    // 3.0 and "true" needs 1.0.
                    if (predicate == null || predicate.m_141951_(stack, null, null, 0)
                            != index(block.m_49965_().m_61081_(key), value)) {
                        missing.add("predicate " + BuiltInRegistries.ITEM.getKey(stack.m_41720_()) + " " + key
                                + "=" + value);
                    }
                }
            }
        }
        assertEquals(List.of(), missing);
        // carried counts the checked property entries; zero means no stack carried a state, so
        // nothing was tested.
        assertTrue(carried > 0, "stacks carrying a block state");
    }

    /** A state's number: an integer as it is, false 0 and true 1, else the value's place among the property's. */
    private static float index(Property<?> property, String value) {
        // Digit strings, negatives included, count as their own value: "-2" gives -2.0 and "15"
        // gives 15.0. A digit string past the int range throws NumberFormatException.
        if (value.matches("-?\\d+")) {
            return Integer.parseInt(value);
        }
        if (value.equals("true") || value.equals("false")) {
            return value.equals("true") ? 1 : 0;
        }
        // Otherwise the result is the value's position among the property's values, in the order
        // m_6908_() lists them and named as in blockstate keys. With values north, south, east,
        // for example, "south" gives 1, and a value not among them gives -1.
        return property.m_6908_().stream().map(v -> name(property, v)).toList().indexOf(value);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static String name(Property property, Object value) {
        // The raw Property and Comparable types let a value typed only by a wildcard be handed to
        // m_6940_ without a compile-time type match.
        return property.m_6940_((Comparable) value);
    }

    /** The model of the first variant whose "name=value,..." key the state matches ("" matches every state). */
    private static String variantModel(JsonObject variants, BlockState state) {
        // Variants are tried in the JSON object's order and the first match wins, so where keys
        // overlap the earlier one decides.
        for (Map.Entry<String, JsonElement> variant : variants.entrySet()) {
            boolean matches = true;
            // Each comma-separated name=value pair must equal one of the state's properties as a
            // string, so "facing=north,open=true" needs both pairs. An empty key splits into one
            // empty pair, which matches every state.
            for (String pair : variant.getKey().split(",")) {
                matches &= pair.isEmpty() || state.getValues().entrySet().stream()
                        .anyMatch(e -> pair.equals(e.getKey().m_61708_() + "=" + name(e.getKey(), e.getValue())));
            }
            if (matches) {
                // The matched variant must be an object whose "model" field names the model.
                return variant.getValue().getAsJsonObject().get("model").getAsString();
            }
        }
        // null makes blocksAndItems record a missing variant for that state.
        return null;
    }

    /** Checks models/id.json, the textures it names and its parents, down to the game's own models. */
    private static void model(ResourceManager resources, ResourceLocation id, List<String> missing) {
        // Ids outside the four namespaces end the walk, so minecraft: parents are never opened.
        if (!MODS.contains(id.getNamespace())) {
            return;
        }
        JsonObject model = json(resources, id.withPath("models/" + id.getPath() + ".json"), missing);
        if (model == null) {
            return;
        }
        if (model.has("textures")) {
            for (Map.Entry<String, JsonElement> texture : model.getAsJsonObject("textures").entrySet()) {
                String name = texture.getValue().getAsString();
                // A value starting with # points to another texture key of the same model, not to
                // a file. Only sprite ids of the four namespaces are checked, as
                // textures/<path>.png.
                ResourceLocation sprite = name.startsWith("#") ? null : ResourceLocation.parse(name);
                if (sprite != null && MODS.contains(sprite.getNamespace()) && resources.m_213713_(
                        sprite.withPath("textures/" + sprite.getPath() + ".png")).isEmpty()) {
                    missing.add(id + ": texture " + name);
                }
            }
        }
        if (model.has("parent")) {
            // Parents are checked the same way, so a missing texture or model anywhere up the
            // chain is reported under that parent's id.
            model(resources, ResourceLocation.parse(model.get("parent").getAsString()), missing);
        }
    }

    private static JsonObject json(ResourceManager resources, ResourceLocation file, List<String> missing) {
        Optional<Resource> resource = resources.m_213713_(file);
        // A missing file is recorded and null returned, so callers skip whatever depends on it.
        if (resource.isEmpty()) {
            missing.add(file.toString());
            return null;
        }
        try (Reader reader = resource.get().m_215508_()) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        } catch (IOException e) {
            // A file that exists but cannot be read aborts the whole check instead of being
            // listed.
            throw new IllegalStateException(file.toString(), e);
        }
    }
}
