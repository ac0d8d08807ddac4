/*
 * Serves as the mod entry point that Forge constructs. It adds the claim block and its item to
 * deferred registers bound to the mod bus, and puts the item into the functional blocks creative
 * tab. It hooks the optional bridges only when the matching mod is loaded, then registers the
 * Ereignisse listeners on the game bus and, in a client environment, TitelKnopf.
 */
package de.calsator.gemeinschaft;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Haupt-Mod-Einstieg von <strong>b7_gemeinschaft</strong>: Registrierung des Anspruchsblocks,
 * optionale Bruecken zu b7_survival und b7_core und die Anmeldung der Event-Listener.
 */
@Mod(Gemeinschaft.ID)
public final class Gemeinschaft {

    public static final String ID = "b7_gemeinschaft";

    /**
     * Entries in these registers can only be resolved with get() once the registers have fired on
     * the mod bus.
     */
    public static final DeferredRegister<Block> BLOECKE = DeferredRegister.create(ForgeRegistries.BLOCKS, ID);
    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, ID);

    /** Anspruchsblock; ein gesetzter Block traegt einen Landanspruch ein. */
    public static final RegistryObject<AnspruchBlock> ANSPRUCH = BLOECKE.register("land_claim_metal_block",
            () -> new AnspruchBlock(BlockBehaviour.Properties.m_284310_()
                    .m_284180_(MapColor.f_283906_)
                    .m_60913_(50.0F, 1200.0F)
                    .m_60918_(SoundType.f_56743_)));

    /**
     * The supplier calls ANSPRUCH.get(), which works because Forge registers blocks before items.
     */
    public static final RegistryObject<BlockItem> ANSPRUCH_ITEM = ITEMS.register("land_claim_metal_block",
            () -> new BlockItem(ANSPRUCH.get(), new Item.Properties()));

    public Gemeinschaft() {
        IEventBus bus = FMLJavaModLoadingContext.get().getModEventBus();
        // Both registers must be attached to the mod bus during construction, or their entries are
        // never registered.
        BLOECKE.register(bus);
        ITEMS.register(bus);
        bus.addListener(Gemeinschaft::reiter);

        // Each bridge is touched only when its mod is present, so classes that use that mod's API
        // stay unused otherwise.
        if (ModList.get().isLoaded("b7_survival")) {
            SurvivalBruecke.an();
        }
        if (ModList.get().isLoaded("b7_core")) {
            KernBruecke.an();
        }
        Ereignisse.an();
        // TitelKnopf is only hooked in a client environment.
        if (FMLEnvironment.dist == Dist.CLIENT) {
            TitelKnopf.an();
        }
    }

    private static void reiter(BuildCreativeModeTabContentsEvent event) {
        // Matches the tab by path alone, ignoring the namespace.
        if (event.getTabKey().m_135782_().m_135815_().equals("functional_blocks")) {
            event.m_246326_(ANSPRUCH_ITEM.get());
        }
    }
}
