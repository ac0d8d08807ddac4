// Stand-in for net.minecraft.client.resources.model.AtlasSet (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.client.resources.model;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.serialization.JsonOps;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.texture.MissingTextureAtlasSprite;
import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.texture.atlas.SpriteSource;
import net.minecraft.client.renderer.texture.atlas.SpriteSourceType;
import net.minecraft.client.renderer.texture.atlas.SpriteSources;
import net.minecraft.client.resources.metadata.animation.AnimationMetadataSection;
import net.minecraft.client.resources.metadata.animation.FrameSize;
import net.minecraft.resources.FileToIdConverter;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** The atlases of a model bake. */
public class AtlasSet {
    private static final Logger LOGGER = LoggerFactory.getLogger(AtlasSet.class);
    /** Widest row of sprites on an atlas; a sprite that would pass it starts the next row. */
    private static final int ROW_WIDTH = 1024;

    /** The sprites one atlas was stitched from, by sprite id, with the missing sprite for the rest. */
    public static class StitchResult {
        private final Map<ResourceLocation, TextureAtlasSprite> sprites;
        private final TextureAtlasSprite missing;

        public StitchResult(Map<ResourceLocation, TextureAtlasSprite> sprites, TextureAtlasSprite missing) {
            this.sprites = Map.copyOf(sprites);
            this.missing = missing;
        }

        public TextureAtlasSprite m_245551_(ResourceLocation id) {
            return sprites.get(id);
        }

        public TextureAtlasSprite m_247223_() {
            return missing;
        }

        public Map<ResourceLocation, TextureAtlasSprite> sprites() {
            return sprites;
        }
    }

    /**
     * Stitches an atlas as the game does: its sources are the game's own (every texture under
     * {@code textures/<directory>/} of the directories given) and those of each pack's {@code atlases/<name>.json}
     * ({@code directory}, {@code single}, or a type registered in {@link SpriteSources}); each source adds or drops
     * sprites in turn, then the sprites are laid out in rows, with the missing sprite first.
     */
    public static StitchResult stitch(ResourceManager resources, ResourceLocation atlas, String name,
            List<String> gameDirectories) {
        Map<ResourceLocation, SpriteSource.SpriteSupplier> found = new LinkedHashMap<>();
        SpriteSource.Output output = new SpriteSource.Output() {
            @Override
            public void m_260840_(ResourceLocation id, SpriteSource.SpriteSupplier supplier) {
                SpriteSource.SpriteSupplier previous = found.put(id, supplier);
                if (previous != null) {
                    previous.m_260986_();
                }
            }

            @Override
            public void m_261187_(java.util.function.Predicate<ResourceLocation> predicate) {
                found.entrySet().removeIf(e -> {
                    if (predicate.test(e.getKey())) {
                        e.getValue().m_260986_();
                        return true;
                    }
                    return false;
                });
            }
        };
        for (String directory : gameDirectories) {
            directory(resources, directory, directory + "/", output);
        }
        ResourceLocation file = ResourceLocation.withDefaultNamespace("atlases/" + name + ".json");
        for (Resource resource : resources.m_213829_(file)) {
            try (Reader reader = resource.m_215508_()) {
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                for (JsonElement source : json.getAsJsonArray("sources")) {
                    source(resources, source.getAsJsonObject(), output);
                }
            } catch (IOException | RuntimeException e) {
                LOGGER.error("Cannot read the atlas sources {} of {}: {}", file, resource.m_215506_(), e.toString());
            }
        }
        List<SpriteContents> contents = new ArrayList<>();
        contents.add(missingContents());
        for (Map.Entry<ResourceLocation, SpriteSource.SpriteSupplier> e : found.entrySet()) {
            try {
                SpriteContents sprite = e.getValue().get();
                if (sprite != null) {
                    contents.add(sprite);
                }
            } catch (RuntimeException ex) {
                LOGGER.error("Cannot load sprite {} of atlas {}: {}", e.getKey(), atlas, ex.toString());
            }
        }
        return layOut(atlas, contents);
    }

