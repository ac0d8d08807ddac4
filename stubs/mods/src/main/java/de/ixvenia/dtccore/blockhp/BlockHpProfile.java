// Stand-in for de.ixvenia.dtccore.blockhp.BlockHpProfile (outside code that cannot be had here); members as the pack calls them.
package de.ixvenia.dtccore.blockhp;

import java.util.Objects;

/** HP and repair class of a kind of block. */
public record BlockHpProfile(int maxHp, BlockMaterial material) {
    public BlockHpProfile {
        Objects.requireNonNull(material, "material");
        if (maxHp < 1) throw new IllegalArgumentException("A block needs at least 1 HP");
    }
}
