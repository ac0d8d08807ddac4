/*
 * Rechecks one loaded chunk handed over by the deferred queue and returns a single Outcome for it.
 * recheckLoaded tries the V4 materializer first, then reads the bound bundle's slice for the
 * chunk. An already applied chunk only gets its proof; a pending one passes city-side readiness,
 * work authorization, demand resolution, one-time first-generation admission, structure-safety
 * capture and native evidence capture before CurrentChunkWriteExecutor.apply runs inside
 * revalidateAndUse. Per-server sessions, kept in a static identity map under LOCK, hold an
 * evidence captor and the admissions that later rechecks reuse; a chunk's admission ends when it
 * is applied, its pending marker is gone, or its binding changes.
 */
package com.ixnovik.roadnetwork.materialization.runtime;

import com.ixnovik.cities.GatewayPublicationRuntimeReady;
import com.ixnovik.cities.city.gateway.CityRoadGatewayContractV1;
import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.gateway.VerifiedFlatGatewayProfile;
import com.ixnovik.roadnetwork.gateway.VerifiedGatewayPublication;
import com.ixnovik.roadnetwork.materialization.AuthorizedChunkWork;
import com.ixnovik.roadnetwork.materialization.ChunkMaterializationContext;
import com.ixnovik.roadnetwork.materialization.PreparedChunkWorkCodec;
import com.ixnovik.roadnetwork.materialization.PreparedChunkWorkPackage;
import com.ixnovik.roadnetwork.persistence.VerifiedRoadPlanBundle;
import com.ixnovik.roadnetwork.structure.physical.evidence.PhysicalEvidenceCellFacts;
import com.ixnovik.roadnetwork.structure.physical.evidence.ReopenedNativeCurrentChunkDemand;
import com.ixnovik.roadnetwork.structure.physical.evidence.runtime.NativeCurrentChunkEvidenceCaptor;
import com.ixnovik.roadnetwork.structure.physical.evidence.runtime.NativeCurrentChunkEvidenceCaptureResult;
import com.ixnovik.roadnetwork.structure.physical.evidence.runtime.NativeCurrentChunkEvidenceUseResult;
import com.ixnovik.roadnetwork.structure.physical.evidence.runtime.PendingNativeChunkEvidence;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;

/**
 * The deferred queue's way into the writer. For one loaded, FULL chunk it tries the V4 first
 * connection, then the bound plan bundle: an applied chunk gets its read-back proof; a pending one
 * waits for its city side, is admitted once as first generation, has its structure safety and its
 * demanded cells captured natively and, inside the revalidated evidence scope, is handed to
 * {@link CurrentChunkWriteExecutor}. Admitted chunks keep their admission across rechecks (later
 * stages, pending structure safety), since the witness can be claimed only once.
 */
final class RoadDeferredCurrentChunkWriteBridge {
    /** Most chunks whose admission one server keeps for later stages. */
    static final int MAX_ADMITTED_PER_SERVER = 4_096;

    /**
     * Guards SESSIONS, nextEpoch and every session's admitted map; the archive reads, captures and
     * writes in recheckLoaded run outside it.
     */
    private static final Object LOCK = new Object();
    /**
     * Keyed by server identity, so each server object gets its own session.
     */
    private static final Map<MinecraftServer, Session> SESSIONS = new IdentityHashMap<>();
    /**
     * Read and incremented only inside session() under LOCK, so every captor created by this class
     * gets a distinct epoch number.
     */
    private static long nextEpoch;

    private RoadDeferredCurrentChunkWriteBridge() {
    }

    /**
     * The final result of one recheck. The executor and V4 outcomes are translated into these
     * values, and only PENDING_CITY_SIDE answers true to retryableCitySidePending.
     */
    enum Outcome {
        NO_CURRENT_PLAN,
        NO_ROAD_SLICE,
        PENDING_CITY_SIDE,
        READY_PENDING_NATIVE_SAFETY,
        STAGE_WAITING,
        STAGE_COMMITTED_PENDING,
        JOURNAL_TARGETS_RECHECK,
        APPLIED_RECHECK_NEEDS_RELOAD_PROOF,
        EXACT_CURRENT_NATIVE_BLOCKS,
        REJECTED_INVALID_INPUT,
        REJECTED_LIVE_BINDING,
        REJECTED_SLICE_OR_MARKER,
        REJECTED_FIRST_GENERATION,
        REJECTED_CITY_SIDE,
        REJECTED_NATIVE_SCOPE,
        REJECTED_NATIVE_OWNERSHIP_OR_FOREIGN,
        REJECTED_FOREIGN_STRUCTURE,
        REJECTED_TARGET_GEOMETRY,
        REJECTED_VEHICLE_ENVELOPE,
        REJECTED_AUTHORIZED_WORK,
        REJECTED_NATIVE_PATCHES,
        REJECTED_NATIVE_PURPOSES,
        REJECTED_TRANSACTION,
        REJECTED_TARGET_BINDING,
        REJECTED_NATIVE_BLOCK_READBACK;

