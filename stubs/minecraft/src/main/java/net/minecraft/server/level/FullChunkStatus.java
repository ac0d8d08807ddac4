// Stand-in for net.minecraft.server.level.FullChunkStatus (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.server.level;

public enum FullChunkStatus {
    INACCESSIBLE,
    FULL,
    BLOCK_TICKING,
    ENTITY_TICKING;

    /** isOrAfter */
    public boolean m_287205_(FullChunkStatus other) {
        return ordinal() >= other.ordinal();
    }
}
