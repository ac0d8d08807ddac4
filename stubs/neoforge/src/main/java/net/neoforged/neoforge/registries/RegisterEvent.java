// Stand-in for net.neoforged.neoforge.registries.RegisterEvent (outside code that cannot be had here); members as the pack calls them.
package net.neoforged.neoforge.registries;

import java.util.function.Supplier;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.Event;

/** Posted on each mod bus once per registry; listeners register their entries for that registry. */
public class RegisterEvent extends Event {
    private final ResourceKey<? extends Registry<?>> registryKey;
    private final Registry<?> registry;

    public RegisterEvent(ResourceKey<? extends Registry<?>> registryKey, Registry<?> registry) {
        this.registryKey = registryKey;
        this.registry = registry;
    }

    public ResourceKey<? extends Registry<?>> getRegistryKey() {
        return registryKey;
    }

    @SuppressWarnings("unchecked")
    public <T> Registry<T> getRegistry() {
        return (Registry<T>) registry;
    }

    /** Registers the supplied value when {@code key} is this event's registry; returns it, or null. */
    @SuppressWarnings("unchecked")
    public <T> T register(ResourceKey<? extends Registry<T>> key, ResourceLocation name, Supplier<T> valueSupplier) {
        // Returns the value, or null for another registry; NeoForge's method returns void and only
        // registers.
        if (!registryKey.equals(key)) {
            return null;
        }
        T value = valueSupplier.get();
        RegistryBridge.register((Registry<T>) registry, name, value);
        return value;
    }
}
