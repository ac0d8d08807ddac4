package de.quavero.dtc.biomes.client.render;

import com.mojang.logging.LogUtils;

import de.quavero.dtc.biomes.client.DtcBiomesClientConfig;
import de.quavero.dtc.biomes.client.render.port211.BlockStateModelPart;
import de.quavero.dtc.biomes.client.render.port211.MutableQuad;
import de.quavero.dtc.biomes.client.render.port211.Sprites201;
import de.quavero.dtc.biomes.client.render.port211.UVPair;
import de.quavero.dtc.biomes.client.render.port211.VanillaParts;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.MissingTextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.PositionalRandomFactory;
import net.minecraftforge.client.model.data.ModelData;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

/**
 * Wang edge/corner tiling of block faces. {@link #install} wraps every baked block state model
 * that can draw a source sprite with a complete Wang tile set in a {@link DtcWangBlockStateModel}.
 *
 * <p>Eligibility is decided against a deterministically sampled set of model parts: bounded
 * random arguments are enumerated probe by probe, then a fixed set of mixed seeds is tried.
 * Each Wang-capable quad gets one pre-built copy per tile sprite.
 */
public final class DtcWangWalls {

    private static final Logger LOGGER = LogUtils.getLogger();

    /** Probes enumerated per model before extending to the largest bound seen. */
    static final int ENUMERATED_PROBES = 128;
    /** Upper limit for the probes enumerated per model. */
    static final int MAX_ENUMERATED_PROBES = 4_096;
    /** Fixed mixed seeds tried after the enumerated probes. */
    static final int MIXED_SEEDS = 32;

    private static final Direction[] DIRECTIONS = Direction.values();
    private static final TextureAtlasSprite[] NO_TILES = new TextureAtlasSprite[0];

    /** Folder of the tile PNGs, scanned by {@link #presentTileSprites}. */
    static final String TILE_RESOURCE_DIRECTORY = "textures/block/wang";

    private DtcWangWalls() {
    }

    /**
     * Wraps the baked block models whose sprites have a Wang tile set. Does nothing when disabled
     * in the client config or when no complete tile set is present; an unexpected failure
     * disables the feature for this reload.
     */
    static void install(final Map<BlockState, BakedModel> map,
                        final Function<ResourceLocation, TextureAtlasSprite> sprites) {
        if (!DtcBiomesClientConfig.wangWalls()) {
            LOGGER.info("DTC Wang walls: disabled by client config or -Ddtc.biomes.wang=false");
            return;
        }
        try {
            // Only PNGs that actually exist decide eligibility, so an incomplete or absent tile
            // folder leaves every model unwrapped.
            final var present = presentTileSprites(Minecraft.m_91087_().m_91098_());
            if (!hasCompleteTileSet(present)) {
                LOGGER.info("DTC Wang walls: no complete Wang tile set in the blocks atlas, nothing wrapped ({} tile PNG(s))",
                    present.size());
                return;
            }
            installUnchecked(map, guarded(sprites, present::contains));
        } catch (final RuntimeException | LinkageError e) {
            LOGGER.warn("DTC Wang walls: disabled for this reload after an unexpected model", e);
        }
    }

    /** Restricts the sprite getter to the present tile sprites; any other id maps to {@code null}. */
    static Function<ResourceLocation, TextureAtlasSprite> guarded(
        final Function<ResourceLocation, TextureAtlasSprite> sprites,
        final Predicate<ResourceLocation> present) {
        // Ids outside the present set return null, so tiles() treats them as missing without
        // asking the atlas. The atlas could otherwise hand back a placeholder for an absent tile.
        return id -> present.test(id) ? sprites.apply(id) : null;
    }

    /**
     * The sprite ids (namespace and path minus {@code textures/} and {@code .png}) of the
     * {@code b7_biomes} PNGs found in the Wang tile folder.
     */
    static Set<ResourceLocation> presentTileSprites(final ResourceManager resources) {
        final var sprites = new HashSet<ResourceLocation>();
        for (final var texture : resources.m_214159_(TILE_RESOURCE_DIRECTORY,
            id -> "b7_biomes".equals(id.m_135827_()) && id.m_135815_().endsWith(".png"))
            .keySet()) {
            final var sprite = spriteIdOf(texture);
            if (sprite != null) sprites.add(sprite);
        }
        return sprites;
    }

