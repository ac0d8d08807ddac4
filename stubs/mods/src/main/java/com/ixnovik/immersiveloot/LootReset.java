// Stand-in for com.ixnovik.immersiveloot.LootReset (outside code that cannot be had here); members as the pack calls them.
package com.ixnovik.immersiveloot;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Loot reset: containers that were looted get their loot table back after {@link #days()} game
 * days. A container's block entity data carries the game time it was last touched under
 * {@link #TOUCHED}; loose loot (items placed as blocks) is restored in place. Other mods listen to
 * touched containers through {@link #TOUCH}.
 */
public final class LootReset {
    /** Listeners told of each container a player touched (level and position). */
    public static final List<BiConsumer<ServerLevel, BlockPos>> TOUCH = new CopyOnWriteArrayList<>();
    /** Key of the last-touched game time in a container's block entity data. */
    private static final String TOUCHED = "ImmersiveLootTouched";
    /** Key of the loot table a container had before it was first looted. */
    public static final String TABLE = "ImmersiveLootTable";

    private static final Map<ServerLevel, Map<BlockPos, BlockState>> LOOSE = Collections.synchronizedMap(new WeakHashMap<>());

    private LootReset() {}

    public static int days() {
        return 7;
    }

    public static long ticksPerDay() {
        return 24000L;
    }

    public static long now(ServerLevel level) {
        return level.m_46467_();
    }

    /** Whether the block entity data belongs to a loot container (it has or had a loot table). */
    public static boolean isLoot(ServerLevel level, BlockState state, CompoundTag blockEntityData) {
        return blockEntityData != null && (blockEntityData.m_128441_("LootTable") || blockEntityData.m_128441_(TABLE));
    }

    /** Whether the state is loose loot recorded for restoring. */
    public static boolean isLoose(BlockState state) {
        synchronized (LOOSE) {
            return LOOSE.values().stream().anyMatch(states -> states.containsValue(state));
        }
    }

    /** Records loose loot at a position, to be restored after the reset time. */
    public static void recordLoose(ServerLevel level, BlockPos pos, BlockState state) {
        synchronized (LOOSE) {
            LOOSE.computeIfAbsent(level, l -> new HashMap<>()).put(pos.m_7949_(), state);
        }
    }

    /** Whether the container's reset is due: touched at least days() * ticksPerDay() ago. */
    public static boolean resetAt(ServerLevel level, BlockPos pos, BlockState state, CompoundTag blockEntityData) {
        if (!isLoot(level, state, blockEntityData) || !blockEntityData.m_128441_(TOUCHED)) return false;
        return now(level) - blockEntityData.m_128454_(TOUCHED) >= days() * ticksPerDay();
    }

    /** Puts recorded loose loot back at its position; false when none was recorded there. */
    public static boolean restoreLoose(ServerLevel level, BlockPos pos, BlockState state) {
        BlockState recorded;
        synchronized (LOOSE) {
            Map<BlockPos, BlockState> states = LOOSE.get(level);
            recorded = states == null ? null : states.remove(pos);
        }
        if (recorded == null) return false;
        level.m_7731_(pos, recorded, 3);
        return true;
    }
}
