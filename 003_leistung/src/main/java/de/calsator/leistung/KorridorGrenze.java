package de.calsator.leistung;

/**
 * Wie viele Gehaeuse der Korridor-Cache je Thread behalten darf, ehe er geleert wird.
 *
 * Mit {@code -Db7.leistung.kaesten=} einstellbar, mindestens 4096.
 */
public final class KorridorGrenze {

    private KorridorGrenze() {}

    /**
     * Smaller or negative settings are raised to 4096; without the property the limit is 1 << 20,
     * 1048576 boxes.
     */
    private static final int GRENZE = Math.max(4096, Integer.getInteger("b7.leistung.kaesten", 1 << 20));

    public static int grenze() {
        return GRENZE;
    }
}
