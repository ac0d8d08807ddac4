// Stand-in for net.minecraftforge.registries.RegistryObject (outside code that cannot be had here); members as the pack calls them.
package net.minecraftforge.registries;

import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** A reference to a registry entry by name; filled once its registry's RegisterEvent has run. */
public final class RegistryObject<T> implements Supplier<T> {
    private final ResourceLocation name;
    private final ResourceKey<? extends Registry<T>> registryKey;
    private volatile T value;

    private RegistryObject(ResourceLocation name, ResourceKey<? extends Registry<T>> registryKey) {
        this.name = name;
        this.registryKey = registryKey;
    }

    public static <T, U extends T> RegistryObject<U> create(ResourceLocation name, IForgeRegistry<T> registry) {
        return create(name, registry.getRegistryKey());
    }

    @SuppressWarnings("unchecked")
    public static <T, U extends T> RegistryObject<U> create(ResourceLocation name,
            ResourceKey<? extends Registry<T>> registryKey) {
        RegistryObject<U> object = new RegistryObject<>(name, (ResourceKey<? extends Registry<U>>) (Object) registryKey);
        object.updateReference();
        return object;
    }

    /** The value; throws NullPointerException while the entry is not registered. */
    @Override
    public T get() {
        T current = value;
        Objects.requireNonNull(current, () -> "Registry Object not present: " + name);
        return current;
    }

    /** Looks the name up in the registry again (done after each registration of its registry). */
    public void updateReference() {
        ForgeRegistry<T> registry = RegistryManager.ACTIVE.getRegistry(registryKey);
        this.value = registry == null ? null : registry.getValue(name);
    }

    void updateReference(RegisterEvent event) {
        if (event.getRegistryKey().equals(registryKey)) {
            updateReference();
        }
    }

    public ResourceLocation getId() {
        return name;
    }

    public ResourceKey<T> getKey() {
        return VanillaRegistries.key(registryKey, name);
    }

    public boolean isPresent() {
        return value != null;
    }

    public void ifPresent(Consumer<? super T> consumer) {
        T current = value;
        if (current != null) {
            consumer.accept(current);
        }
    }

    public <U> Optional<U> map(Function<? super T, ? extends U> mapper) {
        return Optional.ofNullable(value).map(mapper);
    }

    public T orElse(T other) {
        T current = value;
        return current != null ? current : other;
    }

    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof RegistryObject<?> o && name.equals(o.name)
                && registryKey.equals(o.registryKey);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return "RegistryObject[" + name + "]";
    }
}
