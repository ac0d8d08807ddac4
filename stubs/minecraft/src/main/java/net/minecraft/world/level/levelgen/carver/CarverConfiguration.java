// Stand-in for net.minecraft.world.level.levelgen.carver.CarverConfiguration (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.levelgen.carver;

import net.minecraft.core.HolderSet;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.levelgen.heightproviders.HeightProvider;

/** The chance a chunk starts a carver, the heights it starts at, its vertical scale and what it may cut. */
public class CarverConfiguration {
    public final float f_67859_;
    public final HeightProvider f_159088_;
    public final float f_159089_;
    public final CarverDebugSettings f_159092_;
    public final HolderSet<Block> f_224830_;

    public CarverConfiguration(float probability, HeightProvider y, float yScale, CarverDebugSettings debugSettings,
            HolderSet<Block> replaceable) {
        this.f_67859_ = probability;
        this.f_159088_ = y;
        // yScale is a fixed float here, where Minecraft's is a float provider; there is also no
        // lava level.
        this.f_159089_ = yScale;
        this.f_159092_ = debugSettings;
        this.f_224830_ = replaceable;
    }
}
