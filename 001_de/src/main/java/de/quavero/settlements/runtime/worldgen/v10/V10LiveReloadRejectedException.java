/*
 * Reports a rejected live reload of V10 worldgen data, tagged with a Kind so callers can tell an
 * intact frozen session from a drifted one. Instances come only from the two factories, as the
 * constructor is private, and sessionDrift puts unknown drift in place of a null detail.
 */
package de.quavero.settlements.runtime.worldgen.v10;

/**
 * Thrown for a live resource reload while a V10 session is frozen. Either the session is intact
 * and only a restart may change its data, or its identity drifted and it is poisoned.
 */
public final class V10LiveReloadRejectedException extends IllegalStateException {
    private static final long serialVersionUID = 1L;

    public enum Kind {
        RESTART_REQUIRED,
        SESSION_DRIFT
    }

    private final Kind kind;

    private V10LiveReloadRejectedException(Kind kind, String message) {
        super(message);
        this.kind = kind;
    }

    public static V10LiveReloadRejectedException restartRequired() {
        return new V10LiveReloadRejectedException(Kind.RESTART_REQUIRED,
                "V10 worldgen data is frozen for this world session; restart the server to apply data pack changes");
    }

    public static V10LiveReloadRejectedException sessionDrift(String detail) {
        return new V10LiveReloadRejectedException(Kind.SESSION_DRIFT,
                "V10 worldgen session identity drifted; restart the server: "
                        + (detail == null ? "unknown drift" : detail));
    }

    public Kind kind() {
        return kind;
    }
}
