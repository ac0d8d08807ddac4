/*
 * Three-way setting that is resolved against a caller's default only through toBoolean.
 */
package de.quavero.dtc.biomes.client.render.port211;

/**
 * A setting that is forced on, forced off, or left to the default.
 */
public enum TriState {
    TRUE,
    FALSE,
    DEFAULT;

    public boolean isDefault() {
        return this == DEFAULT;
    }

    /** The forced value, or the given default for DEFAULT. */
    public boolean toBoolean(final boolean fallback) {
        // DEFAULT returns the fallback, and TRUE and FALSE ignore it.
        return this == DEFAULT ? fallback : this == TRUE;
    }
}
