package com.ixnovik.cities.compat.collision.mixin;

import com.ixnovik.cities.compat.collision.DtcEdgeCollisions;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;

/** Optional mixin into Lithium's collision sweeper, delegating edge checks to DTC. */
@Pseudo
@Mixin(targets = "me.jellysquid.mods.lithium.common.entity.movement.ChunkAwareBlockCollisionSweeper")
abstract class DtcLithiumEdgeCollisionMixin {

    private static int dtcCities$edgeAsFace(int axisFlags) {
        return DtcEdgeCollisions.edgeAsFace(axisFlags);
    }
}
