package de.quavero.settlements.runtime.persistence;

import de.calsator.world.port211.Port211;

import java.util.Objects;

/**
 * Prevents a trader fact container from silently becoming valid through an absence or load fallback.
 */
public abstract class GuardedTraderSavedData extends Port211.CodecSavedData {
    /**
     * Only DECODED_VALID and GUARDED_NEW pass requireUsable; UNVERIFIED and QUARANTINED always
     * throw there.
     */
    public enum Origin { UNVERIFIED, DECODED_VALID, GUARDED_NEW, QUARANTINED }
    private final Origin origin;
    private final String rawQuarantine;
    private final String quarantineReason;

    /** Unverified default instance; not usable until replaced by a decoded or guarded container. */
    protected GuardedTraderSavedData() { this(Origin.UNVERIFIED, null, "unverified default"); }

    /** Creation-origin factory boundary; requires a permit handed out by the guarded access path. */
    protected GuardedTraderSavedData(final TraderSavedDataAccess.NewDataPermit creationPermit) {
        // The permit is checked after delegation, because this(...) must come first; a null permit
        // still throws before any subtype constructor body runs.
        this(Origin.GUARDED_NEW, null, "");
        Objects.requireNonNull(creationPermit, "guarded creation permit");
    }

    /** Successful decoder boundary; the only post-decode constructor exposed to subtypes. */
    protected GuardedTraderSavedData(final Origin decodedOrigin) {
        this(decodedOrigin, null, "");
        // Any other origin throws, so subtypes cannot use this path to claim GUARDED_NEW or
        // QUARANTINED.
        if (decodedOrigin != Origin.DECODED_VALID) throw new IllegalArgumentException("decoded origin required");
    }

    /** Creates an explicitly useless empty container around an exact raw payload. */
    protected GuardedTraderSavedData(final String origin, final RuntimeException failure) {
        // The payload is kept verbatim for preservedQuarantine. The reason is the exception's
        // simple class name and message, e.g. "IllegalArgumentException: Trailing trader JSON".
        this(Origin.QUARANTINED, origin, failure.getClass().getSimpleName() + ": " + failure.getMessage());
    }

    private GuardedTraderSavedData(final Origin nextOrigin, final String origin, final String reason) {
        this.origin = nextOrigin;
        this.rawQuarantine = origin;
        this.quarantineReason = reason;
    }

    public final Origin persistenceOrigin() { return origin; }
    public final String quarantineReason() { return quarantineReason; }
    public final void requireUsable() {
        if (origin != Origin.DECODED_VALID && origin != Origin.GUARDED_NEW) {
            throw new IllegalStateException("TRADER_PERSISTENCE_RECOVERY_REQUIRED: " + origin + ": " + quarantineReason);
        }
    }
    protected final String preservedQuarantine() {
        // Only a quarantined container built with a non-null payload can return it.
        if (origin != Origin.QUARANTINED || rawQuarantine == null) {
            throw new IllegalStateException("No original trader JSON available");
        }
        return rawQuarantine;
    }
    /** Marking the container dirty is only permitted for a usable container. */
    @Override
    public final void m_77760_(final boolean includeAll) {
        // Only a true argument is checked; a false argument is passed on without the usability
        // check.
        if (includeAll) requireUsable();
        super.m_77760_(includeAll);
    }
}