        /** Only a city side that is not loaded or not built yet is worth another try. */
        boolean retryableCitySidePending() {
            return this == PENDING_CITY_SIDE;
        }
    }

    /**
     * Result of citySide: PENDING becomes the retryable PENDING_CITY_SIDE and REJECTED becomes
     * REJECTED_CITY_SIDE.
     */
    private enum CitySide { READY, PENDING, REJECTED }

    /** What a chunk was admitted with; reused by its later stages. */
    private record Admitted(RoadRuntimePlanBinding.Binding binding, PreparedChunkWorkPackage work,
            DeferredCurrentChunkMarkerCodec.Marker marker, ChunkMaterializationContext context,
            AuthorizedChunkWork authorizedWork, DeferredFirstGenerationAdmission admission) {
    }

    /** Per server: the evidence captor of its epoch and the admitted chunks. */
    private static final class Session {
        private final NativeCurrentChunkEvidenceCaptor captor;
        /**
         * Keyed by chunk identity, so a reloaded chunk, being a new object, starts without an
         * admission.
         */
        private final Map<LevelChunk, Admitted> admitted = new IdentityHashMap<>();

        private Session(NativeCurrentChunkEvidenceCaptor captor) {
            this.captor = captor;
        }
    }

    /**
     * Returns REJECTED_INVALID_INPUT, touching no state, unless level and chunk are non-null, the
     * chunk belongs to that level, and the level's server exists with m_18695_ true. The witness
     * is used only on a first admission; a recheck that finds a cached admission never claims it.
     */
    static Outcome recheckLoaded(ServerLevel level, LevelChunk chunk,
            RoadDeferredCurrentChunkQueue.FirstGenerationWitness witness) {
        if (level == null || chunk == null || chunk.m_62953_() != level) {
            return Outcome.REJECTED_INVALID_INPUT;
        }
        MinecraftServer server = level.m_7654_();
        if (server == null || !server.m_18695_()) {
            return Outcome.REJECTED_INVALID_INPUT;
        }
        V4RoadConnectionMaterializer.Outcome v4 = V4RoadConnectionMaterializer.recheckLoaded(level, chunk, witness);
        // A handled V4 outcome ends the recheck. Each one is translated directly, except that
        // APPLIED still needs its reload proof; NOT_APPLICABLE has no mapping as a handled outcome
        // and throws IllegalStateException.
        if (v4.handled()) {
            return switch (v4) {
                case APPLIED -> Outcome.APPLIED_RECHECK_NEEDS_RELOAD_PROOF;
                case EXACT_RELOAD -> Outcome.EXACT_CURRENT_NATIVE_BLOCKS;
                case REJECTED_BINDING -> Outcome.REJECTED_LIVE_BINDING;
                case REJECTED_NO_FIRST_GENERATION_WITNESS -> Outcome.REJECTED_FIRST_GENERATION;
                case REJECTED_FOREIGN_STRUCTURE -> Outcome.REJECTED_FOREIGN_STRUCTURE;
                case REJECTED_TARGET_GEOMETRY -> Outcome.REJECTED_TARGET_GEOMETRY;
                case REJECTED_TRANSACTION -> Outcome.REJECTED_TRANSACTION;
                case NOT_APPLICABLE -> throw new IllegalStateException("V4_NOT_APPLICABLE_HANDLED");
            };
        }
        ChunkKey key = new ChunkKey(chunk.m_7697_().f_45578_, chunk.m_7697_().f_45579_);
        // The bundle binding is looked up per chunk key; no binding means there is no plan for
        // this chunk, which is not an error.
        RoadRuntimePlanBinding.Binding binding = RoadRuntimePlanBinding.INSTANCE.forChunk(level, key).orElse(null);
        if (binding == null) {
            return Outcome.NO_CURRENT_PLAN;
        }
        // A binding that is no longer current is rejected before any session state is read or
        // changed.
        if (!binding.requireCurrent(level)) {
            return Outcome.REJECTED_LIVE_BINDING;
        }
        Session session = session(server);
        VerifiedRoadPlanBundle bundle = binding.bundle();
        String dimension = level.m_46472_().m_135782_().toString();
        Admitted cached;
        // A cached admission made under a different binding object is discarded, because its work,
        // marker and admission came from that binding's bundle; the identity check means even an
        // equal rebinding starts over.
        synchronized (LOCK) {
            cached = session.admitted.get(chunk);
            if (cached != null && cached.binding() != binding) {
                session.admitted.remove(chunk);
                cached = null;
            }
        }
        PreparedChunkWorkPackage work;
        DeferredCurrentChunkMarkerCodec.Marker marker;
        // On a cache hit the archive is not read again: the recheck reuses the exact work and
        // marker the admission was made with.
        if (cached != null) {
            work = cached.work();
            marker = cached.marker();
        } else {
            try {
                // A null read means the archive holds no slice for this key, so the chunk lies
                // outside the plan.
                byte[] bytes = bundle.chunkArchive().readExact(key);
                if (bytes == null) {
                    return Outcome.NO_ROAD_SLICE;
                }
                // Decoding ties the bytes to the archive's plan root, the dimension and the key.
                // Any IOException or runtime failure during the read or the decode is reported as
                // a slice problem instead of being thrown.
                work = PreparedChunkWorkCodec.decode(bytes, bundle.chunkArchive().planRootSha256(), dimension, key);
            } catch (IOException | RuntimeException unreadable) {
                return Outcome.REJECTED_SLICE_OR_MARKER;
            }
            // The bundle as a whole and this slice must both pass the archive preflight before a
            // marker is built from them.
            if (!bundle.archivePreflight().matches(bundle.manifest(), bundle.chunkArchive(), bundle.materialPalette())
                    || !bundle.archivePreflight().matchesSlice(work.slice())) {
                return Outcome.REJECTED_SLICE_OR_MARKER;
            }
            // The marker binds dimension, chunk position, world identity root, index root, plan
            // root and slice root; both attachment reads below compare against exactly this value.
            marker = new DeferredCurrentChunkMarkerCodec.Marker(dimension, key.x(), key.z(),
                    bundle.manifest().worldIdentityRootSha256(), binding.index().canonicalRootSha256(),
                    bundle.chunkArchive().planRootSha256(), work.slice().rootSha256());
        }

        // An applied chunk is only proved, never written again.
        if (DeferredCurrentChunkPendingAttachment.readAppliedRecheckExact(chunk, level,
                bundle.archivePreflight(), work.slice(), marker).isPresent()) {
            // The admission is dropped before the proof runs, so a later recheck of this chunk
            // starts again from the archive.
            forget(session, chunk);
            return switch (CurrentChunkWriteExecutor.recheckAppliedAfterReload(binding, level, chunk, work, marker)) {
                case EXACT_CURRENT_NATIVE_BLOCKS -> Outcome.EXACT_CURRENT_NATIVE_BLOCKS;
                // A failing city side in the reload proof is reported as PENDING_CITY_SIDE, the
                // one retryable outcome.
                case REJECTED_CITY_SIDE -> Outcome.PENDING_CITY_SIDE;
                case REJECTED_LIVE_BINDING -> Outcome.REJECTED_LIVE_BINDING;
                case REJECTED_SLICE_OR_MARKER -> Outcome.REJECTED_SLICE_OR_MARKER;
                case REJECTED_TARGET_BINDING -> Outcome.REJECTED_TARGET_BINDING;
                case REJECTED_NATIVE_BLOCK_READBACK -> Outcome.REJECTED_NATIVE_BLOCK_READBACK;
            };
        }
        if (DeferredCurrentChunkPendingAttachment.readPendingExact(chunk, level, bundle.archivePreflight(),
                work.slice(), marker).isEmpty()) {
            forget(session, chunk);
            return Outcome.REJECTED_SLICE_OR_MARKER;
        }
        // A city side that may still become ready is waited for before the witness is claimed.
        CitySide citySide = citySide(binding, level, key);
        // The city side is checked on every call, even with a cached admission; a first pending
        // city side returns before the witness is claimed or anything is cached.
        if (citySide != CitySide.READY) {
            return citySide == CitySide.PENDING ? Outcome.PENDING_CITY_SIDE : Outcome.REJECTED_CITY_SIDE;
        }
        // Authorization and context come from the admission when one is cached and are otherwise
        // derived fresh from the bundle and slice; an empty authorization rejects without caching
        // anything.
        AuthorizedChunkWork authorizedWork = cached != null ? cached.authorizedWork()
                : AuthorizedChunkWork.authorize(bundle, work.slice()).orElse(null);
        if (authorizedWork == null) {
            return Outcome.REJECTED_AUTHORIZED_WORK;
        }
        ChunkMaterializationContext context;
        try {
            // A failure while building the context counts as a slice or marker mismatch.
            context = cached != null ? cached.context() : ChunkMaterializationContext.of(bundle, work.slice());
        } catch (RuntimeException misbound) {
            return Outcome.REJECTED_SLICE_OR_MARKER;
        }
        // Demand is resolved on every recheck and never cached. It must resolve and must have been
        // issued for this very binding and work; otherwise the failure is reported with the
        // manifest root and chunk position before the chunk is rejected.
        BoundNativeDemandSliceResolver.Result resolved =
                BoundNativeDemandSliceResolver.resolve(binding, work, dimension, key);
        BoundNativeDemandSliceResolver.ExactDemandSlice demandSlice = resolved.slice().orElse(null);
        if (demandSlice == null || !demandSlice.issuedFor(binding, work)) {
            BoundNativeCurrentChunkWriteOrchestrator.reportFailure("NATIVE_DEMAND", resolved.failure().name(),
                    "demand_slice_unavailable", bundle.manifest().rootSha256(), key.x(), key.z());
            return Outcome.REJECTED_NATIVE_SCOPE;
        }
        ReopenedNativeCurrentChunkDemand demand = demandSlice.demand();
        // The witness is claimed once; the admission is kept, so a chunk whose structure safety is
        // still pending is written on a later recheck without a witness.
        DeferredFirstGenerationAdmission admission = cached != null ? cached.admission()
                : DeferredFirstGenerationAdmission.admit(witness, level, chunk, bundle, context, work.slice())
                        .orElse(null);
        // If the witness cannot be claimed there is no admission and nothing is cached, so the
        // first-generation path for this chunk ends here.
        if (admission == null) {
            return Outcome.REJECTED_FIRST_GENERATION;
        }
        // Only a new admission is stored. remember may skip it when the session is full, and then
        // a later recheck would have to admit again with a fresh witness.
        if (cached == null) {
            remember(session, chunk, new Admitted(binding, work, marker, context, authorizedWork, admission));
        }
        // Safety is captured after the admission is cached, so a census that is not ready returns
        // READY_PENDING_NATIVE_SAFETY and the next recheck resumes from the cache without claiming
        // the witness again.
        SafetyEvidence safety = captureSafety(binding, level, chunk, demand);
        if (safety == null) {
            return Outcome.READY_PENDING_NATIVE_SAFETY;
        }

        // Without a readable city contract there is no world authority to check the live world
        // against.
        VerifiedGatewayPublication authority = worldAuthority(binding).orElse(null);
        if (authority == null) {
            return Outcome.REJECTED_NATIVE_SCOPE;
        }
        GatewayPublicationRuntimeReady.Capability ready = binding.ready();
        // The capture is tied to this binding, its READY capability, the demand and the safety
        // evidence. A refused capture, or an accepted one without pending evidence, is reported
        // and rejected.
        NativeCurrentChunkEvidenceCaptureResult capture = session.captor.captureCurrent(
                binding, level, chunk, authority, ready, demand, safety);
        PendingNativeChunkEvidence pending = capture.pending().orElse(null);
        if (!capture.accepted() || pending == null) {
            BoundNativeCurrentChunkWriteOrchestrator.reportFailure("NATIVE_CAPTURE", capture.failure().name(),
                    capture.detail(), bundle.manifest().rootSha256(), key.x(), key.z());
            return Outcome.REJECTED_NATIVE_SCOPE;
        }
        // The one-element array lets the lambda pass the executor's result out; it stays null when
        // revalidateAndUse never calls the lambda.
        CurrentChunkWriteExecutor.Result[] applied = new CurrentChunkWriteExecutor.Result[1];
        // work and marker are assigned in two branches above, so they are not effectively final
        // and must be copied before the lambda can capture them.
        final PreparedChunkWorkPackage step = work;
        final DeferredCurrentChunkMarkerCodec.Marker expectedMarker = marker;
        // The executor runs only inside the captor's revalidation, so the write uses evidence
        // rechecked against the live chunk at the moment of use.
        NativeCurrentChunkEvidenceUseResult use = session.captor.revalidateAndUse(pending, level, chunk,
                authority, ready, evidence -> applied[0] = CurrentChunkWriteExecutor.apply(binding, level, chunk,
                        step, expectedMarker, admission, context, authorizedWork, evidence, demandSlice, demand));
        CurrentChunkWriteExecutor.Result result = applied[0];
        // A refused use is reported even when the executor did run; the detail records the
        // executor outcome, or NOT_RUN.
        if (!use.accepted()) {
            BoundNativeCurrentChunkWriteOrchestrator.reportFailure("NATIVE_USE", use.failure().name(),
                    use.detail() + ";executor=" + (result == null ? "NOT_RUN" : result.outcome().name()),
                    bundle.manifest().rootSha256(), key.x(), key.z());
        }
        // With no executor result the write never started, and the chunk is rejected whatever use
        // reported.
        if (result == null) {
            return Outcome.REJECTED_NATIVE_SCOPE;
        }
        // An obstruction is journaled whatever the outcome, before the outcome is translated.
        if (result.obstruction() != null) {
            RoadWriterObstructionJournal.record(level, chunk, binding, work, marker, result.obstruction());
        }
        // Executor outcomes map one to one, with two exceptions: REJECTED_CITY_SIDE becomes the
        // retryable PENDING_CITY_SIDE, and APPLIED_RECHECK_UNCOMMITTED becomes
        // APPLIED_RECHECK_NEEDS_RELOAD_PROOF.
        Outcome outcome = switch (result.outcome()) {
            case REJECTED_LIVE_BINDING -> Outcome.REJECTED_LIVE_BINDING;
            case REJECTED_SLICE_OR_MARKER -> Outcome.REJECTED_SLICE_OR_MARKER;
            case REJECTED_FIRST_GENERATION -> Outcome.REJECTED_FIRST_GENERATION;
            case REJECTED_CITY_SIDE -> Outcome.PENDING_CITY_SIDE;
            case REJECTED_NATIVE_SCOPE -> Outcome.REJECTED_NATIVE_SCOPE;
            case REJECTED_NATIVE_OWNERSHIP_OR_FOREIGN -> Outcome.REJECTED_NATIVE_OWNERSHIP_OR_FOREIGN;
            case REJECTED_VEHICLE_ENVELOPE -> Outcome.REJECTED_VEHICLE_ENVELOPE;
            case REJECTED_AUTHORIZED_WORK -> Outcome.REJECTED_AUTHORIZED_WORK;
            case REJECTED_NATIVE_PATCHES -> Outcome.REJECTED_NATIVE_PATCHES;
            case REJECTED_NATIVE_PURPOSES -> Outcome.REJECTED_NATIVE_PURPOSES;
            case REJECTED_TRANSACTION -> Outcome.REJECTED_TRANSACTION;
            case STAGE_COMMITTED_PENDING -> Outcome.STAGE_COMMITTED_PENDING;
            case STAGE_WAITING -> Outcome.STAGE_WAITING;
            case JOURNAL_TARGETS_RECHECK -> Outcome.JOURNAL_TARGETS_RECHECK;
            case APPLIED_RECHECK_UNCOMMITTED -> Outcome.APPLIED_RECHECK_NEEDS_RELOAD_PROOF;
        };
        // A chunk keeps its admission until it is applied or its pending marker is gone: staged
        // chunks resume with their journals on later rechecks, which carry no witness.
        if (outcome == Outcome.APPLIED_RECHECK_NEEDS_RELOAD_PROOF) {
            forget(session, chunk);
        }
        return outcome;
    }

