/*
 * Keeps a per-chunk record, held as a chunk attachment, of where deferred road work for that chunk
 * stands, and moves it through a small set of phases under strict checks. A chunk is stamped
 * PENDING only from a new-chunk load event. It is promoted to APPLIED_RECHECK once a write
 * transaction reports APPLIED_UNCOMMITTED, and returned to PENDING when that same transaction's
 * attribution is presented again. On the V4 path it can also be removed while still an untouched
 * PENDING. Every step first checks that the caller's marker names this chunk and level and that
 * the m_18695_ check passes, and each write is read back before success is reported. The value is
 * persisted as one Base64 string built by DeferredCurrentChunkStateCodec, and the same payload
 * helpers are exposed for callers that work with the encoded form.
 */
package com.ixnovik.roadnetwork.materialization.runtime;

import com.ixnovik.roadnetwork.materialization.PreparedChunkSlice;
import com.ixnovik.roadnetwork.materialization.VerifiedChunkArchivePreflight;
import com.ixnovik.roadnetwork.util.CanonicalSha256;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;

import de.calsator.world.port201.AttachmentRegister;
import de.calsator.world.port201.AttachmentType;
import de.calsator.world.port201.Attachments;
import de.calsator.world.port211.Port211;

import java.io.IOException;
import java.util.Base64;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.eventbus.api.IEventBus;

public final class DeferredCurrentChunkPendingAttachment {
    /**
     * Upper bound on the stored string, checked before any decoding; 940 Base64 characters decode
     * to at most 705 bytes (940 / 4 * 3), so oversized input is refused without being decoded.
     */
    private static final int MAX_BASE64_CHARS = 940;
    /**
     * Maps the attachment value to a single string field: decodeState turns any bad string into a
     * DataResult error, and encodeState refuses absent states, so only a State with both phase and
     * marker set reaches the encoder.
     */
    private static final MapCodec<State> STATE_CODEC = Codec.STRING.fieldOf("road_chunk_state_v4")
            .flatXmap(DeferredCurrentChunkPendingAttachment::decodeState,
                    DeferredCurrentChunkPendingAttachment::encodeState);
    private static final AttachmentRegister TYPES =
            AttachmentRegister.create("b7_roads");

    /**
     * Chunks with no stored value read as State.absent(); State::present is handed to the builder
     * alongside the codec, in line with encodeState, which errors on absent states.
     */
    private static final AttachmentType<State> CHUNK_STATE =
            TYPES.register("deferred_current_chunk_pending", () -> AttachmentType.builder(State::absent)
                    .serialize(STATE_CODEC.codec(), State::present)
                    .build());

    private DeferredCurrentChunkPendingAttachment() {
    }

    /**
     * Call with the mod event bus so the entries in TYPES are registered; the methods below treat
     * any RuntimeException from CHUNK_STATE.get() as ATTACHMENT_UNAVAILABLE or an empty Optional
     * rather than letting it escape.
     */
    public static void register(IEventBus modEventBus) {
        Attachments.init("b7_cities", modEventBus, null);
        TYPES.register(Objects.requireNonNull(modEventBus, "modEventBus"));
    }

    /**
     * Result of a first-generation stamp; both ALREADY_ values mean an equal marker is already
     * stored and nothing was written, while REJECTED_FOREIGN_MARKER means a different marker owns
     * the chunk.
     */
    enum Outcome {
        STAMPED_PENDING,
        ALREADY_PENDING_EXACT,
        ALREADY_APPLIED_RECHECK_EXACT,
        REJECTED_NO_FIRST_GENERATION_PROOF,
        REJECTED_NOT_SERVER_THREAD,
        REJECTED_ROAD_SLICE,
        REJECTED_FOREIGN_MARKER,
        REJECTED_ATTACHMENT_UNAVAILABLE
    }

    /**
     * Result of promoting PENDING to APPLIED_RECHECK; REJECTED_PROMOTION_READBACK means the value
     * read back after writing differs from what was written.
     */
    enum RecheckOutcome {
        MARKED_APPLIED_RECHECK,
        ALREADY_APPLIED_RECHECK_EXACT,
        REJECTED_NOT_SERVER_THREAD,
        REJECTED_ROAD_SLICE,
        REJECTED_NOT_APPLIED_UNCOMMITTED,
        REJECTED_NO_EXACT_PENDING,
        REJECTED_APPLIED_WRITE_ATTRIBUTION_MISMATCH,
        REJECTED_ATTACHMENT_UNAVAILABLE,
        REJECTED_PROMOTION_READBACK
    }

    /**
     * Result of moving APPLIED_RECHECK back to PENDING; ALREADY_PENDING_EXACT lets a repeated call
     * succeed without writing.
     */
    enum RollbackOutcome {
        RESTORED_PENDING,
        ALREADY_PENDING_EXACT,
        REJECTED_NOT_SERVER_THREAD,
        REJECTED_ROAD_SLICE,
        REJECTED_NOT_APPLIED_UNCOMMITTED,
        REJECTED_APPLIED_WRITE_ATTRIBUTION_MISMATCH,
        REJECTED_NO_EXACT_APPLIED_RECHECK,
        REJECTED_ATTACHMENT_UNAVAILABLE,
        REJECTED_RESTORE_READBACK
    }

