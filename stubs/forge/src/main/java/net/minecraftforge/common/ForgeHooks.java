// Stand-in for net.minecraftforge.common.ForgeHooks (outside code that cannot be had here); members as the pack calls them.
package net.minecraftforge.common;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;

/** Hooks the game calls into Forge. */
public class ForgeHooks {
    /**
     * Posts the precise entity interaction; the cancellation result when a listener canceled it, otherwise null
     * (the game then runs its own interaction).
     */
    public static InteractionResult onInteractEntityAt(Player player, Entity entity, Vec3 vec3, InteractionHand hand) {
        PlayerInteractEvent.EntityInteractSpecific event =
                new PlayerInteractEvent.EntityInteractSpecific(player, hand, entity, vec3);
        MinecraftForge.EVENT_BUS.post(event);
        return event.isCanceled() ? event.getCancellationResult() : null;
    }
}
