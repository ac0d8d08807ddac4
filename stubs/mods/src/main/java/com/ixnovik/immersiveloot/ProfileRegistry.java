// Stand-in for com.ixnovik.immersiveloot.ProfileRegistry (outside code that cannot be had here); members as the pack calls them.
package com.ixnovik.immersiveloot;

import java.util.Map;
import java.util.Objects;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Furniture profiles by block id. Each data reload publishes a new immutable snapshot; lookups
 * read the snapshot current at that moment.
 */
public final class ProfileRegistry {
    /** The profiles of one load, by block id ("namespace:path"). */
    public record Snapshot(Map<String, FurnitureProfile> byBlock) {
        public Snapshot {
            byBlock = Map.copyOf(byBlock);
        }
    }

    private static volatile Snapshot current = new Snapshot(Map.of());

    private ProfileRegistry() {}

    public static Snapshot snapshot() {
        return current;
    }

    public static void publish(Map<String, FurnitureProfile> profiles) {
        current = new Snapshot(Objects.requireNonNull(profiles, "profiles"));
    }

    /** The profile of the state's block in the current snapshot, or null. */
    public static FurnitureProfile forState(BlockState state) {
        return forState(current, state);
    }

    public static FurnitureProfile forState(Snapshot snapshot, BlockState state) {
        if (snapshot == null || state == null) return null;
        return snapshot.byBlock().get(BuiltInRegistries.f_256975_.m_7981_(state.m_60734_()).toString());
    }
}
