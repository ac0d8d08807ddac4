// Stand-in for net.minecraft.client.resources.model.ModelBakery (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.client.resources.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import net.minecraft.client.renderer.block.BlockModelShaper;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.BlockElement;
import net.minecraft.client.renderer.block.model.BlockElementFace;
import net.minecraft.client.renderer.block.model.BlockElementRotation;
import net.minecraft.client.renderer.block.model.BlockFaceUV;
import net.minecraft.client.renderer.block.model.FaceBakery;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

import org.joml.Vector3f;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Collects baked models by id during a bake. Over a resource manager it bakes model files as the game does: a
 * block's {@code blockstates/<block>.json} (variants, or multipart) names the model of each state with its x/y
 * turn; a {@code models/<path>.json} takes the textures of its parents and the elements of the nearest one that
 * has them, and each element face becomes a quad on its sprite of the atlas.
 */
public class ModelBakery {
    private static final Logger LOGGER = LoggerFactory.getLogger(ModelBakery.class);

    private final Map<ResourceLocation, BakedModel> bakedTopLevelModels = new HashMap<>();
    private final ResourceManager resources;
    private final Function<ResourceLocation, TextureAtlasSprite> sprites;
    private final FaceBakery faceBakery = new FaceBakery();

    public ModelBakery() {
        this(null, id -> null);
    }

    public ModelBakery(ResourceManager resources, Function<ResourceLocation, TextureAtlasSprite> sprites) {
        this.resources = resources;
        this.sprites = sprites;
    }

    public void bake(ResourceLocation id, BakedModel model) {
        bakedTopLevelModels.put(id, model);
    }

    public Map<ResourceLocation, BakedModel> m_119251_() {
        return Collections.unmodifiableMap(bakedTopLevelModels);
    }

    /** Bakes each state of a block that its blockstates file gives a model, under the state's model id. */
    public void bakeBlock(ResourceLocation block, List<BlockState> states) {
        Optional<JsonObject> file = json(block.withPath("blockstates/" + block.m_135815_() + ".json"));
        if (file.isEmpty()) {
            return;
        }
        for (BlockState state : states) {
            List<BakedQuad> unculled = new ArrayList<>();
            Map<Direction, List<BakedQuad>> culled = new EnumMap<>(Direction.class);
            TextureAtlasSprite particle = null;
            // This stub uses only the first entry of a weighted list and merges all matching
            // multipart pieces into one model; the game picks among weighted entries using a
            // random value seeded from the position.
            for (JsonObject variant : variants(file.get(), state)) {
                // The variant's uvlock entry is not read here, unlike in the game.
                SimpleBakedModel part = bakeModel(ResourceLocation.parse(variant.get("model").getAsString()),
                        BlockModelRotation.by(intOr(variant, "x"), intOr(variant, "y")));
                if (part != null) {
                    unculled.addAll(part.f_119480_);
                    part.f_119481_.forEach((side, quads) -> culled.computeIfAbsent(side, k -> new ArrayList<>())
                            .addAll(quads));
                    particle = particle == null ? part.f_119485_ : particle;
                }
            }
            if (particle != null) {
                // The three flags are always true here; the game takes ambient occlusion and gui
                // light from the model file.
                bake(BlockModelShaper.m_110895_(state), new SimpleBakedModel(unculled, culled, true, true, true,
                        particle));
            }
        }
    }

    /** The model of models/path.json turned by the rotation, under the model's id; null when it has no file. */
    public SimpleBakedModel bakeModel(ResourceLocation model, ModelState rotation) {
        Map<String, String> textures = new HashMap<>();
        JsonArray elements = null;
        boolean found = false;
        ResourceLocation at = model;
        for (int depth = 0; at != null && depth < 32; depth++) {
            Optional<JsonObject> file = json(at.withPath("models/" + at.m_135815_() + ".json"));
            // A parent without a file, such as builtin/generated, ends the chain with whatever was
            // gathered so far; the game builds item models from that parent's layer textures
            // instead.
            if (file.isEmpty()) {
                break;
            }
            found = true;
            if (file.get().has("textures")) {
                for (Map.Entry<String, JsonElement> e : file.get().getAsJsonObject("textures").entrySet()) {
                    textures.putIfAbsent(e.getKey(), e.getValue().getAsString());
                }
            }
            if (elements == null && file.get().has("elements")) {
                elements = file.get().getAsJsonArray("elements");
            }
            at = file.get().has("parent") ? ResourceLocation.parse(file.get().get("parent").getAsString()) : null;
        }
        if (!found) {
            return null;
        }
        List<BakedQuad> unculled = new ArrayList<>();
        Map<Direction, List<BakedQuad>> culled = new EnumMap<>(Direction.class);
        for (JsonElement element : elements == null ? new JsonArray() : elements) {
            BlockElement box = element(element.getAsJsonObject());
            box.f_111310_.forEach((direction, face) -> {
                BakedQuad quad = faceBakery.m_111600_(box.f_111308_, box.f_111309_, face,
                        sprite(textures, face.f_111356_), direction, rotation, box.f_111311_, box.f_111312_, model);
                if (face.f_111354_ == null) {
                    unculled.add(quad);
                } else {
                    culled.computeIfAbsent(face.f_111354_, k -> new ArrayList<>()).add(quad);
                }
            });
        }
        SimpleBakedModel baked = new SimpleBakedModel(unculled, culled, true, true, true,
                sprite(textures, "#particle"));
        bake(model, baked);
        return baked;
    }

