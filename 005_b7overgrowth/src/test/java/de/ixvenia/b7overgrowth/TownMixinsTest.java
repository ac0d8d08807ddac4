/*
 * Drives V6Bauten directly through reflection, because its constructor and the methods tested are
 * not public, and reads the results through the interfaces the mixins add (ShopKinds.Grid,
 * Machines.Env) and through the global ShopKinds counters. Each test builds a fresh plot from a
 * fallow or garage filler with a fixed seed, lays it or calls one method, then compares block
 * states in the sink map or counter differences.
 */
package de.ixvenia.b7overgrowth;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.ixnovik.cities.biome.DtcBiomeRole;
import com.ixnovik.cities.city.v5.V5TownPlan;
import com.ixnovik.cities.city.v5.runtime.V6Bauten;
import com.ixnovik.cities.city.v5.runtime.V6Schilder;

import de.ixvenia.b7overgrowth.gen.Machines;
import de.ixvenia.b7overgrowth.gen.ShopKinds;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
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
        // A failed assumption skips every test in the class, before the mods are loaded.
        assumeTrue(HostMixins.applies(V6Bauten.class), "the classes are not loaded through the host's class loader");
        Pack.load();
    }

    @Test
    void theBufferRanksWhatHangsOutsideAndDropsAwningsForTheShopFurnishing() throws Exception {
        Constructor<V6Bauten> make = V6Bauten.class.getDeclaredConstructor(V5TownPlan.Filler.class, DtcBiomeRole.class,
                long.class, int.class, int.class, int.class, Map.class, V6Schilder.Town.class);
        make.setAccessible(true);
        // A 16 by 16 fallow filler, seed 1, origin 0,0 at height 64, an empty sink and no signs.
        V6Bauten plot = make.newInstance(new V5TownPlan.Filler("brache", 0, 0, 16, 16, V5TownPlan.Side.N),
                DtcBiomeRole.PINE_FOREST, 1L, 0, 0, 64, new HashMap<>(), null);
        Method outside = V6Bauten.class.getDeclaredMethod("outside", List.class);
        outside.setAccessible(true);
        // Two calls: the first puts a sign and wool in the buffer, the second a lantern on the
        // wool's cell, so that cell ends up with two entries to rank.
        outside.invoke(plot, List.of(new V6Bauten.Out(2, -1, 3, state("minecraft:oak_sign")),
                new V6Bauten.Out(3, -1, 3, state("minecraft:white_wool"))));
        outside.invoke(plot, List.of(new V6Bauten.Out(3, -1, 3, state("minecraft:lantern"))));
        ShopKinds.Grid grid = (ShopKinds.Grid) plot;
        // The lookup takes the Out's first, third and second values in that order; 2 is the sign's
        // rank, and an empty cell reads 0.
        assertEquals(2, grid.b7$outside(2, 3, -1), "a sign");
        assertEquals(3, grid.b7$outside(3, 3, -1), "another block outranks the wool");
        assertEquals(0, grid.b7$outside(4, 3, -1));
        // The id reported for the shared cell is the lantern's, the block that outranks the wool.
        assertEquals("minecraft:lantern", grid.b7$outsideId(3, 3, -1));
        // The ranks stay the same afterwards: the lantern still wins at 3, and the sign at 2 is
        // not an awning.
        grid.b7$dropAwning(3, 3, -1);
        grid.b7$dropAwning(2, 3, -1);
        assertEquals(3, grid.b7$outside(3, 3, -1));
        assertEquals(2, grid.b7$outside(2, 3, -1), "only wool is an awning");
    }

    @Test
    void propsTheShopCatalogueKnowsTakeItsBoxes() throws Exception {
        // A static method, so it is invoked with a null receiver; the five numbers for each id are
        // compared exactly.
        Method box = V6Bauten.class.getDeclaredMethod("box", String.class);
        box.setAccessible(true);
        assertArrayEquals(new double[] {2, 2, 14, 14, 1}, (double[]) box.invoke(null, "doomsday_decoration:plate"));
        assertArrayEquals(new double[] {0, 0, 16, 16, 24}, (double[]) box.invoke(null, "b7_decor:car_wreck"));
    }

    /**
     * The caller's seed, sink and signs go straight to the constructor; the 24 by 20 fallow filler
     * is the same for every caller.
     */
    static V6Bauten plot(long seed, Map<Long, BlockState> sink, V6Schilder.Town signs) throws Exception {
        Constructor<V6Bauten> make = V6Bauten.class.getDeclaredConstructor(V5TownPlan.Filler.class, DtcBiomeRole.class,
                long.class, int.class, int.class, int.class, Map.class, V6Schilder.Town.class);
        make.setAccessible(true);
        return make.newInstance(new V5TownPlan.Filler("brache", 0, 0, 24, 20, V5TownPlan.Side.N),
                DtcBiomeRole.PINE_FOREST, seed, 0, 0, 64, sink, signs);
    }

    @Test
    void aShopHouseTakesAKindFromTheCatalogueASignOfThatTradeAndItsGoods() throws Exception {
        // The counters are global and keep counting across tests, so each test compares
        // differences from values read before laying.
        long decided = ShopKinds.DECIDED.get();
        long matched = ShopKinds.SIGN_MATCHED.get();
        Map<Long, BlockState> sink = new HashMap<>();
        V6Schilder.Town signs = new V6Schilder.Town("laden", null, 11L);
        // this fallow plot gets a row of houses, one of them a shop
        Method lay = V6Bauten.class.getDeclaredMethod("layTimed");
        lay.setAccessible(true);
        // layTimed lays the whole plot; with seed 11 exactly one shop kind is decided and one sign
        // matched.
        lay.invoke(plot(11L, sink, signs));
        assertEquals(1, ShopKinds.DECIDED.get() - decided);
        assertEquals(1, ShopKinds.SIGN_MATCHED.get() - matched);
        assertEquals("lebensmittel", signs.signs().get(0).kind());
        // of a grocer's goods the barrel; its small ruined room has no wall for the cooler and the till
        assertTrue(sink.values().stream().anyMatch(s -> V6Bauten.idOf(s).equals("minecraft:barrel")));
    }

    @Test
    void aShopRoomGetsB7FurnituresMachinesAndAMachineOnItsCounter() throws Exception {
        long machines = ShopKinds.MACHINES.get();
        long counter = ShopKinds.COUNTER_ITEMS.get();
        Map<Long, BlockState> sink = new HashMap<>();
        Method lay = V6Bauten.class.getDeclaredMethod("layTimed");
        lay.setAccessible(true);
        lay.invoke(plot(38L, sink, new V6Schilder.Town("laden", null, 38L)));
        // Seed 38 gives a shop room with exactly two machines and one counter item placed.
        assertEquals(2, ShopKinds.MACHINES.get() - machines);
        assertEquals(1, ShopKinds.COUNTER_ITEMS.get() - counter);
        assertTrue(sink.values().stream().anyMatch(s -> V6Bauten.idOf(s).startsWith("b7_furniture:")));
    }

    @Test
    void machinesStandInARoomOfThePlotAgainstItsWallsAndNeverCutItsWay() throws Exception {
        V6Bauten plot = plot(1L, new HashMap<>(), null);
        // walls round a room of 5 by 5 (a 3..7, d 4..8) with a door at a = 5 in the front wall
        for (int a = 2; a <= 8; a++) {
            for (int d = 3; d <= 9; d++) {
                for (int y = 1; y <= 3; y++) {
                    boolean wall = a == 2 || a == 8 || d == 3 || d == 9;
                    plot.set(a, y, d, wall && !(a == 5 && d == 3 && y < 3) ? state("minecraft:stone") : null);
                }
            }
        }
        Machines.Env env = (Machines.Env) plot;
        Machines.Def cooler = new Machines.Def("cooler", 1, 2, 1, 1);
        List<Machines.Placed> placed = new ArrayList<>();
        // The def lookup knows only cooler; the room is a 3..7 by d 4..8 on floor y 1, with seed
        // 42 and curfew 0.0.
        assertTrue(Machines.place(env, "*m:cooler@back", 3, 4, 7, 8, 1, List.of(), 42L, 0.0, placed,
                id -> id.equals("cooler") ? cooler : null));
        Machines.Placed p = placed.get(0);
        assertEquals(0, p.f, "facing the door");
        assertEquals(8, p.ad, "against the back wall");
        Machines.Room room = env.b7$snapshot(3, 4, 7, 8, 1, List.of());
        // The snapshot finds the one door at a = 5, and the room cell just inside it at (5, 4)
        // counts as near it.
        assertArrayEquals(new int[] {5}, room.doors);
        assertTrue(room.near(5, 4));
        // The row in front of the machine stays clear: it is not free for placing, yet still open.
        assertFalse(room.free(0, p.aa, 7), "the row before the machine stays clear");
        assertTrue(room.open(0, p.aa, 7));
        // keepsWay with one cell taken: a side cell at (3, 6) keeps the way, while the door cell
        // (5, 4) does not.
        assertTrue(env.b7$keepsWay(1, List.of(new int[] {3, 6})));
        assertFalse(env.b7$keepsWay(1, List.of(new int[] {5, 4})), "the door");
        List<int[]> across = new ArrayList<>();
        for (int a = 3; a <= 7; a++) {
            across.add(new int[] {a, 6});
        }
        // Taking all of row d = 6 from a 3 to 7 cuts the back rows 7 and 8 off from the door.
        assertFalse(env.b7$keepsWay(1, across), "the back of the room cut off");
    }

    /**
     * Default state of the block registered under the parsed id.
     */
    static BlockState state(String id) {
        return BuiltInRegistries.f_256975_.m_7745_(ResourceLocation.parse(id)).m_49966_();
    }

    @Test
    void garageRowsRollIntoB7FurnituresRollerDoorsAndAShopFrontGetsItsGrilles() throws Exception {
        long rolled = ShopKinds.GARAGE_ROLL.get();
        long kept = ShopKinds.GARAGE_KEPT.get();
        long windows = ShopKinds.GATE_WINDOWS.get();
        Map<Long, BlockState> sink = new HashMap<>();
        Method lay = V6Bauten.class.getDeclaredMethod("layTimed");
        lay.setAccessible(true);
        // a row of garages 20 wide: four doors (the last three columns wide), one colour per door
        Constructor<V6Bauten> make = V6Bauten.class.getDeclaredConstructor(V5TownPlan.Filler.class, DtcBiomeRole.class,
                long.class, int.class, int.class, int.class, Map.class, V6Schilder.Town.class);
        make.setAccessible(true);
        // A 20 by 12 garage filler with seed 5; all four of its doors must roll and none may be
        // kept.
        lay.invoke(make.newInstance(new V5TownPlan.Filler("garagen", 0, 0, 20, 12, V5TownPlan.Side.N),
                DtcBiomeRole.PINE_FOREST, 5L, 0, 0, 64, sink, null));
        assertEquals(4, ShopKinds.GARAGE_ROLL.get() - rolled);
        assertEquals(0, ShopKinds.GARAGE_KEPT.get() - kept);
        assertTrue(sink.values().stream().anyMatch(s -> V6Bauten.idOf(s).startsWith("b7_furniture:garage_roller_")));
        // the shop house's ground-floor windows get roller grilles
        lay.invoke(plot(38L, sink, new V6Schilder.Town("laden", null, 38L)));
        // Laying the seed 38 shop plot into the same sink must raise the window counter and write
        // a roller grille.
        assertTrue(ShopKinds.GATE_WINDOWS.get() > windows);
        assertTrue(sink.values().stream().anyMatch(s -> V6Bauten.idOf(s).equals("b7_furniture:roller_grille_1x2")));
    }
}
