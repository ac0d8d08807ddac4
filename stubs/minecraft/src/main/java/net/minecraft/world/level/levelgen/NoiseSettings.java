// Stand-in for net.minecraft.world.level.levelgen.NoiseSettings (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.levelgen;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.minecraft.world.level.LevelHeightAccessor;

/** The vertical range of generation and the size of its noise cells (in quarts of four blocks). */
public record NoiseSettings(int f_158688_, int f_64508_, int f_64512_, int f_64513_) {
    public static final Codec<NoiseSettings> f_64507_ = RecordCodecBuilder.create(instance -> instance.group(
            Codec.INT.fieldOf("min_y").forGetter(NoiseSettings::f_158688_),
            Codec.INT.fieldOf("height").forGetter(NoiseSettings::f_64508_),
            Codec.INT.fieldOf("size_horizontal").forGetter(NoiseSettings::f_64512_),
            Codec.INT.fieldOf("size_vertical").forGetter(NoiseSettings::f_64513_))
            .apply(instance, NoiseSettings::new));

    public NoiseSettings {
        // Bad values throw here in the constructor, unlike Minecraft, whose constructor takes any
        // values and whose codec reports them as a decode error; this stub also skips the
        // cell-size range check and the check on the top of the range.
        if (f_64508_ <= 0 || f_64508_ % 16 != 0 || f_158688_ % 16 != 0) {
            throw new IllegalArgumentException("min_y and height must be multiples of 16, height positive: "
                    + f_158688_ + " " + f_64508_);
        }
        if (f_64512_ <= 0 || f_64513_ <= 0) {
            throw new IllegalArgumentException("cell sizes must be positive");
        }
    }

    /** create. */
    public static NoiseSettings m_224525_(int minY, int height, int noiseSizeHorizontal, int noiseSizeVertical) {
        return new NoiseSettings(minY, height, noiseSizeHorizontal, noiseSizeVertical);
    }

    public int minY() {
        return f_158688_;
    }

    public int height() {
        return f_64508_;
    }

    /** getCellHeight in blocks. */
    public int m_189212_() {
        return f_64513_ << 2;
    }

    /** getCellWidth in blocks. */
    public int m_189213_() {
        return f_64512_ << 2;
    }

    public int getCellHeight() {
        return m_189212_();
    }

    public int getCellWidth() {
        return m_189213_();
    }

    /** clampToHeightAccessor: the part of this range inside the accessor's build range. */
    public NoiseSettings m_224530_(LevelHeightAccessor heightAccessor) {
        int minY = Math.max(f_158688_, heightAccessor.m_141937_());
        int maxY = Math.min(f_158688_ + f_64508_, heightAccessor.m_151558_());
        return new NoiseSettings(minY, maxY - minY, f_64512_, f_64513_);
    }

    public NoiseSettings clampToHeightAccessor(LevelHeightAccessor heightAccessor) {
        return m_224530_(heightAccessor);
    }
}
