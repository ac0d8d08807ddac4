/*
 * Picks the building materials for one house as a 17-entry palette. The city builder first records
 * the current lot per thread with grundstueck, then calls waehle with the biome role and a seed,
 * and clears the lot with fertig. familie chooses the family: commercial lots always get concrete,
 * otherwise the biome and the 64-block quarter of the lot's centre decide, so neighbouring lots
 * match. waehle then takes wall, accent, roof and window from the family by different bits of one
 * mixed seed and derives stairs, slab and ridge names from the roof.
 */
package de.calsator.stadtbild.haus;

import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Baustoffe nach Viertel: jedes Grundstück bekommt eine Palette aus einer Familie, die zum
 * Biom der Stadt passt. Innerhalb eines Viertels (64 × 64 Blöcke) bleibt die Familie gleich,
 * so dass Straßenzüge zusammenpassen; das einzelne Haus variiert Akzent, Dach und Fenster nach
 * seinem Saatwert. Gewerbe- und Industriegrundstücke bauen aus Beton und Eisen.
 *
 * <p>Eine Palette sind 17 Einträge: 0 Wand, 1 Akzent, 2 Ecke, 3 Sockel, 4 Boden, 5 Decke,
 * 6 Dachtreppe, 7 Dachplatte, 8 First, 9 Fenster, 10 Tür, 11 Innenwand, 12 Innentreppe,
 * 13 Geländer, 14 Hof (Block-Ids), 15 Name der Familie, 16 Flachdach (Boolean).</p>
 *
 * <p>Abschaltbar mit -Db7.stadtpalette=false; dann bleibt die Palette des Städtebauers.</p>
 */
public final class Stadtpalette {

    /**
     * Read once at class load; only the exact string "false" turns the palette off.
     */
    static final boolean AN = !"false".equals(System.getProperty("b7.stadtpalette"));

    /** Seitenlänge eines Viertels in Blöcken. */
    private static final int VIERTEL = 64;

    /**
     * Matched with find against the lowercased lot type, so a substring is enough: "Werkstatt_2"
     * lowercased holds "werk" and builds in concrete.
     */
    private static final Pattern GEWERBE = Pattern.compile(
            "(industrie|gewerbe|lager|werk|fabrik|garage|werkstatt|halle|depot|tankstelle)");

    /** Das Grundstück, dessen Palette gerade gewählt wird; je Thread. */
    private static final ThreadLocal<Grundstueck> AKTUELL = new ThreadLocal<>();

    private record Grundstueck(String biom, int x0, int z0, int w, int h, String art) {
    }

    /**
     * Eine Familie: Wand- und Akzentwahl, feste Teile und die Dachstoffe. Die Wahl eines Hauses
     * nimmt je eine Wand, einen Akzent, ein Dach und ein Fenster aus den Listen.
     */
    private record Familie(String name, List<String> waende, List<String> akzente, String ecke, String sockel,
                           String boden, String decke, List<String> daecher, List<String> fenster, String tuer,
                           String innenwand, String gelaender, String hof, boolean flach) {
    }

