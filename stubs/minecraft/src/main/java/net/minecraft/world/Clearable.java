// Stand-in for net.minecraft.world.Clearable (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world;

public interface Clearable {
    /** clearContent */
    void m_6211_();
}
