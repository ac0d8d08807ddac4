// Stand-in for net.minecraft.world.level.block.state.properties.DoubleBlockHalf (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.block.state.properties;

import net.minecraft.util.StringRepresentable;

/** The lower or upper block of a two-block-high block. */
public enum DoubleBlockHalf implements StringRepresentable {
    UPPER("upper"), LOWER("lower");

    private final String name;

    DoubleBlockHalf(String name) {
        this.name = name;
    }

    public String getSerializedName() { return name; }

    public String m_7912_() { return name; }

    @Override
    public String toString() { return name; }
}
