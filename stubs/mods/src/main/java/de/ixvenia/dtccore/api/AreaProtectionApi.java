// Stand-in for de.ixvenia.dtccore.api.AreaProtectionApi (outside code that cannot be had here); members as the pack calls them.
package de.ixvenia.dtccore.api;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

/**
 * Area protection: mods register providers by id; an edit at a position is denied when any
 * provider denies it.
 */
public final class AreaProtectionApi {
    public enum Operation { BREAK, PLACE, INTERACT, EXPLODE }

    public enum Decision { PASS, DENY }

    @FunctionalInterface
    public interface Provider {
        Decision query(ServerLevel level, BlockPos pos, Operation operation, Entity actor);
    }

    private static final Map<ResourceLocation, Provider> PROVIDERS = new LinkedHashMap<>();

    private AreaProtectionApi() {}

    /** Registers (or replaces) the provider with this id. */
    public static synchronized void registerProvider(ResourceLocation id, Provider provider) {
        PROVIDERS.put(Objects.requireNonNull(id, "id"), Objects.requireNonNull(provider, "provider"));
    }

    /** DENY when any registered provider denies the operation, PASS otherwise. */
    public static Decision decide(ServerLevel level, BlockPos pos, Operation operation, Entity actor) {
        List<Provider> providers;
        synchronized (AreaProtectionApi.class) {
            providers = List.copyOf(PROVIDERS.values());
        }
        for (Provider provider : providers) {
            if (provider.query(level, pos, operation, actor) == Decision.DENY) return Decision.DENY;
        }
        return Decision.PASS;
    }
}