    /**
     * Result of removing an untouched V4 PENDING state; only CLEARED_PENDING means the attachment
     * is gone.
     */
    enum ClearOutcome {
        CLEARED_PENDING,
        REJECTED_NOT_SERVER_THREAD,
        REJECTED_ROAD_SLICE,
        REJECTED_NO_EXACT_PENDING,
        REJECTED_ATTACHMENT_UNAVAILABLE,
        REJECTED_CLEAR_READBACK
    }

    /**
     * Stamps PENDING with zero writes and the empty write root only if all of these hold: the
     * event is for a new chunk of a ServerLevel, the chunk belongs to that same level, the
     * m_18695_ check passes, and marker, slice and preflight agree. An existing state is never
     * overwritten. An equal marker yields an ALREADY_ result chosen by phase, and any other marker
     * yields REJECTED_FOREIGN_MARKER. Only CHUNK_STATE.get() is guarded, so exceptions from
     * reading or writing the attachment propagate.
     */
    static Outcome stampPendingAtFirstGeneration(
            ChunkEvent.Load event,
            VerifiedChunkArchivePreflight preflight,
            PreparedChunkSlice slice,
            DeferredCurrentChunkMarkerCodec.Marker expected) {
        // The pattern variable level is bound here and used by the later conditions; a null from
        // Port211.levelChunk ends the chain before m_62953_ is called on it.
        if (event == null || !event.isNewChunk()
                || !(event.getLevel() instanceof ServerLevel level)
                || Port211.levelChunk(event.getChunk()) == null
                || Port211.levelChunk(event.getChunk()).m_62953_() != level) return Outcome.REJECTED_NO_FIRST_GENERATION_PROOF;
        // Comes after the first-generation proof, so an event failing both checks is reported as
        // REJECTED_NO_FIRST_GENERATION_PROOF.
        if (!level.m_7654_().m_18695_()) return Outcome.REJECTED_NOT_SERVER_THREAD;
        LevelChunk chunk = Port211.levelChunk(event.getChunk());
        if (!matchesRoadSlice(chunk, level, preflight, slice, expected)) return Outcome.REJECTED_ROAD_SLICE;
        AttachmentType<State> attachment;
        try {
            attachment = CHUNK_STATE.get();
        } catch (RuntimeException error) {
            return Outcome.REJECTED_ATTACHMENT_UNAVAILABLE;
        }
        State existing = Attachments.getExistingDataOrNull(chunk, attachment);
        if (existing != null) {
            // The marker comparison decides first: a different marker gives
            // REJECTED_FOREIGN_MARKER in any phase, and only an equal marker is split by phase.
            return expected.equals(existing.marker()) ? existing.phase() == DeferredCurrentChunkStateCodec.Phase.PENDING ? Outcome.ALREADY_PENDING_EXACT : Outcome.ALREADY_APPLIED_RECHECK_EXACT : Outcome.REJECTED_FOREIGN_MARKER;
        }

        // Zero writes with EMPTY_ATTEMPTED_WRITE_ROOT is the exact shape every PENDING reader and
        // the clear method require; a PENDING state with any other count or root is not read as
        // exact pending.
        Attachments.setData(chunk, attachment, new State(
                DeferredCurrentChunkStateCodec.Phase.PENDING,
                expected,
                0,
                CurrentChunkWriteTransaction.EMPTY_ATTEMPTED_WRITE_ROOT));
        // Called after every change to the attachment in this class, as in each mutating method
        // below.
        chunk.m_8092_(true);
        return Outcome.STAMPED_PENDING;
    }

    /**
     * Same flow as stampPendingAtFirstGeneration, but matchesV4 only checks that the marker's
     * dimension and chunk coordinates name this chunk; the marker's plan and slice roots are not
     * compared with anything.
     */
    static Outcome stampV4PendingAtFirstGeneration(
            ChunkEvent.Load event,
            DeferredCurrentChunkMarkerCodec.Marker expected) {
        if (event == null
                || !event.isNewChunk()
                || !(event.getLevel() instanceof ServerLevel level)
                || Port211.levelChunk(event.getChunk()) == null
                || Port211.levelChunk(event.getChunk()).m_62953_() != level) {
            return Outcome.REJECTED_NO_FIRST_GENERATION_PROOF;
        }
        if (!level.m_7654_().m_18695_()) return Outcome.REJECTED_NOT_SERVER_THREAD;
        LevelChunk chunk = Port211.levelChunk(event.getChunk());
        if (!matchesV4(chunk, level, expected)) return Outcome.REJECTED_ROAD_SLICE;
        AttachmentType<State> attachment;
        try {
            attachment = CHUNK_STATE.get();
        } catch (RuntimeException error) {
            return Outcome.REJECTED_ATTACHMENT_UNAVAILABLE;
        }
        State existing = Attachments.getExistingDataOrNull(chunk, attachment);
        if (existing != null) {
            return expected.equals(existing.marker())
                    ? existing.phase() == DeferredCurrentChunkStateCodec.Phase.PENDING
                    ? Outcome.ALREADY_PENDING_EXACT
                    : Outcome.ALREADY_APPLIED_RECHECK_EXACT
                    : Outcome.REJECTED_FOREIGN_MARKER;
        }
        Attachments.setData(chunk, attachment, new State(
                DeferredCurrentChunkStateCodec.Phase.PENDING,
                expected,
                0,
                CurrentChunkWriteTransaction.EMPTY_ATTEMPTED_WRITE_ROOT));
        chunk.m_8092_(true);
        return Outcome.STAMPED_PENDING;
    }

