/*
 * At startup, when the JVM runs G1, sets the heap free-ratio bounds and the periodic collection
 * interval through the HotSpot diagnostic MXBean. Options that are no longer at their default,
 * such as command-line flags, are kept. Values come from system properties and are clamped first,
 * and each outcome, including failure, is logged rather than thrown.
 */
package de.calsator.leistung;

import com.sun.management.HotSpotDiagnosticMXBean;
import com.sun.management.VMOption;

import java.lang.management.ManagementFactory;

/**
 * Begrenzt unter G1 den frei gehaltenen Speicher und schaltet das
 * periodische Aufraeumen im Leerlauf ein, ueber die HotSpot-Diagnose-Schnittstelle.
 */
final class Speicher {

    private Speicher() {}

    static final boolean AN = !"false".equals(System.getProperty("b7.leistung.speicherdeckel"));

    static void start() {
        if (!AN) return;
        try {
            HotSpotDiagnosticMXBean dienst = ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean.class);
            if (dienst == null) return;
            if (!"true".equals(dienst.getVMOption("UseG1GC").getValue())) {
                B7Leistung.LOGGER.info("B7LEISTUNG Speicherdeckel: nicht aktiv (anderer Speicher-Sammler als G1)");
                return;
            }
            // min is kept in 5..40 and max at least min + 5 and at most 70 unless min forces
            // higher, so min = 40 gives max 45; the defaults are 15 and 35.
            int min = Math.max(5, Math.min(40, Integer.getInteger("b7.leistung.speicherdeckel.min", 15)));
            int max = Math.max(min + 5, Math.min(70, Integer.getInteger("b7.leistung.speicherdeckel.max", 35)));
            // Interval in milliseconds, at least 5000, and logged in seconds, so the default 15000
            // shows as 15.
            int takt = Math.max(5000, Integer.getInteger("b7.leistung.speicherdeckel.takt", 15000));
            String s1 = setze(dienst, "MinHeapFreeRatio", min);
            String s2 = setze(dienst, "MaxHeapFreeRatio", max);
            String s3 = setze(dienst, "G1PeriodicGCInterval", takt);
            B7Leistung.LOGGER.info("B7LEISTUNG Speicherdeckel: frei gehaltener Speicher {} bis {} % ({}, {}), Aufraeumen im Leerlauf alle {} s ({})",
                    min, max, s1, s2, takt / 1000, s3);
        } catch (Throwable t) {
            B7Leistung.LOGGER.info("B7LEISTUNG Speicherdeckel: nicht verfuegbar ({})", t.toString());
        }
    }

    /**
     * Setzt eine VM-Option nur, wenn sie noch auf ihrem Standardwert steht;
     * liefert eine kurze Beschreibung des Ergebnisses.
     */
    private static String setze(HotSpotDiagnosticMXBean d, String name, int wert) {
        try {
            VMOption o = d.getVMOption(name);
            // A non-default origin means the value was chosen explicitly and is left unchanged.
            if (o.getOrigin() != VMOption.Origin.DEFAULT) {
                return "vom Spieler gesetzt: " + o.getValue();
            }
            d.setVMOption(name, String.valueOf(wert));
            return "gesetzt";
        } catch (Throwable t) {
            return "nicht aenderbar";
        }
    }
}
