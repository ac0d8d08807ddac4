/*
 * Moves loose seats next to tables that have none, layer by layer in a Puffer. For each table
 * cell, plot asks hatSitz whether a seat already touches it and freieSeite for a free side with
 * headroom and support. It then asks losenSitz for the nearest seat in range that is not fixed,
 * not marked and not beside a table. The seat is cleared from its old cell and set on the free
 * side, turned to face the table, and the number of moved seats is added to the counter under
 * "sitzgruppe".
 */
package de.calsator.stadtbild.haus;

import java.util.Map;
import java.util.regex.Pattern;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Sitzgruppen: ein Tisch, an dem niemand sitzen kann, holt sich einen freistehenden Sitz aus
 * bis zu drei Blöcken Entfernung auf derselben Ebene an eine freie Seite, zum Tisch gedreht.
 * Abschaltbar mit -Db7.sitzgruppe=false.
 */
final class Sitzgruppe {

    /**
     * Read once when the class loads: only the exact value "false" turns the pass off, and a
     * missing or any other value leaves it on.
     */
    static final boolean AN = !"false".equals(System.getProperty("b7.sitzgruppe"));

    /**
     * The search is a square of ±3 in x and z, so a candidate seat lies between 2 and 6 blocks
     * away by x plus z distance.
     */
    private static final int WEITE = 3;
    private static final Direction[] SEITEN = {Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST};
    /** Sitzreihen und Bänke bleiben, wo sie sind. */
    private static final Pattern FEST = Pattern.compile("(public_seats|waiting_seats|airport_seats|bench|sofa|couch)");

    private Sitzgruppe() {
    }

    /**
     * Because a seat moved earlier in the scan already stands beside its table, later tables see
     * it through hatSitz and amTisch, and it is never taken again. The counter key is only written
     * when at least one seat moved.
     */
    static void plot(Puffer puffer, Map<String, Integer> zaehler) {
        if (!AN) {
            return;
        }
        BlockState luft = Blocks.f_50016_.m_49966_();
        int gruppen = 0;
        for (int y = Puffer.UNTEN; y < Puffer.OBEN; y++) {
            for (int z = 0; z < puffer.b7$D(); z++) {
                for (int x = 0; x < puffer.b7$A(); x++) {
                    BlockState tisch = puffer.holen(x, y, z);
                    if (tisch == null || !B7SitzOrdnung.istTisch(B7SitzOrdnung.id(tisch)) || hatSitz(puffer, x, y, z)) {
                        continue;
                    }
                    Direction platz = freieSeite(puffer, x, y, z);
                    if (platz == null) {
                        continue;
                    }
                    int[] sitz = losenSitz(puffer, x, y, z);
                    if (sitz == null) {
                        continue;
                    }
                    // The seat's state is read before its cell is cleared, since clearing first
                    // would lose it; the target cell is air by freieSeite, so it never equals the
                    // seat's cell.
                    BlockState zustand = puffer.holen(sitz[0], y, sitz[1]);
                    int px = x + platz.m_122429_();
                    int pz = z + platz.m_122431_();
                    puffer.setzen(sitz[0], y, sitz[1], luft);
                    // The seat looks from its new place back to the table.
                    puffer.setzen(px, y, pz, B7SitzOrdnung.mitFront(zustand, platz.m_122424_()));
                    gruppen++;
                }
            }
        }
        if (gruppen > 0) {
            zaehler.merge("sitzgruppe", gruppen, Integer::sum);
        }
    }

    /**
     * A null cell, as holen may return, counts as no seat.
     */
    private static boolean istSitz(BlockState zustand) {
        return zustand != null && B7SitzOrdnung.istSitz(B7SitzOrdnung.id(zustand));
    }

    /**
     * Only the four straight neighbours on the same layer count, so a seat standing diagonally to
     * the table still lets the table take a new one.
     */
    private static boolean hatSitz(Puffer puffer, int x, int y, int z) {
        for (Direction seite : SEITEN) {
            if (istSitz(puffer.holen(x + seite.m_122429_(), y, z + seite.m_122431_()))) {
                return true;
            }
        }
        return false;
    }

    /** Eine Seite des Tisches mit freier Zelle, Kopffreiheit und tragendem Boden. */
    private static Direction freieSeite(Puffer puffer, int x, int y, int z) {
        for (Direction seite : SEITEN) {
            int px = x + seite.m_122429_();
            int pz = z + seite.m_122431_();
            // A side is skipped when its cell lies outside the buffer, carries a mark or is
            // reserved.
            if (!puffer.b7drin(px, y, pz) || puffer.b7marke(px, y, pz) != 0
                    || puffer.b7$reserviert().get(puffer.b7idx(px, y, pz))) {
                continue;
            }
            BlockState unten = puffer.holen(px, y - 1, pz);
            // The side needs air for the seat and for the block above it, and a full block below;
            // on the lowest layer the support is not checked. The first match in north, east,
            // south, west order wins.
            if (B7SitzOrdnung.luft(puffer.holen(px, y, pz)) && B7SitzOrdnung.luft(puffer.holen(px, y + 1, pz))
                    && (y == Puffer.UNTEN || unten != null && puffer.b7$voll(unten))) {
                return seite;
            }
        }
        return null;
    }

    /** Der nächste Sitz in Reichweite, der an keinem Tisch steht und nicht fest eingebaut ist. */
    private static int[] losenSitz(Puffer puffer, int x, int y, int z) {
        int[] best = null;
        int bestAbstand = Integer.MAX_VALUE;
        for (int dz = -WEITE; dz <= WEITE; dz++) {
            for (int dx = -WEITE; dx <= WEITE; dx++) {
                int sx = x + dx;
                int sz = z + dz;
                int abstand = Math.abs(dx) + Math.abs(dz);
                // Distance below 2 skips the table and its four neighbours; distance not smaller
                // than the best skips ties and farther cells before any lookup. Example: a seat at
                // dx 2, dz 1 (distance 3) is replaced by a later one at dx 0, dz 2 (distance 2),
                // while a second seat at distance 2 keeps the first.
                if (abstand < 2 || abstand >= bestAbstand) {
                    continue;
                }
                BlockState zustand = puffer.holen(sx, y, sz);
                // Fixed rows and benches are recognised by their short id, and seats already
                // beside a table stay so that no table loses its seat.
                if (!istSitz(zustand) || FEST.matcher(B7SitzOrdnung.kurz(B7SitzOrdnung.id(zustand))).find()
                        || puffer.b7marke(sx, y, sz) != 0 || amTisch(puffer, sx, y, sz)) {
                    continue;
                }
                best = new int[] {sx, sz};
                bestAbstand = abstand;
            }
        }
        return best;
    }

    private static boolean amTisch(Puffer puffer, int x, int y, int z) {
        for (Direction seite : SEITEN) {
            BlockState n = puffer.holen(x + seite.m_122429_(), y, z + seite.m_122431_());
            if (n != null && B7SitzOrdnung.istTisch(B7SitzOrdnung.id(n))) {
                return true;
            }
        }
        return false;
    }
}
