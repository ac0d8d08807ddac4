// Stand-in for net.minecraft.world.level.chunk.ChunkStatus (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.chunk;

import com.mojang.datafixers.util.Either;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.Function;
import net.minecraft.server.level.ChunkHolder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ThreadedLevelLightEngine;
import java.util.EnumSet;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/**
 * The generation steps of a chunk under their older names. The objects are the same as those of
 * {@link net.minecraft.world.level.chunk.status.ChunkStatus}; this class adds the older members.
 */
public class ChunkStatus extends net.minecraft.world.level.chunk.status.ChunkStatus {
    // Set by the newer class once its instances exist, whichever of the two classes is loaded
    // first (an initializer here could run before they exist).
    public static ChunkStatus f_62314_;
    public static ChunkStatus f_62315_;
    public static ChunkStatus f_62316_;
    public static ChunkStatus f_62317_;
    public static ChunkStatus f_62318_;
    public static ChunkStatus f_62319_;
    public static ChunkStatus f_62320_;
    public static ChunkStatus f_62322_;
    public static ChunkStatus f_283908_;
    public static ChunkStatus f_62323_;
    public static ChunkStatus f_62324_;
    public static ChunkStatus f_62326_;

    public ChunkStatus(String name, net.minecraft.world.level.chunk.status.ChunkStatus parent, int range) {
        super(name, parent, range);
    }

    /** maxDistance. */
    public static int m_62421_() {
        return maxDistance();
    }

    /** getStatusList. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static List<ChunkStatus> m_62349_() {
        return (List) getStatusList();
    }

    /** isOrAfter. */
    public boolean m_62427_(ChunkStatus status) {
        return isOrAfter(status);
    }

    /** getParent. */
    public ChunkStatus m_62482_() {
        return (ChunkStatus) getParent();
    }

    /** getIndex. */
    public int m_62445_() {
        return getIndex();
    }

    /** getName (plain). */
    public String m_62467_() {
        return name();
    }

    /**
     * generate: runs this step's work for the middle chunk of the neighbourhood with the level's
     * generator, then marks a ProtoChunk with this status. The full step hands the chunk to the
     * loading function, which makes the level's chunk from it.
     */
    public CompletableFuture<Either<ChunkAccess, ChunkHolder.ChunkLoadingFailure>> m_280308_(Executor executor,
            ServerLevel level, ChunkGenerator generator, StructureTemplateManager templateManager,
            ThreadedLevelLightEngine lightEngine,
            Function<ChunkAccess, CompletableFuture<Either<ChunkAccess, ChunkHolder.ChunkLoadingFailure>>> action,
            List<ChunkAccess> neighborhood) {
        ChunkAccess chunk = neighborhood.get(neighborhood.size() / 2);
        if (this == f_62326_) {
            return action.apply(chunk);
        }
        // The light steps and the empty step reach no branch in doWork and return the chunk
        // unchanged, and lightEngine is never used, unlike the game, where the light steps light
        // the chunk through the light engine.
        CompletableFuture<ChunkAccess> work = doWork(executor, level, generator, templateManager, neighborhood, chunk);
        return work.thenApply(done -> {
            if (done instanceof ProtoChunk proto && !proto.m_6415_().m_62427_(this)) {
                proto.m_7150_(this);
            }
            return Either.<ChunkAccess, ChunkHolder.ChunkLoadingFailure>left(done);
        });
    }

    private CompletableFuture<ChunkAccess> doWork(Executor executor, ServerLevel level, ChunkGenerator generator,
            StructureTemplateManager templateManager, List<ChunkAccess> neighborhood, ChunkAccess chunk) {
        RandomState randomState = level.m_7726_().m_214994_();
        if (this == f_62315_) {
            generator.m_255037_(level.m_9598_(), level.m_7726_().m_255415_(), level.m_215010_(), chunk,
                    templateManager);
            return CompletableFuture.completedFuture(chunk);
        }
        WorldGenRegion region = new WorldGenRegion(level, neighborhood, this, -1);
        StructureManager structureManager = level.m_215010_().m_220468_(region);
        if (this == f_62316_) {
            generator.m_223076_(region, structureManager, chunk);
        } else if (this == f_62317_) {
            return generator.m_213908_(executor, randomState, Blender.m_190153_(), structureManager, chunk);
        } else if (this == f_62318_) {
            return generator.m_213974_(executor, Blender.m_190153_(), randomState, structureManager, chunk);
        } else if (this == f_62319_) {
            generator.m_214194_(region, structureManager, randomState, chunk);
        } else if (this == f_62320_) {
            Blender.m_197034_(region, chunk);
            generator.m_213679_(region, level.m_7328_(), randomState, level.m_7062_(), structureManager, chunk,
                    GenerationStep.Carving.AIR);
        } else if (this == f_62322_) {
            Heightmap.m_64256_(chunk, EnumSet.of(Heightmap.Types.MOTION_BLOCKING,
                    Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, Heightmap.Types.OCEAN_FLOOR,
                    Heightmap.Types.WORLD_SURFACE));
            generator.m_213609_(region, chunk, structureManager);
            Blender.m_197034_(region, chunk);
        } else if (this == f_62324_) {
            generator.m_6929_(region);
        }
        return CompletableFuture.completedFuture(chunk);
    }
}
