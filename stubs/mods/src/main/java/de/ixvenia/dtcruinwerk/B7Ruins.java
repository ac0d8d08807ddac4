// Stand-in for the b7_ruins mod's main class (outside code that cannot be had here): one block of its shaped block class.
package de.ixvenia.dtcruinwerk;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/** b7_ruins: a broken wall from its catalog entry (a low wall with a stub at one end, its model turned once). */
@Mod(B7Ruins.MODID)
public final class B7Ruins {
    public static final String MODID = "b7_ruins";
    private static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(ForgeRegistries.BLOCKS, MODID);
    public static final RegistryObject<RuinwerkBlock> BROKEN_WALL = BLOCKS.register("broken_wall",
            () -> new RuinwerkBlock(BlockBehaviour.Properties.m_284310_().m_60913_(2.0F, 6.0F).m_60955_(),
                    Catalog.register("broken_wall", new double[][] {{0, 0, 6, 16, 8, 10}, {0, 8, 6, 5, 13, 10}}, 1)));

    public B7Ruins() {
        BLOCKS.register(FMLJavaModLoadingContext.get().getModEventBus());
    }
}