    /**
     * READY when every first external gateway profile of the chunk has an exact contract and a
     * ready city side; PENDING when a city side is not loaded or not built yet.
     */
    private static CitySide citySide(RoadRuntimePlanBinding.Binding binding, ServerLevel level, ChunkKey key) {
        // Every first external profile in the chunk must pass, and the first missing contract,
        // stale binding or unready city side decides the result. A chunk with no such profiles is
        // READY if the binding is still current. A runtime failure always gives REJECTED, never
        // PENDING.
        try {
            for (VerifiedFlatGatewayProfile profile : binding.firstExternalProfilesIn(key)) {
                CityRoadGatewayContractV1 contract = binding.exactContract(profile).orElse(null);
                // Currency is checked for each profile and once more after the loop, so READY
                // means the binding was still current at the end.
                if (contract == null || !binding.requireCurrent(level)) {
                    return CitySide.REJECTED;
                }
                CurrentCitySideGatewayReadback.Readback readback =
                        CurrentCitySideGatewayReadback.observe(level, binding.ready(), contract, profile);
                if (!readback.citySideReady()) {
                    // Only a readback that reports pending gives PENDING; any other unready city
                    // side is final.
                    return readback.pending() ? CitySide.PENDING : CitySide.REJECTED;
                }
            }
            return binding.requireCurrent(level) ? CitySide.READY : CitySide.REJECTED;
        } catch (RuntimeException e) {
            return CitySide.REJECTED;
        }
    }

