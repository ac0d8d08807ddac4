/*
 * Defines the three satchel supply kinds, each serialised as its lowercase name, and maps mission
 * type strings to a kind.
 */
package de.quavero.settlements.runtime.registry;

import net.minecraft.util.StringRepresentable;

public enum QuestSupplyKind implements StringRepresentable {
    GENERAL("general"),
    MEDICAL("medical"),
    TOOLS("tools");
    private final String name;
    QuestSupplyKind(String name) { this.name = name; }
    @Override public String m_7912_() { return name; }
    /**
     * Any type other than the two listed, including null, yields GENERAL; calling equals on the
     * literal keeps null from throwing.
     */
    public static QuestSupplyKind forMissionType(String type) {
        if ("FETCH_MEDICAL".equals(type)) return MEDICAL;
        if ("FETCH_TOOLS".equals(type)) return TOOLS;
        return GENERAL;
    }
}
