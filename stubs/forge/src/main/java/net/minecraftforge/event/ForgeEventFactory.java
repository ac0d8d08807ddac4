// Stand-in for net.minecraftforge.event.ForgeEventFactory (outside code that cannot be had here); members as the pack calls them.
package net.minecraftforge.event;

import java.util.List;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.ReloadableServerResources;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.crafting.conditions.ICondition;
import net.minecraftforge.event.entity.living.MobSpawnEvent;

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

    /** Posts {@link AddReloadListenerEvent} for a data load of the server resources; the listeners the mods added. */
    public static List<PreparableReloadListener> onResourceReload(ReloadableServerResources serverResources,
            RegistryAccess registryAccess) {
        AddReloadListenerEvent event =
                new AddReloadListenerEvent(serverResources, registryAccess, ICondition.IContext.EMPTY);
        MinecraftForge.EVENT_BUS.post(event);
        return event.getListeners();
    }
}
