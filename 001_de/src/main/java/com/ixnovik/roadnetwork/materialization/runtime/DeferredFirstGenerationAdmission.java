/*
 * Grants, and later rechecks, the right to write a deferred slice as its chunk's first generation.
 * admit checks the arguments, requires the context to match the bundle and slice and the chunk's
 * position to equal the slice's chunk, and only then claims the witness. The admission keeps the
 * objects it was issued for. claimedFor compares the bundle and slice by identity and the context
 * by equals, calls context.matches again and requires chunk.m_62953_() to still return the
 * admitting level.
 */
package com.ixnovik.roadnetwork.materialization.runtime;

import com.ixnovik.roadnetwork.materialization.ChunkMaterializationContext;
import com.ixnovik.roadnetwork.materialization.PreparedChunkSlice;
import com.ixnovik.roadnetwork.persistence.VerifiedRoadPlanBundle;
import java.util.Optional;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * Admission of a deferred write as first generation of its chunk. It exists only once the
 * first-generation witness recorded at chunk load was claimed for this very level and chunk, and
 * it stays bound to the bundle, context and slice it was admitted for: a later plan, another
 * chunk or a reload never passes {@link #claimedFor}.
 */
final class DeferredFirstGenerationAdmission {
    private final VerifiedRoadPlanBundle bundle;
    private final ChunkMaterializationContext context;
    private final PreparedChunkSlice slice;
    private final ServerLevel level;
    private final LevelChunk chunk;

    private DeferredFirstGenerationAdmission(VerifiedRoadPlanBundle bundle, ChunkMaterializationContext context,
            PreparedChunkSlice slice, ServerLevel level, LevelChunk chunk) {
        this.bundle = bundle;
        this.context = context;
        this.slice = slice;
        this.level = level;
        this.chunk = chunk;
    }

    /**
     * Claims the witness (once) and admits the slice. Empty when the witness is missing, already
     * claimed or for another level or chunk, or when the context is not the slice's context.
     */
    static Optional<DeferredFirstGenerationAdmission> admit(
            RoadDeferredCurrentChunkQueue.FirstGenerationWitness witness, ServerLevel level, LevelChunk chunk,
            VerifiedRoadPlanBundle bundle, ChunkMaterializationContext context, PreparedChunkSlice slice) {
        // The witness claim is last in the chain, so a request that fails an earlier check leaves
        // the witness unclaimed for a later valid request.
        if (witness == null || level == null || chunk == null || bundle == null || context == null
                || slice == null || !context.matches(bundle, slice)
                || chunk.m_7697_().f_45578_ != slice.chunk().x()
                || chunk.m_7697_().f_45579_ != slice.chunk().z()
                || !witness.claim(level, chunk)) {
            return Optional.empty();
        }
        return Optional.of(new DeferredFirstGenerationAdmission(bundle, context, slice, level, chunk));
    }

    /** Whether this admission was issued for exactly this bundle, context and slice. */
    boolean claimedFor(VerifiedRoadPlanBundle bundle, ChunkMaterializationContext context, PreparedChunkSlice slice) {
        // The bundle and slice must be the very same objects, not equal ones, so a re-prepared
        // slice of the same chunk fails; a null context fails before it is used.
        return context != null && this.bundle == bundle && this.slice == slice
                && this.context.equals(context)
                && context.matches(bundle, slice) && chunk.m_62953_() == level;
    }
}
