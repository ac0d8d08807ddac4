/*
 * Registers the two city placement-modifier types in a deferred register under the b7_cities
 * namespace, keyed by the two ID strings.
 */
package com.ixnovik.cities.natural.materialization;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.levelgen.placement.PlacementModifierType;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;

public final class DtcCityPlacementModifiers {
    public static final String NATURAL_CITY_MASK_ID = "natural_city_mask";
    public static final String DISABLED_LOST_CITIES_ID = "disabled_lostcities_mode";

    private static final DeferredRegister<PlacementModifierType<?>> MODIFIERS = DeferredRegister.create(
        Registries.f_256843_, "b7_cities");

    /**
     * The outer lambda is the registry supplier, and the inner one implements the type's codec
     * method by exposing the unit MapCodec as a full Codec.
     */
    public static final RegistryObject<PlacementModifierType<NaturalCityMaskPlacement>> NATURAL_CITY_MASK =
        MODIFIERS.register(NATURAL_CITY_MASK_ID, () -> () -> NaturalCityMaskPlacement.CODEC.codec());
    public static final RegistryObject<PlacementModifierType<DisabledLostCitiesPlacement>> DISABLED_LOST_CITIES =
        MODIFIERS.register(DISABLED_LOST_CITIES_ID, () -> () -> DisabledLostCitiesPlacement.CODEC.codec());

    private DtcCityPlacementModifiers() {
    }

    /**
     * Must be called with the mod event bus during setup. Until the register has fired, get() on
     * either RegistryObject fails, and the filters' type methods depend on it.
     */
    public static void register(IEventBus modEventBus) {
        MODIFIERS.register(modEventBus);
    }
}
