/*
 * Checks ShopKinds and Machines' baked defs against the mod's own shops.json and machines.json,
 * filtered by whatever blocks the test game registers. @BeforeAll runs Pack.load() once before any
 * test, and every expected array depends on both the JSON content and that registry.
 * Machines.weights writes to state shared by the whole run, so the last test registers its weights
 * under an id of its own, "test_four".
 */
package de.ixvenia.b7overgrowth.gen;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import de.ixvenia.b7overgrowth.Pack;

import java.util.HashSet;
import java.util.Set;
import java.util.SplittableRandom;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The shop catalogue from the mod's shops.json and machines.json, read once the blocks are registered: product and
 * counter lists per shop kind reduced to what is registered, machine sizes and state weights.
 */
class ShopKindsTest {
    /**
     * Runs once for the class; every list below is filtered by registration, so Pack.load must
     * come before any ShopKinds or Machines.baked call.
     */
    @BeforeAll
    static void load() {
        Pack.load();
    }

    @Test
    void shopKindsListWhatIsRegisteredAndMachinesComeWithTheirSizes() {
        // the list is led by "laden"; unregistered decor alternatives drop out, registered blocks and machine specs stay
        assertArrayEquals(new String[] {"laden", "minecraft:barrel", "*m:gastro_theke@till,wall"},
                ShopKinds.list("baecker"));
        // counter gives only the counter entries, separate from the product list above.
        assertArrayEquals(new String[] {"*m:laden2_kasse"}, ShopKinds.counter("baecker"));
        Machines.Def cooler = Machines.baked("fach_kuehlregal");
        assertEquals(1, cooler.sx);
        assertEquals(2, cooler.sy);
        assertEquals(1, cooler.sz);
        assertEquals(3, cooler.states);
    }

    @Test
    void alternativesKeepTheirRegisteredTokensAndMissingKindsOrCountersAreNullOrEmpty() {
        // "minecraft:anvil|minecraft:barrel": the game here has no anvil, the barrel is registered
        assertArrayEquals(new String[] {"laden", "*m:fach_werkbank@wall", "minecraft:barrel"},
                ShopKinds.list("werkzeug"));
        // "a||b": the unregistered alternative goes, the registered one stays
        assertArrayEquals(new String[] {"laden", "*m:gastro_kaffeemaschine@wall,back+win", "minecraft:cauldron"},
                ShopKinds.list("cafe"));
        // A kind that exists but has no counter entries gives an empty array; an unknown kind or a
        // null kind gives null instead, without throwing.
        assertArrayEquals(new String[0], ShopKinds.counter("werkzeug"), "a kind without counter entries");
        assertNull(ShopKinds.list("schuhe"), "a trade shops.json does not furnish");
        assertNull(ShopKinds.counter(null));
    }

    @Test
    void bannedKindsAreFilteredAndShelvesStandTwoHigh() {
        String[] none = {"kiosk", "cafe"};
        // When nothing is banned the same array instance comes back, not a copy, so a caller must
        // not change it assuming it is fresh.
        assertSame(none, ShopKinds.allowed(none));
        // The banned "lotto" drops out and the remaining kinds keep their order.
        assertArrayEquals(new String[] {"kiosk", "cafe"}, ShopKinds.allowed(new String[] {"kiosk", "lotto", "cafe"}));
        assertEquals("zcraft_decorations:shang_dian_3", ShopKinds.twoHigh("goodsshelves_2"));
        assertEquals("zcraft_decorations:shang_dian_1", ShopKinds.twoHigh("goodsshelves"));
        // A name with no two-high block passes through unchanged.
        assertEquals("counter", ShopKinds.twoHigh("counter"));
        // boxes registered without a namespace answer under doomsday_decoration:
        assertArrayEquals(new double[] {2, 2, 14, 14, 1}, ShopKinds.box("doomsday_decoration:plate"));
        // The bare name is not found, because only the namespaced key answers.
        assertNull(ShopKinds.box("plate"));
    }

    @Test
    void machineStatesFollowTheirWeightsAndNeverPassTheStateCount() {
        // shops.json weighs laden2_kasse [2, 1]; a def that shops.json gives no weights only takes state 0
        Set<Integer> kasse = new HashSet<>();
        Set<Integer> theke = new HashSet<>();
        // The fixed seed keeps the sets reproducible; with weights of 2 and 1, 200 draws all but
        // certainly hit both states of laden2_kasse.
        SplittableRandom r = new SplittableRandom(7);
        for (int i = 0; i < 200; i++) {
            kasse.add(Machines.pickState(Machines.baked("laden2_kasse"), r, 0.0));
            theke.add(Machines.pickState(new Machines.Def("fach_werkbank", 2, 1, 1, 4), r, 0.9));
        }
        assertEquals(Set.of(0, 1), kasse);
        assertEquals(Set.of(0), theke);
        // weights past the state count are ignored: four weights over two states give 0 or 1 only
        Machines.weights("test_four", new int[] {0, 0, 5, 5});
        assertEquals(0, Machines.pickState(new Machines.Def("test_four", 1, 1, 1, 2), new SplittableRandom(1), 0.0));
    }
}
