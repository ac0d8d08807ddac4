/*
 * Signals that V10 worldgen lacks a usable pilot policy; the message starts with the Reason name,
 * as in SEED_MISMATCH: followed by the text, and a null reason throws NullPointerException.
 */
package de.quavero.settlements.runtime.worldgen.v10;

import java.util.Objects;

/** Thrown when V10 worldgen runs without an exact, current pilot region policy. */
public final class V10PilotPolicyUnavailableException extends IllegalStateException {
    private static final long serialVersionUID = 1L;

    public enum Reason {
        MISSING_POLICY,
        MALFORMED_SOURCE,
        CENTER_MISMATCH,
        SEED_MISMATCH,
        WRONG_GENERATOR,
        WRONG_DIMENSION,
        SESSION_DRIFT,
        GENERATION_STALE,
        SOURCE_REGION_MISMATCH
    }

    private final Reason reason;

    public V10PilotPolicyUnavailableException(Reason reason, String message) {
        super(Objects.requireNonNull(reason, "reason") + ": " + message);
        this.reason = reason;
    }

    public Reason reason() {
        return reason;
    }
}
