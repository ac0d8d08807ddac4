// Stand-in for de.ixvenia.dtccore.api.MissionSleeperProfileEvent (outside code that cannot be had here); members as the pack calls them.
package de.ixvenia.dtccore.api;

import java.util.Objects;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;
import net.minecraftforge.eventbus.api.Event;

/**
 * Posted before a mission sleeper with a non-NORMAL profile is added to the world. The mod that
 * owns the sleeper type applies the profile and calls {@link #confirm()}, which writes the
 * profile's marker into the mob.
 */
public class MissionSleeperProfileEvent extends Event {
    private final ServerLevel level;
    private final Mob mob;
    private final MissionSleeperProfile selection;
    private boolean confirmed;

    public MissionSleeperProfileEvent(ServerLevel level, Mob mob, MissionSleeperProfile selection) {
        this.level = Objects.requireNonNull(level, "level");
        this.mob = Objects.requireNonNull(mob, "mob");
        this.selection = Objects.requireNonNull(selection, "selection");
    }

    public ServerLevel level() {
        return level;
    }

    public Mob mob() {
        return mob;
    }

    public MissionSleeperProfile selection() {
        return selection;
    }

    /** The profile was applied to the mob: its marker is written. */
    public void confirm() {
        selection.writeMarker(mob.getPersistentData());
        confirmed = true;
    }

    public boolean confirmed() {
        return confirmed;
    }
}
