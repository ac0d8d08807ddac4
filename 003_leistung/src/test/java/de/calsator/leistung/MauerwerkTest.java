/*
 * Calls the private static isMasonry of CitiesMissionPoiProjection by reflection with four block
 * names, one of them twice. It checks each answer and the change in the count of masonry names in
 * the Merker report. Three distinct names must raise the count by exactly 3, which shows the
 * repeated name came from the cache. The count only works out if no earlier test in the same JVM
 * asked for these names.
 */
package de.calsator.leistung;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.Test;

/**
 * The trader masonry names (CitiesTraderSiteProjectionMixin): with the Merker on, the cities' masonry check of a
 * mission or trader site goes through Merker's cache, so each block name is checked against the rule once and the
 * report counts it; a name asked again comes from the cache with the same answer.
 */
class MauerwerkTest {
    @Test
    void mitMerkerGehtDieMauerwerkPruefungUeberDenZwischenspeicher() throws Exception {
        assertTrue(Merker.an());
        Method mauerwerk = Class.forName("com.ixnovik.cities.compat.settlements.CitiesMissionPoiProjection")
                .getDeclaredMethod("isMasonry", String.class);
        mauerwerk.setAccessible(true);
        int vorher = namen();
        assertEquals(true, mauerwerk.invoke(null, "minecraft:infested_chiseled_stone_bricks"));
        assertEquals(false, mauerwerk.invoke(null, "minecraft:polished_blackstone_pressure_plate"));
        assertEquals(false, mauerwerk.invoke(null, "minecraft:crimson_hyphae"));
        assertEquals(true, mauerwerk.invoke(null, "minecraft:infested_chiseled_stone_bricks"));
        assertEquals(vorher + 3, namen());
    }

    private static int namen() {
        Matcher m = Pattern.compile("Mauerwerk-Namen (\\d+)").matcher(Merker.bericht());
        assertTrue(m.find(), Merker.bericht());
        return Integer.parseInt(m.group(1));
    }
}
