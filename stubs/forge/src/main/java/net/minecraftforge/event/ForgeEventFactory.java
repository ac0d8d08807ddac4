// Stand-in for net.minecraftforge.event.ForgeEventFactory (outside code that cannot be had here); members as the pack calls them.
package net.minecraftforge.event;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.ReloadableServerResources;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.crafting.conditions.ICondition;
import net.minecraftforge.common.util.BlockSnapshot;
import net.minecraftforge.event.entity.living.MobSpawnEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.Event;

/** Posts the events the game raises through Forge. */
public class ForgeEventFactory {
    /**
     * Posts {@link MobSpawnEvent.FinalizeSpawn} and, unless a listener canceled it, finalizes the mob with the
     * event's (possibly changed) values; returns the resulting group data, or null when canceled.
     */
    public static SpawnGroupData onFinalizeSpawn(Mob mob, ServerLevelAccessor level, DifficultyInstance difficulty,
            MobSpawnType spawnType, SpawnGroupData spawnData, CompoundTag spawnTag) {
        MobSpawnEvent.FinalizeSpawn event = new MobSpawnEvent.FinalizeSpawn(mob, level, mob.m_20185_(), mob.m_20186_(),
                mob.m_20189_(), difficulty, spawnType, spawnData, spawnTag);
        if (MinecraftForge.EVENT_BUS.post(event)) {
            return null;
        }
        return mob.m_6518_(level, event.getDifficulty(), event.getSpawnType(), event.getSpawnData(),
                event.getSpawnTag());
    }

    /** Posts {@link MobSpawnEvent.SpawnPlacementCheck}; its result overrides the game's answer unless DEFAULT. */
    public static boolean checkSpawnPlacements(EntityType<?> entityType, ServerLevelAccessor level, MobSpawnType spawnType,
            BlockPos pos, RandomSource random, boolean defaultResult) {
        MobSpawnEvent.SpawnPlacementCheck event =
                new MobSpawnEvent.SpawnPlacementCheck(entityType, level, spawnType, pos, random, defaultResult);
        MinecraftForge.EVENT_BUS.post(event);
        return event.getResult() == Event.Result.DEFAULT ? defaultResult : event.getResult() == Event.Result.ALLOW;
    }

    /** Posts {@link PlayerEvent.BreakSpeed}; the new speed, or -1 when a listener canceled it. */
    public static float getBreakSpeed(Player player, BlockState state, float original, BlockPos pos) {
        PlayerEvent.BreakSpeed event = new PlayerEvent.BreakSpeed(player, state, original, pos);
        return MinecraftForge.EVENT_BUS.post(event) ? -1.0F : event.getNewSpeed();
    }

    /** Posts {@link BlockEvent.EntityPlaceEvent} for the placed block; true when a listener canceled it. */
    public static boolean onBlockPlace(Entity entity, BlockSnapshot blockSnapshot, Direction direction) {
        BlockState placedAgainst = blockSnapshot.getLevel().m_8055_(blockSnapshot.getPos().m_121945_(direction.getOpposite()));
        return MinecraftForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(blockSnapshot, placedAgainst, entity));
    }

    /** Posts {@link BlockEvent.EntityMultiPlaceEvent} for the placed blocks; true when a listener canceled it. */
    public static boolean onMultiBlockPlace(Entity entity, List<BlockSnapshot> blockSnapshots, Direction direction) {
        BlockSnapshot first = blockSnapshots.get(0);
        BlockState placedAgainst = first.getLevel().m_8055_(first.getPos().m_121945_(direction.getOpposite()));
        return MinecraftForge.EVENT_BUS.post(new BlockEvent.EntityMultiPlaceEvent(blockSnapshots, placedAgainst, entity));
    }

    /** Posts {@link PlayerEvent.Clone}: the new player entity took over the old one's data. */
    public static void onPlayerClone(Player player, Player oldPlayer, boolean wasDeath) {
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.Clone(player, oldPlayer, wasDeath));
    }

    /** Posts {@link PlayerEvent.PlayerRespawnEvent}. */
    public static void firePlayerRespawnEvent(Player player, boolean endConquered) {
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(player, endConquered));
    }

    /** Posts {@link AddReloadListenerEvent} for a data load of the server resources; the listeners the mods added. */
    public static List<PreparableReloadListener> onResourceReload(ReloadableServerResources serverResources,
            RegistryAccess registryAccess) {
        // Gives listeners the empty condition context rather than one taken from the server
        // resources, as Forge does, so conditions checked through it see no tags.
        AddReloadListenerEvent event =
                new AddReloadListenerEvent(serverResources, registryAccess, ICondition.IContext.EMPTY);
        MinecraftForge.EVENT_BUS.post(event);
        return event.getListeners();
    }
}