    /** The sprite id addressed by a {@code textures/*.png} resource id, {@code null} otherwise. */
    @Nullable
    static ResourceLocation spriteIdOf(final ResourceLocation texture) {
        final var path = texture.m_135815_();
        // For example, b7_biomes:textures/block/wang/stone/00.png yields the id
        // b7_biomes:block/wang/stone/00.
        if (path.startsWith("textures/") && path.endsWith(".png")) {
            return ResourceLocation.fromNamespaceAndPath(texture.m_135827_(),
                path.substring("textures/".length(),
                path.length() - ".png".length()));
        }
        return null;
    }

    /** True when some sprite carries the 16-tile Wang numbering with tiles 01-15 present. */
    static boolean hasCompleteTileSet(final Set<ResourceLocation> present) {
        for (final var id : present) {
            // A set is found through its 00 tile. The base is that path minus the two digits, and
            // tiles 01 to 15 are looked up with two-digit padding, such as base + "07" and base +
            // "12". One complete set anywhere is enough.
            if (!id.m_135815_().endsWith("/00")) continue;
            final var base = id.m_135815_().substring(0, id.m_135815_().length() - 2);
            var complete = true;
            for (var tile = 1; tile < 16 && complete; tile++) {
                complete = present.contains(
                    ResourceLocation.fromNamespaceAndPath(id.m_135827_(),
                        base + (tile < 10 ? "0" : "") + tile));
            }
            if (complete) return true;
        }
        return false;
    }

    private static void installUnchecked(final Map<BlockState, BakedModel> map,
                                         final Function<ResourceLocation, TextureAtlasSprite> spriteGetter) {
        // setCache and wangByPart are plain maps. They are only touched in the sequential loops
        // below, never inside the parallel collection.
        final var setCache = new HashMap<ResourceLocation, TextureAtlasSprite[]>();
        // Keyed by identity, so equal-valued parts stay distinct.
        final var wangByPart = new IdentityHashMap<BlockStateModelPart, WangPart>();
        final var transformed = new IdentityHashMap<BlockState, Boolean>();
        var wrapped = 0;

        // Pre-filter: keep only states whose model can reach a Wang source sprite.
        final var candidates = new ArrayList<Map.Entry<BlockState, BakedModel>>();
        for (final var entry : map.entrySet()) {
            if (mayUseWangSprite(entry.getKey(), entry.getValue(), spriteGetter, setCache)) {
                candidates.add(entry);
            }
        }
        LOGGER.info("DTC Wang walls: {} of {} block state(s) can draw a Wang source sprite",
            candidates.size(), map.size());

        // Collection is independent per state, so it runs in parallel.
        final var interner = new VanillaParts.Interner();
        // toList keeps the order of candidates, so collected.get(i) belongs to candidates.get(i).
        final var collected = candidates.parallelStream()
            .map(entry -> sampleParts((draw, out) ->
                collectStaticParts(interner, entry.getKey(), entry.getValue(), draw, out)))
            .toList();

        // Parts without Wang quads are recorded as null so each part is built only once.
        for (var i = 0; i < candidates.size(); i++) {
            var stateHasWang = false;
            for (final var part : collected.get(i)) {
                var wang = wangByPart.get(part);
                // A null value means the part was already built and has no Wang quad. containsKey
                // tells that apart from a part never seen, so no part is built twice.
                if (wang == null && !wangByPart.containsKey(part)) {
                    wang = WangPart.build(part, spriteGetter, setCache);
                    wangByPart.put(part, wang);
                    if (wang != null) wrapped += wang.wangQuadCount;
                }
                if (wang != null) stateHasWang = true;
            }
            if (stateHasWang) transformed.put(candidates.get(i).getKey(), Boolean.TRUE);
        }
        // This also covers the case where tile sets exist but no sampled quad maps cleanly onto
        // one.
        if (transformed.isEmpty()) {
            LOGGER.info("DTC Wang walls: no complete Wang tile set in the blocks atlas, nothing wrapped");
            return;
        }

        final var lookup = new IdentityHashMap<BakedQuad, WangQuad>();
        wangByPart.forEach((part, wang) -> {
            if (wang != null) wang.register(lookup);
        });
        // One read-only lookup is shared by every wrapped model.
        final var frozen = Collections.unmodifiableMap(lookup);
        map.replaceAll((state, model) -> transformed.containsKey(state)
            ? new DtcWangBlockStateModel(model, frozen)
            : model);
        // Counts the sprites with at least one complete set. Sprites cached with NO_TILES are left
        // out.
        final var complete = setCache.values().stream().filter(sprites -> sprites.length >= 16).count();
        LOGGER.info("DTC Wang walls: {} texture set(s), {} block state(s) wrapped, {} face(s) pre-baked x16",
            complete, transformed.size(), wrapped);
    }

