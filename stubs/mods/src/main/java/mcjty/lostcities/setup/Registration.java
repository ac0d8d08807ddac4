// Stand-in for mcjty.lostcities.setup.Registration (Lost Cities; outside code that cannot be had here); members as the pack calls them.
package mcjty.lostcities.setup;

import mcjty.lostcities.worldgen.LostCityFeature;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;

/** The generator's registrations. */
public final class Registration {
    public static final DeferredRegister<Object> FEATURES =
            DeferredRegister.create(new ResourceLocation("minecraft", "worldgen/feature"), "lostcities");

    public static final RegistryObject<LostCityFeature> LOSTCITY_FEATURE = FEATURES.register("lostcity", LostCityFeature::new);

    private Registration() {}
}
