/*
 * Loads the mod once for the class and checks, through the game's registries, that its five blocks
 * exist, each with a block item under the same id, and that the creative tab lists them in
 * registration order; it then checks the weeds and the four pavings against the properties the
 * asserts name.
 */
package de.ixvenia.b7overgrowth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.ixvenia.b7overgrowth.block.WeedsBlock;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.PushReaction;
import net.minecraftforge.fml.ModList;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The mod as Forge loads it: its @Mod constructs on the mod bus and the registry events fill blocks, items and tab. */
class BlocksTest {
    /**
     * Order matters: the tab must list the blocks in this order, weeds comes first and is the tab
     * icon, and the rest are the pavings the second test checks together.
     */
    static final List<String> IDS = List.of("weeds", "asphalt_weeds", "asphalt_weeds_dry", "sidewalk_moss",
            "sidewalk_weeds_dry");

    @BeforeAll
    static void load() {
        Pack.load();
    }

    /**
     * Looks the path up under the mod's namespace; a missing block fails with an AssertionError
     * that names it, not with a bare empty Optional.
     */
    static Block block(String path) {
        return BuiltInRegistries.f_256975_.m_6612_(ResourceLocation.fromNamespaceAndPath("b7_overgrowth", path))
                .orElseThrow(() -> new AssertionError("no block b7_overgrowth:" + path));
    }

    @Test
    void theModRegistersItsFiveBlocksEachWithItsItemAndListsThemInItsTab() {
        // The mod list must hold the mod's own instance under its id, which shows that the @Mod
        // class was constructed.
        assertInstanceOf(B7Overgrowth.class,
                ModList.get().getModContainerById(B7Overgrowth.MOD_ID).orElseThrow().getMod());
        assertInstanceOf(WeedsBlock.class, block("weeds"));
        CreativeModeTab tab = BuiltInRegistries.CREATIVE_MODE_TAB
                .m_6612_(ResourceLocation.fromNamespaceAndPath("b7_overgrowth", "overgrowth")).orElseThrow();
        assertEquals("itemGroup.b7_overgrowth", ((TranslatableContents) tab.m_40786_().m_214077_()).m_237508_());
        // Fills the tab's display list before it is read; the list is then mapped back to the
        // blocks of its block items.
        tab.m_269498_(new CreativeModeTab.ItemDisplayParameters(false));
        List<Block> listed = tab.m_260957_().stream()
                .map(stack -> ((BlockItem) stack.m_41720_()).m_40614_()).toList();
        // each block has a block item under the same id, and the tab lists them in registration order
        for (String id : IDS) {
            var item = BuiltInRegistries.f_257033_
                    .m_6612_(ResourceLocation.fromNamespaceAndPath("b7_overgrowth", id)).orElseThrow();
            assertEquals(block(id), ((BlockItem) item).m_40614_(), id);
        }
        // Same blocks, same count and same order as IDS, so an extra or missing tab entry fails
        // here.
        assertEquals(IDS.stream().map(BlocksTest::block).toList(), listed);
        assertEquals(block("weeds"), ((BlockItem) tab.m_40787_().m_41720_()).m_40614_(), "the tab's icon");
    }

    @Test
    void weedsArePassableReplaceableAndBreakAtOnceWhileThePavingNeedsATool() {
        BlockState weeds = block("weeds").m_49966_();
        assertEquals(0, weeds.m_61143_(WeedsBlock.KIND));
        // KIND has exactly six values, 0 to 5, and the default state uses 0.
        assertEquals(List.of(0, 1, 2, 3, 4, 5), List.copyOf(WeedsBlock.KIND.m_6908_()));
        assertTrue(weeds.m_247087_(), "replaceable");
        assertFalse(weeds.m_280555_(), "no collision");
        // Zero strength means weeds break at once, as the test name says; the pavings below must
        // show 1.5 and 6.0 instead.
        assertEquals(0.0F, weeds.m_60800_(EmptyBlockGetter.INSTANCE, BlockPos.f_121853_));
        assertEquals(PushReaction.DESTROY, weeds.m_60811_());
        for (String id : IDS.subList(1, IDS.size())) {
            BlockState paving = block(id).m_49966_();
            assertEquals(1.5F, paving.m_60800_(EmptyBlockGetter.INSTANCE, BlockPos.f_121853_), id);
            assertEquals(6.0F, block(id).m_7325_(), id);
            assertTrue(paving.m_60834_(), id + " needs the right tool");
            assertTrue(paving.m_280555_(), id + " is solid");
        }
    }
}