    /**
     * Removes a V4 PENDING stamp that is still untouched. Unlike the stamp, the marker match is
     * checked before the thread check. Only a PENDING state with zero writes, the empty root and
     * an equal marker is removed; anything else, including no state, gives
     * REJECTED_NO_EXACT_PENDING. Get, read and remove all sit inside the try, so a
     * RuntimeException from any of them becomes REJECTED_ATTACHMENT_UNAVAILABLE.
     */
    static ClearOutcome clearFreshV4PendingAfterQueueRejection(
            LevelChunk chunk,
            ServerLevel level,
            DeferredCurrentChunkMarkerCodec.Marker expected) {
        if (!matchesV4(chunk, level, expected)) return ClearOutcome.REJECTED_ROAD_SLICE;
        if (!level.m_7654_().m_18695_()) return ClearOutcome.REJECTED_NOT_SERVER_THREAD;
        try {
            AttachmentType<State> attachment = CHUNK_STATE.get();
            State existing = Attachments.getExistingDataOrNull(chunk, attachment);
            if (existing == null
                    || existing.phase() != DeferredCurrentChunkStateCodec.Phase.PENDING
                    || existing.writesAttempted() != 0
                    || !CurrentChunkWriteTransaction.EMPTY_ATTEMPTED_WRITE_ROOT.equals(existing.attemptedWriteRootSha256())
                    || !expected.equals(existing.marker())) {
                return ClearOutcome.REJECTED_NO_EXACT_PENDING;
            }
            Attachments.removeData(chunk, attachment);
            chunk.m_8092_(true);
            // Reads back to confirm the removal; a state still present after removeData is
            // reported as REJECTED_CLEAR_READBACK, not as success.
            return Attachments.getExistingDataOrNull(chunk, attachment) == null
                    ? ClearOutcome.CLEARED_PENDING
                    : ClearOutcome.REJECTED_CLEAR_READBACK;
        } catch (RuntimeException error) {
            return ClearOutcome.REJECTED_ATTACHMENT_UNAVAILABLE;
        }
    }

    /**
     * Returns expected itself, not the stored marker, and only when the full road-slice match
     * holds, the thread check passes and the stored state is an untouched PENDING for an equal
     * marker. Every failure, including a RuntimeException from the attachment, collapses to empty,
     * so callers cannot tell which check failed.
     */
    static Optional<DeferredCurrentChunkMarkerCodec.Marker> readPendingExact(
            LevelChunk chunk,
            ServerLevel level,
            VerifiedChunkArchivePreflight preflight,
            PreparedChunkSlice slice,
            DeferredCurrentChunkMarkerCodec.Marker expected) {
        if (!matchesRoadSlice(chunk, level, preflight, slice, expected) || !level.m_7654_().m_18695_()) return Optional.empty();
        try {
            State state = Attachments.getExistingDataOrNull(chunk, CHUNK_STATE.get());
            return state != null
                    && state.phase() == DeferredCurrentChunkStateCodec.Phase.PENDING
                    && state.writesAttempted() == 0
                    && CurrentChunkWriteTransaction.EMPTY_ATTEMPTED_WRITE_ROOT.equals(state.attemptedWriteRootSha256())
                    && expected.equals(state.marker()) ? Optional.of(expected) : Optional.empty();
        } catch (RuntimeException error) {
            return Optional.empty();
        }
    }

    /**
     * V4 counterpart of readPendingExact; the marker only has to match the chunk's dimension and
     * coordinates.
     */
    static Optional<DeferredCurrentChunkMarkerCodec.Marker> readV4PendingExact(
            LevelChunk chunk,
            ServerLevel level,
            DeferredCurrentChunkMarkerCodec.Marker expected) {
        if (!matchesV4(chunk, level, expected) || !level.m_7654_().m_18695_()) return Optional.empty();
        try {
            State state = Attachments.getExistingDataOrNull(chunk, CHUNK_STATE.get());
            return state != null
                    && state.phase() == DeferredCurrentChunkStateCodec.Phase.PENDING
                    && state.writesAttempted() == 0
                    && CurrentChunkWriteTransaction.EMPTY_ATTEMPTED_WRITE_ROOT.equals(state.attemptedWriteRootSha256())
                    && expected.equals(state.marker())
                    ? Optional.of(expected)
                    : Optional.empty();
        } catch (RuntimeException error) {
            return Optional.empty();
        }
    }

