package de.quavero.dtc.biomes.client.render;

import java.util.Map;
import java.util.function.Function;

import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.AtlasSet;
import net.minecraft.resources.ResourceLocation;

import org.jspecify.annotations.Nullable;

/**
 * Haelt die Stitch-Ergebnisse des laufenden Modell-Bakes bereit, damit Blockatlas-Sprites ohne
 * GL-Aufruf abgefragt werden koennen.
 */
public final class DtcBakeAtlases {

    // Volatile: wird beim Bake gesetzt und kann von anderen Threads gelesen werden.
    @Nullable
    private static volatile Map<ResourceLocation, AtlasSet.StitchResult> current;

    private DtcBakeAtlases() {
    }

    /** Merkt sich die Atlas-Ergebnisse des laufenden Bakes. */
    public static void begin(final Map<ResourceLocation, AtlasSet.StitchResult> atlases) {
        // Each begin needs a matching end; otherwise lookups keep answering from this bake's map.
        current = atlases;
    }

    /** Vergisst die Atlas-Ergebnisse nach dem Bake. */
    public static void end() {
        current = null;
    }

    /**
     * Sprite-Lookup im Blockatlas des laufenden Bakes; unbekannte Ids liefern das Missing-Sprite.
     * {@code null} ausserhalb eines Bakes oder ohne Blockatlas.
     */
    @Nullable
    public static Function<ResourceLocation, TextureAtlasSprite> blockSprites() {
        // The volatile field is read once, so a concurrent end() cannot null it between the check
        // and the use.
        Map<ResourceLocation, AtlasSet.StitchResult> atlases = current;
        if (atlases == null) {
            return null;
        }
        AtlasSet.StitchResult stitched = atlases.get(TextureAtlas.f_118259_);
        if (stitched == null) {
            return null;
        }
        // The lambda captures this bake's result and keeps working after end().
        return id -> {
            TextureAtlasSprite sprite = stitched.m_245551_(id);
            return sprite != null ? sprite : stitched.m_247223_();
        };
    }
}
