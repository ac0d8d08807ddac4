// Stand-in for net.minecraft.world.level.levelgen.DensityFunction (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.levelgen;

import com.mojang.serialization.Codec;
import net.minecraft.core.Holder;
import net.minecraft.util.KeyDispatchDataCodec;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.synth.NormalNoise;

/** A function of block position that world generation evaluates (densities, climate values). */
public interface DensityFunction {
    /** DIRECT_CODEC: a function written out as its type and fields. */
    Codec<DensityFunction> f_208218_ = Codec.lazyInitialized(DensityFunctions::directCodec);

    /** compute. */
    double m_207386_(FunctionContext context);

    /** fillArray: one value per context the provider hands out. */
    void m_207362_(double[] values, ContextProvider provider);

    /** mapAll: rebuilds the function tree bottom-up through the visitor. */
    DensityFunction m_207456_(Visitor visitor);

    /** minValue. */
    double m_207402_();

    /** maxValue. */
    double m_207401_();

    /** codec. */
    KeyDispatchDataCodec<? extends DensityFunction> m_214023_();

    default double compute(FunctionContext context) {
        return m_207386_(context);
    }

    /** A block position, with the blender that applies there. */
    interface FunctionContext {
        /** blockX. */
        int m_207115_();

        /** blockY. */
        int m_207114_();

        /** blockZ. */
        int m_207113_();

        /** getBlender. */
        default Blender m_183596_() {
            return Blender.m_190153_();
        }
    }

    record SinglePointContext(int blockX, int blockY, int blockZ) implements FunctionContext {
        @Override
        public int m_207115_() {
            return blockX;
        }

        @Override
        public int m_207114_() {
            return blockY;
        }

        @Override
        public int m_207113_() {
            return blockZ;
        }
    }

    /** Hands out the contexts of an array fill. */
    interface ContextProvider {
        /** forIndex. */
        FunctionContext m_207263_(int index);

        /** fillAllDirectly. */
        void m_207207_(double[] values, DensityFunction function);
    }

    /** Rebuilds the nodes of a function tree. */
    interface Visitor {
        /** apply. */
        DensityFunction m_214017_(DensityFunction function);

        /** visitNoise. */
        default NoiseHolder m_213918_(NoiseHolder noise) {
            return noise;
        }
    }

    /** A function with no children: arrays are filled point by point and the visitor sees it once. */
    interface SimpleFunction extends DensityFunction {
        @Override
        default void m_207362_(double[] values, ContextProvider provider) {
            provider.m_207207_(values, this);
        }

        @Override
        default DensityFunction m_207456_(Visitor visitor) {
            return visitor.m_214017_(this);
        }
    }

    /** A noise by its parameters, with the instance made for a seed once bound. */
    record NoiseHolder(Holder<NormalNoise.NoiseParameters> noiseData, NormalNoise noise) {
        public NoiseHolder(Holder<NormalNoise.NoiseParameters> noiseData) {
            this(noiseData, null);
        }

        /** getValue: zero while no instance is bound. */
        public double m_75380_(double x, double y, double z) {
            return noise == null ? 0.0 : noise.m_75380_(x, y, z);
        }

        /** maxValue. */
        public double m_210350_() {
            return noise == null ? 2.0 : noise.m_210350_();
        }
    }
}
