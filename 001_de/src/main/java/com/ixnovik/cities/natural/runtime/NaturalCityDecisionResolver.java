/*
 * Decides what one chunk becomes in the natural-city layout. It plans cities inside the chunk's
 * block bounds and picks the single city whose radius covers the chunk centre. It then classifies
 * the chunk as a tile of a selected native building, a street, a plain city chunk, or outside. The
 * constructor binds the persisted field to the capital layout through seed, catalog root and a
 * recomputed capital-anchor root. It keeps the anchors as planar points that go into every
 * planning request.
 */
package com.ixnovik.cities.natural.runtime;

import com.ixnovik.cities.capital.model.CapitalLayout;
import com.ixnovik.cities.natural.model.NaturalBounds;
import com.ixnovik.cities.natural.model.NaturalCity;
import com.ixnovik.cities.natural.model.NaturalCityPlan;
import com.ixnovik.cities.natural.model.NaturalPoint;
import com.ixnovik.cities.natural.persistence.CapitalAnchorRoot;
import com.ixnovik.cities.natural.persistence.NaturalCityField;
import com.ixnovik.cities.natural.persistence.NaturalCityFieldBindingException;
import com.ixnovik.cities.natural.planning.NaturalBiomeProbe;
import com.ixnovik.cities.natural.planning.NaturalCityPlanner;
import com.ixnovik.cities.natural.planning.NaturalCityPlanningRequest;
import com.ixnovik.cities.natural.planning.NaturalTerrainProbe;

import java.util.List;
import java.util.Objects;

/**
 * Resolves the natural-city decision for a single chunk by planning only within that chunk's bounds.
 */
public final class NaturalCityDecisionResolver implements NaturalCityChunkDecisionSource {
    private static final int CHUNK_SIZE = 16;
    /**
     * A chunk is refused unless its whole block span lies within ±29,999,984. Chunk 1,874,999 runs
     * from 29,999,984 to 30,000,000, so it is outside, while chunk 1,874,998 ends exactly at the
     * limit and is planned.
     */
    private static final int SUPPORTED_HORIZONTAL_LIMIT = 29_999_984;

    private final NaturalCityPlanner planner;
    private final NaturalCityField field;
    /**
     * The capital anchors are reduced once, at construction, to two-coordinate points; toList()
     * makes the list unmodifiable.
     */
    private final java.util.List<NaturalPoint> capitalPoints;
    private final NaturalBiomeProbe biomeProbe;
    private final NativeAssetSelector nativeAssets;

    public NaturalCityDecisionResolver(
            NaturalCityPlanner planner,
            NaturalCityField field,
            CapitalLayout capitals,
            NaturalBiomeProbe biomeProbe,
            NativeAssetSelector nativeAssets) {
        this.planner = Objects.requireNonNull(planner, "planner");
        this.field = Objects.requireNonNull(field, "field");
        Objects.requireNonNull(capitals, "capitals");
        this.biomeProbe = Objects.requireNonNull(biomeProbe, "biomeProbe");
        this.nativeAssets = Objects.requireNonNull(nativeAssets, "native assets");
        // A field and layout that differ in seed, catalog root or the anchor root recomputed from
        // the layout are refused with NaturalCityFieldBindingException.
        if (field.worldSeed() != capitals.worldSeed()
                || !field.catalogRootSha256().equals(capitals.catalogRootSha256())
                || !field.capitalAnchorRootSha256().equals(CapitalAnchorRoot.sha256(capitals))) {
            throw new NaturalCityFieldBindingException("Natural-city field and persisted capital layout do not share one identity");
        }
        this.capitalPoints = capitals.anchors().stream()
                .map(anchor -> new NaturalPoint(anchor.position().m_123341_(), anchor.position().m_123343_()))
                .toList();
    }

