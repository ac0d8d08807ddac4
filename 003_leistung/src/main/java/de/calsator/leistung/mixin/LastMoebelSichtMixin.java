/*
 * Reworks the distance test in MoebelSicht.leerVorab. Instead of a centre built by Vec3.atCenterOf
 * and checked with closerThan, the centre of the block entity's block is compared directly with
 * the camera.
 */
package de.calsator.leistung.mixin;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Position;
import net.minecraft.core.Vec3i;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Rechnet die Naehe eines Moebels von der Blockmitte zur Kamera statt vom vorgegebenen Mittelpunkt.
 */
@Pseudo
@Mixin(targets = "de.calsator.leistung.render.MoebelSicht", remap = false)
public abstract class LastMoebelSichtMixin {

    /**
     * The atCenterOf result becomes the camera vector. The closerThan redirect below ignores both
     * its receiver and its position argument, so this value plays no part in that test.
     */
    @Redirect(method = "leerVorab", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/phys/Vec3;atCenterOf(Lnet/minecraft/core/Vec3i;)Lnet/minecraft/world/phys/Vec3;"), require = 0)
    private static Vec3 b7leistung$mitte(Vec3i offset, BlockEntity be, Object welt, Vec3 kamera) {
        return kamera;
    }

    /**
     * The trailing parameters be, welt and kamera are captured from leerVorab's own arguments,
     * which is how the block position and camera reach this handler.
     */
    @Redirect(method = "leerVorab", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/phys/Vec3;closerThan(Lnet/minecraft/core/Position;D)Z"), require = 0)
    private static boolean b7leistung$nah(Vec3 bildmitte, Position sitzplatz, double kaltEin, BlockEntity be, Object welt, Vec3 kamera) {
        BlockPos pos = be.getBlockPos();
        double dx = pos.getX() + 0.5 - kamera.x;
        double dy = pos.getY() + 0.5 - kamera.y;
        double dz = pos.getZ() + 0.5 - kamera.z;
        // Comparing the squared distance with the squared radius avoids a square root. For
        // example, a block at 10,64,10 has its centre at 10.5,64.5,10.5; with the camera at
        // 10.5,64.5,13.5 the squared distance is 9, which is below 16 for kaltEin 4, so the block
        // counts as near.
        return dx * dx + dy * dy + dz * dz < kaltEin * kaltEin;
    }
}
