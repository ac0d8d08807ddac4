// Stand-in for com.ixnovik.immersiveloot.FurnitureLootPlan (outside code that cannot be had here); members as the pack calls them.
package com.ixnovik.immersiveloot;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Random;

import net.minecraft.core.BlockPos;

/**
 * The loot planned for one furniture block: per compartment how many stacks it holds. The plan
 * follows from the world seed, the spawn order and the position, so it is the same every time.
 */
public final class FurnitureLootPlan {
    /** Stacks per compartment (in profile order); an empty plan holds none. */
    public record Plan(List<Integer> stacks) {
        public Plan {
            stacks = List.copyOf(stacks);
        }

        public boolean empty() {
            return stacks.stream().allMatch(count -> count == 0);
        }
    }

    private FurnitureLootPlan() {}

    /**
     * Plans the block at {@code center}: nothing when the spawn order leaves it empty, else up to
     * {@code max} stacks spread over the compartments (at most their slot count each).
     */
    public static Plan create(long seed, String spawnOrder, BlockPos center, FurnitureProfile profile, long planning,
                              int max) {
        Objects.requireNonNull(center, "center");
        Objects.requireNonNull(profile, "profile");
        List<Integer> stacks = new ArrayList<>();
        if (B7Regale.leerGeplant(seed, spawnOrder)) {
            profile.compartments().forEach(compartment -> stacks.add(0));
            return new Plan(stacks);
        }
        Random random = new Random(seed ^ planning ^ center.m_121878_() * 31L ^ Objects.hashCode(spawnOrder));
        int left = Math.max(0, max);
        for (FurnitureProfile.Compartment compartment : profile.compartments()) {
            int count = Math.min(left, random.nextInt(compartment.slots() + 1));
            stacks.add(count);
            left -= count;
        }
        return new Plan(stacks);
    }
}
