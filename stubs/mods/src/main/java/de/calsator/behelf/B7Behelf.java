// Stand-in for the b7_behelf mod's main class (outside code that cannot be had here): registers the item the pack names by id.
package de.calsator.behelf;

import net.minecraft.world.item.Item;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/** b7_behelf: its flashlight {@code b7_behelf:taschenlampe}, a plain item (b7_leistung's head lamp reacts to it). */
@Mod(B7Behelf.MODID)
public final class B7Behelf {
    public static final String MODID = "b7_behelf";
    private static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, MODID);
    public static final RegistryObject<Item> TASCHENLAMPE = ITEMS.register("taschenlampe", () -> new Item(new Item.Properties()));

    public B7Behelf() {
        ITEMS.register(FMLJavaModLoadingContext.get().getModEventBus());
    }
}
