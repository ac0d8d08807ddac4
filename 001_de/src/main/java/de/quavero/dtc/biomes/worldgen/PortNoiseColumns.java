/*
 * Subclass of NoiseChunk that exposes its column walk under public names. Each updateFor method
 * passes its arguments straight to one inherited method, and getInterpolatedState reads the state
 * at the current position. close ends the walk, which lets the instance be used in
 * try-with-resources.
 */
package de.quavero.dtc.biomes.worldgen;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Aquifer;
import net.minecraft.world.level.levelgen.DensityFunctions;
import net.minecraft.world.level.levelgen.NoiseChunk;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.NoiseSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;

/**
 * Samples single terrain columns outside a chunk's fill: a noise chunk whose block walk and
 * state lookup are open to other mods under the newer public names. Closing it ends the walk.
 */
public final class PortNoiseColumns extends NoiseChunk implements AutoCloseable {

    public PortNoiseColumns(int cellCountXZ, RandomState randomState, int firstBlockX, int firstBlockZ,
            NoiseSettings noiseSettings, DensityFunctions.BeardifierOrMarker beardifier,
            NoiseGeneratorSettings settings, Aquifer.FluidPicker fluidPicker, Blender blender) {
        // Every argument goes straight to the NoiseChunk constructor, and nothing is stored here.
        super(cellCountXZ, randomState, firstBlockX, firstBlockZ, noiseSettings, beardifier, settings,
                fluidPicker, blender);
    }

    public void updateForX(int blockX, double fraction) {
        m_209230_(blockX, fraction);
    }

    public void updateForY(int blockY, double fraction) {
        m_209191_(blockY, fraction);
    }

    public void updateForZ(int blockZ, double fraction) {
        m_209241_(blockZ, fraction);
    }

    /** The state at the current block; null where the terrain is solid (the default block). */
    public BlockState getInterpolatedState() {
        return m_209247_();
    }

    @Override
    public void close() {
        m_209248_();
    }
}
