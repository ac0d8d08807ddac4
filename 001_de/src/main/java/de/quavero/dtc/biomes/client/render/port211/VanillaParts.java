/*
 * Converts vanilla baked models into cached parts whose quads are tagged by layer, and converts
 * them back. Interner.collect asks the model for quads per render type and per side, then interns
 * the result by the identity of the returned lists. A SourcePart merges all layers per side. The
 * static helpers then work over a list of parts: quads filters by side and render type and
 * converts each match back to the vanilla class, while renderTypes gathers the distinct layers
 * present. The interning map is the only shared mutable state.
 */
package de.quavero.dtc.biomes.client.render.port211;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.client.ChunkRenderTypeSet;
import net.minecraftforge.client.model.data.ModelData;

import org.jspecify.annotations.Nullable;

// Adapts vanilla baked models into BlockStateModelParts: a part is a 7-bucket
// quad cache (null side = general, matching direction == null), each quad
// tagged with the render type it was collected for.
public final class VanillaParts {
    /**
     * Indexed by ordinal 0..5; loops use index UNCULLED for the null side instead of reading this
     * array.
     */
    public static final Direction[] DIRECTIONS = Direction.values();
    /**
     * Equals the number of directions, so buckets 0..5 follow Direction ordinals and the null-side
     * bucket comes last.
     */
    private static final int UNCULLED = 6;
    // Cap the cache and clear it once it grows this large.
    private static final int MAX_INTERNED = 4096;

    private VanillaParts() {
    }

    public static final class Interner {
        // Concurrent; a race may yield two equivalent instances.
        private final Map<ListsKey, SourcePart> parts = new ConcurrentHashMap<>();

        /**
         * Queries seven buckets per layer, stored at layer * 7 + side, which SourcePart relies on
         * when reading them; two layers give 14 entries. Each query draws a fresh random from the
         * supplier.
         */
        public SourcePart collect(final BakedModel model, final BlockState state, final Supplier<RandomSource> random,
                final ModelData data, final Iterable<RenderType> layers) {
            final List<RenderType> renderTypes = new ArrayList<>(2);
            final List<List<net.minecraft.client.renderer.block.model.BakedQuad>> quads = new ArrayList<>(14);
            for (final RenderType layer : layers) {
                renderTypes.add(layer);
                for (int direction = 0; direction < (UNCULLED + 1); direction++) {
                    quads.add(model.getQuads(state, direction == UNCULLED ? null : DIRECTIONS[direction], random.get(), data, layer));
                }
            }

            // The key compares list identity, not contents, so a model that builds new lists on
            // every call never hits and keeps growing the map until it is cleared.
            final ListsKey key = new ListsKey(renderTypes.toArray(), quads.toArray());
            final SourcePart interned = parts.get(key);
            if (interned != null) {
                return interned;
            }

            final SourcePart part = new SourcePart(model, renderTypes, quads, data);
            // Clearing at the cap bounds memory; parts already returned stay usable, and later
            // calls rebuild them.
            if (parts.size() >= MAX_INTERNED) {
                parts.clear();
            }
            // If another thread stored a part for this key in the meantime, that one is returned
            // so that callers share it.
            final SourcePart race = parts.putIfAbsent(key, part);
            return race != null ? race : part;
        }
    }

    // Identity-based key over the render types and quad lists.
    private static final class ListsKey {
        private final Object[] refs;
        private final int hash;

        ListsKey(final Object[] layers, final Object[] quadLists) {
            refs = new Object[layers.length + quadLists.length];
            System.arraycopy(layers, 0, refs, 0, layers.length);
            System.arraycopy(quadLists, 0, refs, layers.length, quadLists.length);
            // Mixes identity hashes in order, in the style of List.hashCode, once, since refs
            // never changes after construction.
            int h = 1;
            for (final Object ref : refs) {
                h = 31 * h + System.identityHashCode(ref);
            }
            hash = h;
        }

        @Override
        public boolean equals(final Object o) {
            // Checking the length first keeps the loop in bounds; elements are then compared by
            // reference.
            if (!(o instanceof ListsKey other) || other.refs.length != refs.length) {
                return false;
            }
            for (int i = 0; i < refs.length; i++) {
                if (refs[i] != other.refs[i]) {
                    return false;
                }
            }
            return true;
        }

