package com.ixnovik.roadnetwork.structure.physical.evidence.runtime;

import java.util.Objects;

/**
 * The outcome of revalidating pending evidence and handing it to a consumer: the failure code
 * (NONE when the consumer ran on unchanged facts and the bindings held afterwards), a bounded
 * detail text and the receipt. Only the captor issues results.
 */
public final class NativeCurrentChunkEvidenceUseResult {
    /** Held only by the captor; required to issue a result. */
    interface IssueProof {
    }

    private final NativeCurrentChunkEvidenceFailure failure;
    private final String detail;
    private final NativeCurrentChunkEvidenceReceipt receipt;

    private NativeCurrentChunkEvidenceUseResult(NativeCurrentChunkEvidenceFailure failure, String detail,
            NativeCurrentChunkEvidenceReceipt receipt) {
        this.failure = failure;
        this.detail = detail;
        this.receipt = receipt;
    }

    static NativeCurrentChunkEvidenceUseResult issue(IssueProof proof, NativeCurrentChunkEvidenceFailure failure,
            String reason, NativeCurrentChunkEvidenceReceipt receipt) {
        Objects.requireNonNull(proof, "proof");
        Objects.requireNonNull(failure, "failure");
        Objects.requireNonNull(receipt, "receipt");
        if (receipt.failure() != failure) {
            throw new IllegalArgumentException("INCONSISTENT_NATIVE_USE_RESULT");
        }
        return new NativeCurrentChunkEvidenceUseResult(failure,
                NativeCurrentChunkEvidenceCaptureResult.boundedDetail(reason), receipt);
    }

    public boolean accepted() {
        return failure == NativeCurrentChunkEvidenceFailure.NONE;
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
