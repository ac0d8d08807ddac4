/*
 * Builds the surface rule trees for the custom biomes and hands out the right composition for each
 * generator. The five land palettes are indexed by family ordinal. DTC_RULES gates each palette to
 * its biome key under one shared condition. forGenerator gives the V4 generator DTC_RULES followed
 * by a fixed vanilla fallback. The legacy overworld generator gets DTC_RULES followed by its
 * decoded rule, cached per decoded instance, and any other generator gets the decoded rule
 * unchanged. forRiverSurfacePass places a river pass between DTC_RULES and the fallback. Each
 * palette is a list of surface-noise bands ending in a fallback block.
 */
package de.quavero.dtc.biomes.worldgen;

import de.quavero.dtc.biomes.DtcBiomeKeys;
import de.quavero.dtc.biomes.api.DtcNaturalGroundMaterials;

import net.minecraft.data.worldgen.SurfaceRuleData;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Noises;
import net.minecraft.world.level.levelgen.SurfaceRules;

public final class DtcSurfaceRules {
    /**
     * landPalette indexes this array by ordinal, so its order (pine forest, burnt forest, desert,
     * snow, radioactive wasteland) must match the Family declaration order. Each factory call
     * builds a fresh tree, so these palettes are separate instances from those inside DTC_RULES.
     */
    private static final SurfaceRules.RuleSource[] LAND_PALETTES = {pineForest(),
            burntForest(), desert(), snow(), radioactiveWasteland()};
    private static final SurfaceRules.RuleSource DTC_RULES = createRules();
    private static final SurfaceRules.RuleSource V4_VANILLA_FALLBACK =
            SurfaceRuleData.m_194807_();
    private static final SurfaceRules.RuleSource V4_COMPOSED_RULES =
            SurfaceRules.m_198272_(new SurfaceRules.RuleSource[] {DTC_RULES,
                    V4_VANILLA_FALLBACK});
    /**
     * Volatile so the lock-free fast path in forGenerator sees a fully built cache entry published
     * under the lock.
     */
    private static volatile RuleCache legacyCache;

    private DtcSurfaceRules() {}

    public static SurfaceRules.RuleSource forGenerator(ChunkGenerator generator,
                                                       SurfaceRules.RuleSource decoded) {
        // The V4 generator always gets the shared composition, and decoded is ignored, even when
        // null.
        if (generator instanceof DtcV4ChunkGenerator) return V4_COMPOSED_RULES;
        if (!(generator instanceof DtcOverworldChunkGenerator)) return decoded;
        // Null is rejected only on the legacy path, where decoded becomes part of the composed
        // rule.
        if (decoded == null) throw new IllegalArgumentException("decoded Overworld surface rule is required");
        RuleCache cached = legacyCache;
        // Matches by identity: a different decoded instance rebuilds the single cache entry and
        // replaces the previous one.
        if (cached != null && cached.decoded() == decoded) return cached.composed();
        synchronized (DtcSurfaceRules.class) {
            // Checks again under the lock, because another thread may have stored a matching entry
            // after the fast-path read.
            if (legacyCache == null || legacyCache.decoded() != decoded) {
                legacyCache = new RuleCache(decoded,
                        SurfaceRules.m_198272_(new SurfaceRules.RuleSource[] {DTC_RULES, decoded}));
            }
            return legacyCache.composed();
        }
    }

    static SurfaceRules.RuleSource v4VanillaFallback() { return V4_VANILLA_FALLBACK; }

    /**
     * Works only while Family has at most five constants in LAND_PALETTES order; a higher ordinal
     * throws ArrayIndexOutOfBoundsException.
     */
    static SurfaceRules.RuleSource landPalette(DtcNaturalGroundMaterials.Family family) {
        return LAND_PALETTES[family.ordinal()];
    }

