// Stand-in for net.minecraft.world.level.block.SoundType (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.block;

/** The sounds of a block: a name, volume and pitch (sound itself is not played here). */
public class SoundType {
    public static final SoundType WOOD = new SoundType("wood", 1.0F, 1.0F);
    public static final SoundType GRAVEL = new SoundType("gravel", 1.0F, 1.0F);
    public static final SoundType GRASS = new SoundType("grass", 1.0F, 1.0F);
    public static final SoundType LILY_PAD = new SoundType("lily_pad", 1.0F, 1.0F);
    public static final SoundType STONE = new SoundType("stone", 1.0F, 1.0F);
    public static final SoundType METAL = new SoundType("metal", 1.0F, 1.5F);
    public static final SoundType GLASS = new SoundType("glass", 1.0F, 1.0F);
    public static final SoundType WOOL = new SoundType("wool", 1.0F, 1.0F);
    public static final SoundType SAND = new SoundType("sand", 1.0F, 1.0F);
    public static final SoundType SNOW = new SoundType("snow", 1.0F, 1.0F);
    public static final SoundType LADDER = new SoundType("ladder", 1.0F, 1.0F);
    public static final SoundType ANVIL = new SoundType("anvil", 0.3F, 1.0F);
    public static final SoundType CHAIN = new SoundType("chain", 1.0F, 1.0F);
    public static final SoundType LANTERN = new SoundType("lantern", 1.0F, 1.0F);
    public static final SoundType NETHERRACK = new SoundType("netherrack", 1.0F, 1.0F);
    public static final SoundType BAMBOO_WOOD = new SoundType("bamboo_wood", 1.0F, 1.0F);
    public static final SoundType CROP = new SoundType("crop", 1.0F, 1.0F);

    // Names as the pack's Forge code calls them.
    public static final SoundType f_56736_ = WOOD;
    public static final SoundType f_56739_ = GRAVEL;
    public static final SoundType f_56740_ = GRASS;
    public static final SoundType f_56741_ = LILY_PAD;
    public static final SoundType f_56742_ = STONE;
    public static final SoundType f_56743_ = METAL;
    public static final SoundType f_56744_ = GLASS;
    public static final SoundType f_56745_ = WOOL;
    public static final SoundType f_56746_ = SAND;
    public static final SoundType f_56747_ = SNOW;
    public static final SoundType f_56749_ = LADDER;
    public static final SoundType f_56750_ = ANVIL;
    public static final SoundType f_56728_ = CHAIN;
    public static final SoundType f_56762_ = LANTERN;
    public static final SoundType f_56716_ = NETHERRACK;
    public static final SoundType f_56756_ = CROP;
    public static final SoundType f_243772_ = BAMBOO_WOOD;

    /**
     * The real class holds the break, step, place, hit and fall sound events alongside volume and
     * pitch, while this stub keeps only a name, so no sound can be looked up from it.
     */
    private final String name;
    public final float volume;
    public final float pitch;

    public SoundType(String name, float volume, float pitch) {
        this.name = name;
        this.volume = volume;
        this.pitch = pitch;
    }

    public float getVolume() { return volume; }
    public float getPitch() { return pitch; }
    public float m_56773_() { return volume; }
    public float m_56774_() { return pitch; }
    public String name() { return name; }

    @Override
    public String toString() { return "SoundType[" + name + "]"; }
}
