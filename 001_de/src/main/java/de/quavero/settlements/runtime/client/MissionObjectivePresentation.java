/*
 * Maps a mission action type, and for one type the stage, to the icon shown beside the objective.
 */
package de.quavero.settlements.runtime.client;

/** Presentation-only mapping from mission action types to icons. */
final class MissionObjectivePresentation {
    private MissionObjectivePresentation() {}

    static DtcPixelIcons.Icon icon(String actionType, int stageIndex) {
        // The first stage of CLEAR_AND_FETCH shows the search icon, and later stages fall through
        // to the switch, where that type gets the generic objective icon. A null action type
        // throws here.
        return actionType.equals("CLEAR_AND_FETCH") && stageIndex == 0
                ? DtcPixelIcons.Icon.SEARCH
                : switch (actionType) {
                    case "FETCH_SUPPLIES", "BURIED_SUPPLIES" -> DtcPixelIcons.Icon.SEARCH;
                    case "FETCH_MEDICAL" -> DtcPixelIcons.Icon.MEDICINE;
                    case "FETCH_TOOLS" -> DtcPixelIcons.Icon.TOOL;
                    default -> DtcPixelIcons.Icon.OBJECTIVE;
                };
    }
}