    public static SurfaceRules.RuleSource forRiverSurfacePass(DtcRiverSurfacePass pass) {
        // The pass sits under four nested conditions, the outermost of which names two vanilla
        // biome keys. DTC_RULES is listed before this branch and the vanilla fallback after it.
        SurfaceRules.RuleSource biomeScoped = SurfaceRules.m_189394_(
                SurfaceRules.m_189416_(Biomes.f_48208_, Biomes.f_48212_),
                SurfaceRules.m_189394_(SurfaceRules.m_189425_(),
                        SurfaceRules.m_189394_(SurfaceRules.m_189382_(0, 0),
                                SurfaceRules.m_189394_(SurfaceRules.f_189375_, pass))));
        return SurfaceRules.m_198272_(new SurfaceRules.RuleSource[] {DTC_RULES, biomeScoped,
                V4_VANILLA_FALLBACK});
    }

    private static SurfaceRules.RuleSource createRules() {
        // Each custom biome key is paired with its own palette, and the whole list shares the
        // condition added below.
        SurfaceRules.RuleSource rules = SurfaceRules.m_198272_(new SurfaceRules.RuleSource[] {
                biomeRule(DtcBiomeKeys.PINE_FOREST, pineForest()),
                biomeRule(DtcBiomeKeys.BURNT_FOREST, burntForest()),
                biomeRule(DtcBiomeKeys.DESERT, desert()),
                biomeRule(DtcBiomeKeys.SNOW, snow()),
                biomeRule(DtcBiomeKeys.RADIOACTIVE_WASTELAND, radioactiveWasteland())});
        return SurfaceRules.m_189394_(SurfaceRules.m_189425_(), rules);
    }

    private static SurfaceRules.RuleSource pineForest() {
        // Bands split the surface noise. For example, a value of -0.9 lies between -0.929 and
        // -0.827 and picks the second band's block, while 0.5 matches no band and gets the
        // fallback block.
        SurfaceRules.RuleSource top = palette(Blocks.f_50440_,
                band(-1.0, -0.929, Blocks.f_49994_), band(-0.929, -0.827, Blocks.f_50069_),
                band(-0.827, -0.667, Blocks.f_152544_), band(-0.667, -0.289, Blocks.f_50599_),
                band(-0.289, -0.045, Blocks.f_50546_));
        SurfaceRules.RuleSource filler = palette(Blocks.f_50493_,
                band(-1.0, -0.929, Blocks.f_49994_), band(-0.929, -0.827, Blocks.f_50069_));
        // Uses a top palette, a narrower filler palette, and a single bare-terrain block for the
        // conditional case.
        return ordinarySurface(top, filler, Blocks.f_50069_);
    }

    private static SurfaceRules.RuleSource burntForest() {
        SurfaceRules.RuleSource palette = palette(Blocks.f_50546_,
                band(-1.0, -0.618, Blocks.f_152496_), band(-0.618, -0.285, Blocks.f_50294_),
                band(-0.285, 0.009, Blocks.f_50137_), band(0.009, 0.232, Blocks.f_50730_),
                band(0.232, 0.372, Blocks.f_50299_), band(0.372, 0.472, Blocks.f_49994_));
        // Top and under share one palette, so the same noise value yields the same block at both
        // depths.
        return ordinarySurface(palette, palette, Blocks.f_50137_);
    }

    private static SurfaceRules.RuleSource desert() {
        SurfaceRules.RuleSource top = desertTop();
        SurfaceRules.RuleSource under = desertFiller();
        // Follows the ordinarySurface layout but adds a third conditional branch with its own
        // single block below the filler.
        SurfaceRules.RuleSource air = SurfaceRules.m_198272_(new SurfaceRules.RuleSource[] {
                SurfaceRules.m_189394_(SurfaceRules.m_189381_(), state(Blocks.f_50288_)), top});
        return SurfaceRules.m_198272_(new SurfaceRules.RuleSource[] {
                SurfaceRules.m_189394_(SurfaceRules.f_189375_, air),
                SurfaceRules.m_189394_(SurfaceRules.f_189376_, under),
                SurfaceRules.m_189394_(SurfaceRules.f_202169_, state(Blocks.f_50062_))});
    }

    private static SurfaceRules.RuleSource desertTop() {
        return palette(Blocks.f_49992_, band(-1.0, -0.85, Blocks.f_49993_),
                band(0.875, 0.9, Blocks.f_50288_), band(0.87, 0.93, Blocks.f_49994_),
                band(0.97, 0.985, Blocks.f_50546_));
    }

