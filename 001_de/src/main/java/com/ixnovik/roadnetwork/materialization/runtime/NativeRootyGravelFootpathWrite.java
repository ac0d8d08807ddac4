/*
 * Decides which footpath writes may land on dynamic-tree rooty soil. boundPositions collects the
 * positions of authorized SURFACE writes whose material is the footpath block. exactSource admits
 * an observed rooty cell for a surface write. exactNativeRootState is the runtime state test
 * shared with NativeRootyGravelBlockEntityLease.capture, so a cell a lease captures passes the
 * same test as a cell a write accepts.
 */
package com.ixnovik.roadnetwork.materialization.runtime;

import com.ixnovik.roadnetwork.materialization.AuthorizedChunkWork;
import com.ixnovik.roadnetwork.materialization.PreparedBlockWrite;
import com.ixnovik.roadnetwork.materialization.WritePhase;
import com.ixnovik.roadnetwork.structure.physical.evidence.PhysicalEvidenceCellFacts;
import com.ixnovik.roadnetwork.structure.physical.evidence.PhysicalEvidenceObservation;
import com.ixnovik.roadnetwork.structure.physical.evidence.PhysicalEvidencePurpose;

import java.util.Collection;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A footpath surface block may be laid over the rooty soil a dynamic tree grows from. Rooty soil
 * may carry a block entity, so the write port takes such cells only through a
 * {@link NativeRootyGravelBlockEntityLease}; this class names the positions and sources that
 * qualify.
 */
final class NativeRootyGravelFootpathWrite {

    /**
     * Both the registry id and the observed block-state string must start with this prefix.
     */
    private static final String ROOTY_PREFIX = "dynamictrees:rooty_";
    /**
     * Also checked against the block's class name, so a block that merely carries a rooty id but
     * lives elsewhere fails.
     */
    private static final String SOIL_PACKAGE = "com.dtteam.dynamictrees.block.soil.";

    private NativeRootyGravelFootpathWrite() {
    }

    /**
     * Positions of the authorized surface writes that put down the footpath block. Immutable; a null
     * authorization gives none.
     */
    static Set<BlockPos> boundPositions(AuthorizedChunkWork authorization) {
        if (authorization == null) {
            return Set.of();
        }
        // Looks up the footpath block's registry id once per call and compares it as text with
        // each write's material block id. A null lookup binds no position.
        ResourceLocation footpath = BuiltInRegistries.f_256975_.m_7981_(Blocks.f_50470_);
        if (footpath == null) {
            return Set.of();
        }
        Set<BlockPos> result = new HashSet<>();
        for (AuthorizedChunkWork.ResolvedWrite resolved : authorization.writes()) {
            PreparedBlockWrite write = resolved.write();
            // Only the SURFACE phase counts; footpath material in any other phase is not bound.
            if (write.phase() == WritePhase.SURFACE
                    && footpath.toString().equals(resolved.material().blockId())) {
                result.add(new BlockPos(write.x(), write.y(), write.z()));
            }
        }
        // Repeated writes at one position collapse into one entry, and the copy keeps callers from
        // changing the bound set.
        return Set.copyOf(result);
    }

    /**
     * Whether the state is dynamic-tree rooty soil: a rooty id, the soil block package, no fluid and
     * a full cube. A block entity is allowed. Any failure reads as false.
     */
    static boolean exactNativeRootState(BlockState state) {
        if (state == null) {
            return false;
        }
        try {
            ResourceLocation id = BuiltInRegistries.f_256975_.m_7981_(state.m_60734_());
            // The id must carry the rooty prefix and be at most 128 characters, and the block's
            // class must lie in the soil package. The state checks that follow use
            // EmptyBlockGetter, so no neighbouring world cells affect the result.
            return id != null && id.toString().startsWith(ROOTY_PREFIX) && id.toString().length() <= 128
                    && state.m_60734_().getClass().getName().startsWith(SOIL_PACKAGE)
                    && !state.m_60795_()
                    && state.m_60819_().m_76178_()
                    && state.m_60838_(EmptyBlockGetter.INSTANCE, BlockPos.f_121853_);
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * A surface write over rooty soil: exactly the write demand, completely known dry full-cube
     * facts free of protection and foreign structures, and a runtime state that is rooty soil.
     */
    static Optional<AuthorizedCurrentChunkPatchAdapter.ExactState> exactSource(
            PreparedBlockWrite write, PhysicalEvidenceObservation observation,
            Collection<PhysicalEvidencePurpose> purposes) {
        // Unlike the water and falling rules, the material role is not checked here. The phase
        // must be SURFACE and the purposes exactly state and protection, each once.
        if (write == null || write.phase() != WritePhase.SURFACE || observation == null
                || purposes == null || purposes.size() != 2
                || !purposes.contains(PhysicalEvidencePurpose.WRITE_STATE)
                || !purposes.contains(PhysicalEvidencePurpose.WRITE_PROTECTION)) {
            return Optional.empty();
        }
        PhysicalEvidenceCellFacts facts = observation.facts();
        // Substrate may be SOLID or BEARING, because && binds tighter than ||, so only a substrate
        // that is neither refuses. The rooty prefix on the raw string is checked before the
        // canonical parse below.
        if (!facts.completelyKnown()
                || facts.substrate() != PhysicalEvidenceCellFacts.Substrate.SOLID
                        && facts.substrate() != PhysicalEvidenceCellFacts.Substrate.BEARING
                || facts.collision() != PhysicalEvidenceCellFacts.Collision.FULL_CUBE
                || facts.fluid() != PhysicalEvidenceCellFacts.Fluid.NONE
                || facts.protection() != PhysicalEvidenceCellFacts.Protection.NONE
                || facts.foreignStructure() != PhysicalEvidenceCellFacts.Presence.ABSENT
                || !"minecraft:empty".equals(observation.exactState().fluidState())
                || !observation.exactState().blockState().startsWith(ROOTY_PREFIX)) {
            return Optional.empty();
        }
        // The observed string is parsed to a canonical exact state, which survives only if its
        // runtime state passes exactNativeRootState. An empty parse stays empty.
        return AuthorizedCurrentChunkPatchAdapter.exactCanonical(observation.exactState().blockState())
                .filter(exact -> exactNativeRootState(exact.state()));
    }
}
