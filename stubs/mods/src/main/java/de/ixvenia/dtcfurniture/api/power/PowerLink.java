// Stand-in for de.ixvenia.dtcfurniture.api.power.PowerLink (outside code that cannot be had here); members as the pack calls them.
package de.ixvenia.dtcfurniture.api.power;

import java.util.Objects;

import net.minecraft.core.BlockPos;

/** A cable between two node positions; the same two ends make the same link in either order. */
public record PowerLink(BlockPos a, BlockPos b) {
    public PowerLink {
        Objects.requireNonNull(a, "a");
        Objects.requireNonNull(b, "b");
    }

    public static PowerLink of(BlockPos first, BlockPos second) {
        BlockPos a = first.m_7949_();
        BlockPos b = second.m_7949_();
        return a.m_121878_() <= b.m_121878_() ? new PowerLink(a, b) : new PowerLink(b, a);
    }

    public BlockPos other(BlockPos end) {
        return a.equals(end) ? b : a;
    }
}