    /**
     * Promotes PENDING to APPLIED_RECHECK and records the transaction's write count and root, so
     * later rollback and reads can tie the state to that transaction. Checks run in order: slice,
     * thread, transaction validity, then attachment. For example, a Result with writesAttempted 0
     * returns REJECTED_NOT_APPLIED_UNCOMMITTED before the chunk is read. Repeating the call with
     * an equal count and root gives ALREADY_APPLIED_RECHECK_EXACT, and a different count or root
     * gives REJECTED_APPLIED_WRITE_ATTRIBUTION_MISMATCH, with the stored state left unchanged.
     */
    static RecheckOutcome markAppliedRecheck(
            LevelChunk chunk,
            ServerLevel level,
            VerifiedChunkArchivePreflight preflight,
            PreparedChunkSlice slice,
            DeferredCurrentChunkMarkerCodec.Marker expected,
            CurrentChunkWriteTransaction.Result applied) {
        if (!matchesRoadSlice(chunk, level, preflight, slice, expected)) return RecheckOutcome.REJECTED_ROAD_SLICE;
        if (!level.m_7654_().m_18695_()) return RecheckOutcome.REJECTED_NOT_SERVER_THREAD;
        if (!validAppliedTransaction(applied)) return RecheckOutcome.REJECTED_NOT_APPLIED_UNCOMMITTED;
        AttachmentType<State> attachment;
        try {
            attachment = CHUNK_STATE.get();
        } catch (RuntimeException error) {
            return RecheckOutcome.REJECTED_ATTACHMENT_UNAVAILABLE;
        }
        // This read, and the write below, sit outside the try above, so their exceptions propagate
        // to the caller.
        State existing = Attachments.getExistingDataOrNull(chunk, attachment);
        if (existing == null || !expected.equals(existing.marker())) return RecheckOutcome.REJECTED_NO_EXACT_PENDING;
        if (existing.phase() == DeferredCurrentChunkStateCodec.Phase.APPLIED_RECHECK) {
            return matchesAppliedTransaction(existing.writesAttempted(), existing.attemptedWriteRootSha256(), applied)
                    ? RecheckOutcome.ALREADY_APPLIED_RECHECK_EXACT
                    : RecheckOutcome.REJECTED_APPLIED_WRITE_ATTRIBUTION_MISMATCH;
        }
        // Any phase other than APPLIED_RECHECK and PENDING is treated as having no exact pending
        // state.
        if (existing.phase() != DeferredCurrentChunkStateCodec.Phase.PENDING) return RecheckOutcome.REJECTED_NO_EXACT_PENDING;
        Attachments.setData(chunk, attachment, new State(
                DeferredCurrentChunkStateCodec.Phase.APPLIED_RECHECK,
                expected,
                applied.writesAttempted(),
                applied.attemptedWriteRootSha256()));
        chunk.m_8092_(true);
        // Compares every field of the read-back value with what was just written; a difference is
        // reported as REJECTED_PROMOTION_READBACK, and the written state is not undone.
        State readBack = Attachments.getExistingDataOrNull(chunk, attachment);
        return readBack != null
                && readBack.phase() == DeferredCurrentChunkStateCodec.Phase.APPLIED_RECHECK
                && expected.equals(readBack.marker())
                && readBack.writesAttempted() == applied.writesAttempted()
                && readBack.attemptedWriteRootSha256().equals(applied.attemptedWriteRootSha256())
                ? RecheckOutcome.MARKED_APPLIED_RECHECK : RecheckOutcome.REJECTED_PROMOTION_READBACK;
    }

