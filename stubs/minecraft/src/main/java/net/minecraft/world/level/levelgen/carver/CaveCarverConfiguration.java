// Stand-in for net.minecraft.world.level.levelgen.carver.CaveCarverConfiguration (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.levelgen.carver;

import net.minecraft.core.HolderSet;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.levelgen.heightproviders.HeightProvider;

/** Caves: how much wider and taller the tunnels are, and where their floor is cut off. */
public class CaveCarverConfiguration extends CarverConfiguration {
    public final float f_159154_;
    public final float f_159155_;
    public final float f_159156_;

    public CaveCarverConfiguration(float probability, HeightProvider y, float yScale, CarverDebugSettings debugSettings,
            HolderSet<Block> replaceable, float horizontalRadiusMultiplier, float verticalRadiusMultiplier, float floorLevel) {
        super(probability, y, yScale, debugSettings, replaceable);
        // Fixed floats here; Minecraft's cave radius multipliers and floor level are float
        // providers.
        this.f_159154_ = horizontalRadiusMultiplier;
        this.f_159155_ = verticalRadiusMultiplier;
        this.f_159156_ = floorLevel;
    }
}
