package com.ixnovik.roadnetwork.structure.physical.evidence.runtime;

import java.util.Objects;
import java.util.Optional;

/**
 * The outcome of a capture: the pending evidence when accepted, otherwise none; the failure code,
 * a bounded detail text and the receipt. Only the captor issues results.
 */
public final class NativeCurrentChunkEvidenceCaptureResult {
    /** Longest detail text a result or failure message carries. */
    static final int MAX_DETAIL_CHARACTERS = 160;

    /** Held only by the captor; required to issue a result. */
    interface IssueProof {
    }

    private final Optional<PendingNativeChunkEvidence> pending;
    private final NativeCurrentChunkEvidenceFailure failure;
    private final String detail;
    private final NativeCurrentChunkEvidenceReceipt receipt;

    private NativeCurrentChunkEvidenceCaptureResult(Optional<PendingNativeChunkEvidence> pending,
            NativeCurrentChunkEvidenceFailure failure, String detail, NativeCurrentChunkEvidenceReceipt receipt) {
        this.pending = pending;
        this.failure = failure;
        this.detail = detail;
        this.receipt = receipt;
    }

    static NativeCurrentChunkEvidenceCaptureResult issue(IssueProof proof,
            Optional<PendingNativeChunkEvidence> pending, NativeCurrentChunkEvidenceFailure failure, String reason,
            NativeCurrentChunkEvidenceReceipt receipt) {
        Objects.requireNonNull(proof, "proof");
        Objects.requireNonNull(pending, "pending");
        Objects.requireNonNull(failure, "failure");
        Objects.requireNonNull(receipt, "receipt");
        // Success carries exactly one pending value; a rejection carries none.
        if ((failure == NativeCurrentChunkEvidenceFailure.NONE) != pending.isPresent()
                || receipt.failure() != failure) {
            throw new IllegalArgumentException("INCONSISTENT_NATIVE_CAPTURE_RESULT");
        }
        return new NativeCurrentChunkEvidenceCaptureResult(pending, failure, boundedDetail(reason), receipt);
    }

    /**
     * The reason cut to {@value #MAX_DETAIL_CHARACTERS} characters with control characters
     * replaced, so a detail never grows without bound or breaks a log line.
     */
    static String boundedDetail(String reason) {
        if (reason == null || reason.isEmpty()) {
            return "unspecified";
        }
        String cut = reason.length() > MAX_DETAIL_CHARACTERS ? reason.substring(0, MAX_DETAIL_CHARACTERS) : reason;
        StringBuilder text = new StringBuilder(cut.length());
        for (int i = 0; i < cut.length(); i++) {
            char c = cut.charAt(i);
            text.append(Character.isISOControl(c) ? '?' : c);
        }
        return text.toString();
    }

    public boolean accepted() {
        return failure == NativeCurrentChunkEvidenceFailure.NONE;
    }

    public Optional<PendingNativeChunkEvidence> pending() {
        return pending;
    }

    public NativeCurrentChunkEvidenceFailure failure() {
        return failure;
    }

    public String detail() {
        return detail;
    }

    public NativeCurrentChunkEvidenceReceipt receipt() {
        return receipt;
    }
}
