/*
 * Gates a chunk's layer on whether a terraced plan is ready. The constructor freezes a footprint
 * of packed chunk keys. decide() gives a covered chunk a WAIT holding the shared wake future while
 * the state is PREPARING. markReady() and fail() move the state on and complete that future once.
 * State and failure are volatile, so decide() and the getters read them without the lock, while
 * the two transitions synchronize on the gate. The wake future completes normally with null in
 * both transitions, so a woken caller has to decide again.
 */
package com.ixnovik.cities.city.terrace.runtime;

import java.util.HashSet;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

/**
 * Holds back the FEATURES step of chunks inside a terraced city footprint until the city plan is
 * prepared. Chunks outside the footprint always proceed; chunks inside wait on the gate's wake
 * future while the plan is PREPARING, proceed once it is READY, and are refused admission once
 * it FAILED.
 */
public final class TerracedPlanReadinessGate {
    /**
     * Immutable set of key(x, z) values; covers() tests membership, so any position must be packed
     * with the same key().
     */
    private final Set<Long> footprint;
    /**
     * Completed at most once, by the first move out of PREPARING. Every WAIT decision shares this
     * one instance, so a caller that got it just before the move still wakes at once.
     */
    private final CompletableFuture<Void> wake = new CompletableFuture<>();
    private volatile State state = State.PREPARING;
    private volatile Throwable failure;

    /** A gate over the given chunk positions (see {@link #key(int, int)}). */
    public TerracedPlanReadinessGate(Set<Long> footprintChunks) {
        Objects.requireNonNull(footprintChunks, "terraced footprint");
        if (footprintChunks.isEmpty()) {
            throw new IllegalArgumentException("Terraced readiness gate needs a nonempty footprint");
        }
        // Set.copyOf gives an immutable copy and rejects null elements, so later changes to the
        // caller's set do not change the footprint.
        this.footprint = Set.copyOf(new HashSet<>(footprintChunks));
    }

    public static long key(int chunkX, int chunkZ) {
        // Packs x into the low 32 bits and z into the high 32. Masking x keeps its sign from
        // filling the high half, e.g. key(-1, 2) is 0x00000002FFFFFFFF.
        return (long) chunkX & 0xFFFFFFFFL | ((long) chunkZ & 0xFFFFFFFFL) << 32;
    }

    public boolean covers(int chunkX, int chunkZ) {
        return footprint.contains(key(chunkX, chunkZ));
    }

    public State state() {
        return state;
    }

    public Optional<Throwable> failure() {
        return Optional.ofNullable(failure);
    }

    /** The plan is prepared: waiting chunks are released. Only a PREPARING gate can become ready. */
    public synchronized void markReady() {
        // A second markReady, or markReady after fail, throws. fail after markReady is accepted
        // and moves the gate to FAILED.
        if (state != State.PREPARING) {
            throw new IllegalStateException("Terraced readiness gate is already " + state);
        }
        state = State.READY;
        wake.complete(null);
    }

    /** The plan failed: waiting chunks are released and refused admission. Repeated failures keep the first. */
    public synchronized void fail(Throwable cause) {
        Objects.requireNonNull(cause, "terraced plan failure");
        if (state == State.FAILED) {
            return;
        }
        // The cause is written before the volatile state, so a reader that sees FAILED also sees
        // the cause in failure().
        failure = cause;
        state = State.FAILED;
        wake.complete(null);
    }

    /** The decision for one chunk's layer. */
    public LayerDecision decide(int chunkX, int chunkZ) {
        // Reads the volatile state without the lock. Only a covered chunk while PREPARING gets
        // WAIT; every other case returns the shared PROCEED constant.
        if (!covers(chunkX, chunkZ) || state != State.PREPARING) {
            return LayerDecision.PROCEED;
        }
        return new LayerDecision(LayerOutcome.WAIT, Optional.of(wake));
    }

    public enum State {
        PREPARING,
        READY,
        FAILED
    }

    public enum LayerOutcome {
        PROCEED,
        WAIT
    }

    /** A layer outcome; WAIT carries the future that completes when the gate changes. */
    public record LayerDecision(LayerOutcome outcome, Optional<CompletionStage<Void>> wake) {
        public static final LayerDecision PROCEED = new LayerDecision(LayerOutcome.PROCEED, Optional.empty());

        public LayerDecision {
            Objects.requireNonNull(outcome, "layer outcome");
            Objects.requireNonNull(wake, "layer wake");
            // WAIT must carry the wake and PROCEED must not, so a decision's outcome and its
            // future never disagree.
            if ((outcome == LayerOutcome.WAIT) != wake.isPresent()) {
                throw new IllegalArgumentException("Only a WAIT decision carries a wake future");
            }
        }
    }
}