    private static SurfaceRules.RuleSource desertFiller() {
        return palette(Blocks.f_50062_, band(-1.0, -0.76, Blocks.f_50394_),
                band(-0.76, -0.65, Blocks.f_49993_), band(-0.5, -0.4, Blocks.f_50288_),
                band(-0.4, -0.35, Blocks.f_50352_));
    }

    private static SurfaceRules.RuleSource snow() {
        SurfaceRules.RuleSource top = palette(Blocks.f_50127_,
                band(-1.0, -0.62, Blocks.f_50599_), band(-0.62, -0.41, Blocks.f_50440_),
                band(0.5, 0.65, Blocks.f_49994_), band(0.65, 0.75, Blocks.f_50069_));
        SurfaceRules.RuleSource filler = palette(Blocks.f_50493_,
                band(-1.0, -0.62, Blocks.f_50599_), band(-0.62, -0.41, Blocks.f_50069_),
                band(-0.41, -0.29, Blocks.f_50354_), band(0.65, 0.75, Blocks.f_49994_));
        return ordinarySurface(top, filler, Blocks.f_50127_);
    }

    /**
     * Shares one palette between top and under, like the burnt forest.
     */
    private static SurfaceRules.RuleSource radioactiveWasteland() {
        SurfaceRules.RuleSource palette = palette(Blocks.f_49994_,
                band(-1.0, -0.596, Blocks.f_152496_), band(-0.596, -0.29, Blocks.f_152550_),
                band(-0.29, 0.1, Blocks.f_50546_), band(0.1, 0.318, Blocks.f_50299_),
                band(0.318, 0.418, Blocks.f_50730_), band(0.418, 0.44, Blocks.f_49993_));
        return ordinarySurface(palette, palette, Blocks.f_152550_);
    }

    private static SurfaceRules.RuleSource biomeRule(ResourceKey<Biome> biome,
                                                     SurfaceRules.RuleSource rule) {
        return SurfaceRules.m_189394_(SurfaceRules.m_189416_(biome), rule);
    }

    /**
     * The first condition uses a list that starts with the conditional bare-terrain block and then
     * the top palette. The second condition uses the under palette.
     */
    private static SurfaceRules.RuleSource ordinarySurface(SurfaceRules.RuleSource top,
                                                           SurfaceRules.RuleSource under,
                                                           Block bareTerrain) {
        SurfaceRules.RuleSource air = SurfaceRules.m_198272_(new SurfaceRules.RuleSource[] {
                SurfaceRules.m_189394_(SurfaceRules.m_189381_(), state(bareTerrain)), top});
        return SurfaceRules.m_198272_(new SurfaceRules.RuleSource[] {
                SurfaceRules.m_189394_(SurfaceRules.f_189375_, air),
                SurfaceRules.m_189394_(SurfaceRules.f_189376_, under)});
    }

    /**
     * Builds one rule per band plus an unconditional fallback in the last slot. Five bands give
     * six rules.
     */
    private static SurfaceRules.RuleSource palette(Block fallback, Band... bands) {
        SurfaceRules.RuleSource[] rules = new SurfaceRules.RuleSource[bands.length + 1];
        for (int i = 0; i < bands.length; i++) {
            Band band = bands[i];
            rules[i] = SurfaceRules.m_189394_(SurfaceRules.m_189412_(
                    Noises.f_189257_, band.minimum(), band.maximum()), state(band.block()));
        }
        rules[bands.length] = state(fallback);
        return SurfaceRules.m_198272_(rules);
    }

    private static Band band(double minimum, double maximum, Block block) {
        return new Band(minimum, maximum, block);
    }
    private static SurfaceRules.RuleSource state(Block block) {
        return SurfaceRules.m_189390_(block.m_49966_());
    }

    /**
     * Strict minimum < maximum rejects equal bounds and NaN bounds alike, as well as a null block.
     */
    private record Band(double minimum, double maximum, Block block) {
        private Band {
            if (!(minimum < maximum) || block == null) {
                throw new IllegalArgumentException("invalid surface-noise band");
            }
        }
    }
    /**
     * Keeps the decoded input and its composed result in one object, so a single volatile read
     * gives a consistent pair.
     */
    private record RuleCache(SurfaceRules.RuleSource decoded,
                             SurfaceRules.RuleSource composed) {}
}
