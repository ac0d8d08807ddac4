/*
 * Records, and later confirms, that an ordinary road slice was issued when its chunk was first
 * generated. Both calls pass the applicable gate and derive the same entry name from entryRoot.
 * TunnelPortalGroupIssuanceStore supplies the directory under the Port211 data path and the
 * receipt bytes. issueAtFirstGeneration may create the directory and writes once; reopenExact does
 * not create it and reads back the exact receipt. Any IOException or RuntimeException becomes
 * false.
 */
package com.ixnovik.roadnetwork.materialization.runtime;

import com.ixnovik.roadnetwork.materialization.PreparedBlockWrite;
import com.ixnovik.roadnetwork.materialization.PreparedChunkWorkPackage;
import com.ixnovik.roadnetwork.util.CanonicalSha256;
import de.calsator.world.port211.Port211;
import java.io.IOException;
import java.nio.file.Path;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * Durable record that an ordinary slice (no tunnel or bridge-bank groups) was issued when its
 * chunk was first generated. The entry binds the pending marker, the bundle manifest and every
 * write of the slice; a reload reopens the same entry instead of issuing a second one.
 */
final class OrdinaryFirstGenerationIssuanceJournal {
    private static final String DIRECTORY = "b7_roads/ordinary_first_generation/v1";

    private OrdinaryFirstGenerationIssuanceJournal() {
    }

    /** Issues the entry while the chunk is generated for the first time under a current binding. */
    static boolean issueAtFirstGeneration(ChunkEvent.Load event, ServerLevel level, LevelChunk chunk,
            RoadRuntimePlanBinding.Binding binding, PreparedChunkWorkPackage work,
            DeferredCurrentChunkMarkerCodec.Marker marker) {
        try {
            // Only a Load event for a new chunk, carrying this very chunk instance, may issue. A
            // later load has isNewChunk false and returns false here.
            if (event == null || !event.isNewChunk() || event.getChunk() != chunk
                    || !applicable(level, chunk, binding, work, marker)) return false;
            // Only the issuing path passes true for the directory flag; reopenExact passes false.
            Path directory = TunnelPortalGroupIssuanceStore.directory(
                    Port211.dataPath(level.m_7654_()), DIRECTORY, true);
            String root = entryRoot(binding, work, marker);
            // The file name and the receipt both derive from the same root, so one root gives one
            // entry. writeOnce's result is returned as is.
            return TunnelPortalGroupIssuanceStore.writeOnce(directory, root + ".ordinary-v1.bin",
                    TunnelPortalGroupIssuanceStore.receiptBytes(root));
        } catch (IOException | RuntimeException refused) {
            return false;
        }
    }

    /** Whether exactly this entry was issued earlier. */
    static boolean reopenExact(ServerLevel level, LevelChunk chunk, RoadRuntimePlanBinding.Binding binding,
            PreparedChunkWorkPackage work, DeferredCurrentChunkMarkerCodec.Marker marker) {
        try {
            // Uses the same gate as issuance, so an entry reopens only under the conditions it
            // could have been written.
            if (!applicable(level, chunk, binding, work, marker)) return false;
            Path directory = TunnelPortalGroupIssuanceStore.directory(
                    Port211.dataPath(level.m_7654_()), DIRECTORY, false);
            String root = entryRoot(binding, work, marker);
            return TunnelPortalGroupIssuanceStore.readExact(directory, root + ".ordinary-v1.bin",
                    TunnelPortalGroupIssuanceStore.receiptBytes(root));
        } catch (IOException | RuntimeException refused) {
            return false;
        }
    }

    private static boolean applicable(ServerLevel level, LevelChunk chunk, RoadRuntimePlanBinding.Binding binding,
            PreparedChunkWorkPackage work, DeferredCurrentChunkMarkerCodec.Marker marker) {
        // The chunk's m_62953_() must be this same level instance and the binding must be current.
        // The slice must have no tunnel groups, the marker's plan root must equal the bound chunk
        // archive's, and markerFor must accept the marker for this slice and chunk.
        return level != null && chunk != null && binding != null && work != null && marker != null
                && chunk.m_62953_() == level && binding.requireCurrent(level)
                && work.slice().tunnelConstructionGroups().isEmpty()
                && marker.roadPlanRootSha256().equals(binding.bundle().chunkArchive().planRootSha256())
                && TunnelPortalGroupIssuanceStore.markerFor(marker, work.slice(), chunk);
    }

    private static String entryRoot(RoadRuntimePlanBinding.Binding binding, PreparedChunkWorkPackage work,
            DeferredCurrentChunkMarkerCodec.Marker marker) {
        // The domain string keeps these hashes apart from other CanonicalSha256 uses. Manifest
        // root, marker root, slice root and write count come first, so equal writes under
        // different bundles or markers give different roots.
        CanonicalSha256 hash = new CanonicalSha256("dtc-road-network:ordinary-first-generation-issuance:v1")
                .put(binding.bundle().manifest().rootSha256()).put(marker.rootSha256())
                .put(work.slice().rootSha256()).put(work.slice().writes().size());
        // Each write adds position, role, variant and phase in slice order. Reordering or changing
        // any write changes the root, and the earlier entry no longer reopens.
        for (PreparedBlockWrite write : work.slice().writes()) {
            hash.put(write.x()).put(write.y()).put(write.z()).put(write.materialRole())
                    .put(write.materialVariant()).put(write.phase());
        }
        return hash.finish();
    }
}
