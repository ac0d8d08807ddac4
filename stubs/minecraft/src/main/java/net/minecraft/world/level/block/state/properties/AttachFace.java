// Stand-in for net.minecraft.world.level.block.state.properties.AttachFace (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.block.state.properties;

import net.minecraft.util.StringRepresentable;

/** Where a button or lever hangs. */
public enum AttachFace implements StringRepresentable {
    FLOOR("floor"), WALL("wall"), CEILING("ceiling");

    private final String name;

    AttachFace(String name) {
        this.name = name;
    }

    public String getSerializedName() { return name; }

    public String m_7912_() { return name; }

    @Override
    public String toString() { return name; }
}
