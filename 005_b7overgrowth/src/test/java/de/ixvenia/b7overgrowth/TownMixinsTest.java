package de.ixvenia.b7overgrowth;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.ixnovik.cities.biome.DtcBiomeRole;
import com.ixnovik.cities.city.v5.V5TownPlan;
import com.ixnovik.cities.city.v5.runtime.V5Decor;
import com.ixnovik.cities.city.v5.runtime.V5SurfacePlan;
import com.ixnovik.cities.city.v5.runtime.V6Bauten;
import com.ixnovik.cities.city.v5.runtime.V6Schilder;

import de.ixvenia.b7overgrowth.gen.ShopKinds;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;

import net.minecraftforge.host.mixin.HostMixins;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * b7_overgrowth's hooks into the cities mod's town furnishing (V6Bauten), as the town's open ground is laid out.
 * They apply only where the classes load through the host's class loader (the start's own launch, or a JVM run
 * with it as the system class loader); elsewhere these tests are skipped.
 */
class TownMixinsTest {
    @BeforeAll
    static void load() {
        assumeTrue(HostMixins.applies(V6Bauten.class), "the classes are not loaded through the host's class loader");
        Pack.load();
    }

    static V5Decor town(String cityId, long seed, V5TownPlan.Filler... fillers) {
        V5TownPlan plan = new V5TownPlan(cityId, 64, 64, List.of(), List.of(fillers), List.of(), List.of(),
                List.of(), null, List.of());
        return new V5Decor(new V5SurfacePlan(cityId, DtcBiomeRole.PINE_FOREST, 64, 0, 0, plan), seed);
    }

    @Test
    void theBufferRanksWhatHangsOutsideAndDropsAwningsForTheShopFurnishing() throws Exception {
        Constructor<V6Bauten> make = V6Bauten.class.getDeclaredConstructor(V5TownPlan.Filler.class, DtcBiomeRole.class,
                long.class, int.class, int.class, int.class, Map.class, V6Schilder.Town.class);
        make.setAccessible(true);
        V6Bauten plot = make.newInstance(new V5TownPlan.Filler("brache", 0, 0, 16, 16, V5TownPlan.Side.N),
                DtcBiomeRole.PINE_FOREST, 1L, 0, 0, 64, new HashMap<>(), null);
        Method outside = V6Bauten.class.getDeclaredMethod("outside", List.class);
        outside.setAccessible(true);
        outside.invoke(plot, List.of(new V6Bauten.Out(2, -1, 3, state("minecraft:oak_sign")),
                new V6Bauten.Out(3, -1, 3, state("minecraft:white_wool"))));
        outside.invoke(plot, List.of(new V6Bauten.Out(3, -1, 3, state("minecraft:lantern"))));
        ShopKinds.Grid grid = (ShopKinds.Grid) plot;
        assertEquals(2, grid.b7$outside(2, 3, -1), "a sign");
        assertEquals(3, grid.b7$outside(3, 3, -1), "another block outranks the wool");
        assertEquals(0, grid.b7$outside(4, 3, -1));
        assertEquals("minecraft:lantern", grid.b7$outsideId(3, 3, -1));
        grid.b7$dropAwning(3, 3, -1);
        grid.b7$dropAwning(2, 3, -1);
        assertEquals(3, grid.b7$outside(3, 3, -1));
        assertEquals(2, grid.b7$outside(2, 3, -1), "only wool is an awning");
    }

    @Test
    void propsTheShopCatalogueKnowsTakeItsBoxes() throws Exception {
        Method box = V6Bauten.class.getDeclaredMethod("box", String.class);
        box.setAccessible(true);
        assertArrayEquals(new double[] {2, 2, 14, 14, 1}, (double[]) box.invoke(null, "doomsday_decoration:plate"));
        assertArrayEquals(new double[] {1, 1.5, 1}, (double[]) box.invoke(null, "b7_decor:car_wreck"));
    }

    static BlockState state(String id) {
        return BuiltInRegistries.f_256975_.m_7745_(ResourceLocation.parse(id)).m_49966_();
    }

    @Test
    void garageDoorRunsWithoutARollerDoorOfTheirSizeKeepTheirColumns() {
        long kept = ShopKinds.GARAGE_KEPT.get();
        // a row of garages 20 wide: four doors (the last three columns wide), one colour per door
        V5Decor decor = town("garagen", 5L, new V5TownPlan.Filler("garagen", 0, 0, 20, 12, V5TownPlan.Side.N));
        decor.fillers();
        // no b7_furniture roller door of 4 by 3 is registered, so each run stays as the city built it
        assertEquals(4, ShopKinds.GARAGE_KEPT.get() - kept);
        assertTrue(decor.chunkCount() > 0);
    }
}
