// Stand-in for net.minecraft.advancements.critereon.ItemUsedOnLocationTrigger (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.advancements.critereon;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/** Fired when a player uses an item on a block; counts the firings per player (no advancements are modelled). */
public class ItemUsedOnLocationTrigger {
    private final Map<UUID, Integer> fired = new ConcurrentHashMap<>();

    /** trigger */
    public void m_285767_(ServerPlayer player, BlockPos pos, ItemStack stack) {
        fired.merge(player.m_20148_(), 1, Integer::sum);
    }

    /** How often the trigger fired for the player. */
    public int firedFor(UUID player) {
        // The game's trigger has no such method; the count kept here never resets.
        return fired.getOrDefault(player, 0);
    }
}