    /**
     * V4 counterpart of markAppliedRecheck, with matchesV4 in place of the road-slice match; reads
     * and writes also sit inside the try, so their RuntimeExceptions become
     * REJECTED_ATTACHMENT_UNAVAILABLE.
     */
    static RecheckOutcome markV4AppliedRecheck(
            LevelChunk chunk,
            ServerLevel level,
            DeferredCurrentChunkMarkerCodec.Marker expected,
            CurrentChunkWriteTransaction.Result applied) {
        if (!matchesV4(chunk, level, expected)) return RecheckOutcome.REJECTED_ROAD_SLICE;
        if (!level.m_7654_().m_18695_()) return RecheckOutcome.REJECTED_NOT_SERVER_THREAD;
        if (!validAppliedTransaction(applied)) return RecheckOutcome.REJECTED_NOT_APPLIED_UNCOMMITTED;
        try {
            AttachmentType<State> attachment = CHUNK_STATE.get();
            State existing = Attachments.getExistingDataOrNull(chunk, attachment);
            if (existing == null || !expected.equals(existing.marker())) return RecheckOutcome.REJECTED_NO_EXACT_PENDING;
            if (existing.phase() == DeferredCurrentChunkStateCodec.Phase.APPLIED_RECHECK) {
                return matchesAppliedTransaction(existing.writesAttempted(), existing.attemptedWriteRootSha256(), applied)
                        ? RecheckOutcome.ALREADY_APPLIED_RECHECK_EXACT
                        : RecheckOutcome.REJECTED_APPLIED_WRITE_ATTRIBUTION_MISMATCH;
            }
            if (existing.phase() != DeferredCurrentChunkStateCodec.Phase.PENDING) return RecheckOutcome.REJECTED_NO_EXACT_PENDING;
            Attachments.setData(chunk, attachment, new State(
                    DeferredCurrentChunkStateCodec.Phase.APPLIED_RECHECK,
                    expected,
                    applied.writesAttempted(),
                    applied.attemptedWriteRootSha256()));
            chunk.m_8092_(true);
            State readBack = Attachments.getExistingDataOrNull(chunk, attachment);
            return readBack != null
                    && readBack.phase() == DeferredCurrentChunkStateCodec.Phase.APPLIED_RECHECK
                    && expected.equals(readBack.marker())
                    && readBack.writesAttempted() == applied.writesAttempted()
                    && readBack.attemptedWriteRootSha256().equals(applied.attemptedWriteRootSha256())
                    ? RecheckOutcome.MARKED_APPLIED_RECHECK
                    : RecheckOutcome.REJECTED_PROMOTION_READBACK;
        } catch (RuntimeException error) {
            return RecheckOutcome.REJECTED_ATTACHMENT_UNAVAILABLE;
        }
    }

    /**
     * Returns an APPLIED_RECHECK state to PENDING with zero writes and the empty root, but only
     * when applied is valid and its count and root equal the stored ones. For example, a stored
     * state with 12 writes and a Result reporting 11 gives
     * REJECTED_APPLIED_WRITE_ATTRIBUTION_MISMATCH and no write.
     */
    static RollbackOutcome restorePendingAfterTransactionRollback(
            LevelChunk chunk,
            ServerLevel level,
            VerifiedChunkArchivePreflight preflight,
            PreparedChunkSlice slice,
            DeferredCurrentChunkMarkerCodec.Marker expected,
            CurrentChunkWriteTransaction.Result applied) {
        if (!matchesRoadSlice(chunk, level, preflight, slice, expected)) return RollbackOutcome.REJECTED_ROAD_SLICE;
        if (!level.m_7654_().m_18695_()) return RollbackOutcome.REJECTED_NOT_SERVER_THREAD;
        if (!validAppliedTransaction(applied)) return RollbackOutcome.REJECTED_NOT_APPLIED_UNCOMMITTED;
        try {
            AttachmentType<State> attachment = CHUNK_STATE.get();
            State existing = Attachments.getExistingDataOrNull(chunk, attachment);
            if (existing == null || !expected.equals(existing.marker())) {
                return RollbackOutcome.REJECTED_NO_EXACT_APPLIED_RECHECK;
            }
            // An equal marker already in PENDING counts as done, and its stored count and root are
            // not compared with applied.
            if (existing.phase() == DeferredCurrentChunkStateCodec.Phase.PENDING) {
                return RollbackOutcome.ALREADY_PENDING_EXACT;
            }
            if (existing.phase() != DeferredCurrentChunkStateCodec.Phase.APPLIED_RECHECK) {
                return RollbackOutcome.REJECTED_NO_EXACT_APPLIED_RECHECK;
            }
            if (!matchesAppliedTransaction(
                    existing.writesAttempted(),
                    existing.attemptedWriteRootSha256(),
                    applied)) {
                return RollbackOutcome.REJECTED_APPLIED_WRITE_ATTRIBUTION_MISMATCH;
            }
            // Resets to the same untouched shape a first-generation stamp writes, so
            // readPendingExact and the clear method accept it again.
            Attachments.setData(chunk, attachment, new State(
                    DeferredCurrentChunkStateCodec.Phase.PENDING,
                    expected,
                    0,
                    CurrentChunkWriteTransaction.EMPTY_ATTEMPTED_WRITE_ROOT));
            chunk.m_8092_(true);
            State readBack = Attachments.getExistingDataOrNull(chunk, attachment);
            // Success requires the read-back state to match the untouched PENDING shape field by
            // field; otherwise REJECTED_RESTORE_READBACK, and the write stays in place.
            return readBack != null
                    && readBack.phase() == DeferredCurrentChunkStateCodec.Phase.PENDING
                    && readBack.writesAttempted() == 0
                    && CurrentChunkWriteTransaction.EMPTY_ATTEMPTED_WRITE_ROOT.equals(readBack.attemptedWriteRootSha256())
                    && expected.equals(readBack.marker())
                    ? RollbackOutcome.RESTORED_PENDING : RollbackOutcome.REJECTED_RESTORE_READBACK;
        } catch (RuntimeException error) {
            return RollbackOutcome.REJECTED_ATTACHMENT_UNAVAILABLE;
        }
    }