    /** Collects the model's part for one random draw through the interner. */
    private static void collectStaticParts(final VanillaParts.Interner interner,
                                           final BlockState state,
                                           final BakedModel model,
                                           final Supplier<RandomSource> random,
                                           final List<BlockStateModelPart> out) {
        // Each random.get() rewinds the source, so the render types and every quad fetch see the
        // same draw.
        final var types = model.getRenderTypes(state, random.get(), ModelData.EMPTY);
        out.add(interner.collect(model, state, random, ModelData.EMPTY, types));
    }

    /** Whether any sampled random draw of the model yields a quad whose sprite has a Wang tile set. */
    private static boolean mayUseWangSprite(final BlockState state,
                                            final BakedModel model,
                                            final Function<ResourceLocation, TextureAtlasSprite> spriteGetter,
                                            final Map<ResourceLocation, TextureAtlasSprite[]> setCache) {
        // The limit grows to the largest bound drawn, capped at MAX_ENUMERATED_PROBES. For
        // example, a model drawing nextInt(200) is probed 200 times instead of 128, so every value
        // of that draw is reached once.
        for (int probe = 0, limit = ENUMERATED_PROBES; probe < limit; probe++) {
            final var random = new EnumeratingRandom(probe);
            try {
                // random::rewind restarts the fallback stream on each call. Bounded draws depend
                // only on the probe index, so repeated calls within one probe agree.
                if (fetchHasWangSprite(state, model, random::rewind, spriteGetter, setCache)) return true;
            } catch (final RuntimeException ignored) {
                return false;
            }
            // If probe 0 never touched the random source, the output does not depend on it, and
            // one sample covers every draw.
            if (probe == 0 && !random.used) return false;
            limit = Math.max(limit, Math.min(MAX_ENUMERATED_PROBES, random.maxBound));
        }
        for (var seed = 0; seed < MIXED_SEEDS; seed++) {
            // The same MIXED_SEEDS seeds are used for every model, which reaches unbounded draws
            // while keeping the result reproducible.
            final var mixed = DtcWangMath.mix(25214903917L + seed);
            final var random = RandomSource.m_216335_(mixed);
            try {
                if (fetchHasWangSprite(state, model, () -> {
                    // The source is reseeded before it is handed out, so each fetch starts from
                    // the same sequence.
                    random.m_188584_(mixed);
                    return random;
                }, spriteGetter, setCache)) return true;
            } catch (final RuntimeException ignored) {
                return false;
            }
        }
        return false;
    }