    /**
     * Each family's lists must be non-empty, since pick takes a remainder by the list size.
     */
    private static final Familie BACKSTEIN = new Familie("backstein",
            List.of("minecraft:bricks", "minecraft:mud_bricks", "minecraft:terracotta"),
            List.of("minecraft:stone_bricks", "minecraft:smooth_stone", "minecraft:white_terracotta"),
            "minecraft:stone_bricks", "minecraft:cobblestone", "minecraft:spruce_planks", "minecraft:oak_planks",
            List.of("minecraft:dark_oak", "minecraft:spruce", "minecraft:deepslate_tile"),
            List.of("minecraft:glass_pane", "minecraft:gray_stained_glass_pane"), "minecraft:spruce_door",
            "minecraft:white_terracotta", "minecraft:spruce_fence", "minecraft:coarse_dirt", false);
    private static final Familie HOLZ = new Familie("holz",
            List.of("minecraft:spruce_planks", "minecraft:stripped_spruce_log", "minecraft:dark_oak_planks"),
            List.of("minecraft:spruce_log", "minecraft:stone_bricks", "minecraft:cobblestone"),
            "minecraft:spruce_log", "minecraft:cobblestone", "minecraft:spruce_planks", "minecraft:spruce_planks",
            List.of("minecraft:spruce", "minecraft:dark_oak", "minecraft:cobblestone"),
            List.of("minecraft:glass_pane", "minecraft:brown_stained_glass_pane"), "minecraft:spruce_door",
            "minecraft:birch_planks", "minecraft:spruce_fence", "minecraft:podzol", false);
    private static final Familie SANDSTEIN = new Familie("sandstein",
            List.of("minecraft:smooth_sandstone", "minecraft:sandstone", "minecraft:cut_sandstone"),
            List.of("minecraft:terracotta", "minecraft:orange_terracotta", "minecraft:cut_red_sandstone"),
            "minecraft:cut_sandstone", "minecraft:sandstone", "minecraft:smooth_sandstone", "minecraft:birch_planks",
            List.of("minecraft:smooth_sandstone", "minecraft:sandstone", "minecraft:red_sandstone"),
            List.of("minecraft:glass_pane", "minecraft:white_stained_glass_pane"), "minecraft:acacia_door",
            "minecraft:smooth_sandstone", "minecraft:acacia_fence", "minecraft:sand", true);
    private static final Familie STEIN = new Familie("stein",
            List.of("minecraft:stone_bricks", "minecraft:cobblestone", "minecraft:andesite"),
            List.of("minecraft:spruce_planks", "minecraft:polished_andesite", "minecraft:mossy_stone_bricks"),
            "minecraft:polished_andesite", "minecraft:cobblestone", "minecraft:spruce_planks", "minecraft:spruce_planks",
            List.of("minecraft:deepslate_tile", "minecraft:spruce", "minecraft:stone_brick"),
            List.of("minecraft:glass_pane", "minecraft:light_gray_stained_glass_pane"), "minecraft:spruce_door",
            "minecraft:white_terracotta", "minecraft:spruce_fence", "minecraft:gravel", false);
    private static final Familie BETON = new Familie("beton",
            List.of("minecraft:gray_concrete", "minecraft:light_gray_concrete", "minecraft:white_concrete"),
            List.of("minecraft:iron_block", "minecraft:polished_andesite", "minecraft:gray_terracotta"),
            "minecraft:polished_andesite", "minecraft:stone", "minecraft:polished_andesite", "minecraft:smooth_stone",
            List.of("minecraft:stone", "minecraft:andesite", "minecraft:polished_andesite"),
            List.of("minecraft:glass_pane", "minecraft:iron_bars"), "minecraft:iron_door",
            "minecraft:light_gray_concrete", "minecraft:iron_bars", "minecraft:gravel", true);
    private static final Familie RUINE = new Familie("ruine",
            List.of("minecraft:cracked_stone_bricks", "minecraft:gray_concrete", "minecraft:cobblestone"),
            List.of("minecraft:blackstone", "minecraft:gray_terracotta", "minecraft:mossy_cobblestone"),
            "minecraft:cracked_stone_bricks", "minecraft:cobblestone", "minecraft:spruce_planks", "minecraft:stone",
            List.of("minecraft:blackstone", "minecraft:cobblestone", "minecraft:deepslate_tile"),
            List.of("minecraft:glass_pane", "minecraft:iron_bars"), "minecraft:dark_oak_door",
            "minecraft:gray_terracotta", "minecraft:iron_bars", "minecraft:coarse_dirt", false);

    private Stadtpalette() {
    }

    /** Merkt sich das Grundstück, dessen Palette der Städtebauer gleich wählt. */
    public static void grundstueck(String biom, int x0, int z0, int w, int h, String art) {
        // A null type becomes an empty string so that familie can lowercase it without a null
        // check.
        AKTUELL.set(new Grundstueck(biom, x0, z0, w, h, art == null ? "" : art));
    }

    /** Das Grundstück ist gebaut. */
    public static void fertig() {
        AKTUELL.remove();
    }