    /**
     * V4 counterpart of restorePendingAfterTransactionRollback, using matchesV4 instead of the
     * road-slice match.
     */
    static RollbackOutcome restoreV4PendingAfterTransactionRollback(
            LevelChunk chunk,
            ServerLevel level,
            DeferredCurrentChunkMarkerCodec.Marker expected,
            CurrentChunkWriteTransaction.Result applied) {
        if (!matchesV4(chunk, level, expected)) return RollbackOutcome.REJECTED_ROAD_SLICE;
        if (!level.m_7654_().m_18695_()) return RollbackOutcome.REJECTED_NOT_SERVER_THREAD;
        if (!validAppliedTransaction(applied)) return RollbackOutcome.REJECTED_NOT_APPLIED_UNCOMMITTED;
        try {
            AttachmentType<State> attachment = CHUNK_STATE.get();
            State existing = Attachments.getExistingDataOrNull(chunk, attachment);
            if (existing == null || !expected.equals(existing.marker())) {
                return RollbackOutcome.REJECTED_NO_EXACT_APPLIED_RECHECK;
            }
            if (existing.phase() == DeferredCurrentChunkStateCodec.Phase.PENDING) {
                return RollbackOutcome.ALREADY_PENDING_EXACT;
            }
            // Unlike restorePendingAfterTransactionRollback, a phase other than PENDING or
            // APPLIED_RECHECK is reported here as REJECTED_APPLIED_WRITE_ATTRIBUTION_MISMATCH, not
            // REJECTED_NO_EXACT_APPLIED_RECHECK.
            if (existing.phase() != DeferredCurrentChunkStateCodec.Phase.APPLIED_RECHECK
                    || !matchesAppliedTransaction(
                    existing.writesAttempted(),
                    existing.attemptedWriteRootSha256(),
                    applied)) {
                return RollbackOutcome.REJECTED_APPLIED_WRITE_ATTRIBUTION_MISMATCH;
            }
            Attachments.setData(chunk, attachment, new State(
                    DeferredCurrentChunkStateCodec.Phase.PENDING,
                    expected,
                    0,
                    CurrentChunkWriteTransaction.EMPTY_ATTEMPTED_WRITE_ROOT));
            chunk.m_8092_(true);
            State readBack = Attachments.getExistingDataOrNull(chunk, attachment);
            return readBack != null
                    && readBack.phase() == DeferredCurrentChunkStateCodec.Phase.PENDING
                    && readBack.writesAttempted() == 0
                    && CurrentChunkWriteTransaction.EMPTY_ATTEMPTED_WRITE_ROOT.equals(readBack.attemptedWriteRootSha256())
                    && expected.equals(readBack.marker())
                    ? RollbackOutcome.RESTORED_PENDING
                    : RollbackOutcome.REJECTED_RESTORE_READBACK;
        } catch (RuntimeException error) {
            return RollbackOutcome.REJECTED_ATTACHMENT_UNAVAILABLE;
        }
    }

    /**
     * Runs validAppliedTransaction again before comparing, so an invalid Result never matches,
     * even with an equal count and root. For example, a stored count of 3 with root R matches an
     * APPLIED_UNCOMMITTED Result with 3 writes and root R, but not the same Result with a
     * different outcome.
     */
    static boolean matchesAppliedTransaction(
            int writesAttempted,
            String attemptedWriteRootSha256,
            CurrentChunkWriteTransaction.Result applied) {
        return validAppliedTransaction(applied)
                && writesAttempted == applied.writesAttempted()
                && applied.attemptedWriteRootSha256().equals(attemptedWriteRootSha256);
    }

    /**
     * Accepts only APPLIED_UNCOMMITTED results with 1 to 4096 writes and a root other than
     * EMPTY_ATTEMPTED_WRITE_ROOT, the same bounds AppliedEvidence enforces; null gives false, and
     * a Result with 4097 writes also fails.
     */
    private static boolean validAppliedTransaction(CurrentChunkWriteTransaction.Result applied) {
        return applied != null
                && applied.outcome() == CurrentChunkWriteTransaction.Outcome.APPLIED_UNCOMMITTED
                && applied.writesAttempted() >= 1 && applied.writesAttempted() <= 4096
                && !CurrentChunkWriteTransaction.EMPTY_ATTEMPTED_WRITE_ROOT.equals(applied.attemptedWriteRootSha256());
    }

    /**
     * Write attribution taken from an APPLIED_RECHECK state. Construction throws
     * IllegalArgumentException unless the marker is non-null, writesAttempted is 1 to 4096, and
     * the root passes CanonicalSha256.isSha256 and is not the empty root.
     */
    record AppliedEvidence(
            DeferredCurrentChunkMarkerCodec.Marker marker,
            int writesAttempted,
            String attemptedWriteRootSha256) {
        AppliedEvidence {
            if (marker == null
                    || writesAttempted < 1 || writesAttempted > 4096
                    || !CanonicalSha256.isSha256(attemptedWriteRootSha256)
                    || CurrentChunkWriteTransaction.EMPTY_ATTEMPTED_WRITE_ROOT.equals(attemptedWriteRootSha256)) {
                throw new IllegalArgumentException("INVALID_APPLIED_WRITER_EVIDENCE");
            }
        }
    }

