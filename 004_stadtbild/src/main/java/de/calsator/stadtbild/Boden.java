package de.calsator.stadtbild;

import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.atomic.LongAdder;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Bodenabschluss (Schalter {@code b7.stadtbild.boden}, nur worldgen-seitig).
 *
 * <p>Unter der Kellerdachhöhe (Ocean Floor, worldgen) werden bis zu {@link #TIEFE} Blöcke, die
 * nicht tragen (Wasser, Lava, Hohlraum), mit einem Abschlussmaterial aufgefüllt.</p>
 */
public final class Boden {

    private Boden() {
        // Util
    }

    /**
     * @return ob der Bodenabschluss effektiv an ist (Schalter UND Weltmarke)
     */
    public static boolean an() {
        return SCHALTER && Welt.AN;
    }

    /** Schalter {@code b7.stadtbild.boden}. */
    private static final boolean SCHALTER =
            !"false".equalsIgnoreCase(System.getProperty("b7.stadtbild.boden"));

    /** Marke für Spalten ohne gemerkte Kellerdachhöhe. */
    public static final int KEIN = Integer.MIN_VALUE;

    /** Auffüllen bis zu so vielen Blöcken unter dem Kellerdach. */
    public static final int TIEFE = 8;

    public static final LongAdder CHUNKS = new LongAdder();

    public static final LongAdder SPALTEN = new LongAdder();

    public static final LongAdder GEDICHTET_WASSER = new LongAdder();

    public static final LongAdder GEDICHTET_LUFT = new LongAdder();

    /**
     * Liefert das Spaltenfeld des Chunks (256 Kellerdachhöhen, {@code z<<4|x}).
     *
     * @param anlegen ob das Feld bei Bedarf angelegt werden darf
     * @return das Feld oder {@code null}
     */
    public static int[] marke(ChunkAccess access, boolean anlegen) {
        // Chunks that do not carry the mark give null even when anlegen is set, so callers must
        // handle null.
        if (!(access instanceof Marke chunk)) {
            return null;
        }
        int[] boden = chunk.b7stadtbild$boden();
        if (boden == null && anlegen) {
            // One entry per column of the 16x16 chunk, indexed z<<4|x; for example x=3, z=2 gives
            // 35.
            boden = new int[256];
            // Filling with KEIN lets an unset column be told apart from any real height, including
            // 0 or negative heights.
            Arrays.fill(boden, Boden.KEIN);
            chunk.b7stadtbild$setzeBoden(boden);
        }
        return boden;
    }

    /**
     * Schließt eine Spalte ab: Kellerdachhöhe merken und darunter bis zu {@link #TIEFE} Blöcke, die
     * nicht tragen, mit dem Abschlussmaterial auffüllen. Tragende Blöcke bleiben unberührt.
     *
     * @param zaehl Zählfeld [abgeschlossene Spalten, Wasser/Lava ersetzt, Hohlraum ersetzt]
     */
    public static void abschliessen(ChunkAccess access, int[] boden, int x, int z,
                                    BlockState abschluss, BlockPos.MutableBlockPos pos,
                                    int schnittMin, int[] zaehl) {
        int keller = access.getHeight(Heightmap.Types.OCEAN_FLOOR_WG, x, z);
        // Such a column keeps KEIN in the field.
        if (keller < schnittMin) {
            return; // Kellerdach unterhalb der Untergrenze: nichts abzuschließen
        }
        // The height is recorded even when nothing below it gets filled.
        boden[z << 4 | x] = keller;
        int weltX = access.getPos().getMinBlockX() + x;
        int weltZ = access.getPos().getMinBlockZ() + z;
        // Fills from keller-1 down to z0 inclusive, and z0 is a y bound: with keller=64 and a low
        // schnittMin this covers y 63..56, at most TIEFE blocks.
        for (int y = keller - 1, z0 = Math.max(schnittMin, keller - Boden.TIEFE); y >= z0; y--) {
            BlockState vorhanden = access.getBlockState(pos.set(weltX, y, weltZ));
            // Uses the same predicate as the OCEAN_FLOOR_WG heightmap, so a block counts as
            // bearing exactly when the heightmap treats it as solid.
            if (Heightmap.Types.OCEAN_FLOOR_WG.isOpaque().test(vorhanden)) {
                continue; // tragender Block bleibt
            }
            if (!vorhanden.getFluidState().isEmpty()) {
                zaehl[1]++;
            } else {
                zaehl[2]++; // Hohlraum
            }
            // Writes straight into the section with local y (y & 0xF) and without section locking,
            // and does not update heightmaps.
            access.getSection(access.getSectionIndex(y))
                    .setBlockState(x, y & 0xF, z, abschluss, false);
        }
        zaehl[0]++;
    }

    /**
     * Trägt einen abgeschlossenen Chunk in die Sitzungszählung ein.
     *
     * @param zaehl Zählfeld von {@link #abschliessen}
     */
    public static void zaehlen(int[] zaehl) {
        // Chunks in which no column was closed off do not count as reshaped.
        if (zaehl[0] == 0) {
            return;
        }
        CHUNKS.increment();
        SPALTEN.add(zaehl[0]);
        GEDICHTET_WASSER.add(zaehl[1]);
        GEDICHTET_LUFT.add(zaehl[2]);
    }

    /**
     * @return Sitzungsbericht
     */
    public static String bericht() {
        return String.format(Locale.ROOT,
                "umgeformte Chunks %d, Spalten %d, abgedichtet: Wasser/Lava %d, Hohlraum %d",
                CHUNKS.sum(), SPALTEN.sum(), GEDICHTET_WASSER.sum(), GEDICHTET_LUFT.sum());
    }
}
