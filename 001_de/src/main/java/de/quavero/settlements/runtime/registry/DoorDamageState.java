/*
 * Collapses the five DamageStage values into three door states, each serialized through m_7912_()
 * as a lowercase name.
 */
package de.quavero.settlements.runtime.registry;

import de.ixvenia.dtccore.blockhp.DamageStage;

import net.minecraft.util.StringRepresentable;

public enum DoorDamageState implements StringRepresentable {
    INTACT("intact"),
    SMALL("small"),
    LARGE("large");

    private final String serializedName;

    DoorDamageState(String serializedName) {
        this.serializedName = serializedName;
    }

    /**
     * LIGHT and MEDIUM both map to SMALL, and HEAVY and DESTROYED both map to LARGE.
     */
    public static DoorDamageState from(DamageStage stage) {
        return switch (stage) {
            case INTACT -> INTACT;
            case LIGHT, MEDIUM -> SMALL;
            case HEAVY, DESTROYED -> LARGE;
        };
    }

    @Override
    public String m_7912_() {
        return serializedName;
    }
}