    /**
     * The structure safety of the demanded cells, captured from the chunk's native structure census
     * under the plan's structure policy. Null when the census cannot be captured now.
     */
    private static SafetyEvidence captureSafety(RoadRuntimePlanBinding.Binding binding, ServerLevel level,
            LevelChunk chunk, ReopenedNativeCurrentChunkDemand demand) {
        // The census, target snapshot and policy root are gathered fresh on each call.
        // SafetyEvidence stores the same values so that issuedFor can later ask the capability
        // whether it was issued for exactly them.
        try {
            CurrentChunkOwnershipEvidenceGate.NativeStructureSnapshot census = nativeCensus(level, chunk);
            // A missing target snapshot is passed on as null, and SafetyEvidence accepts null for
            // targets alone.
            CurrentChunkStructureTargetRegistry.Snapshot targets =
                    CurrentChunkStructureTargetRegistry.INSTANCE.current(level.m_7654_()).orElse(null);
            String policyRoot = structurePolicyRoot(binding);
            CurrentChunkStructureSafetyEvidenceProducer.CaptureResult result =
                    CurrentChunkStructureSafetyEvidenceProducer.INSTANCE.capture(level, chunk,
                            binding.cityGateways(), demand, census, targets, policyRoot);
            CurrentChunkStructureSafetyEvidenceProducer.Capability capability =
                    result.capability().orElse(null);
            // A missing capability is reported as a diagnostic rather than a failure; the caller
            // answers READY_PENDING_NATIVE_SAFETY while the admission stays cached.
            if (capability == null) {
                BoundNativeCurrentChunkWriteOrchestrator.reportDiagnostic("NATIVE_SAFETY",
                        result.failure().name(), "structure_safety_pending",
                        chunk.m_7697_().f_45578_, chunk.m_7697_().f_45579_);
                return null;
            }
            return new SafetyEvidence(binding, binding.ready(), level, chunk, demand, census, targets,
                    policyRoot, capability);
        } catch (RuntimeException e) {
            // Any runtime failure during capture is treated like a census that is not ready yet.
            return null;
        }
    }

