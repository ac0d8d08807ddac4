// Stand-in for the b7_core mod's main class (outside code that cannot be had here): registers the items the pack names by id.
package de.ixvenia.dtccore;

import net.minecraft.world.item.Item;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/** b7_core: its trader currency item {@code b7_core:dollars} (a plain stackable item). */
@Mod(B7Core.MODID)
public final class B7Core {
    public static final String MODID = "b7_core";
    private static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, MODID);
    public static final RegistryObject<Item> DOLLARS = ITEMS.register("dollars", () -> new Item(new Item.Properties()));

    public B7Core() {
        ITEMS.register(FMLJavaModLoadingContext.get().getModEventBus());
    }
}