    /**
     * Returns the stored attribution for an APPLIED_RECHECK state with an equal marker. The guard
     * here only needs a positive count. A stored count above 4096, or a root that fails the
     * AppliedEvidence checks, makes the constructor throw IllegalArgumentException, and the catch
     * turns that into empty, so only evidence meeting every rule is returned.
     */
    static Optional<AppliedEvidence> readAppliedRecheckExact(
            LevelChunk chunk,
            ServerLevel level,
            VerifiedChunkArchivePreflight preflight,
            PreparedChunkSlice slice,
            DeferredCurrentChunkMarkerCodec.Marker expected) {
        if (!matchesRoadSlice(chunk, level, preflight, slice, expected) || !level.m_7654_().m_18695_()) {
            return Optional.empty();
        }
        try {
            State state = Attachments.getExistingDataOrNull(chunk, CHUNK_STATE.get());
            return state != null
                    && state.phase() == DeferredCurrentChunkStateCodec.Phase.APPLIED_RECHECK
                    && expected.equals(state.marker())
                    && state.writesAttempted() > 0
                    ? Optional.of(new AppliedEvidence(
                    expected,
                    state.writesAttempted(),
                    state.attemptedWriteRootSha256()))
                    : Optional.empty();
        } catch (RuntimeException error) {
            return Optional.empty();
        }
    }

    /**
     * V4 counterpart of readAppliedRecheckExact, relying on the same constructor checks to filter
     * out malformed stored attribution.
     */
    static Optional<AppliedEvidence> readV4AppliedRecheckExact(
            LevelChunk chunk,
            ServerLevel level,
            DeferredCurrentChunkMarkerCodec.Marker expected) {
        if (!matchesV4(chunk, level, expected) || !level.m_7654_().m_18695_()) {
            return Optional.empty();
        }
        try {
            State state = Attachments.getExistingDataOrNull(chunk, CHUNK_STATE.get());
            return state != null
                    && state.phase() == DeferredCurrentChunkStateCodec.Phase.APPLIED_RECHECK
                    && expected.equals(state.marker())
                    && state.writesAttempted() > 0
                    ? Optional.of(new AppliedEvidence(
                    expected,
                    state.writesAttempted(),
                    state.attemptedWriteRootSha256()))
                    : Optional.empty();
        } catch (RuntimeException error) {
            return Optional.empty();
        }
    }

    /**
     * Full match: all arguments are non-null and m_62953_ of the chunk is this level. The marker's
     * dimension equals both the string form of level.m_46472_().m_135782_() and the slice's
     * dimension. The marker's coordinates equal both the chunk's position fields and the slice's
     * chunk. Its plan and slice roots equal the slice's, and the preflight accepts the slice. Any
     * mismatch makes the caller refuse before touching the attachment.
     */
    private static boolean matchesRoadSlice(
            LevelChunk chunk,
            ServerLevel level,
            VerifiedChunkArchivePreflight preflight,
            PreparedChunkSlice slice,
            DeferredCurrentChunkMarkerCodec.Marker marker) {
        return chunk != null && level != null && preflight != null && slice != null && marker != null
                && chunk.m_62953_() == level
                && marker.dimension().equals(level.m_46472_().m_135782_().toString())
                && marker.dimension().equals(slice.dimension())
                && marker.chunkX() == chunk.m_7697_().f_45578_ && marker.chunkZ() == chunk.m_7697_().f_45579_
                && marker.chunkX() == slice.chunk().x() && marker.chunkZ() == slice.chunk().z()
                && marker.roadPlanRootSha256().equals(slice.planRootSha256())
                && marker.chunkSliceRootSha256().equals(slice.rootSha256())
                && preflight.matchesSlice(slice);
    }

    /**
     * Weaker match used by the V4 methods: non-null arguments, the same level, and a marker whose
     * dimension and coordinates agree with the chunk; the marker's plan and slice roots are never
     * checked.
     */
    private static boolean matchesV4(
            LevelChunk chunk,
            ServerLevel level,
            DeferredCurrentChunkMarkerCodec.Marker marker) {
        return chunk != null
                && level != null
                && marker != null
                && chunk.m_62953_() == level
                && marker.dimension().equals(level.m_46472_().m_135782_().toString())
                && marker.chunkX() == chunk.m_7697_().f_45578_
                && marker.chunkZ() == chunk.m_7697_().f_45579_;
    }

    /**
     * Every decoding failure, whatever its cause, becomes this one error message, so the codec
     * does not reveal which check failed.
     */
    private static DataResult<State> decodeState(String encoded) {
        return decodeStatePayload(encoded)
                .map(DataResult::success)
                .orElseGet(() -> DataResult.error(() -> "INVALID_DEFERRED_CHUNK_STATE_NBT"));
    }

    /**
     * Absent or null states produce an error rather than a payload, so an attachment default is
     * never encoded as a string.
     */
    private static DataResult<String> encodeState(State state) {
        return state == null || !state.present()
                ? DataResult.error(() -> "ABSENT_DEFERRED_CHUNK_STATE")
                : DataResult.success(encodeStatePayload(state));
    }