    /** The root the structure safety of this plan binding is captured under. */
    private static String structurePolicyRoot(RoadRuntimePlanBinding.Binding binding) {
        // Hashes a fixed domain label, the manifest root and the index root. A different bundle or
        // index gives a different root, so safety captured under one binding fails issuedFor under
        // another.
        return new CanonicalSha256("dtc-road-network:current-chunk-structure-policy:v1")
                .put(binding.bundle().manifest().rootSha256())
                .put(binding.index().canonicalRootSha256())
                .finish();
    }

    /** The chunk's stored structure starts and references, as the native census reads them. */
    private static CurrentChunkOwnershipEvidenceGate.NativeStructureSnapshot nativeCensus(ServerLevel level,
            LevelChunk chunk) {
        // Copies the chunk's structure starts and references into census values. complete starts
        // true only when the registry and both maps are present, and it turns false on any null
        // key, value, id, source, bounds or piece.
        ChunkKey key = new ChunkKey(chunk.m_7697_().f_45578_, chunk.m_7697_().f_45579_);
        Registry<Structure> registry = level.m_9598_().m_6632_(Registries.f_256944_).orElse(null);
        Map<Structure, StructureStart> startStorage = chunk.m_6633_();
        Map<Structure, LongSet> referenceStorage = chunk.m_62769_();
        boolean complete = registry != null && startStorage != null && referenceStorage != null;
        Map<Object, CurrentChunkOwnershipEvidenceGate.NativeStart> starts = new LinkedHashMap<>();
        List<CurrentChunkOwnershipEvidenceGate.NativeReference> references = new ArrayList<>();
        int declaredReferences = 0;
        if (complete) {
            // Iterates a copy of the entries, so the loop does not walk the chunk's own map while
            // reading.
            for (Map.Entry<Structure, StructureStart> entry : List.copyOf(startStorage.entrySet())) {
                Structure structure = entry.getKey();
                StructureStart start = entry.getValue();
                ResourceLocation id = structure == null ? null : registry.m_7981_(structure);
                if (id == null || start == null) {
                    complete = false;
                    continue;
                }
                // A start identical to StructureStart.f_73561_ is recorded under the chunk's own
                // key with the flag true and no boxes, and its source, bounds and pieces are never
                // read.
                if (start == StructureStart.f_73561_) {
                    starts.put(structure, new CurrentChunkOwnershipEvidenceGate.NativeStart(structure,
                            id.toString(), key, true, null, List.of()));
                    continue;
                }
                ChunkPos source = start.m_163625_();
                BoundingBox bounds = start.m_73601_();
                List<StructurePiece> pieces = start.m_73602_();
                if (source == null || bounds == null || pieces == null) {
                    complete = false;
                    continue;
                }
                List<CurrentChunkOwnershipEvidenceGate.NativeBox> boxes = new ArrayList<>(pieces.size());
                // A bad piece stops this loop, but the start is still recorded with the boxes read
                // so far; complete is already false, so the snapshot is not complete.
                for (StructurePiece piece : pieces) {
                    if (piece == null || piece.m_73547_() == null) {
                        complete = false;
                        break;
                    }
                    boxes.add(box(piece.m_73547_()));
                }
                starts.put(structure, new CurrentChunkOwnershipEvidenceGate.NativeStart(structure, id.toString(),
                        new ChunkKey(source.f_45578_, source.f_45579_), false, box(bounds), boxes));
            }
            for (Map.Entry<Structure, LongSet> entry : List.copyOf(referenceStorage.entrySet())) {
                if (entry.getKey() == null || entry.getValue() == null) {
                    complete = false;
                    continue;
                }
                declaredReferences += entry.getValue().size();
                LongIterator iterator = entry.getValue().iterator();
                while (iterator.hasNext()) {
                    // Each packed long is split into chunk x and z with the ChunkPos helpers.
                    long packed = iterator.nextLong();
                    references.add(new CurrentChunkOwnershipEvidenceGate.NativeReference(entry.getKey(),
                            new ChunkKey(ChunkPos.m_45592_(packed), ChunkPos.m_45602_(packed))));
                }
            }
        }
        // declaredStarts counts the stored map, skipped entries included, so any skipped start
        // also fails the size check. For example, 3 stored starts with one unregistered structure
        // give starts.size() 2, and complete is false.
        int declaredStarts = startStorage == null ? 0 : startStorage.size();
        return new CurrentChunkOwnershipEvidenceGate.NativeStructureSnapshot(complete
                && declaredStarts == starts.size() && declaredReferences == references.size(),
                declaredStarts, starts, declaredReferences, references);
    }

