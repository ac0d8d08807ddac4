/*
 * Tracks the loading of structure connection profiles from JSON resources under RESOURCE_PREFIX
 * and publishes the outcome as one immutable Status. beginReload must run before each reload: it
 * raises the revision and marks the status as in progress. m_5944_ captures the resources within
 * limits and compiles them into a PreparedReload stamped with the revision it read. m_5787_ then
 * publishes READY or FAILED only if that stamp still matches the current revision and phase.
 * Readers call status() or currentSnapshot() without locking, because every change replaces the
 * whole Status in the AtomicReference.
 */
package com.ixnovik.roadnetwork.profile.runtime;

import com.ixnovik.roadnetwork.profile.StructureProfileResourceBatchCompiler;
import com.ixnovik.roadnetwork.profile.StructureProfileResourceBatchLimits;
import com.ixnovik.roadnetwork.profile.StructureProfileResourceBatchResult;
import com.ixnovik.roadnetwork.profile.VerifiedStructureProfileSnapshot;
import com.ixnovik.roadnetwork.util.CanonicalSha256;
import com.mojang.logging.LogUtils;

import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.resources.FileToIdConverter;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;

import org.slf4j.Logger;

/** Owned profile reload listener with atomic status publication. */
public final class StructureProfileReloadListener
        extends SimplePreparableReloadListener<
                StructureProfileReloadListener.PreparedReload> {

    public static final String RESOURCE_PREFIX = "b7_roads/structure_connection_profiles";
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final FileToIdConverter JSON =
            FileToIdConverter.m_246568_(RESOURCE_PREFIX);

    public enum Phase {
        NOT_LOADED, RELOAD_IN_PROGRESS, READY, FAILED
    }

    /**
     * Snapshot of one reload outcome; rootSha256 is a hash over every other field, so a Status
     * cannot be built with a root that disagrees with its contents.
     */
    public record Status(long revision, Phase phase, Optional<VerifiedStructureProfileSnapshot> snapshot,
                         int discoveredResources, int capturedResources,
                         long capturedBytes, String failureCode, String detail,
                         String rootSha256) {
        /**
         * Counts must be non-negative with captured no greater than discovered, and both texts are
         * capped at 128 and 512 characters with no control characters.
         */
        public Status { Objects.requireNonNull(phase,"phase"); Objects.requireNonNull(snapshot,"snapshot"); Objects.requireNonNull(failureCode,"failureCode"); Objects.requireNonNull(detail,"detail"); if(revision<0||discoveredResources<0||capturedResources<0||capturedResources>discoveredResources||capturedBytes<0||failureCode.length()>128||detail.length()>512||failureCode.codePoints().anyMatch(Character::isISOControl)||detail.codePoints().anyMatch(Character::isISOControl)||!CanonicalSha256.isSha256(rootSha256)) throw new IllegalArgumentException("INVALID_STRUCTURE_PROFILE_RELOAD_STATUS");
            // READY is the only phase that may carry a snapshot and the only phase with an empty
            // failureCode; for example, FAILED with an empty code, or NOT_LOADED with a snapshot,
            // is rejected.
            if(phase==Phase.READY!=snapshot.isPresent()||phase==Phase.READY!=failureCode.isEmpty()) throw new IllegalArgumentException("STRUCTURE_PROFILE_RELOAD_STATUS_PHASE_MISMATCH"); if(!calculateRoot(revision,phase,snapshot,discoveredResources,capturedResources,capturedBytes,failureCode,detail).equals(rootSha256)) throw new IllegalArgumentException("STRUCTURE_PROFILE_RELOAD_STATUS_ROOT_MISMATCH"); }
            /**
             * Computes the root from the same fields, so passing the result to the checking
             * constructor succeeds by construction.
             */
            static Status create(long revision, Phase phase, Optional<VerifiedStructureProfileSnapshot> snapshot, int discovered, int captured, long bytes, String failureCode, String detail) { return new Status(revision,phase,snapshot,discovered,captured,bytes,failureCode,detail,calculateRoot(revision,phase,snapshot,discovered,captured,bytes,failureCode,detail)); }
            /**
             * Hashes the fields in a fixed order under a domain label; an absent snapshot is
             * hashed as the literal text "<no-snapshot>", and a present one contributes only its
             * own root hash.
             */
            private static String calculateRoot(long revision, Phase phase, Optional<VerifiedStructureProfileSnapshot> snapshot, int discovered, int captured, long bytes, String failureCode, String detail) { return new CanonicalSha256("dtc-road-network:structure-profile-reload-status:v1").put(revision).put(phase.name()).put(snapshot.map(VerifiedStructureProfileSnapshot::rootSha256).orElse("<no-snapshot>")).put(discovered).put(captured).put(bytes).put(failureCode).put(detail).finish(); }
    }

    /**
     * Result of the prepare step, carrying the revision that was current when preparation began so
     * the apply step can detect a newer reload.
     */
    record PreparedReload(long generation, Optional<VerifiedStructureProfileSnapshot> snapshot,
                          int discoveredResources, int capturedResources,
                          long capturedBytes, String failureCode, String detail) {
        PreparedReload {
            Objects.requireNonNull(snapshot,"snapshot");
            Objects.requireNonNull(failureCode,"failureCode"); Objects.requireNonNull(detail,"detail");
            // A snapshot must be present exactly when failureCode is empty, which is the same
            // pairing that Status later requires for READY.
            if(generation<0||discoveredResources<0||capturedResources<0||capturedResources>discoveredResources||capturedBytes<0||failureCode.length()>128||detail.length()>512||failureCode.codePoints().anyMatch(Character::isISOControl)||detail.codePoints().anyMatch(Character::isISOControl)||snapshot.isPresent()!=failureCode.isEmpty()) throw new IllegalArgumentException("INVALID_PREPARED_PROFILE_RELOAD");
        }
        static PreparedReload failed(long generation,int discovered,int captured,long bytes,String failureCode,String detail){ return new PreparedReload(generation,Optional.empty(),discovered,captured,bytes,failureCode,detail); }
        /**
         * Either way the captured count is set to the discovered count, and a rejected batch gets
         * its failure code prefixed with "BATCH_".
         */
        static PreparedReload fromBatch(long generation, int discovered, long capturedBytes, StructureProfileResourceBatchResult result){ if(!result.accepted()) return failed(generation,discovered,discovered,capturedBytes,"BATCH_"+result.failure().name(),result.detail()); return new PreparedReload(generation,result.snapshot(),discovered,discovered,capturedBytes,"",""); }
    }

    private final StructureProfileResourceBatchLimits limits;
    private final StructureProfileResourceBatchCompiler compiler;
    /**
     * Starts at 0; revision 0 means no reload has begun, and m_5787_ ignores results stamped with
     * it.
     */
    private final AtomicLong revision = new AtomicLong();
    private final AtomicReference<Status> current = new AtomicReference<>(Status.create(0,Phase.NOT_LOADED,Optional.empty(),0,0,0,"NOT_LOADED",""));

    public StructureProfileReloadListener(){ this(StructureProfileResourceBatchLimits.defaults(), new StructureProfileResourceBatchCompiler()); }
    StructureProfileReloadListener(StructureProfileResourceBatchLimits limits, StructureProfileResourceBatchCompiler compiler){ this.limits=Objects.requireNonNull(limits,"limits"); this.compiler=Objects.requireNonNull(compiler,"compiler"); }

    /**
     * Refuses to go past Long.MAX_VALUE because old+1 would wrap to a negative value, which Status
     * rejects. Synchronized with m_5787_ so that the revision bump and the status change happen
     * together relative to an apply.
     */
    public synchronized void beginReload(){ long old=revision.get(); if(old==Long.MAX_VALUE) throw new IllegalStateException("STRUCTURE_PROFILE_RELOAD_GENERATION_EXHAUSTED"); long next=old+1; revision.set(next); current.set(Status.create(next,Phase.RELOAD_IN_PROGRESS,Optional.empty(),0,0,0,"RELOAD_IN_PROGRESS","")); }

    @Override protected PreparedReload m_5944_(ResourceManager manager, ProfilerFiller profiler){
        // The revision is read once here, at the start of preparation; if beginReload runs again
        // before the apply step, this stamp becomes stale.
        Objects.requireNonNull(manager,"resourceManager"); long generation=revision.get();
        BoundedJsonResourceCapture.Result captured=BoundedJsonResourceCapture.capture(manager,JSON,limits,"owned profile prefix");
        // A capture failure is returned as a failed PreparedReload, not thrown, so the apply step
        // still publishes a FAILED status with the capture counts.
        if(!captured.accepted()) return PreparedReload.failed(generation,captured.discoveredResources(),captured.capturedResources(),captured.capturedBytes(),captured.failureCode(),captured.detail());
        return PreparedReload.fromBatch(generation,captured.discoveredResources(),captured.capturedBytes(),compiler.compile(captured.resources(),limits));
    }

    @Override protected synchronized void m_5787_(PreparedReload prepared, ResourceManager manager, ProfilerFiller profiler){
        Objects.requireNonNull(prepared,"prepared"); long generation=revision.get(); Status existing=current.get();
        // Drops stale or unexpected results. For example, beginReload sets revision 1, preparation
        // stamps 1, and a second beginReload sets 2; the apply for stamp 1 then sees revision 2
        // and returns without changing the status.
        if(prepared.generation()!=generation||generation==0||existing.revision()!=generation||existing.phase()!=Phase.RELOAD_IN_PROGRESS) return;
        Status next;
        if(prepared.snapshot().isPresent()){
            next=Status.create(generation,Phase.READY,prepared.snapshot(),prepared.discoveredResources(),prepared.capturedResources(),prepared.capturedBytes(),"","");
            VerifiedStructureProfileSnapshot snapshot=prepared.snapshot().orElseThrow();
            LOGGER.info("Loaded {} DTC road-network structure profiles; {} resources skipped",snapshot.profiles().size(),snapshot.receipt().resourcesSkipped());
        } else {
            next=Status.create(generation,Phase.FAILED,Optional.empty(),prepared.discoveredResources(),prepared.capturedResources(),prepared.capturedBytes(),prepared.failureCode(),prepared.detail());
            LOGGER.error("DTC road-network structure profiles remain unavailable: {} ({})",prepared.failureCode(),prepared.detail());
        }
        // Published last, after the log line, so readers see either the in-progress status or the
        // finished one, never a partial state.
        current.set(next);
    }

    public Status status(){ return current.get(); }
    public Optional<VerifiedStructureProfileSnapshot> currentSnapshot(){ return current.get().snapshot(); }
    /**
     * Each of the three authorization queries returns false unconditionally.
     */
    public boolean worldAccessAuthorized(){ return false; }
    public boolean chunkLoadingAuthorized(){ return false; }
    public boolean materializationAuthorized(){ return false; }
}
