/*
 * Tidies the furniture on a plot. tuerFrei clears furniture standing in front of or behind the
 * lower half of a door inside a reported house, and plot hands all other ordering to
 * B7SitzOrdnung. Both add their counts to the shared counter map. tuerFrei only replaces cells
 * holding own furniture that is not a full block and not marked.
 */
package de.calsator.stadtbild.haus;

import java.util.List;
import java.util.Map;

import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

/**
 * Die Möbelordnung im Haus: hält Türen frei und ordnet die Möbel nach den Regeln von
 * {@link B7SitzOrdnung} (Stühle zum Tisch, Schränke an die Wand, Sofas, Wandstücke).
 * Abschaltbar mit -Db7.moebelordnung=false.
 */
final class Ordnung {

    /**
     * Shares the switch with B7SitzOrdnung, so one property turns both off.
     */
    static final boolean AN = B7SitzOrdnung.AN;

    private Ordnung() {
    }

    /** Die volle Block-Id ("namespace:pfad"); "" für keinen Block. */
    static String name(BlockState zustand) {
        return zustand == null ? "" : BuiltInRegistries.f_256975_.m_7981_(zustand.m_60734_()).toString();
    }

    /**
     * Räumt vor und hinter jeder Tür der gemeldeten Häuser die Möbel weg, die den Durchgang
     * versperren: in Tür- und Kopfhöhe, nur eigene Möbel, keine markierten Zellen. Ohne gemeldete
     * Häuser gilt der ganze Plot als ein Haus.
     */
    static void tuerFrei(Puffer puffer, List<HausInfo> haeuser, Map<String, Integer> zaehler) {
        if (!AN) {
            return;
        }
        int breite = puffer.b7$A();
        int tiefe = puffer.b7$D();
        // Cleared cells are set to this state.
        BlockState luft = Blocks.f_50016_.m_49966_();
        int geraeumt = 0;
        // Stops one level below OBEN, so the head-height cell at y+1 stays within the buffer.
        for (int y = Puffer.UNTEN; y < Puffer.OBEN; y++) {
            for (int z = 0; z < tiefe; z++) {
                for (int x = 0; x < breite; x++) {
                    BlockState tuer = puffer.holen(x, y, z);
                    // Only lower halves are handled, so each door is cleared once, from its lower
                    // cell.
                    if (tuer == null || !(tuer.m_60734_() instanceof DoorBlock)
                            || tuer.m_61143_(DoorBlock.f_52730_) != DoubleBlockHalf.LOWER
                            || !imHaus(haeuser, x, z)) {
                        continue;
                    }
                    Direction blick = tuer.m_61143_(DoorBlock.f_52726_);
                    // In front of and behind the door, at foot and head height.
                    for (int vor = -1; vor <= 1; vor += 2) {
                        int nx = x + vor * blick.m_122429_();
                        int nz = z + vor * blick.m_122431_();
                        for (int dy = 0; dy < 2; dy++) {
                            BlockState davor = puffer.holen(nx, y + dy, nz);
                            // Full blocks and marked cells stay in place even when they count as
                            // furniture.
                            if (B7SitzOrdnung.moebel(davor) && !puffer.b7$voll(davor)
                                    && puffer.b7marke(nx, y + dy, nz) == 0) {
                                puffer.setzen(nx, y + dy, nz, luft);
                                geraeumt++;
                            }
                        }
                    }
                }
            }
        }
        if (geraeumt > 0) {
            zaehler.merge("tuer_frei", geraeumt, Integer::sum);
        }
    }

    private static boolean imHaus(List<HausInfo> haeuser, int x, int z) {
        // With no reported houses, every door on the plot is treated as inside a house.
        if (haeuser == null || haeuser.isEmpty()) {
            return true;
        }
        for (HausInfo haus : haeuser) {
            // One block of slack for doors set in the outer wall.
            if (x >= Math.min(haus.a0(), haus.a1()) - 1 && x <= Math.max(haus.a0(), haus.a1()) + 1
                    && z >= Math.min(haus.d0(), haus.d1()) - 1 && z <= Math.max(haus.d0(), haus.d1()) + 1) {
                return true;
            }
        }
        return false;
    }

    /** Ordnet die Möbel des Plots (Stühle, Schränke, Sofas, Wandstücke). */
    static void plot(Puffer puffer, Map<String, Integer> zaehler) {
        // Delegation only; the ordering rules live in B7SitzOrdnung.plot.
        B7SitzOrdnung.plot(puffer, zaehler);
    }
}
