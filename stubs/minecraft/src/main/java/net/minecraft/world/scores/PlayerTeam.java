// Stand-in for net.minecraft.world.scores.PlayerTeam (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.scores;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/** A named team with its member names. */
public class PlayerTeam extends Team {
    private final String name;
    private final Set<String> players = new LinkedHashSet<>();

    /**
     * Takes only a name. Minecraft's constructor also takes the owning Scoreboard.
     */
    public PlayerTeam(String name) {
        this.name = name;
    }

    @Override
    public String m_5758_() {
        return name;
    }

    @Override
    public Collection<String> m_6809_() {
        return players;
    }
}
