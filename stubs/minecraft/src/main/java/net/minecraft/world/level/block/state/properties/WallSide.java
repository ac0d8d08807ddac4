// Stand-in for net.minecraft.world.level.block.state.properties.WallSide (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.block.state.properties;

import net.minecraft.util.StringRepresentable;

/** A wall's connection to one side. */
public enum WallSide implements StringRepresentable {
    NONE("none"), LOW("low"), TALL("tall");

    private final String name;

    WallSide(String name) {
        this.name = name;
    }

    public String getSerializedName() { return name; }

    public String m_7912_() { return name; }

    @Override
    public String toString() { return name; }
}