    private static boolean fetchHasWangSprite(final BlockState state,
                                              final BakedModel model,
                                              final Supplier<RandomSource> random,
                                              final Function<ResourceLocation, TextureAtlasSprite> spriteGetter,
                                              final Map<ResourceLocation, TextureAtlasSprite[]> setCache) {
        for (final var type : model.getRenderTypes(state, random.get(), ModelData.EMPTY)) {
            // Index 6 stands for the unculled quads (null direction). DIRECTIONS only holds the
            // six faces.
            for (var side = 0; side < 7; side++) {
                final var direction = side == 6 ? null : DIRECTIONS[side];
                for (final var quad : model.getQuads(state, direction, random.get(), ModelData.EMPTY, type)) {
                    final var sprite = quad.m_173410_();
                    if (sprite != null
                        && tiles(sprite.m_245424_().m_246162_(), spriteGetter, setCache).length >= 16) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /** Fetches every part for the random sequence handed out by the supplier. */
    @FunctionalInterface
    interface PartSampler {
        void collect(Supplier<RandomSource> random, List<BlockStateModelPart> out);
    }

    /**
     * Deterministic sampling of a model's parts: enumerate the random arguments across probes
     * for {@link #ENUMERATED_PROBES}, extending up to {@link #MAX_ENUMERATED_PROBES} as far as
     * the largest bound seen; then a fixed small set of seeds to catch unbounded arguments.
     * Parts are deduplicated by identity; the result is in deterministic order.
     */
    static List<BlockStateModelPart> sampleParts(final PartSampler sampler) {
        final var seen = new IdentityHashMap<BlockStateModelPart, Boolean>();
        final var parts = new ArrayList<BlockStateModelPart>(4);
        final var batch = new ArrayList<BlockStateModelPart>(4);
        for (int seed = 0, limit = ENUMERATED_PROBES; seed < limit; seed++) {
            batch.clear();
            final var random = new EnumeratingRandom(seed);
            try {
                sampler.collect(random::rewind, batch);
            } catch (final RuntimeException e) {
                // The parts collected so far are returned and the mixed seeds are skipped.
                return parts; // a throwing model keeps the parts collected so far
            }
            for (final var part : batch) {
                // Duplicates are removed by identity, and the list keeps first-seen order.
                if (seen.put(part, Boolean.TRUE) == null) parts.add(part);
            }
            if (seed == 0 && !random.used) return parts; // no random argument at all: stable parts
            limit = Math.max(limit, Math.min(MAX_ENUMERATED_PROBES, random.maxBound));
        }
        for (var seed = 0; seed < MIXED_SEEDS; seed++) {
            batch.clear();
            final var mixed = DtcWangMath.mix(25214903917L + seed);
            final var random = RandomSource.m_216335_(mixed);
            try {
                sampler.collect(() -> {
                    random.m_188584_(mixed);
                    return random;
                }, batch);
            } catch (final RuntimeException e) {
                return parts;
            }
            for (final var part : batch) {
                if (seen.put(part, Boolean.TRUE) == null) parts.add(part);
            }
        }
        return parts;
    }

    /**
     * A {@link RandomSource} that enumerates bounded arguments across seeds: every bounded
     * draw ({@code nextInt(bound)}, {@code nextIntBetweenInclusive}, or the 50% {@code nextBoolean})
     * returns {@code seed % bound}, and the largest {@code bound} is reported back. Other arguments
     * use a fixed fallback stream.
     */
    static final class EnumeratingRandom implements RandomSource {

        private final int seed;
        private final RandomSource fallback;
        boolean used;
        int maxBound;

        EnumeratingRandom(final int seed) {
            this.seed = seed;
            // Each probe has its own fallback stream. rewind resets it to this same starting seed.
            this.fallback = RandomSource.m_216335_(DtcWangMath.mix(seed + 1L));
        }

        /**
         * used and maxBound are not reset here, so they accumulate over all calls made within one
         * probe.
         */
        EnumeratingRandom rewind() {
            fallback.m_188584_(DtcWangMath.mix(seed + 1L));
            return this;
        }

        private int bounded(final int bound) {
            used = true;
            if (bound > maxBound) maxBound = bound;
            // The result lies in [0, bound). For example, probe 130 with bound 128 gives 2.
            return Math.floorMod(seed, bound);
        }

        @Override
        public int m_188503_(final int bound) {
            // Non-positive bounds are not enumerated and do not raise maxBound. The fallback
            // handles them as it would.
            if (bound <= 0) {
                used = true;
                return fallback.m_188503_(bound);
            }
            return bounded(bound);
        }

        @Override
        public int m_216339_(final int min, final int max) {
            if (max <= min) {
                used = true;
                return fallback.m_216339_(min, max);
            }
            // The upper end is exclusive, so min 2 and max 5 give the bound 3 and the values 2, 3
            // and 4.
            return min + bounded(max - min);
        }

        @Override
        public int m_216332_(final int min, final int max) {
            if (max < min) {
                used = true;
                return fallback.m_216332_(min, max);
            }
            // The upper end is inclusive, so min 2 and max 5 give the bound 4 and the values 2 to
            // 5.
            return min + bounded(max - min + 1);
        }

        @Override
        public boolean m_188499_() {
            // Counted as a bound of 2, so even probes return false and odd probes return true.
            return bounded(2) == 1;
        }

        @Override
        public RandomSource m_213769_() {
            used = true;
            return fallback.m_213769_();
        }

        @Override
        public PositionalRandomFactory m_188582_() {
            used = true;
            return fallback.m_188582_();
        }

        @Override
        public void m_188584_(final long seed) {
            // Reseeding only affects the fallback. Bounded draws still follow the probe index.
            used = true;
            fallback.m_188584_(seed);
        }

        @Override
        public int m_188502_() {
            used = true;
            return fallback.m_188502_();
        }

        @Override
        public long m_188505_() {
            used = true;
            // This varies by probe but is not counted in maxBound.
            return seed;
        }

        @Override
        public float m_188501_() {
            used = true;
            return fallback.m_188501_();
        }

        @Override
        public double m_188500_() {
            used = true;
            return fallback.m_188500_();
        }

        @Override
        public double m_188583_() {
            used = true;
            return fallback.m_188583_();
        }

        @Override
        public void m_190110_(final int count) {
            used = true;
            fallback.m_190110_(count);
        }
    }

    /**
     * The Wang tiles of one texture, up to four complete sets of sixteen; an empty array when no
     * complete set exists. Cached per sprite.
     */
    private static TextureAtlasSprite[] tiles(final ResourceLocation sprite,
                                              final Function<ResourceLocation, TextureAtlasSprite> spriteGetter,
                                              final Map<ResourceLocation, TextureAtlasSprite[]> setCache) {
        // Empty results are cached too, so a sprite without tiles is looked up only once.
        final var cached = setCache.get(sprite);
        if (cached != null) return cached;
        final var tiles = new ArrayList<TextureAtlasSprite>(16);
        // Tile index is orientation * 16 + tile. Sets are taken in order and the first incomplete
        // one stops the scan, so the length is always 0, 16, 32, 48 or 64.
        for (var orientation = 0; orientation < 4; orientation++) {
            final var setTiles = new TextureAtlasSprite[16];
            var complete = true;
            for (var tile = 0; tile < 16 && complete; tile++) {
                final var tileSprite = spriteGetter.apply(ResourceLocation.fromNamespaceAndPath(
                    "b7_biomes", DtcWangMath.tilePath(sprite.m_135827_(), sprite.m_135815_(), orientation * 16 + tile)));
                // A tile resolving to the missing-texture sprite counts as absent.
                if (tileSprite == null
                    || tileSprite.m_245424_().m_246162_().equals(MissingTextureAtlasSprite.m_118071_())) {
                    complete = false;
                } else {
                    setTiles[tile] = tileSprite;
                }
            }
            if (!complete) {
                break;
            }
            tiles.addAll(List.of(setTiles));
        }
        final var built = tiles.isEmpty() ? NO_TILES : tiles.toArray(new TextureAtlasSprite[0]);
        setCache.put(sprite, built);
        return built;
    }

    /** One Wang-capable quad with a pre-built copy per tile sprite. */
    static final class WangQuad {

        final int[] frame;
        final int face;
        final BakedQuad[] variants;
        final List<BakedQuad>[] singletons;
        final int sets;

        private WangQuad(final int[] frame, final int face,
                         final de.quavero.dtc.biomes.client.render.port211.BakedQuad[] moved) {
            this.frame = frame;
            this.face = face;
            variants = new BakedQuad[moved.length];
            for (var i = 0; i < moved.length; i++) {
                variants[i] = moved[i].toVanilla();
            }
            // The number of complete sets, from 1 to 4. Only quads with at least 16 tiles get this
            // far.
            sets = moved.length / 16;
            // One single-element list per variant, at the same index as variants.
            singletons = new List[moved.length];
            for (var i = 0; i < moved.length; i++) {
                singletons[i] = List.of(variants[i]);
            }
        }

        BakedQuad select(final int x, final int y, final int z) {
            return variants[index(x, y, z)];
        }

        int index(final int x, final int y, final int z) {
            return DtcWangMath.tileFor(frame, face, x, y, z, sets);
        }
    }

    /**
     * One part of one baked model, with its Wang quads pre-built. The per-side index arrays
     * align positionally with {@code source.getQuads(direction)}; non-Wang entries are null.
     */
    static final class WangPart {

        /**
         * Slot after the six Direction ordinals in byList.
         */
        private static final int UNCULLED = 6;

        final BlockStateModelPart source;
        @Nullable
        final WangQuad[][] byList;
        final int wangQuadCount;

        private WangPart(final BlockStateModelPart source,
                         @Nullable final WangQuad[][] byList,
                         final int wangQuadCount) {
            this.source = source;
            this.byList = byList;
            this.wangQuadCount = wangQuadCount;
        }

        @Nullable
        static WangPart build(final BlockStateModelPart part,
                              final Function<ResourceLocation, TextureAtlasSprite> spriteGetter,
                              final Map<ResourceLocation, TextureAtlasSprite[]> setCache) {
            // Slots 0 to 5 follow Direction ordinals, and slot 6 holds the unculled quads.
            final var byList = new WangQuad[7][];
            var count = 0;
            for (var side = 0; side < 7; side++) {
                final var quads = part.getQuads(side == UNCULLED ? null : DIRECTIONS[side]);
                WangQuad[] byQuad = null;
                for (var i = 0; i < quads.size(); i++) {
                    final var wang = wangQuad(quads.get(i), spriteGetter, setCache);
                    if (wang != null) {
                        // Allocated only on the first Wang quad of a side. Sides without one stay
                        // null, and register skips them.
                        if (byQuad == null) byQuad = new WangQuad[quads.size()];
                        byQuad[i] = wang;
                        count++;
                    }
                }
                byList[side] = byQuad;
            }
            // null tells the caller to record the part as having no Wang quads.
            return count == 0 ? null : new WangPart(part, byList, count);
        }

        @Nullable
        private static WangQuad wangQuad(final de.quavero.dtc.biomes.client.render.port211.BakedQuad quad,
                                         final Function<ResourceLocation, TextureAtlasSprite> spriteGetter,
                                         final Map<ResourceLocation, TextureAtlasSprite[]> setCache) {
            final var materialInfo = quad.materialInfo();
            final var sprite = materialInfo.sprite();
            // Without a layer and an item render type the quad cannot be rebuilt with a new
            // sprite.
            if (sprite == null || materialInfo.layer() == null || materialInfo.itemRenderType() == null) {
                return null;
            }
            final var sprites = tiles(sprite.m_245424_().m_246162_(), spriteGetter, setCache);
            if (sprites.length < 16) {
                return null;
            }
            // This maps atlas UVs to sprite-local 0 to 1. For example, a sprite spanning u 0.25 to
            // 0.3125 puts a vertex at u 0.28125 at 0.5.
            final var minU = Sprites201.u(sprite, 0f);
            final var distU = Sprites201.u(sprite, 1f) - minU;
            final var minV = Sprites201.v(sprite, 0f);
            final var distV = Sprites201.v(sprite, 1f) - minV;
            // A zero span would divide by zero below.
            if (distU == 0f || distV == 0f) {
                return null;
            }

            final var x = new float[4];
            final var y = new float[4];
            final var z = new float[4];
            final var u = new float[4];
            final var v = new float[4];
            for (var i = 0; i < 4; i++) {
                final var pos = quad.position(i);
                x[i] = pos.x();
                y[i] = pos.y();
                z[i] = pos.z();
                final var packedUv = quad.packedUV(i);
                u[i] = (UVPair.unpackU(packedUv) - minU) / distU;
                v[i] = (UVPair.unpackV(packedUv) - minV) / distV;
            }
            final var frame = DtcWangMath.frame(x, y, z, u, v);
            // A quad whose positions and UVs yield no frame is left untiled.
            if (frame == null) {
                return null;
            }

            // One copy per tile sprite, pre-built once.
            final var moved = new de.quavero.dtc.biomes.client.render.port211.BakedQuad[sprites.length];
            // moved[i] uses sprites[i], so a variant index is a tile index across all sets.
            for (var i = 0; i < sprites.length; i++) {
                moved[i] = new MutableQuad()
                    .setFrom(quad)
                    .setSpriteAndMoveUv(sprites[i], materialInfo.layer(), materialInfo.itemRenderType())
                    .toBakedQuad();
            }
            return new WangQuad(frame, quad.direction().ordinal(), moved);
        }

        /** Links each draw-path quad record to its source quad's tiles, for one part. */
        void register(final Map<BakedQuad, WangQuad> out) {
            for (var side = 0; side < 7; side++) {
                final var wangQuads = byList[side];
                if (wangQuads == null) continue;
                final var quads = source.getQuads(side == UNCULLED ? null : DIRECTIONS[side]);
                for (var i = 0; i < wangQuads.length; i++) {
                    if (wangQuads[i] != null) {
                        // The lookup is keyed by identity, so only this exact vanilla instance
                        // selects the tiles.
                        out.put(quads.get(i).toVanilla(), wangQuads[i]);
                    }
                }
            }
        }
    }
}
