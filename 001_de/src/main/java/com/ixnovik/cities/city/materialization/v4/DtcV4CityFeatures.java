/*
 * Registers one world-generation feature through a Forge DeferredRegister of features, under the
 * id v4_city_materialization in the b7_cities namespace. The feature is built lazily with a
 * NoneFeatureConfiguration constant and the shared DtcV4MaterializationSessions.INSTANCE. register
 * must be handed the mod event bus for the entry to be added.
 */
package com.ixnovik.cities.city.materialization.v4;

import java.util.Objects;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;

public final class DtcV4CityFeatures {
    /**
     * Also serves as the registry path of the feature.
     */
    public static final String V4_CITY_MATERIALIZATION_ID = "v4_city_materialization";

    private static final DeferredRegister<Feature<?>> FEATURES =
            DeferredRegister.create(Registries.f_256833_, "b7_cities");
    /**
     * The supplier runs when Forge fires registration, not when this class loads.
     */
    public static final RegistryObject<DtcV4CityMaterializationFeature> V4_CITY_MATERIALIZATION =
            FEATURES.register(V4_CITY_MATERIALIZATION_ID,
                    () -> new DtcV4CityMaterializationFeature(
                            NoneFeatureConfiguration.f_67815_,
                            DtcV4MaterializationSessions.INSTANCE));

    private DtcV4CityFeatures() {
    }

    /**
     * Attaches the deferred register to the bus. Without this call the feature entry is never
     * created, and V4_CITY_MATERIALIZATION stays unresolved.
     */
    public static void register(IEventBus modEventBus) {
        FEATURES.register(Objects.requireNonNull(modEventBus, "mod event bus"));
    }
}
