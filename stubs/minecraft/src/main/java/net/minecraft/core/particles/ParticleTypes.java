// Stand-in for net.minecraft.core.particles.ParticleTypes (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.core.particles;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;

/** The vanilla particle types the pack shows, registered in BuiltInRegistries.PARTICLE_TYPE. */
public final class ParticleTypes {
    /**
     * These types are built from the limiter flag alone, unlike the game's, which also carry the
     * codecs that read and write their options.
     */
    public static final ParticleType<BlockParticleOption> BLOCK = register("block", new ParticleType<>(false));
    public static final ParticleType<BlockParticleOption> FALLING_DUST = register("falling_dust", new ParticleType<>(false));
    public static final ParticleType<DustParticleOptions> DUST = register("dust", new ParticleType<>(false));
    public static final SimpleParticleType SMOKE = register("smoke", new SimpleParticleType(false));
    public static final SimpleParticleType HAPPY_VILLAGER = register("happy_villager", new SimpleParticleType(false));
    public static final SimpleParticleType GLOW = register("glow", new SimpleParticleType(true));
    public static final SimpleParticleType ELECTRIC_SPARK = register("electric_spark", new SimpleParticleType(true));
    public static final SimpleParticleType FLAME = register("flame", new SimpleParticleType(false));
    public static final SimpleParticleType CLOUD = register("cloud", new SimpleParticleType(false));

    public static final ParticleType<BlockParticleOption> f_123794_ = BLOCK;
    public static final ParticleType<BlockParticleOption> f_123814_ = FALLING_DUST;
    public static final ParticleType<DustParticleOptions> f_123811_ = DUST;
    public static final SimpleParticleType f_123762_ = SMOKE;
    public static final SimpleParticleType f_123748_ = HAPPY_VILLAGER;
    public static final SimpleParticleType f_123810_ = HAPPY_VILLAGER;
    public static final SimpleParticleType f_175828_ = GLOW;
    public static final SimpleParticleType f_175830_ = ELECTRIC_SPARK;
    public static final SimpleParticleType f_123744_ = FLAME;
    public static final SimpleParticleType f_123796_ = CLOUD;

    private ParticleTypes() {
    }

    @SuppressWarnings("unchecked")
    private static <T extends ParticleType<?>> T register(String id, T type) {
        return (T) Registry.register((Registry<ParticleType<?>>) (Registry<?>) BuiltInRegistries.PARTICLE_TYPE, id, type);
    }
}
