/*
 * Optional mixin; @Pseudo lets it load even when the target sweeper class is absent. Every
 * Integer.bitCount(int) call in any method of that class is redirected, so
 * DtcEdgeCollisions.edgeAsFace decides the count used for edge collisions.
 */
package com.ixnovik.cities.compat.collision.mixin;

import com.ixnovik.cities.compat.collision.DtcEdgeCollisions;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/** Optional mixin into Lithium's collision sweeper, delegating edge checks to DTC. */
@Pseudo
@Mixin(targets = "me.jellysquid.mods.lithium.common.entity.movement.ChunkAwareBlockCollisionSweeper")
abstract class DtcLithiumEdgeCollisionMixin {

    @Redirect(method = "*", at = @At(value = "INVOKE", target = "Ljava/lang/Integer;bitCount(I)I"))
    private static int dtcCities$edgeAsFace(int axisFlags) {
        // The redirect receives the same int that bitCount would have counted, and its return
        // value replaces the bit count.
        return DtcEdgeCollisions.edgeAsFace(axisFlags);
    }
}
