// Stand-in for mcjty.lostcities.setup.Registration (Lost Cities; outside code that cannot be had here); members as the pack calls them.
package mcjty.lostcities.setup;

import mcjty.lostcities.LostCities;
import mcjty.lostcities.worldgen.LostCityFeature;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;

/** The generator's registrations: its world-generation feature, lostcities:lostcity. */
public final class Registration {
    public static final DeferredRegister<Feature<?>> FEATURES = DeferredRegister.create(Registries.f_256833_, LostCities.MODID);

    public static final RegistryObject<LostCityFeature> LOSTCITY_FEATURE = FEATURES.register("lostcity", LostCityFeature::new);

    private Registration() {}
}
