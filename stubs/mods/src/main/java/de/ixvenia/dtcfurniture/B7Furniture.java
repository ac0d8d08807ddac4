// Stand-in for the b7_furniture mod's main class (outside code that cannot be had here): one block of its shaped block classes (furniture and hedge).
package de.ixvenia.dtcfurniture;

import de.ixvenia.dtcfurniture.block.FurnitureBlock;
import de.ixvenia.dtcfurniture.block.HedgeBlock;

import java.util.List;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/** b7_furniture: a side table (a top on a leg) and a hedge. */
@Mod(B7Furniture.MODID)
public final class B7Furniture {
    public static final String MODID = "b7_furniture";
    private static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(ForgeRegistries.BLOCKS, MODID);
    public static final RegistryObject<FurnitureBlock> SIDE_TABLE = BLOCKS.register("side_table",
            () -> new FurnitureBlock(BlockBehaviour.Properties.m_284310_().m_60913_(1.5F, 1.5F).m_60955_(),
                    List.of(new double[] {1, 12, 1, 15, 14, 15}, new double[] {7, 0, 7, 9, 12, 9})));
    public static final RegistryObject<HedgeBlock> HEDGE = BLOCKS.register("hedge",
            () -> new HedgeBlock(BlockBehaviour.Properties.m_284310_().m_60913_(0.5F, 0.5F).m_60955_()));

    public B7Furniture() {
        BLOCKS.register(FMLJavaModLoadingContext.get().getModEventBus());
    }
}