    private static CurrentChunkOwnershipEvidenceGate.NativeBox box(BoundingBox box) {
        return new CurrentChunkOwnershipEvidenceGate.NativeBox(box.m_162395_(), box.m_162396_(), box.m_162398_(),
                box.m_162399_(), box.m_162400_(), box.m_162401_());
    }

    /**
     * The world authority the native captor checks the live world against: the publication of the
     * first bound city, carrying the bound world identity and that city's contract root.
     */
    private static java.util.Optional<VerifiedGatewayPublication> worldAuthority(
            RoadRuntimePlanBinding.Binding binding) {
        // Uses whichever contract the map's values yield first, since the loop returns on its
        // first pass; with no contracts, or an unreadable one, the result is empty.
        try {
            for (CityRoadGatewayContractV1 contract : binding.cityGateways().contracts().values()) {
                CityRoadGatewayContractV1.WorldIdentity world = contract.world();
                return java.util.Optional.of(new VerifiedGatewayPublication(contract.cityPlan().cityId(),
                        world.worldSeed(), world.dimensionId(), world.worldIdentityRootSha256(),
                        contract.canonicalRootSha256(), List.of()));
            }
        } catch (RuntimeException ignored) {
            // An unreadable contract leaves no authority.
        }
        return java.util.Optional.empty();
    }

