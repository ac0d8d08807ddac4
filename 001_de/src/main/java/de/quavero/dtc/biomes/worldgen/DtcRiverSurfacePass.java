/*
 * Captures the top-block choices that the land palettes make for one chunk, then keeps those that
 * are still in place as river ground data. The constructor copies the WORLD_SURFACE_WG heights
 * into topY. The rule returned by apply answers only at each column's top height: it classifies
 * the column's land biome into a family and forwards the call to that family's palette. Every
 * non-null answer is stored per column. finish may be called once, after surface building. It
 * records each stored choice that still matches the chunk and freezes the builder, and any later
 * use of the rule throws.
 */
package de.quavero.dtc.biomes.worldgen;

import com.mojang.serialization.MapCodec;

import de.quavero.dtc.biomes.api.DtcNaturalGroundMaterials;
import de.quavero.dtc.biomes.api.DtcRiverGroundData;

import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.util.KeyDispatchDataCodec;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.SurfaceRules;

import org.jspecify.annotations.Nullable;

public final class DtcRiverSurfacePass extends SurfaceRules implements SurfaceRules.RuleSource {
    /**
     * Holds the family values so apply and finish avoid repeated values() copies; delegates is
     * indexed by each family's ordinal.
     */
    private static final DtcNaturalGroundMaterials.Family[] FAMILIES = DtcNaturalGroundMaterials.Family.values();
    private final ChunkAccess chunk;
    private final DtcV4BiomeSource source;
    private final DtcRiverGroundData.Builder builder;
    /**
     * Column arrays are indexed by x | (z << 4) with local x and z in 0..15. For example, local x
     * 3 and z 2 give 3 | 32 = 35.
     */
    private final int[] topY = new int[256];
    private final BlockState[] proposedStates = new BlockState[256];
    private final DtcNaturalGroundMaterials.Family[] proposedFamilies = new DtcNaturalGroundMaterials.Family[256];
    /**
     * Lists proposed column indices in first-proposal order, with proposedCount valid entries, so
     * finish visits only proposed columns instead of all 256.
     */
    private final int[] proposedIndices = new int[256];
    private int proposedCount;
    private boolean finished;

    public DtcRiverSurfacePass(ChunkAccess chunk, DtcV4BiomeSource source,
                               DtcRiverGroundData.Builder builder) {
        this.chunk = Objects.requireNonNull(chunk, "surface chunk");
        this.source = Objects.requireNonNull(source, "V4 biome source");
        this.builder = Objects.requireNonNull(builder, "river ground builder");
        // Throws before any height is read if the chunk fails this WORLD_SURFACE_WG check.
        if (!chunk.m_187658_(Heightmap.Types.WORLD_SURFACE_WG)) {
            throw new IllegalStateException("V4 river surface requires the existing noise heightmap");
        }
        for (int z = 0; z < 16; z++) for (int x = 0; x < 16; x++) {
            topY[x | (z << 4)] = chunk.m_5885_(Heightmap.Types.WORLD_SURFACE_WG, x, z);
        }
    }

    @Override
    public KeyDispatchDataCodec<? extends SurfaceRules.RuleSource> m_213795_() { return KeyDispatchDataCodec.m_216238_(MapCodec.unit(this)); }

    @Override
    public SurfaceRules.SurfaceRule apply(SurfaceRules.Context vanillaContext) {
        // Builds one palette rule per family from the same vanilla context, so a column can switch
        // family without rebuilding rules.
        SurfaceRules.SurfaceRule[] delegates = new SurfaceRules.SurfaceRule[FAMILIES.length];
        for (var family : FAMILIES) {
            delegates[family.ordinal()] = DtcSurfaceRules.landPalette(family).apply(vanillaContext);
        }
        return new SurfaceRules.SurfaceRule() {
            // Caches the family of the last column seen. The value -1 forces classification on the
            // first call, and each later call at the same column skips the biome lookup.
            private int lastIndex = -1;
            private DtcNaturalGroundMaterials.Family family;

            @Override public @Nullable BlockState m_183550_(int x, int y, int z) {
                if (finished) throw new IllegalStateException("river surface pass is finished");
                // x >> 4 turns a block coordinate into a chunk coordinate (x = 37 gives 2).
                // Columns outside this chunk get null and are never proposed.
                if ((x >> 4) != chunk.m_7697_().f_45578_ || (z >> 4) != chunk.m_7697_().f_45579_) {
                    return null;
                }
                int index = (x & 15) | ((z & 15) << 4);
                // Only the exact copied top height is handled. With topY 70, a call at y 69
                // returns null.
                if (y != topY[index]) return null;
                if (lastIndex != index) {
                    // A biome with no land family throws instead of falling back to a default
                    // palette.
                    family = DtcNaturalGroundMaterials.classify(source.landBiomeAt(x, z))
                            .orElseThrow(() -> new IllegalStateException("V4 surface has no DTC land role"));
                    lastIndex = index;
                }
                BlockState ground = delegates[family.ordinal()].m_183550_(x, y, z);
                // A null palette answer is returned but not proposed.
                if (ground != null) propose(index, ground, family);
                return ground;
            }
        };
    }

    private void propose(int index, BlockState ground,
                         DtcNaturalGroundMaterials.Family family) {
        // Rejects a state that the family does not accept, so every recorded block belongs to its
        // family's palette.
        if (!family.accepts(ground)) throw new IllegalStateException("river surface left its canonical palette");
        // The first proposal for a column appends its index. A repeat with the identical state and
        // family is allowed, and any other repeat throws.
        if (proposedStates[index] == null) proposedIndices[proposedCount++] = index;
        else if (proposedStates[index] != ground || proposedFamilies[index] != family) {
            throw new IllegalStateException("conflicting river surface decision");
        }
        proposedStates[index] = ground;
        proposedFamilies[index] = family;
    }

    public DtcRiverGroundData finish() {
        // Marks the pass finished first, so a second finish throws and the rule throws on its next
        // call.
        if (finished) throw new IllegalStateException("river surface pass already finished");
        finished = true;
        BlockPos.MutableBlockPos position = new BlockPos.MutableBlockPos();
        for (int n = 0; n < proposedCount; n++) {
            int index = proposedIndices[n];
            // Rebuilds world coordinates from the packed index: index 35 gives local x 35 & 15 = 3
            // and local z 35 >> 4 = 2, each added to a chunk base coordinate.
            int x = chunk.m_7697_().m_45604_() + (index & 15);
            int z = chunk.m_7697_().m_45605_() + (index >> 4);
            position.m_122178_(x, topY[index], z);
            BlockState ground = proposedStates[index];
            // The comparison is by reference, so a column whose current block is no longer the
            // proposed state is skipped without error.
            if (chunk.m_8055_(position) == ground) {
                builder.record(x, topY[index], z, ground, proposedFamilies[index]);
            }
        }
        return builder.freeze();
    }
}
