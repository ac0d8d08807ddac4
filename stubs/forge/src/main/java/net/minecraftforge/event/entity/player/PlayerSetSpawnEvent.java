// Stand-in for net.minecraftforge.event.entity.player.PlayerSetSpawnEvent (outside code that cannot be had here); members as the pack calls them.
package net.minecraftforge.event.entity.player;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.eventbus.api.Cancelable;

/** Posted when a player's respawn point is set (bed, anchor, command); canceling keeps the old one. */
@Cancelable
public class PlayerSetSpawnEvent extends PlayerEvent {
    private final ResourceKey<Level> spawnLevel;
    private final boolean forced;
    private final BlockPos newSpawn;

    public PlayerSetSpawnEvent(Player player, ResourceKey<Level> spawnLevel, BlockPos newSpawn, boolean forced) {
        super(player);
        this.spawnLevel = spawnLevel;
        this.newSpawn = newSpawn;
        this.forced = forced;
    }

    public boolean isForced() {
        return forced;
    }

    /** The new spawn position, or null when the spawn point is being cleared. */
    public BlockPos getNewSpawn() {
        return newSpawn;
    }

    public ResourceKey<Level> getSpawnLevel() {
        return spawnLevel;
    }
}
