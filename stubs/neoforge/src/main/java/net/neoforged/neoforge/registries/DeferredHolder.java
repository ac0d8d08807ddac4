// Stand-in for net.neoforged.neoforge.registries.DeferredHolder (outside code that cannot be had here); members as the pack calls them.
package net.neoforged.neoforge.registries;

import java.util.Objects;
import java.util.function.Supplier;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** A registry entry by name; filled when its registry's RegisterEvent has run. */
public class DeferredHolder<R, T extends R> implements Supplier<T> {
    private final ResourceKey<? extends Registry<R>> registryKey;
    private final ResourceLocation id;
    private volatile T value;

    protected DeferredHolder(ResourceKey<? extends Registry<R>> registryKey, ResourceLocation id) {
        this.registryKey = registryKey;
        this.id = id;
    }

    /** The value; throws NullPointerException while the entry is not registered. */
    @Override
    public T get() {
        T current = value;
        Objects.requireNonNull(current, () -> "Trying to access unbound value: " + id);
        return current;
    }

    /**
     * Only DeferredRegister sets the value, after registering the entry; NeoForge's holder instead
     * looks its entry up in the registry.
     */
    void bind(T registered) {
        this.value = registered;
    }

    public ResourceLocation getId() {
        return id;
    }

    public ResourceKey<? extends Registry<R>> getRegistryKey() {
        return registryKey;
    }

    @Override
    public String toString() {
        return "DeferredHolder[" + id + "]";
    }
}
