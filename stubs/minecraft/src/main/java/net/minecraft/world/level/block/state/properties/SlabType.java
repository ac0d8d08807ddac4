// Stand-in for net.minecraft.world.level.block.state.properties.SlabType (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.block.state.properties;

import net.minecraft.util.StringRepresentable;

/** A slab in the top, bottom or both halves. */
public enum SlabType implements StringRepresentable {
    TOP("top"), BOTTOM("bottom"), DOUBLE("double");

    private final String name;

    SlabType(String name) {
        this.name = name;
    }

    public String getSerializedName() { return name; }

    public String m_7912_() { return name; }

    @Override
    public String toString() { return name; }
}
