/*
 * Packs a chunk's deferred road state into bytes and reads it back with strict checks. The State
 * constructor bounds writesAttempted by CurrentChunkWriteTransaction.MAX_PATCHES and ties each
 * phase to its write history. encode writes the magic number, version, phase ordinal, the marker
 * through DeferredCurrentChunkMarkerCodec, the write count as a short and the 32-byte root. decode
 * checks each part in the same order, refuses trailing bytes and rebuilds State, so the
 * constructor rules apply to decoded data too.
 */
package com.ixnovik.roadnetwork.materialization.runtime;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HexFormat;
import java.util.Objects;

/**
 * Binary form of a chunk's deferred road state: magic, version, phase, marker, writes attempted
 * and the attempted-write root. PENDING always has no writes and the empty root; APPLIED_RECHECK
 * has at least one write and a non-empty root. Decoding accepts only what encoding produces.
 */
final class DeferredCurrentChunkStateCodec {
    private static final int MAGIC = 0x4452_4353;
    private static final int VERSION = 1;

    private DeferredCurrentChunkStateCodec() {
    }

    enum Phase {
        PENDING,
        APPLIED_RECHECK
    }

    record State(Phase phase, DeferredCurrentChunkMarkerCodec.Marker marker, int writesAttempted,
                 String attemptedWriteRootSha256) {
        State {
            Objects.requireNonNull(phase, "phase");
            Objects.requireNonNull(marker, "marker");
            if (writesAttempted < 0 || writesAttempted > CurrentChunkWriteTransaction.MAX_PATCHES
                    || !CanonicalSha256.isSha256(attemptedWriteRootSha256)) {
                throw new IllegalArgumentException("INVALID_DEFERRED_CHUNK_STATE");
            }
            // For example, PENDING with 0 writes and any other root throws, and so does
            // APPLIED_RECHECK with 3 writes and the empty root.
            boolean empty = writesAttempted == 0
                    && CurrentChunkWriteTransaction.EMPTY_ATTEMPTED_WRITE_ROOT.equals(attemptedWriteRootSha256);
            if (phase == Phase.PENDING ? !empty
                    : writesAttempted == 0
                    || CurrentChunkWriteTransaction.EMPTY_ATTEMPTED_WRITE_ROOT.equals(attemptedWriteRootSha256)) {
                throw new IllegalArgumentException("DEFERRED_CHUNK_STATE_PHASE_HISTORY_MISMATCH");
            }
        }

        String rootSha256() {
            return new CanonicalSha256("dtc-road-network:deferred-current-chunk-state:v1")
                    .put(phase.name()).put(marker.rootSha256())
                    .put(writesAttempted).put(attemptedWriteRootSha256)
                    .finish();
        }
    }

    static byte[] encode(State state) {
        Objects.requireNonNull(state, "state");
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(MAGIC);
            out.writeByte(VERSION);
            // The phase is stored by ordinal, so reordering the Phase constants would change what
            // stored bytes mean.
            out.writeByte(state.phase().ordinal());
            DeferredCurrentChunkMarkerCodec.write(state.marker(), out);
            // writeShort keeps only the low 16 bits and decode reads them unsigned, so a count
            // survives the round trip only while MAX_PATCHES is at most 65535.
            out.writeShort(state.writesAttempted());
            out.write(HexFormat.of().parseHex(state.attemptedWriteRootSha256()));
            out.flush();
            return bytes.toByteArray();
        } catch (IOException impossible) {
            // Writing to a ByteArrayOutputStream does not throw IOException; this catch only
            // satisfies the signature of DataOutputStream.
            throw new AssertionError(impossible);
        }
    }

    static State decode(byte[] payload) throws IOException {
        Objects.requireNonNull(payload, "payload");
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(payload))) {
            // Unknown formats or phases throw IllegalArgumentException, while truncated or
            // overlong input throws IOException, so callers of decode see both kinds.
            if (in.readInt() != MAGIC || in.readUnsignedByte() != VERSION) {
                throw new IllegalArgumentException("UNKNOWN_DEFERRED_CHUNK_STATE_FORMAT");
            }
            int phase = in.readUnsignedByte();
            if (phase >= Phase.values().length) {
                throw new IllegalArgumentException("UNKNOWN_DEFERRED_CHUNK_PHASE");
            }
            DeferredCurrentChunkMarkerCodec.Marker marker = DeferredCurrentChunkMarkerCodec.read(in);
            int writes = in.readUnsignedShort();
            byte[] root = in.readNBytes(32);
            // Reading -1 proves the payload ends exactly after the root, so any trailing byte is
            // refused.
            if (root.length != 32 || in.read() != -1) {
                throw new IOException("MALFORMED_DEFERRED_CHUNK_STATE");
            }
            return new State(Phase.values()[phase], marker, writes, HexFormat.of().formatHex(root));
        }
    }
}
