/*
 * Holds a deferred feature register for the "b7_roads" namespace containing the corridor road
 * feature, whose supplier runs only when the register fires on the bus passed to register.
 */
package com.ixnovik.roadnetwork.corridor;

import java.util.Objects;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;

/** Registers the corridor road world-generation feature. */
public final class CorridorFeatures {
    public static final String CORRIDOR_ROAD_ID = "corridor_road";
    private static final DeferredRegister<Feature<?>> FEATURES =
        DeferredRegister.create(Registries.f_256833_, "b7_roads");
    public static final RegistryObject<CorridorRoadFeature> CORRIDOR_ROAD =
        FEATURES.register("corridor_road",
            () -> new CorridorRoadFeature(NoneFeatureConfiguration.f_67815_));

    private CorridorFeatures() {
    }

    /**
     * Expects the mod event bus; a null bus throws a NullPointerException that names it.
     */
    public static void register(IEventBus modEventBus) {
        FEATURES.register(Objects.requireNonNull(modEventBus, "mod event bus"));
    }
}
