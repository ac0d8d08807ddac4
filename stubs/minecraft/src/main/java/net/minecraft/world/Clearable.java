// Stand-in for net.minecraft.world.Clearable (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world;

public interface Clearable {
    /** clearContent */
    void m_6211_();

    /** tryClear: empties the object when it is clearable (a block entity with contents), else does nothing. */
    static void m_18908_(Object object) {
        if (object instanceof Clearable clearable) {
            clearable.m_6211_();
        }
    }
}