    /**
     * Builds the payload of an untouched PENDING state for marker, the same value a stamp stores.
     */
    static String encodePayload(DeferredCurrentChunkMarkerCodec.Marker marker) {
        return encodeStatePayload(new State(
                DeferredCurrentChunkStateCodec.Phase.PENDING,
                marker,
                0,
                CurrentChunkWriteTransaction.EMPTY_ATTEMPTED_WRITE_ROOT));
    }

    /**
     * Yields the marker only for a PENDING payload; a well-formed APPLIED_RECHECK payload decodes
     * to empty, as does any invalid string.
     */
    static Optional<DeferredCurrentChunkMarkerCodec.Marker> decodePayload(String encoded) {
        return decodeStatePayload(encoded)
                .filter(state -> state.phase() == DeferredCurrentChunkStateCodec.Phase.PENDING)
                .map(State::marker);
    }

    /**
     * Only PENDING may be encoded without write attribution; any other phase throws, so
     * APPLIED_RECHECK payloads have to go through the four-argument overload.
     */
    static String encodeStatePayload(
            DeferredCurrentChunkStateCodec.Phase phase,
            DeferredCurrentChunkMarkerCodec.Marker marker) {
        if (phase != DeferredCurrentChunkStateCodec.Phase.PENDING) {
            throw new IllegalArgumentException("APPLIED_STATE_REQUIRES_WRITE_ATTRIBUTION");
        }
        return encodeStatePayload(new State(
                phase,
                marker,
                0,
                CurrentChunkWriteTransaction.EMPTY_ATTEMPTED_WRITE_ROOT));
    }

    /**
     * Passes the values straight into the State record and the encoder without checking them here.
     */
    static String encodeStatePayload(
            DeferredCurrentChunkStateCodec.Phase phase,
            DeferredCurrentChunkMarkerCodec.Marker marker,
            int writesAttempted,
            String attemptedWriteRootSha256) {
        return encodeStatePayload(new State(phase, marker, writesAttempted, attemptedWriteRootSha256));
    }

    /**
     * Keeps the decoded state only when its phase and marker match exactly; the write count and
     * root are not compared and are returned as stored.
     */
    static Optional<DeferredCurrentChunkStateCodec.State> decodeStatePayloadExact(
            String encoded,
            DeferredCurrentChunkStateCodec.Phase expectedPhase,
            DeferredCurrentChunkMarkerCodec.Marker expectedMarker) {
        return decodeStatePayload(encoded)
                .filter(state -> state.phase() == expectedPhase && state.marker().equals(expectedMarker))
                .map(state -> new DeferredCurrentChunkStateCodec.State(
                        state.phase(),
                        state.marker(),
                        state.writesAttempted(),
                        state.attemptedWriteRootSha256()));
    }

    /**
     * Copies the fields into the codec's own State type, which encode takes, before
     * Base64-encoding the resulting bytes.
     */
    private static String encodeStatePayload(State state) {
        DeferredCurrentChunkStateCodec.State codecState =
                new DeferredCurrentChunkStateCodec.State(
                        state.phase(),
                        state.marker(),
                        state.writesAttempted(),
                        state.attemptedWriteRootSha256());
        return Base64.getEncoder().encodeToString(DeferredCurrentChunkStateCodec.encode(codecState));
    }

    /**
     * Order of checks: null, empty and length limit first, then Base64 decoding, the canonical
     * re-encode comparison, and the codec decode. IllegalArgumentException from Base64 or the
     * codec, and IOException from the codec, all become empty. For example, an empty string or one
     * of 941 characters is refused before any decoding.
     */
    private static Optional<State> decodeStatePayload(String encoded) {
        if (encoded == null || encoded.length() > MAX_BASE64_CHARS || encoded.isEmpty()) {
            return Optional.empty();
        }
        try {
            byte[] payload = Base64.getDecoder().decode(encoded);
            // Only canonical Base64 round-trips are accepted.
            if (!Base64.getEncoder().encodeToString(payload).equals(encoded)) {
                return Optional.empty();
            }
            DeferredCurrentChunkStateCodec.State state = DeferredCurrentChunkStateCodec.decode(payload);
            return Optional.of(new State(
                    state.phase(),
                    state.marker(),
                    state.writesAttempted(),
                    state.attemptedWriteRootSha256()));
        } catch (IllegalArgumentException | IOException error) {
            return Optional.empty();
        }
    }

    /**
     * In-memory attachment value. absent() has null phase and marker and is the default for chunks
     * without stored data. present() checks only phase and marker, not the count or root.
     */
    private record State(
            DeferredCurrentChunkStateCodec.Phase phase,
            DeferredCurrentChunkMarkerCodec.Marker marker,
            int writesAttempted,
            String attemptedWriteRootSha256) {
        static State absent() {
            return new State(null, null, 0, null);
        }

        boolean present() {
            return phase != null && marker != null;
        }
    }
}
