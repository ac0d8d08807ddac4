// Stand-in for the b7_deko mod's main class (outside code that cannot be had here): one block of its shaped block classes (lamp and machine).
package de.calsator.deko;

import de.calsator.deko.light.LampBlock;
import de.calsator.deko.light.LampSpec;
import de.calsator.deko.machine.MachineBlock;
import de.calsator.deko.machine.MachineSpec;

import java.util.List;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/** The deko mod: a floor lamp of five plates and a diesel generator of two parts that shows off and running. */
@Mod(B7Deko.MODID)
public final class B7Deko {
    public static final String MODID = "b7_deko";
    private static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(ForgeRegistries.BLOCKS, MODID);
    public static final RegistryObject<LampBlock> FLOOR_LAMP = BLOCKS.register("floor_lamp",
            () -> new LampBlock(BlockBehaviour.Properties.m_284310_().m_60913_(0.5F, 0.5F).m_60955_(),
                    new LampSpec("floor_lamp", List.of(new double[] {5, 0, 5, 11, 1, 11}, new double[] {7.5, 1, 7.5, 8.5, 13, 8.5},
                            new double[] {7.5, 13, 7.5, 8.5, 14, 11}, new double[] {5, 12, 9, 11, 16, 15},
                            new double[] {7, 12.5, 11, 9, 13.5, 13})), false));
    public static final RegistryObject<MachineBlock> DIESEL_GENERATOR = BLOCKS.register("diesel_generator",
            () -> new MachineBlock(BlockBehaviour.Properties.m_284310_().m_60913_(3.0F, 6.0F).m_60955_(),
                    new MachineSpec("diesel_generator", List.of(
                            List.of(List.of(new double[] {0, 0, 1, 16, 12, 15}), List.of(new double[] {0, 0, 1, 10, 10, 15})),
                            List.of(List.of(new double[] {0, 0, 1, 16, 12, 15}, new double[] {3, 12, 6, 5, 16, 8}),
                                    List.of(new double[] {0, 0, 1, 10, 10, 15}))))));

    public B7Deko() {
        BLOCKS.register(FMLJavaModLoadingContext.get().getModEventBus());
    }
}
