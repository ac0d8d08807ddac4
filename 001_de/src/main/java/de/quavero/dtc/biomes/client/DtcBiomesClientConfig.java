package de.quavero.dtc.biomes.client;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * Client-Konfiguration des Biome-Mods: Verfall-Waende und Bodenuebergaenge.
 *
 * <p>Aenderungen wirken nach einem Ressourcen-Reload (F3+T); JVM-Schalter haben Vorrang.</p>
 */
public final class DtcBiomesClientConfig {

    /**
     * Until Forge loads this spec, get() on its values throws IllegalStateException; the accessors
     * below catch it and answer true.
     */
    public static final ForgeConfigSpec SPEC;

    private static final ForgeConfigSpec.BooleanValue WANG_WALLS;
    private static final ForgeConfigSpec.BooleanValue CLASSIC_GROUND_TILES;

    static {
        ForgeConfigSpec.Builder cfg = new ForgeConfigSpec.Builder();
        // Section and key names are what appear in the config file; renaming them drops values
        // already saved there.
        cfg.push("verfall");
        WANG_WALLS = cfg.comment(
                "Corner-Wang wall tiles from the 'Verfallene Welt' resource pack: connected, non-repeating",
                "damage across block borders. Chosen once while a chunk section is built, no per-frame work.",
                "Takes effect after a resource reload (F3+T). JVM switch -Ddtc.biomes.wang=false overrides.")
                .define("wangWalls", true);
        cfg.pop();
        cfg.push("boden");
        CLASSIC_GROUND_TILES = cfg.comment(
                "Ground transitions: false = new overlay method (about 2,800 instead of 40,000 generated",
                "atlas images, faster texture loading, much smaller block atlas). true = the previous pre-baked",
                "four-corner tiles, for comparison. Takes effect after a resource reload (F3+T).",
                "JVM switch -Ddtc.biomes.classicGround=true overrides.")
                .define("klassischeBodenuebergaenge", false);
        cfg.pop();
        SPEC = cfg.build();
    }

    private DtcBiomesClientConfig() {
    }

    /**
     * True, wenn die angefragte Atlas-Familie ({@code classicAtlasContext}) der gewaehlten
     * Bodenuebergangs-Methode entspricht. Der JVM-Schalter {@code dtc.biomes.classicGround} hat
     * Vorrang; ist die Config noch nicht geladen, gilt {@code true}.
     */
    public static boolean stitchGroundFamily(boolean classicAtlasContext) {
        String override = System.getProperty("dtc.biomes.classicGround");
        if (override != null) {
            // Only "true" in any case selects the classic family; every other value selects the
            // overlay family.
            return classicAtlasContext == Boolean.parseBoolean(override);
        }
        try {
            return classicAtlasContext == CLASSIC_GROUND_TILES.get();
        } catch (IllegalStateException notLoadedYet) {
            // An unloaded config answers true for both families, so both get stitched.
            return true;
        }
    }

    /**
     * Ob die Eck-Wang-Waende aktiv sind. {@code -Ddtc.biomes.wang=false} schaltet sie ab; ist die
     * Config noch nicht geladen, gilt {@code true}.
     */
    public static boolean wangWalls() {
        // Only "false" in any case disables the walls; any other value falls through to the
        // config.
        if ("false".equalsIgnoreCase(System.getProperty("dtc.biomes.wang"))) {
            return false;
        }
        try {
            return WANG_WALLS.get();
        } catch (IllegalStateException notLoadedYet) {
            return true;
        }
    }
}