    /** The sprite a texture name ("#key" through the texture map, or a texture id) ends at. */
    private TextureAtlasSprite sprite(Map<String, String> textures, String name) {
        String texture = name;
        for (int depth = 0; texture != null && texture.startsWith("#") && depth < 16; depth++) {
            texture = textures.get(texture.substring(1));
        }
        TextureAtlasSprite sprite = texture == null || texture.startsWith("#") ? null
                : sprites.apply(ResourceLocation.parse(texture));
        return sprite != null ? sprite : sprites.apply(null);
    }

    private static BlockElement element(JsonObject json) {
        Vector3f from = vector(json.getAsJsonArray("from"));
        Vector3f to = vector(json.getAsJsonArray("to"));
        BlockElementRotation rotation = null;
        if (json.has("rotation")) {
            JsonObject turn = json.getAsJsonObject("rotation");
            rotation = new BlockElementRotation(vector(turn.getAsJsonArray("origin")),
                    Direction.Axis.valueOf(turn.get("axis").getAsString().toUpperCase(java.util.Locale.ROOT)),
                    turn.get("angle").getAsFloat(), turn.has("rescale") && turn.get("rescale").getAsBoolean());
        }
        Map<Direction, BlockElementFace> faces = new EnumMap<>(Direction.class);
        for (Map.Entry<String, JsonElement> e : json.getAsJsonObject("faces").entrySet()) {
            JsonObject face = e.getValue().getAsJsonObject();
            float[] uv = null;
            if (face.has("uv")) {
                JsonArray values = face.getAsJsonArray("uv");
                uv = new float[] {values.get(0).getAsFloat(), values.get(1).getAsFloat(), values.get(2).getAsFloat(),
                        values.get(3).getAsFloat()};
            }
            faces.put(Direction.byName(e.getKey()), new BlockElementFace(
                    face.has("cullface") ? Direction.byName(face.get("cullface").getAsString()) : null,
                    face.has("tintindex") ? face.get("tintindex").getAsInt() : -1, face.get("texture").getAsString(),
                    new BlockFaceUV(uv, intOr(face, "rotation"))));
        }
        return new BlockElement(from, to, faces, rotation, !json.has("shade") || json.get("shade").getAsBoolean());
    }

    private static Vector3f vector(JsonArray values) {
        return new Vector3f(values.get(0).getAsFloat(), values.get(1).getAsFloat(), values.get(2).getAsFloat());
    }

    private static int intOr(JsonObject json, String key) {
        return json.has(key) ? json.get(key).getAsInt() : 0;
    }

    /** The model entries of a blockstates file that apply to the state (the first of a weighted list). */
    private static List<JsonObject> variants(JsonObject file, BlockState state) {
        List<JsonObject> chosen = new ArrayList<>();
        if (file.has("variants")) {
            for (Map.Entry<String, JsonElement> e : file.getAsJsonObject("variants").entrySet()) {
                if (matches(e.getKey(), state)) {
                    chosen.add(first(e.getValue()));
                    break;
                }
            }
        } else if (file.has("multipart")) {
            for (JsonElement part : file.getAsJsonArray("multipart")) {
                JsonObject entry = part.getAsJsonObject();
                if (!entry.has("when") || when(entry.getAsJsonObject("when"), state)) {
                    chosen.add(first(entry.get("apply")));
                }
            }
        }
        return chosen;
    }

    private static JsonObject first(JsonElement entry) {
        return entry.isJsonArray() ? entry.getAsJsonArray().get(0).getAsJsonObject() : entry.getAsJsonObject();
    }

    /** A variant key ("facing=north,lit=true", or "" for every state) matches when each of its pairs does. */
    private static boolean matches(String key, BlockState state) {
        for (String pair : key.split(",")) {
            if (pair.isEmpty()) {
                continue;
            }
            String[] kv = pair.split("=", 2);
            if (kv.length < 2 || !valueIs(state, kv[0], List.of(kv[1]))) {
                return false;
            }
        }
        return true;
    }

    /** A multipart condition: every property among its values ("a|b"), or any / all of its OR / AND lists. */
    private static boolean when(JsonObject condition, BlockState state) {
        if (condition.has("OR")) {
            for (JsonElement any : condition.getAsJsonArray("OR")) {
                if (when(any.getAsJsonObject(), state)) {
                    return true;
                }
            }
            return false;
        }
        if (condition.has("AND")) {
            for (JsonElement all : condition.getAsJsonArray("AND")) {
                if (!when(all.getAsJsonObject(), state)) {
                    return false;
                }
            }
            return true;
        }
        for (Map.Entry<String, JsonElement> e : condition.entrySet()) {
            // A value list starting with ! is matched literally here; the game's multipart
            // condition negates it and matches states whose value is not listed.
            if (!valueIs(state, e.getKey(), List.of(e.getValue().getAsString().split("\\|")))) {
                return false;
            }
        }
        return true;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static boolean valueIs(BlockState state, String name, List<String> values) {
        for (Map.Entry<Property<?>, Comparable<?>> e : state.getValues().entrySet()) {
            if (e.getKey().getName().equals(name)) {
                Property property = e.getKey();
                return values.contains(property.getName((Comparable) e.getValue()));
            }
        }
        return false;
    }

    private Optional<JsonObject> json(ResourceLocation file) {
        if (resources == null) {
            return Optional.empty();
        }
        Optional<Resource> resource = resources.m_213713_(file);
        if (resource.isEmpty()) {
            return Optional.empty();
        }
        try (Reader reader = resource.get().m_215508_()) {
            return Optional.of(JsonParser.parseReader(reader).getAsJsonObject());
        } catch (IOException | RuntimeException e) {
            LOGGER.error("Cannot read {}: {}", file, e.toString());
            return Optional.empty();
        }
    }
}
