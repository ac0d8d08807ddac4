// Stand-in for net.minecraft.world.scores.Team (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.scores;

import java.util.Collection;

public abstract class Team {
    /** getName */
    public abstract String m_5758_();

    /** getPlayers */
    public abstract Collection<String> m_6809_();

    /** isAlliedTo */
    public boolean m_83536_(Team other) {
        return other != null && this == other;
    }
}
