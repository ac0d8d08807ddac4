/*
 * Chooses translation keys and display text for mission briefings and the tracker, falling back
 * step by step when a key is missing from the loaded language. Every existence check goes through
 * vorhanden, which reports false if no language is available. A combined briefing is passed around
 * as a pseudo-key with the #b7_auftrag| prefix, and text expands it into story text and objectives
 * joined by a blank line. When no name key exists, lesbar turns raw ids into readable names.
 */
package de.quavero.settlements.runtime.client;

import java.util.Locale;
import java.util.Set;

import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/** Presentation-only key routing for mission briefings and the active-mission tracker. */
final class MissionBriefingPresentation {
    static final Set<String> REVIEWED_POIS = Set.of(
            "cabin_01", "cabin_06", "coffee_shop_02", "diner1",
            "gas_station_01", "haus1", "haus2", "mediumhouse", "warehouse1");
    static final Set<String> REVIEWED_TYPES = Set.of(
            "FETCH_SUPPLIES", "FETCH_MEDICAL", "FETCH_TOOLS", "CLEAR", "CLEAR_AND_FETCH");

    /**
     * This prefix marks a synthetic key that is not a real translation key. Only text can turn it
     * into displayable components.
     */
    private static final String ZUSAMMEN = "#b7_auftrag|";
    private static final String BRIEFING = "gui.b7_settlements.trader.mission_briefing.";
    private static final String BESCHREIBUNG = "gui.b7_settlements.trader.mission_description.";
    private static final String ZIELE = "gui.b7_settlements.trader.mission_objectives.";
    private static final String NAME = "poi.b7_settlements.";
    private static final String GESCHICHTE = "poi_story.b7_settlements.";

    private MissionBriefingPresentation() {}

    /** Resolve order briefing in presentation priority. */
    static String descriptionKey(String poiId, String actionType) {
        String poi = nativePoiId(poiId);
        String action = actionType.toLowerCase(Locale.ROOT);
        // Lookup order: a briefing specific to both the POI and the action, then a combined POI
        // story plus objectives, then a generic description for the action alone. The namespace is
        // stripped from the POI id and the action is lower-cased.
        String specific = BRIEFING + poi + "." + action;
        if (vorhanden(specific)) {
            return specific;
        }
        // The combined form is chosen only when both the story key and the objectives key exist.
        // It encodes the two ids as prefix + poi + "|" + action.
        if (vorhanden(GESCHICHTE + poi) && vorhanden(ZIELE + action)) {
            return ZUSAMMEN + poi + "|" + action;
        }
        return BESCHREIBUNG + action;
    }

    /** Translation key of the POI name, or empty when none exists. */
    static String poiNameKey(String poiId) {
        String key = NAME + nativePoiId(poiId);
        return vorhanden(key) ? key : "";
    }

    /** Tracker copy changes with runtime phase instead of leaving mission-start text stranded. */
    static String trackerDescriptionKey(String objectiveKey, String objectiveSummary, String phase) {
        // Once the objective is done or a reward is waiting, the tracker shows the return
        // instructions regardless of the objective. The phase is compared in upper case, so a
        // lower-case phase matches too.
        return switch (phase.toUpperCase(Locale.ROOT)) {
            case "REWARD_AVAILABLE", "RETURN_TO_TRADER", "OBJECTIVE_COMPLETE" ->
                    "gui.b7_settlements.trader.mission_return_instructions";
            default -> {
                String objective = objectiveSummary.toLowerCase(Locale.ROOT);
                // The summary is lower-cased and looked up as an objectives key first, then used
                // as a description key even if that key is missing.
                yield vorhanden(ZIELE + objective) ? ZIELE + objective
                        : BESCHREIBUNG + objective;
            }
        };
    }

    static Component poiName(String poiId) {
        String key = poiNameKey(poiId);
        return key.isEmpty() ? Component.m_237113_(lesbar(nativePoiId(poiId))) : Component.m_237115_(key);
    }

    private static String nativePoiId(String poiId) {
        if (poiId == null) {
            return "";
        }
        int namespace = poiId.indexOf(':');
        // Everything after the first colon is kept, so "mod:haus1" becomes "haus1". A null id
        // becomes an empty string.
        return namespace >= 0 ? poiId.substring(namespace + 1) : poiId;
    }

    static MutableComponent text(String key) {
        if (key != null && key.startsWith(ZUSAMMEN)) {
            // split is limited to 2 parts, so any further pipes stay in the action part. A
            // prefixed key without a pipe falls through and is treated as a plain key.
            String[] parts = key.substring(ZUSAMMEN.length()).split("\\|", 2);
            if (parts.length == 2) {
                return Component.m_237115_(GESCHICHTE + parts[0])
                        .m_130946_("\n\n")
                        .m_7220_(Component.m_237115_(ZIELE + parts[1]));
            }
        }
        return Component.m_237115_(key);
    }

    static MutableComponent stufe(String label) {
        // A label such as "T3" becomes the short tier translation with "3" as its argument, but
        // only if that key exists. Anything else is shown literally, and null is shown as an empty
        // string.
        return label != null && label.length() >= 2 && label.charAt(0) == 'T'
                && vorhanden("gui.b7_settlements.trader.tier_short")
                ? Component.m_237110_("gui.b7_settlements.trader.tier_short",
                        label.substring(1))
                : Component.m_237113_(label == null ? "" : label);
    }

    static int kopfStufeX() {
        // The header x position depends on whether the short tier key exists, which matches which
        // form stufe produces.
        return vorhanden("gui.b7_settlements.trader.tier_short") ? 84 : 74;
    }

    /** Formats runtime/config ids only when no explicit display name exists. */
    static String lesbar(String eintrag) {
        String id = eintrag.startsWith("dtc_") ? eintrag.substring(4) : eintrag;
        // A leading dtc_ and one trailing _t plus digit are removed before words are capitalised.
        // For example, "dtc_gas_station_t2" becomes "gas_station" and then "Gas Station".
        id = id.replaceFirst("_t[0-9]$", "");
        StringBuilder builder = new StringBuilder(id.length());
        boolean grossSchreiben = true;
        for (int i = 0; i < id.length(); i++) {
            char c = id.charAt(i);
            if (c == '_' || c == '/') {
                builder.append(' ');
                grossSchreiben = true;
            } else {
                builder.append(grossSchreiben ? Character.toUpperCase(c) : c);
                grossSchreiben = false;
            }
        }
        return builder.toString();
    }

    private static boolean vorhanden(String key) {
        try {
            // Any runtime or linkage failure while querying the language counts as the key being
            // absent, so callers fall back rather than fail.
            return Language.m_128107_().m_6722_(key);
        } catch (RuntimeException | LinkageError falschUmgebung) {
            return false;
        }
    }

}