    /** The server's session; a stopped server's session is closed and dropped. */
    private static Session session(MinecraftServer server) {
        // Each call first closes and removes the sessions of other servers for which m_129918_ is
        // true, then returns or creates this server's session. The calling server's own session is
        // never swept here.
        synchronized (LOCK) {
            for (Iterator<Map.Entry<MinecraftServer, Session>> iterator = SESSIONS.entrySet().iterator();
                    iterator.hasNext(); ) {
                Map.Entry<MinecraftServer, Session> entry = iterator.next();
                if (entry.getKey() != server && entry.getKey().m_129918_()) {
                    entry.getValue().captor.close();
                    iterator.remove();
                }
            }
            return SESSIONS.computeIfAbsent(server,
                    ignored -> new Session(new NativeCurrentChunkEvidenceCaptor(nextEpoch++)));
        }
    }

    private static void remember(Session session, LevelChunk chunk, Admitted admitted) {
        synchronized (LOCK) {
            // At the cap, a chunk not yet stored triggers a sweep first, while an existing key is
            // simply replaced. If the sweep frees nothing, the new admission is silently not
            // stored: with 4,096 admissions whose chunks are all still loaded, the map stays at
            // 4,096 and this chunk stays uncached.
            if (session.admitted.size() >= MAX_ADMITTED_PER_SERVER && !session.admitted.containsKey(chunk)) {
                // Chunks that are no longer the loaded chunk of their level can no longer be
                // written; their admissions are dropped first.
                session.admitted.keySet().removeIf(known -> !(known.m_62953_() instanceof ServerLevel owner)
                        || owner.m_7726_().m_7131_(known.m_7697_().f_45578_, known.m_7697_().f_45579_) != known);
            }
            if (session.admitted.size() < MAX_ADMITTED_PER_SERVER) {
                session.admitted.put(chunk, admitted);
            }
        }
    }

    private static void forget(Session session, LevelChunk chunk) {
        synchronized (LOCK) {
            session.admitted.remove(chunk);
        }
    }