    @Override
    public NaturalCityChunkDecision decisionFor(int chunkX, int chunkZ) {
        // Widening to long before multiplying keeps chunk times 16 from overflowing int for any
        // int chunk coordinate.
        long minimumX = Math.multiplyExact((long) chunkX, CHUNK_SIZE);
        long minimumZ = Math.multiplyExact((long) chunkZ, CHUNK_SIZE);
        long maximumX = Math.addExact(minimumX, CHUNK_SIZE);
        long maximumZ = Math.addExact(minimumZ, CHUNK_SIZE);
        if (minimumX < -SUPPORTED_HORIZONTAL_LIMIT || minimumZ < -SUPPORTED_HORIZONTAL_LIMIT
                || maximumX > SUPPORTED_HORIZONTAL_LIMIT || maximumZ > SUPPORTED_HORIZONTAL_LIMIT) {
            return NaturalCityChunkDecision.outside();
        }
        // Plan only within this chunk's bounds.
        NaturalBounds chunkBounds = new NaturalBounds(
                Math.toIntExact(minimumX), Math.toIntExact(minimumZ),
                Math.toIntExact(maximumX), Math.toIntExact(maximumZ));
        // A terrain probe is demanded and passed only for planner revisions that require one;
        // other revisions get null.
        NaturalCityPlan chunkPlan = planner.plan(new NaturalCityPlanningRequest(
                        field.worldSeed(), chunkBounds, capitalPoints, biomeProbe),
                field.policy(), field.plannerRevision(),
                com.ixnovik.cities.natural.model.NaturalCityPlan.requiresTerrainProbe(field.plannerRevision())
                        ? requireTerrainProbe() : null);

        // For chunk (0, 0) the bounds run from 0 to 16, so the tested centre is block (8, 8).
        long centerX = minimumX + CHUNK_SIZE / 2;
        long centerZ = minimumZ + CHUNK_SIZE / 2;
        NaturalCity winner = null;
        for (NaturalCity city : chunkPlan.cities()) {
            long dx = city.anchor().x() - centerX;
            long dz = city.anchor().z() - centerZ;
            long distanceSquared = Math.addExact(Math.multiplyExact(dx, dx), Math.multiplyExact(dz, dz));
            // Coverage is inclusive: an anchor at (40, 8) with radius 32 covers centre (8, 8),
            // since 32² = 1024 is not greater than 1024. A second covering city is not settled by
            // distance; it throws.
            if (distanceSquared <= Math.multiplyExact((long) city.radiusBlocks(), city.radiusBlocks())) {
                if (winner != null) {
                    throw new IllegalStateException("Pinned natural-city policy produced overlapping chunk-center footprints");
                }
                winner = city;
            }
        }
        if (winner == null) return NaturalCityChunkDecision.outside();
        // floorDiv rounds toward negative infinity, so block -1 lies in chunk -1, not chunk 0.
        int anchorChunkX = Math.floorDiv(winner.anchor().x(), CHUNK_SIZE);
        int anchorChunkZ = Math.floorDiv(winner.anchor().z(), CHUNK_SIZE);
        NativeAssetCatalog.Entry entry = Objects.requireNonNull(
                nativeAssets.select(field.worldSeed(), field.catalogRootSha256(), winner),
                "selected native building");
        // The footprint is centred on the anchor chunk. With anchorChunkX 10 and dimX 3, originX
        // is 9, the building covers chunks 9 to 11, and chunk 11 has localX 2.
        int originX = Math.subtractExact(anchorChunkX, Math.floorDiv(entry.dimX(), 2));
        int originZ = Math.subtractExact(anchorChunkZ, Math.floorDiv(entry.dimZ(), 2));
        int localX = Math.subtractExact(chunkX, originX);
        int localZ = Math.subtractExact(chunkZ, originZ);
        // The building tile is used only when the footprint's corner chunks lie within the radius
        // and this chunk is inside the footprint. Otherwise the chunk falls through to street or
        // plain city.
        if (footprintInsideCity(winner, originX, originZ, entry.dimX(), entry.dimZ())
                && localX >= 0 && localZ >= 0
                && localX < entry.dimX() && localZ < entry.dimZ()) {
            return NaturalCityChunkDecision.cityChunk(winner, NativeAssetSelection.licensedMulti(
                    entry, localX, localZ));
        }
        // Streets run along every fourth chunk column and row, offset by two from the anchor
        // chunk. floorMod handles negative offsets, so with anchorChunkX 10 both chunk 12 and
        // chunk 8 are streets.
        boolean streetChunk = Math.floorMod(chunkX - anchorChunkX, 4) == 2
                || Math.floorMod(chunkZ - anchorChunkZ, 4) == 2;
        return streetChunk ? NaturalCityChunkDecision.street(winner)
                : NaturalCityChunkDecision.cityChunk(winner);
    }

    /**
     * Terrain evidence is not a separate dependency: the biome probe itself must implement
     * NaturalTerrainProbe.
     */
    private NaturalTerrainProbe requireTerrainProbe() {
        if (biomeProbe instanceof NaturalTerrainProbe terrain) return terrain;
        throw new NaturalCityFieldBindingException("V2/V3 natural-city field requires detached terrain evidence");
    }

    /**
     * Only the centre block of each of the four corner chunks is tested against the radius, and
     * interior chunks are not checked. For a dimension of 1, both corners on that axis are the
     * same chunk.
     */
    private static boolean footprintInsideCity(NaturalCity city, int originX, int originZ,
                                               int dimX, int dimZ) {
        long radiusSquared = Math.multiplyExact((long) city.radiusBlocks(), city.radiusBlocks());
        for (int chunkX : new int[]{originX, Math.addExact(originX, dimX - 1)}) {
            for (int chunkZ : new int[]{originZ, Math.addExact(originZ, dimZ - 1)}) {
                long blockX = Math.addExact(Math
                        .multiplyExact((long) chunkX, CHUNK_SIZE), CHUNK_SIZE / 2L);
                long blockZ = Math.addExact(Math
                        .multiplyExact((long) chunkZ, CHUNK_SIZE), CHUNK_SIZE / 2L);
                long dx = Math.subtractExact(blockX, city.anchor().x());
                long dz = Math.subtractExact(blockZ, city.anchor().z());
                if (Math.addExact(Math.multiplyExact(dx, dx), Math.multiplyExact(dz, dz))
                        > radiusSquared) return false;
            }
        }
        return true;
    }
}