        @Override
        public int hashCode() {
            return hash;
        }
    }

    public static final class SourcePart implements BlockStateModelPart {
        // Per direction (null-side bucket last), in layer order.
        private final List<BakedQuad>[] byList = (List<BakedQuad>[]) new List[UNCULLED + 1];
        private final boolean ambientOcclusion;
        private final Material.Baked particle;
        /**
         * Bitwise OR of every quad's material flags across all sides and layers, so a bit is set
         * if any quad sets it.
         */
        private final int flags;

        SourcePart(final BakedModel model, final List<RenderType> renderTypes,
                final List<List<net.minecraft.client.renderer.block.model.BakedQuad>> quads,
                final ModelData data) {
            int materialFlags = 0;
            for (int direction = 0; direction < (UNCULLED + 1); direction++) {
                final List<BakedQuad> combined = new ArrayList<>();
                for (int layer = 0; layer < renderTypes.size(); layer++) {
                    // Index layer * 7 + direction matches the order collect used; for example,
                    // layer 1, side 2 reads entry 9.
                    for (final net.minecraft.client.renderer.block.model.BakedQuad vanilla : quads.get(layer * (UNCULLED + 1) + direction)) {
                        final BakedQuad quad = BakedQuad.fromVanilla(vanilla, renderTypes.get(layer));
                        materialFlags |= quad.materialInfo().flags();
                        combined.add(quad);
                    }
                }
                // Empty buckets share List.of() and the rest are unmodifiable copies, so callers
                // cannot change a cached part.
                byList[direction] = combined.isEmpty() ? List.of() : List.copyOf(combined);
            }
            ambientOcclusion = model.m_7541_();
            // The particle material is never forced translucent.
            particle = new Material.Baked(model.getParticleIcon(data), false);
            flags = materialFlags;
        }

        @Override
        public List<BakedQuad> getQuads(@Nullable final Direction direction) {
            // Null selects bucket 6, so the array covers all seven buckets.
            return byList[direction == null ? UNCULLED : direction.ordinal()];
        }

        @Override
        public boolean useAmbientOcclusion() {
            return ambientOcclusion;
        }

        @Override
        public Material.Baked particleMaterial() {
            return particle;
        }

        @Override
        public int materialFlags() {
            return flags;
        }
    }

    /**
     * Concatenates matching quads from the parts in list order; a null renderType keeps every
     * layer, otherwise layers are compared by reference. When nothing matches it returns the
     * immutable List.of(), so callers must not add to the result.
     */
    public static List<net.minecraft.client.renderer.block.model.BakedQuad> quads(final List<BlockStateModelPart> parts,
            @Nullable final Direction direction, @Nullable final RenderType renderType) {
        List<net.minecraft.client.renderer.block.model.BakedQuad> result = null;
        for (final BlockStateModelPart part : parts) {
            for (final BakedQuad quad : part.getQuads(direction)) {
                if (renderType != null && quad.layer() != renderType) {
                    continue;
                }
                if (result == null) {
                    result = new ArrayList<>(4);
                }
                result.add(quad.toVanilla());
            }
        }

        return result != null ? result : List.of();
    }

    /**
     * Walks all seven buckets of every part and keeps each layer once, in first-seen order;
     * contains scans the list for each quad.
     */
    public static ChunkRenderTypeSet renderTypes(final List<BlockStateModelPart> parts) {
        final List<RenderType> types = new ArrayList<>(3);
        for (final BlockStateModelPart part : parts) {
            for (int direction = 0; direction < (UNCULLED + 1); direction++) {
                for (final BakedQuad quad : part.getQuads(direction == UNCULLED ? null : DIRECTIONS[direction])) {
                    if (!types.contains(quad.layer())) {
                        types.add(quad.layer());
                    }
                }
            }
        }

        return ChunkRenderTypeSet.of(types);
    }

    /**
     * Builds a particle material with forceTranslucent false, as SourcePart does.
     */
    public static Material.Baked particle(final TextureAtlasSprite sprite) {
        return new Material.Baked(sprite, false);
    }
}
