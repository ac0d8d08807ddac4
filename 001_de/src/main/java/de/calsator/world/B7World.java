package de.calsator.world;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.ForgeRegistry;
import net.minecraftforge.registries.RegisterEvent;

/**
 * Registers the horror_element_mod stand-in aliases on the block and item
 * registries.
 */
public final class B7World {

    public static final String OWNER = "b7_cities";
    private static final String HORROR = "horror_element_mod";

    private B7World() {}

    public static void init(IEventBus mod) {
        mod.addListener((RegisterEvent e) -> {
            boolean blocks = e.getRegistryKey().equals(Registries.f_256747_);
            boolean items = e.getRegistryKey().equals(Registries.f_256913_);
            // Events for any other registry return here, and the whole map is applied once to the
            // block registry and once to the item registry.
            if (!blocks && !items) return;
            ForgeRegistry<?> reg = (ForgeRegistry<?>)
                    (blocks ? ForgeRegistries.BLOCKS : ForgeRegistries.ITEMS);
            for (String[] m : HorrorStandIns.MAP)
                reg.addAlias(ResourceLocation.fromNamespaceAndPath(HORROR, m[0]),
                        ResourceLocation.parse(m[1]));
        });
    }
}