    private static void source(ResourceManager resources, JsonObject source, SpriteSource.Output output) {
        String type = source.get("type").getAsString();
        // Types other than directory and single are looked up in SpriteSources, which starts empty
        // in this stub, so the game's own filter and unstitch sources are only warned about and
        // skipped here.
        switch (type.contains(":") ? type : "minecraft:" + type) {
            case "minecraft:directory" -> directory(resources, source.get("source").getAsString(),
                    source.get("prefix").getAsString(), output);
            case "minecraft:single" -> {
                ResourceLocation resource = ResourceLocation.parse(source.get("resource").getAsString());
                ResourceLocation sprite = source.has("sprite") ? ResourceLocation.parse(source.get("sprite").getAsString())
                        : resource;
                resources.m_213713_(SpriteSource.f_266012_.m_245698_(resource))
                        .ifPresent(r -> output.m_260840_(sprite, () -> read(sprite, r)));
            }
            default -> {
                SpriteSourceType known = SpriteSources.byId(ResourceLocation.parse(type));
                if (known == null) {
                    LOGGER.warn("Unknown atlas source type {}", type);
                    return;
                }
                known.codec().parse(JsonOps.INSTANCE, source)
                        .resultOrPartial(message -> LOGGER.error("Cannot read atlas source {}: {}", type, message))
                        .ifPresent(decoded -> decoded.m_260891_(resources, output));
            }
        }
    }

    /** Every texture under textures/directory, named prefix + its path below the directory. */
    private static void directory(ResourceManager resources, String directory, String prefix,
            SpriteSource.Output output) {
        FileToIdConverter files = new FileToIdConverter("textures/" + directory, ".png");
        for (Map.Entry<ResourceLocation, Resource> e : files.m_247457_(resources).entrySet()) {
            ResourceLocation id = files.m_245273_(e.getKey()).withPrefix(prefix);
            output.m_260840_(id, () -> read(id, e.getValue()));
        }
    }

    private static SpriteContents read(ResourceLocation id, Resource resource) {
        try (InputStream in = resource.m_215507_()) {
            NativeImage image = NativeImage.read(in);
            int width = image.getWidth();
            // No .mcmeta is read here, so every sprite gets still metadata and a frame of the
            // image width by the smaller of width and height (a 16 by 64 image gets 16 by 16
            // frames); the game reads the animation section for frame size and timing.
            return new SpriteContents(id, new FrameSize(width, Math.min(width, image.getHeight())), image,
                    AnimationMetadataSection.f_119012_);
        } catch (IOException e) {
            LOGGER.error("Cannot read texture {}: {}", id, e.toString());
            return null;
        }
    }

    /** The missing texture: 16 by 16, magenta and black squares. */
    private static SpriteContents missingContents() {
        NativeImage image = new NativeImage(16, 16, false);
        for (int y = 0; y < 16; y++) {
            for (int x = 0; x < 16; x++) {
                image.setPixelRGBA(x, y, (x < 8) == (y < 8) ? 0xFFF800F8 : 0xFF000000);
            }
        }
        return new SpriteContents(MissingTextureAtlasSprite.m_118071_(), new FrameSize(16, 16), image,
                AnimationMetadataSection.f_119012_);
    }

    /** Places the sprites in rows no wider than ROW_WIDTH; the atlas is as wide and as high as what they fill. */
    private static StitchResult layOut(ResourceLocation atlas, List<SpriteContents> contents) {
        // This stub lays sprites out in rows in load order, and the atlas is only as large as they
        // fill; for example, a 1020-wide sprite after the 16-wide missing one starts a second row
        // at y 16. The game's stitcher sorts sprites by size and grows the atlas in powers of two,
        // so the positions and uv values here differ from the game's.
        int[][] at = new int[contents.size()][];
        int x = 0;
        int y = 0;
        int rowHeight = 0;
        int width = 1;
        for (int i = 0; i < contents.size(); i++) {
            SpriteContents sprite = contents.get(i);
            if (x > 0 && x + sprite.width() > ROW_WIDTH) {
                x = 0;
                y += rowHeight;
                rowHeight = 0;
            }
            at[i] = new int[] {x, y};
            x += sprite.width();
            width = Math.max(width, x);
            rowHeight = Math.max(rowHeight, sprite.height());
        }
        int height = Math.max(1, y + rowHeight);
        Map<ResourceLocation, TextureAtlasSprite> sprites = new LinkedHashMap<>();
        for (int i = 0; i < contents.size(); i++) {
            sprites.put(contents.get(i).name(),
                    new TextureAtlasSprite(atlas, contents.get(i), width, height, at[i][0], at[i][1]));
        }
        return new StitchResult(sprites, sprites.get(MissingTextureAtlasSprite.m_118071_()));
    }
}
