/*
 * For a plot whose kind matches a food-place pattern, turns every unmarked seat with a counter
 * beside it toward that counter. The number of turned seats is added under "imbiss_hocker".
 * Counters are blocks that B7SitzOrdnung classes as a kitchen line; a seat's facing is read with
 * front and changed with mitFront.
 */
package de.calsator.stadtbild.haus;

import java.util.Map;
import java.util.regex.Pattern;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Imbisse: in Läden, deren Art nach Essen klingt, drehen sich Hocker und Stühle, die an einer
 * Theke stehen, zur Theke. Abschaltbar mit -Db7.imbiss=false.
 */
final class Imbiss {

    static final boolean AN = !"false".equals(System.getProperty("b7.imbiss"));

    /** Arten von Grundstücken, die ein Imbiss sein können. */
    private static final Pattern ART = Pattern.compile(
            "(imbiss|kiosk|snack|doener|pommes|burger|pizza|grill|cafe|bistro|diner|food|bar$|kneipe|restaurant)");

    private static final Direction[] SEITEN = {Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST};

    private Imbiss() {
    }

    static void plot(Puffer puffer, Map<String, Integer> zaehler) {
        // The pattern is searched anywhere in the kind, so "snackbar" matches through "snack",
        // while "bar" alone counts only at the end of the kind.
        if (!AN || !ART.matcher(puffer.b7$art()).find()) {
            return;
        }
        int gedreht = 0;
        for (int y = Puffer.UNTEN; y <= Puffer.OBEN; y++) {
            for (int z = 0; z < puffer.b7$D(); z++) {
                for (int x = 0; x < puffer.b7$A(); x++) {
                    BlockState sitz = puffer.holen(x, y, z);
                    // Marked cells and cells that are not seats are left untouched.
                    if (sitz == null || !B7SitzOrdnung.istSitz(B7SitzOrdnung.id(sitz))
                            || puffer.b7marke(x, y, z) != 0) {
                        continue;
                    }
                    Direction theke = theke(puffer, x, y, z);
                    // A seat already facing its counter stays as it is.
                    if (theke == null || theke == B7SitzOrdnung.front(sitz)) {
                        continue;
                    }
                    BlockState neu = B7SitzOrdnung.mitFront(sitz, theke);
                    // A seat is counted only when mitFront returns a different state, so one whose
                    // facing cannot change is not counted.
                    if (neu != sitz) {
                        puffer.setzen(x, y, z, neu);
                        gedreht++;
                    }
                }
            }
        }
        if (gedreht > 0) {
            zaehler.merge("imbiss_hocker", gedreht, Integer::sum);
        }
    }

    /** Die erste Seite (N, O, S, W), an der eine Theke steht; null ohne Theke. */
    private static Direction theke(Puffer puffer, int x, int y, int z) {
        // Sides are tried in N, E, S, W order, so a seat between two counters turns to the first
        // one in that order.
        for (Direction seite : SEITEN) {
            BlockState nachbar = puffer.holen(x + seite.m_122429_(), y, z + seite.m_122431_());
            if (nachbar != null && B7SitzOrdnung.istZeile(B7SitzOrdnung.id(nachbar))) {
                return seite;
            }
        }
        return null;
    }
}
