// Stand-in for net.minecraft.world.level.levelgen.carver.CanyonCarverConfiguration (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.levelgen.carver;

import net.minecraft.core.HolderSet;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.levelgen.heightproviders.HeightProvider;

/** Canyons: their tilt and shape. */
public class CanyonCarverConfiguration extends CarverConfiguration {
    public final float f_158966_;
    public final CanyonShapeConfiguration f_158968_;

    public CanyonCarverConfiguration(float probability, HeightProvider y, float yScale,
            CarverDebugSettings debugSettings, HolderSet<Block> replaceable, float verticalRotation,
            CanyonShapeConfiguration shape) {
        super(probability, y, yScale, debugSettings, replaceable);
        // A single float here; Minecraft's vertical rotation and canyon shape values are float
        // providers, so this stub cannot vary them per canyon.
        this.f_158966_ = verticalRotation;
        this.f_158968_ = shape;
    }

    /** The length factor, thickness and width factor of a canyon. */
    public static class CanyonShapeConfiguration {
        public final float f_159003_;
        public final float f_159004_;
        public final float f_159006_;

        public CanyonShapeConfiguration(float distanceFactor, float thickness, float horizontalRadiusFactor) {
            this.f_159003_ = distanceFactor;
            this.f_159004_ = thickness;
            this.f_159006_ = horizontalRadiusFactor;
        }
    }
}
