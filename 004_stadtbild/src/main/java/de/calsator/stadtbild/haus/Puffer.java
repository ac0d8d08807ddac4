/*
 * Accessors for a plot's build state, plus default helpers that map plot cells to flat array
 * positions. holen, setzen and b7marke all check b7drin and then the array length, so out-of-range
 * reads give null or 0 and out-of-range writes are dropped instead of throwing. Cells, marks and
 * reservations share the index from b7idx, so all three must be laid out with the same A and D.
 */
package de.calsator.stadtbild.haus;

import java.util.BitSet;
import java.util.List;

import net.minecraft.world.level.block.state.BlockState;

/**
 * Der Bauzustand eines Grundstücks beim Städtebauer ({@code V6Bauten}), wie ihn die
 * Hausprüfung liest und ändert. Plotkoordinaten: x (a) quer von 0 bis A−1, z (d) in die Tiefe
 * von 0 bis D−1, y von {@link #UNTEN} (Keller) bis {@link #OBEN}; Ebene 0 ist das Erdgeschoss.
 *
 * <p>Zellen, Marken und Reservierungen liegen je Ebene hintereinander:
 * Index = ((y − UNTEN) · D + z) · A + x (siehe {@link #b7idx}). Eine leere Zelle ist null.</p>
 */
public interface Puffer {

    /** Unterste Ebene (Keller). */
    int UNTEN = -6;
    /** Oberste Ebene. */
    int OBEN = 29;

    BlockState[] b7$zellen();

    BlockState[] b7$boden();

    byte[] b7$marken();

    BitSet b7$reserviert();

    int b7$A();

    int b7$D();

    String b7$art();

    int b7$x0();

    int b7$z0();

    int b7$w();

    int b7$h();

    char b7$seite();

    long b7$saat();

    String b7$biom();

    BlockState b7$block(String block, String... eigenschaften);

    String b7$id(BlockState zustand);

    boolean b7$voll(BlockState zustand);

    BlockState b7$schutt(int hoehe);

    boolean b7$frei(int a, int d, int y);

    boolean b7$benutzt(int la, int ld);

    String b7$richtung(int r);

    long b7$bauNanos();

    boolean b7$aussenBelegt(int a, int d, int y);

    /** Die Einträge außerhalb des Plots als {a, d, y, Zustand}. */
    List<Object[]> b7$aussenListe();

    void b7$aussen(int a, int d, int y, BlockState zustand);

    /** Liegt die Zelle im Puffer? */
    default boolean b7drin(int x, int y, int z) {
        // y runs inclusive from UNTEN to OBEN, which is 36 levels.
        return x >= 0 && z >= 0 && x < b7$A() && z < b7$D() && y >= UNTEN && y <= OBEN;
    }

    /** Index der Zelle in Zellen, Marken und Reservierungen. */
    default int b7idx(int x, int y, int z) {
        // Example with A=4 and D=3: cell x=1, y=-5, z=2 gives ((-5+6)·3+2)·4+1 = 21. The formula
        // assumes the cell lies inside the buffer, which callers check first with b7drin.
        return ((y - UNTEN) * b7$D() + z) * b7$A() + x;
    }

    /** Der Block der Zelle; null außerhalb des Puffers oder wenn nichts gesetzt ist. */
    default BlockState holen(int x, int y, int z) {
        if (!b7drin(x, y, z)) {
            return null;
        }
        BlockState[] zellen = b7$zellen();
        int i = b7idx(x, y, z);
        // If the array is shorter than 36·D·A, the cells past its end read as empty.
        return i < zellen.length ? zellen[i] : null;
    }

    /** Setzt den Block der Zelle; außerhalb des Puffers geschieht nichts. */
    default void setzen(int x, int y, int z, BlockState zustand) {
        if (!b7drin(x, y, z)) {
            return;
        }
        BlockState[] zellen = b7$zellen();
        int i = b7idx(x, y, z);
        // Writes past the array end are dropped, just like writes outside the plot.
        if (i < zellen.length) {
            zellen[i] = zustand;
        }
    }

    /** Die Marke der Zelle (Weg, Tür, ...); 0 ohne Marke und außerhalb des Puffers. */
    default byte b7marke(int x, int y, int z) {
        if (!b7drin(x, y, z)) {
            return 0;
        }
        byte[] marken = b7$marken();
        int i = b7idx(x, y, z);
        return i < marken.length ? marken[i] : 0;
    }
}
