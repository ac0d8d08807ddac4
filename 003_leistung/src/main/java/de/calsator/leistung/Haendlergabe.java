/*
 * Marks item stacks as gifts by writing their level as an int under MARKE in the stack's tag.
 * stufe1 marks and logs, still marks without logging, and both go through markiere.
 */
package de.calsator.leistung;

import net.minecraft.world.item.ItemStack;

/**
 * Gaben, die ohne Kauf in ein Inventar kommen (das Geschenk des Haendlers, die vom Helm genommene
 * Kopflampe): sie tragen die Marke {@code b7_gabe} mit ihrer Stufe. Stufe 1 ist das erste
 * Haendlergeschenk; {@link #still} markiert eine stille Gabe (Stufe 0) ohne Meldung.
 */
public final class Haendlergabe {

    private Haendlergabe() {
    }

    static final String MARKE = "b7_gabe";

    /** Markiert das Geschenk als Gabe der Stufe 1 und liefert denselben Stapel. */
    public static ItemStack stufe1(ItemStack gabe) {
        // The same stack is changed and returned, so the caller's reference carries the mark. The
        // log line is written even when markiere skipped the stack.
        markiere(gabe, 1);
        B7Leistung.LOGGER.info("B7LEISTUNG Haendlergabe: Stufe 1 ({})", gabe);
        return gabe;
    }

    /** Markiert einen Stapel als stille Gabe (Stufe 0), ohne Meldung. */
    public static void still(ItemStack gabe) {
        markiere(gabe, 0);
    }

    private static void markiere(ItemStack gabe, int stufe) {
        // A null stack, or one rejected by the guard, is left without a mark.
        if (gabe == null || gabe.m_41619_()) return;
        gabe.m_41784_().m_128405_(MARKE, stufe);
    }
}
