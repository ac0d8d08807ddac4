package com.ixnovik.cities.deko.neu.client;

import com.ixnovik.cities.deko.neu.NeuData;

import de.calsator.world.port211.client.StandaloneModels;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ModelEvent;

import org.jspecify.annotations.Nullable;

/**
 * Standalone part models for Neu containers, resolved per block state.
 */
@OnlyIn(Dist.CLIENT)
public final class NeuModels {
    /** Model keys of the part models, by path. */
    private static final Map<String, ResourceLocation> KEYS = new HashMap<>();

    static {
        // Only these paths get model keys. A template resolving to any other path finds no model.
        for (String path : NeuData.PART_MODELS) {
            KEYS.put(path, StandaloneModels.key(path));
        }
    }

    /** Resolved model keys per state and template path. */
    private static final Map<BlockState, Map<String, ResourceLocation>> RESOLVED = new IdentityHashMap<>();

    private NeuModels() {}

    static void register(ModelEvent.RegisterAdditional event) {
        StandaloneModels.register(event, KEYS.values());
    }

    /** The baked model for a template path under this state, or null if there is none. */
    @Nullable
    static BakedModel get(BlockState state, String path) {
        ResourceLocation key;
        synchronized (RESOLVED) {
            // A resolved path with no key yields null, which computeIfAbsent does not store, so
            // that path is resolved again on every call.
            key = RESOLVED.computeIfAbsent(state, s -> new HashMap<>())
                    .computeIfAbsent(path, template -> KEYS.get(resolve(state, template)));
        }
        return StandaloneModels.get(key);
    }

    /**
     * Replaces each {@code {property}} with the state's value for it; a property the block does not
     * have is replaced by its bare name.
     */
    static String resolve(BlockState state, String template) {
        // For example, "lid_{facing}" under facing=north gives "lid_north". A '{' with no later
        // '}' ends substitution and leaves the rest unchanged.
        String resolved = template;
        int open = resolved.indexOf('{');
        while (open >= 0) {
            int close = resolved.indexOf('}', open);
            if (close < 0) {
                break;
            }
            String name = resolved.substring(open + 1, close);
            Property<?> property = state.m_60734_().m_49965_().m_61081_(name);
            String value = property == null ? name : valueName(state, property);
            resolved = resolved.substring(0, open) + value + resolved.substring(close + 1);
            open = resolved.indexOf('{');
        }
        return resolved;
    }

    private static <T extends Comparable<T>> String valueName(BlockState state, Property<T> property) {
        return property.m_6940_(state.m_61143_(property));
    }

    static List<String> all() {
        // An immutable copy, in no particular order.
        return List.copyOf(KEYS.keySet());
    }
}
