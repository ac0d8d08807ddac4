// Stand-in for the b7_furniture mod's main class (outside code that cannot be had here): registers the machine
// blocks the pack's shop catalogue names (b7_overgrowth's shops.json and machines.json), the garage doors, roller
// doors, grille and key switch b7_overgrowth's garage and shop gate mixins name, and one block of its shaped block
// classes (furniture and hedge) that b7_leistung's shape mixins patch.
package de.ixvenia.dtcfurniture;

import de.ixvenia.dtcfurniture.block.FurnitureBlock;
import de.ixvenia.dtcfurniture.block.GarageDoorBlock;
import de.ixvenia.dtcfurniture.block.HedgeBlock;
import de.ixvenia.dtcfurniture.block.KeySwitchBlock;
import de.ixvenia.dtcfurniture.block.MachineBlock;
import de.ixvenia.dtcfurniture.block.RollerBlock;
import java.util.List;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/** b7_furniture: the shop machines, each with its number of cells (parts) and of state frames; the roller doors
 * (garage_roller_COLOUR_WxH in the colours and sizes of the town's garages, garage court and workshop; the shop's
 * roller_grille_1x2) and the key switch; a garage door of slats in each of those colours (garage_door_COLOUR); a
 * side table (a top on a leg) and a hedge. */
@Mod(DtcFurniture.MODID)
public final class DtcFurniture {
    public static final String MODID = "b7_furniture";
    private static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(ForgeRegistries.BLOCKS, MODID);
    public static final RegistryObject<FurnitureBlock> SIDE_TABLE = BLOCKS.register("side_table",
            () -> new FurnitureBlock(BlockBehaviour.Properties.m_284310_().m_60913_(1.5F, 1.5F).m_60955_(),
                    List.of(new double[] {1, 12, 1, 15, 14, 15}, new double[] {7, 0, 7, 9, 12, 9})));
    public static final RegistryObject<HedgeBlock> HEDGE = BLOCKS.register("hedge",
            () -> new HedgeBlock(BlockBehaviour.Properties.m_284310_().m_60913_(0.5F, 0.5F).m_60955_()));

    static {
        machine("gastro_theke", 3, 1);
        machine("gastro_kaffeemaschine", 1, 2);
        machine("fach_kuehlregal", 2, 3);
        machine("fach_werkbank", 2, 1);
        machine("dienst_geldautomat", 2, 2);
        machine("laden2_kasse", 1, 2);
        for (String colour : List.of("white", "gray", "light_gray", "brown", "green", "blue", "red")) {
            BLOCKS.register("garage_door_" + colour,
                    () -> new GarageDoorBlock(BlockBehaviour.Properties.of().noOcclusion()));
            for (int[] size : new int[][] {{1, 3}, {3, 3}, {4, 3}, {5, 3}, {5, 4}}) {
                roller("garage_roller_" + colour, size[0], size[1]);
            }
        }
        roller("roller_grille", 1, 2);
        BLOCKS.register("roller_key_switch", () -> new KeySwitchBlock(BlockBehaviour.Properties.of().noOcclusion()));
    }

    private static void roller(String name, int width, int height) {
        BLOCKS.register(name + "_" + width + "x" + height,
                () -> new RollerBlock(BlockBehaviour.Properties.of().noOcclusion(), width, height));
    }

    private static void machine(String name, int parts, int frames) {
        BLOCKS.register(name, () -> new MachineBlock(BlockBehaviour.Properties.of().noOcclusion(),
                parts, frames));
    }

    public DtcFurniture() {
        BLOCKS.register(FMLJavaModLoadingContext.get().getModEventBus());
    }
}
