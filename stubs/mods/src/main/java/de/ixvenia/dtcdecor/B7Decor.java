// Stand-in for the b7_decor mod's main class (outside code that cannot be had here): one block of its shaped block class,
// and the vending machine that keeps its legacy doomsday_decoration id as an alias.
package de.ixvenia.dtcdecor;

import de.ixvenia.dtcdecor.block.DecorBlock;
import de.ixvenia.dtcdecor.spec.BlockSpec;

import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.ForgeRegistry;
import net.minecraftforge.registries.RegisterEvent;
import net.minecraftforge.registries.RegistryObject;

/** b7_decor: a planter box, shaped by its spec (a trough on four feet), and a vending machine (a full block). */
@Mod(B7Decor.MODID)
public final class B7Decor {
    public static final String MODID = "b7_decor";
    private static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(ForgeRegistries.BLOCKS, MODID);
    public static final RegistryObject<DecorBlock> PLANTER_BOX = BLOCKS.register("planter_box",
            () -> new DecorBlock(BlockBehaviour.Properties.m_284310_().m_60913_(1.0F, 1.0F).m_60955_(),
                    new BlockSpec("planter_box", Map.of("north", List.of(
                            new double[] {1, 3, 1, 15, 12, 15}, new double[] {1, 0, 1, 3, 3, 3},
                            new double[] {13, 0, 13, 15, 3, 15})))));
    public static final RegistryObject<DecorBlock> VENDINGMACHINE_2 = BLOCKS.register("vendingmachine_2",
            () -> new DecorBlock(BlockBehaviour.Properties.m_284310_().m_60913_(3.0F, 6.0F),
                    new BlockSpec("vendingmachine_2", Map.of("north", List.of(new double[] {0, 0, 0, 16, 16, 16})))));

    public B7Decor() {
        BLOCKS.register(FMLJavaModLoadingContext.get().getModEventBus());
        FMLJavaModLoadingContext.get().getModEventBus().addListener((RegisterEvent event) -> {
            if (event.getRegistryKey().equals(Registries.f_256747_)) {
                ((ForgeRegistry<?>) ForgeRegistries.BLOCKS).addAlias(
                        ResourceLocation.fromNamespaceAndPath("doomsday_decoration", "vendingmachine_2"),
                        VENDINGMACHINE_2.getId());
            }
        });
    }
}