    /**
     * Structure safety issued for one binding, READY epoch, level, chunk and reopened demand; the
     * native captor reads per-cell protection and foreign presence from it.
     */
    private static final class SafetyEvidence implements CurrentChunkOwnershipEvidenceGate.CapturedSafetyEvidence {
        private final RoadRuntimePlanBinding.Binding binding;
        private final GatewayPublicationRuntimeReady.Capability ready;
        private final ServerLevel level;
        private final LevelChunk chunk;
        private final ReopenedNativeCurrentChunkDemand demand;
        private final CurrentChunkOwnershipEvidenceGate.NativeStructureSnapshot census;
        private final CurrentChunkStructureTargetRegistry.Snapshot targets;
        private final String policyRoot;
        private final CurrentChunkStructureSafetyEvidenceProducer.Capability capability;

        private SafetyEvidence(RoadRuntimePlanBinding.Binding binding, GatewayPublicationRuntimeReady.Capability ready,
                ServerLevel level, LevelChunk chunk, ReopenedNativeCurrentChunkDemand demand,
                CurrentChunkOwnershipEvidenceGate.NativeStructureSnapshot census,
                CurrentChunkStructureTargetRegistry.Snapshot targets, String policyRoot,
                CurrentChunkStructureSafetyEvidenceProducer.Capability capability) {
            this.binding = Objects.requireNonNull(binding, "binding");
            this.ready = Objects.requireNonNull(ready, "ready");
            this.level = Objects.requireNonNull(level, "level");
            this.chunk = Objects.requireNonNull(chunk, "chunk");
            this.demand = Objects.requireNonNull(demand, "demand");
            this.census = Objects.requireNonNull(census, "census");
            // targets alone may be null, matching a registry with no current snapshot.
            this.targets = targets;
            this.policyRoot = Objects.requireNonNull(policyRoot, "policyRoot");
            this.capability = Objects.requireNonNull(capability, "capability");
        }

        @Override
        public boolean issuedFor(RoadRuntimePlanBinding.Binding binding, ServerLevel level, LevelChunk chunk,
                GatewayPublicationRuntimeReady.Capability runtimeCapability, ReopenedNativeCurrentChunkDemand demand) {
            // Matches only by identity: the same binding object, the same READY capability both
            // here and on the binding, and the same level, chunk and demand. The binding must also
            // still be current, and the capability must have been issued for the stored census,
            // targets and policy root.
            return this.binding == binding && this.ready == runtimeCapability && binding.ready() == runtimeCapability
                    && binding.requireCurrent(level)
                    && capability.issuedFor(level, chunk, binding.cityGateways(), demand, census, targets, policyRoot)
                    && this.level == level && this.chunk == chunk && this.demand == demand;
        }

        @Override
        public boolean issuedFor(ReopenedNativeCurrentChunkDemand demand) {
            // This narrower check compares only the demand's identity and whether the evidence is
            // still current.
            return this.demand == demand && current();
        }

        @Override
        public boolean current() {
            // Current only while both the binding and the producer's capability are current;
            // either one going stale invalidates the evidence.
            return binding.requireCurrent(level) && capability.current();
        }

        /**
         * The census only ever blocks a cell or leaves its protection open. Protection comes from
         * foreign structures alone, so an open cell with proved foreign absence is unprotected.
         */
        @Override
        public PhysicalEvidenceCellFacts.Protection protectionAt(int x, int y, int z) {
            CurrentChunkStructureSafetyEvidenceProducer.CellDisposition disposition =
                    capability.dispositionAt(x, y, z);
            // For example, an UNKNOWN cell with foreign absence proved reads NONE, the same cell
            // without that proof stays UNKNOWN, and BLOCKED always reads PROTECTED.
            return switch (disposition.protection()) {
                case BLOCKED -> PhysicalEvidenceCellFacts.Protection.PROTECTED;
                case UNKNOWN -> disposition.foreignAbsenceProved()
                        ? PhysicalEvidenceCellFacts.Protection.NONE
                        : PhysicalEvidenceCellFacts.Protection.UNKNOWN;
            };
        }

        @Override
        public PhysicalEvidenceCellFacts.Presence foreignStructureAt(int x, int y, int z) {
            // Foreign influence maps to presence one to one, with UNKNOWN kept as UNKNOWN.
            return switch (capability.dispositionAt(x, y, z).foreignInfluence()) {
                case ABSENT -> PhysicalEvidenceCellFacts.Presence.ABSENT;
                case PRESENT -> PhysicalEvidenceCellFacts.Presence.PRESENT;
                case UNKNOWN -> PhysicalEvidenceCellFacts.Presence.UNKNOWN;
            };
        }
    }
}
