/*
 * Filters and de-duplicates pause-menu button lists. fremd decides for each object whether it
 * comes from Essential, ohne builds a filtered copy from it, and einmal removes repeats in place.
 * The static gemeldet flag makes the duplicate notice appear only once per JVM.
 */
package de.calsator.leistung;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.components.AbstractWidget;

/**
 * Knoepfe des Essential-Mods im Pause-Menue von b7_survival: erkennen, herausnehmen und den Rest
 * nur einmal fuehren.
 */
public final class EssentialKnoepfe {

    private EssentialKnoepfe() {
    }

    /**
     * Plain static flag, neither volatile nor locked; it is set the first time duplicates are
     * merged and never cleared.
     */
    private static boolean gemeldet;

    /** Stammt der Knopf von Essential (Klasse aus dessen Paket oder Beschriftung mit dessen Namen)? */
    public static boolean fremd(Object knopf) {
        if (knopf == null) return false;
        // The class-name prefix is checked first, so a widget from that package counts as foreign
        // whatever its label says.
        if (knopf.getClass().getName().startsWith("gg.essential.")) return true;
        if (knopf instanceof AbstractWidget widget && widget.m_6035_() != null) {
            // Lower-casing with the root locale makes the match ignore case, so a label such as
            // "Essential Menu" matches.
            String text = widget.m_6035_().getString().toLowerCase(Locale.ROOT);
            return text.contains("essential");
        }
        return false;
    }

    /** Fuehrt jeden Knopf nur einmal; die Reihenfolge bleibt. */
    public static void einmal(List<Object> knoepfe) {
        // A LinkedHashSet keeps the first of each equal element in order; if the size is unchanged
        // there were no duplicates and the list stays untouched.
        LinkedHashSet<Object> einzeln = new LinkedHashSet<>(knoepfe);
        if (einzeln.size() == knoepfe.size()) return;
        knoepfe.clear();
        knoepfe.addAll(einzeln);
        if (!gemeldet) {
            gemeldet = true;
            B7Leistung.LOGGER.info("B7LEISTUNG Pause-Menue: doppelte Knoepfe zusammengefasst");
        }
    }

    /** Eine Kopie der Liste ohne die Essential-Knoepfe. */
    public static List<?> ohne(List<?> knoepfe) {
        // Null in gives null out, not an empty list.
        if (knoepfe == null) return null;
        List<Object> rest = new ArrayList<>(knoepfe.size());
        for (Object knopf : knoepfe) {
            if (!fremd(knopf)) rest.add(knopf);
        }
        return rest;
    }
}
