package de.calsator.stadtbild;

import de.quavero.dtc.biomes.worldgen.DtcV4RoadCorridorContract;

import java.util.List;
import java.util.OptionalInt;

/**
 * Böschungsanbindung des Geländes an den Straßenkörper (Schalter
 * {@code b7.stadtbild.boeschung}, nur worldgen-seitig).
 *
 * <p>Liest den Korridor aus {@code DtcV4RoadCorridorContract}: Art {@code EARTHWORK},
 * Einflussband, Halbbreite und Blenddistanz.</p>
 */
public final class Boeschung {

    private Boeschung() {
        // Util
    }

    /**
     * @return ob die Böschungsanbindung effektiv an ist (Schalter UND Weltmarke)
     */
    public static boolean an() {
        return SCHALTER && Welt.AN;
    }

    /** Schalter {@code b7.stadtbild.boeschung}. */
    private static final boolean SCHALTER =
            !"false".equalsIgnoreCase(System.getProperty("b7.stadtbild.boeschung"));

    /**
     * Liefert die Zielhöhe der Böschung für eine Spalte.
     *
     * <p>Innerhalb der halben Korridorbreite liegt die Bettung einen Block unter der Fahrbahn.
     * Weiter außen darf das Gelände höchstens um den Randabstand über und um das 0,6-Fache des
     * Randabstands unter der Fahrbahn liegen; innerhalb der Blenddistanz wachsen diese Grenzen
     * zum ursprünglichen Gelände hin.</p>
     *
     * @param stuecke  Korridorstücke
     * @param gelaende ursprüngliche Geländehöhe
     * @return Zielhöhe oder leer (kein Umbau)
     */
    public static OptionalInt ziel(List<DtcV4RoadCorridorContract.Piece> stuecke, int x, int z, int gelaende) {
        DtcV4RoadCorridorContract.Nearest nahe = DtcV4RoadCorridorContract.nearest(stuecke, x, z);
        if (nahe == null) {
            return OptionalInt.empty();
        }
        DtcV4RoadCorridorContract.Piece stueck = nahe.piece();
        // Distance is checked before kind, so a nearest piece of any kind outside its band also
        // yields empty.
        if (nahe.distance() > stueck.influenceBlocks()) {
            return OptionalInt.empty(); // außerhalb des Einflussbandes: Gelände bleibt unberührt
        }
        if (stueck.kind() != DtcV4RoadCorridorContract.Kind.EARTHWORK) {
            return OptionalInt.empty(); // nur Erdbau-Stücke werden angeglichen
        }
        int boden = nahe.roadY();
        if (nahe.distance() <= stueck.halfWidthBlocks()) {
            return OptionalInt.of(boden - 1); // innerhalb der Halbbreite: bündig unter der Fahrbahn
        }
        // Example: distance 10 and half width 4 give rand 6, so the ground may sit at most 6 above
        // and 3.6 below the road.
        double rand = nahe.distance() - stueck.halfWidthBlocks();
        double diff = gelaende - boden;
        double grauAb = 1.0 * rand;
        double gruenAuf = 0.6 * rand;
        int halb = stueck.blendBlocks();
        if (halb > 0) {
            // With blendBlocks 8, blend is 0 up to rand 4, 0.5 at rand 6 and 1 from rand 8, so at
            // the band end the limits reach the full terrain difference.
            double blend = Rand.glatt((rand / halb - 0.5) / 0.5);
            if (blend > 0) {
                double kappe = Math.abs(diff) * blend; // zum Bandende hin nähern sich die Grenzen dem Gelände
                if (kappe > grauAb) {
                    grauAb = kappe;
                }
                if (kappe > gruenAuf) {
                    gruenAuf = kappe;
                }
            }
        }
        // Bettung: nie tiefer als gruenAuf unter, nie höher als grauAb über der Fahrbahn;
        // gerundet wird zur Fahrbahn hin.
        double grund = Math.max(-gruenAuf, Math.min(grauAb, diff));
        // Example: road at 60 and grund -3.6 give ceil(56.4) = 57, which is one block closer to
        // the road than floor would give.
        int ziel = grund >= 0 ? (int) Math.floor(boden + grund) : (int) Math.ceil(boden + grund);
        // An empty result means the ground is already at the target height and the column needs no
        // rebuild.
        return ziel == gelaende ? OptionalInt.empty() : OptionalInt.of(ziel); // kein Umbau nötig
    }
}
