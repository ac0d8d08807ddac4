// Stand-in for me.jellysquid.mods.sodium.client.world.cloned.ChunkRenderContext (outside code that cannot be had here); members as the pack calls them.
package me.jellysquid.mods.sodium.client.world.cloned;

import java.util.Objects;

import net.minecraft.core.SectionPos;

/** The section to mesh (its origin) with the cloned sections around it. */
public class ChunkRenderContext {
    private final SectionPos origin;
    private final ClonedChunkSection[] sections;

    public ChunkRenderContext(SectionPos origin, ClonedChunkSection[] sections) {
        this.origin = Objects.requireNonNull(origin, "origin");
        this.sections = sections.clone();
    }

    public SectionPos getOrigin() {
        return origin;
    }

    public ClonedChunkSection[] getSections() {
        return sections.clone();
    }
}
