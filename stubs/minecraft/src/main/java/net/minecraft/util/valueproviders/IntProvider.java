// Stand-in for net.minecraft.util.valueproviders.IntProvider (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.util.valueproviders;

import com.mojang.datafixers.util.Either;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;

/**
 * An int drawn from a distribution. Written as a plain number for a constant, otherwise as
 * {"type": "minecraft:uniform", "value": {...}}; the kinds known here are constant and uniform.
 */
public abstract class IntProvider {
    private static final Codec<IntProvider> TYPED = ResourceLocation.f_135803_.<ResourceLocation>comapFlatMap(
            id -> codecOf(id) != null ? DataResult.success(id)
                    : DataResult.error(() -> "Unknown int provider type: " + id),
            id -> id).dispatch(IntProvider::typeId, IntProvider::codecOf);

    /** CODEC. */
    public static final Codec<IntProvider> f_146531_ = Codec.either(Codec.INT, TYPED).xmap(
            either -> either.map(ConstantInt::m_146483_, provider -> provider),
            provider -> provider instanceof ConstantInt constant ? Either.left(constant.m_146480_())
                    : Either.right(provider));

    /** sample. */
    public abstract int m_214085_(RandomSource random);

    /** The id the kind is written under. */
    abstract ResourceLocation typeId();

    /** The codec of a kind, or null for an unknown one (looked up on use, so no kind depends on load order). */
    private static Codec<? extends IntProvider> codecOf(ResourceLocation id) {
        // Only constant and uniform are known in this stub; Minecraft's registry also holds kinds
        // such as clamped and weighted_list, which fail here as unknown.
        return switch (id.toString()) {
            case "minecraft:constant" -> ConstantInt.f_146476_;
            case "minecraft:uniform" -> UniformInt.f_146614_;
            default -> null;
        };
    }
}
