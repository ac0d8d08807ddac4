// Stand-in for de.ixvenia.dtccore.api.DamageAssemblyDefinition (outside code that cannot be had here); members as the pack calls them.
package de.ixvenia.dtccore.api;

import java.util.Objects;

import net.minecraft.core.BlockPos;

/**
 * The assembly a hit position belongs to: the master position that holds the HP, and the
 * presentation flags of the block kind (0 when none).
 */
public record DamageAssemblyDefinition(BlockPos master, int flags) {
    public DamageAssemblyDefinition {
        Objects.requireNonNull(master, "master");
    }
}
