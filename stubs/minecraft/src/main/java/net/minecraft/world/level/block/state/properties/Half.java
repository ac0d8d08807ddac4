// Stand-in for net.minecraft.world.level.block.state.properties.Half (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.block.state.properties;

import net.minecraft.util.StringRepresentable;

/** The top or bottom half of stairs and trapdoors. */
public enum Half implements StringRepresentable {
    TOP("top"), BOTTOM("bottom");

    private final String name;

    Half(String name) {
        this.name = name;
    }

    public String getSerializedName() { return name; }

    public String m_7912_() { return name; }

    @Override
    public String toString() { return name; }
}
