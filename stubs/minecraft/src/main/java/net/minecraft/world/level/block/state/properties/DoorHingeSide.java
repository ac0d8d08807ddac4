// Stand-in for net.minecraft.world.level.block.state.properties.DoorHingeSide (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.block.state.properties;

import net.minecraft.util.StringRepresentable;

/** Which side a door hinges on. */
public enum DoorHingeSide implements StringRepresentable {
    LEFT("left"), RIGHT("right");

    private final String name;

    DoorHingeSide(String name) {
        this.name = name;
    }

    public String getSerializedName() { return name; }

    public String m_7912_() { return name; }

    @Override
    public String toString() { return name; }
}
