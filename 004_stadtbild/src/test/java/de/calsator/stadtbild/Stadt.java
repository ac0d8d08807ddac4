/*
 * Shared fixtures for the town tests. A static initializer makes a fresh temporary directory and
 * points the mod's image and dump switches at two paths inside it. It also holds a small building
 * catalog and three helpers: one checks that the mixins are present, one plans a 512 x 512 V6
 * town, and one runs code under a chosen value of Welt.AN. The switches are system properties set
 * in the static block, so this class must be initialised before the mod reads them. The planning
 * tests call mitMixins first in their setup.
 */
package de.calsator.stadtbild;

import com.ixnovik.cities.city.v5.V5TownPlan;
import com.ixnovik.cities.city.v6.V6Character;
import com.ixnovik.cities.city.v6.V6Town;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Supplier;
import org.junit.jupiter.api.Assumptions;

/**
 * A town planned by the cities mod's V6 planner, as a capital's town is planned, with this mod's mixins in it when
 * the classes load through the host's class loader.
 */
final class Stadt {
    /** Where the plan images go (b7.shots.out) and the house checker's dumps (b7.hausdump), for this test run. */
    static final Path BILDER;
    static final Path DUMPS;

    static {
        // The switches are read once, when the mod's classes load: set before any town is planned.
        try {
            // Each run gets a fresh directory, so images and dumps from earlier runs never count.
            // The two subfolders are only resolved here and not created, so code that lists DUMPS
            // has to cope with it being absent.
            Path dir = Files.createTempDirectory("b7_stadtbild");
            BILDER = dir.resolve("bilder");
            DUMPS = dir.resolve("dumps");
        } catch (IOException e) {
            // Wrapping lets the checked exception leave the static initializer. The class then
            // fails to initialise, and every test that touches it fails with it.
            throw new UncheckedIOException(e);
        }
        System.setProperty("b7.stadtbild.planbild", "true");
        System.setProperty("b7.shots.out", BILDER.toString());
        System.setProperty("b7.hausdump", DUMPS.toString());
    }

    /** A few catalog buildings of each use, with the sizes and category words the planner reads. */
    static final List<V5TownPlan.Footprint> KATALOG = List.of(
            new V5TownPlan.Footprint("b7_cities:wohnhaus_a", 10, 12, "wohnhaus wohnen"),
            new V5TownPlan.Footprint("b7_cities:laden_b", 12, 10, "laden shop"),
            new V5TownPlan.Footprint("b7_cities:farmbarn", 20, 16, "farm hof_"),
            new V5TownPlan.Footprint("b7_cities:fabrik_c", 24, 20, "fabrik"),
            new V5TownPlan.Footprint("b7_cities:wohnblock_d", 16, 14, "wohnblock"),
            new V5TownPlan.Footprint("b7_cities:villa_e", 18, 18, "villa"));

    private Stadt() {
    }

    /** The mixins of b7_stadtbild are in the planner (else the test is skipped: they only apply through the host). */
    static void mitMixins() {
        // Tests the mixin interface on V6Town. Without the mixin, the TypTraeger casts in the
        // tests would fail, so assumeTrue marks the caller as skipped instead of failed.
        Assumptions.assumeTrue(TypTraeger.class.isAssignableFrom(V6Town.class),
                "b7_stadtbild's mixins apply only when classes load through the host's class loader");
    }

    /** Plans a 512 x 512 town; returns the planner's town (its districts, streets ...) after planning. */
    static V6Town planen(long seed, V6Character charakter, List<V5TownPlan.Footprint> katalog) {
        // The id, seed, character, size and catalog go straight to the constructor. plan() is
        // called here only for its effect, and the town object itself is returned so callers can
        // read its district, ground and plan.
        V6Town town = new V6Town("capital_test", seed, charakter, 512, 512, katalog);
        town.plan();
        return town;
    }

    /** Runs with the new look switched by the world mark as given, then restores it. */
    static <T> T mitWelt(boolean an, Supplier<T> lauf) {
        // The previous value is saved and put back in finally, so a supplier that throws or an
        // assertion that fails inside it never leaves the flag changed for later tests.
        boolean vorher = Welt.AN;
        Welt.AN = an;
        try {
            return lauf.get();
        } finally {
            Welt.AN = vorher;
        }
    }
}
