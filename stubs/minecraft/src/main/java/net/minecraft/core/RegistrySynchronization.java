// Stand-in for net.minecraft.core.RegistrySynchronization (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.core;

import java.util.Set;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;

/** The data-driven registries a server sends to its clients. */
public final class RegistrySynchronization {
    public static final Set<ResourceKey<? extends Registry<?>>> NETWORKABLE_REGISTRIES = Set.of(
            Registries.BIOME, Registries.CHAT_TYPE, Registries.TRIM_PATTERN, Registries.TRIM_MATERIAL,
            Registries.DIMENSION_TYPE, Registries.DAMAGE_TYPE);
    public static final Set<ResourceKey<? extends Registry<?>>> f_244380_ = NETWORKABLE_REGISTRIES;

    private RegistrySynchronization() {
    }

    /** Only the networkable registries of the access. */
    public static java.util.stream.Stream<RegistryAccess.RegistryEntry<?>> networkedRegistries(RegistryAccess access) {
        return access.registries().filter(e -> NETWORKABLE_REGISTRIES.contains(e.key()));
    }
    public static java.util.stream.Stream<RegistryAccess.RegistryEntry<?>> m_245761_(RegistryAccess access) { return networkedRegistries(access); }
}
