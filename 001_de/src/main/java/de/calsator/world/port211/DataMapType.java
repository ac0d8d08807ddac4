package de.calsator.world.port211;

import com.mojang.serialization.Codec;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public abstract class DataMapType<R, T> {
    /**
     * The private constructor means only classes nested in DataMapType can extend it.
     */
    private DataMapType() {
    }

    public abstract ResourceKey<Registry<R>> registryKey();
    public abstract ResourceLocation id();
    public abstract Codec<T> codec();
    public abstract Codec<T> networkCodec();

    /**
     * Is this data map required to be synced with players on their clients?
     */
    public abstract boolean mandatorySync();
}