    /**
     * Die Palette für ein Haus im Biom {@code biom} (Name der Biomrolle) mit dem Saatwert; null,
     * wenn abgeschaltet (dann bleibt die Wahl des Städtebauers).
     */
    public static Object[] waehle(String biom, long saat) {
        if (!AN) {
            return null;
        }
        // Without a recorded lot, g is null and the family depends on the seed alone.
        Grundstueck g = AKTUELL.get();
        Familie familie = familie(biom, g, saat);
        // One mixed value feeds all four picks; each pick reads it shifted by another 8 bits, so
        // the choices do not all follow the same low bits.
        long h = misch(saat ^ 0x5DEECE66DL);
        String wand = pick(familie.waende(), h);
        String akzent = pick(familie.akzente(), h >>> 8);
        String dach = pick(familie.daecher(), h >>> 16);
        String fenster = pick(familie.fenster(), h >>> 24);
        // A roof name without a block suffix is a wood or stone family: stairs and slab follow it.
        String dachtreppe = dach + (dach.endsWith("_stairs") ? "" : "_stairs");
        String dachplatte = dach + (dach.endsWith("_slab") ? "" : "_slab");
        // Example: roof "minecraft:spruce" gives "minecraft:spruce_stairs",
        // "minecraft:spruce_slab" and ridge "minecraft:spruce_planks"; "minecraft:stone" gives
        // stone stairs and slab and keeps "minecraft:stone" as ridge.
        String first = dachBlock(dach);
        // Example: floor "minecraft:spruce_planks" gives "minecraft:spruce_stairs"; a floor
        // without "_planks" such as "minecraft:polished_andesite" gives
        // "minecraft:polished_andesite_stairs".
        String innentreppe = familie.boden().replace("_planks", "") + "_stairs";
        // The accent falls back to the corner block when it equals the wall.
        if (akzent.equals(wand)) {
            akzent = familie.ecke();
        }
        // The order must match the indices in the class comment, since the entries are read by
        // position.
        return new Object[] {
            wand, akzent, familie.ecke(), familie.sockel(), familie.boden(), familie.decke(),
            dachtreppe, dachplatte, first, fenster, familie.tuer(), familie.innenwand(), innentreppe,
            familie.gelaender(), familie.hof(), familie.name(),
            familie.flach() || ((h >>> 40) & 7) == 0
        };
    }

    /**
     * Die Familie: Gewerbe baut aus Beton, sonst wählt das Viertel (Biom und Lage) aus den
     * Familien des Bioms. Ohne Grundstück entscheidet der Saatwert.
     */
    private static Familie familie(String biom, Grundstueck g, long saat) {
        // The commercial check runs before the biome, so a commercial lot in the desert still
        // builds in concrete.
        if (g != null && GEWERBE.matcher(g.art().toLowerCase(Locale.ROOT)).find()) {
            return BETON;
        }
        // Repeated families weight the choice: in the desert sandstone is picked for two of three
        // keys, and the default list gives brick two of four.
        List<Familie> wahl = switch (biom == null ? "" : biom.toUpperCase(Locale.ROOT)) {
            case "DESERT" -> List.of(SANDSTEIN, SANDSTEIN, BETON);
            case "SNOW" -> List.of(HOLZ, STEIN, STEIN);
            case "BURNT_FOREST", "BURNT" -> List.of(RUINE, BACKSTEIN, STEIN);
            case "RADIOACTIVE_WASTELAND", "WASTE", "WASTELAND" -> List.of(RUINE, BETON, RUINE);
            default -> List.of(BACKSTEIN, HOLZ, STEIN, BACKSTEIN);
        };
        // The key rests on the quarter holding the lot's centre, so lots with the same centre
        // quarter and biome share a family. Example: x0 100, w 20 gives centre 110 and quarter 1;
        // x0 -10, w 10 gives centre -5 and, by floorDiv, quarter -1.
        long schluessel = g == null ? saat
                : misch(Math.floorDiv(g.x0() + g.w() / 2, VIERTEL) * 0x9E3779B97F4A7C15L
                        ^ Math.floorDiv(g.z0() + g.h() / 2, VIERTEL) * 0xC2B2AE3D27D4EB4FL
                        ^ (g.biom() == null ? 0 : g.biom().hashCode()));
        // The unsigned remainder keeps the index between 0 and size − 1 even when the mixed key is
        // negative.
        return wahl.get((int) Long.remainderUnsigned(misch(schluessel), wahl.size()));
    }

    /** Der volle Block zu einem Dachstoff (für First und Giebel). */
    private static String dachBlock(String dach) {
        // Names already naming a full block, such as "minecraft:stone" or
        // "minecraft:smooth_sandstone", fall to the default and stay as they are.
        return switch (dach) {
            case "minecraft:dark_oak", "minecraft:spruce", "minecraft:oak", "minecraft:birch", "minecraft:acacia"
                    -> dach + "_planks";
            case "minecraft:deepslate_tile" -> "minecraft:deepslate_tiles";
            case "minecraft:stone_brick" -> "minecraft:stone_bricks";
            default -> dach;
        };
    }

    private static String pick(List<String> liste, long h) {
        // The unsigned remainder keeps a negative hash from giving a negative index.
        return liste.get((int) Long.remainderUnsigned(h, liste.size()));
    }

    private static long misch(long x) {
        // Xor-shifts and multiplications by odd constants spread every input bit over the result;
        // the same input always gives the same output, so a house's palette follows from its seed
        // and lot alone.
        x = (x ^ (x >>> 33)) * -49064778989728563L;
        x = (x ^ (x >>> 33)) * -4265267296055464877L;
        return x ^ (x >>> 33);
    }
}
