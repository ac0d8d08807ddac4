// Stand-in for net.minecraft.world.level.levelgen.structure.placement.RandomSpreadType (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.levelgen.structure.placement;

import com.mojang.serialization.Codec;
import net.minecraft.util.RandomSource;

/** How the offset inside a spacing cell is drawn. */
public enum RandomSpreadType {
    LINEAR("linear"),
    TRIANGULAR("triangular");

    /** CODEC. */
    public static final Codec<RandomSpreadType> f_205014_ = Codec.STRING.xmap(RandomSpreadType::byName,
            RandomSpreadType::getSerializedName);

    private final String id;

    RandomSpreadType(String id) {
        this.id = id;
    }

    static RandomSpreadType byName(String name) {
        // Any unknown name gives LINEAR here, where Minecraft's enum codec fails to decode it.
        return TRIANGULAR.id.equals(name) ? TRIANGULAR : LINEAR;
    }

    public String getSerializedName() {
        return id;
    }

    /** evaluate: a number in [0, limit). */
    public int m_207025_(RandomSource random, int limit) {
        return switch (this) {
            case LINEAR -> random.m_188503_(limit);
            case TRIANGULAR -> (random.m_188503_(limit) + random.m_188503_(limit)) / 2;
        };
    }
}
