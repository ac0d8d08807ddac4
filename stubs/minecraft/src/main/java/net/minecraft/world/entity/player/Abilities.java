// Stand-in for net.minecraft.world.entity.player.Abilities (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.entity.player;

/** A player's abilities, set from the game mode. */
public class Abilities {
    /** invulnerable */
    public boolean f_35934_;
    /** flying */
    public boolean f_35935_;
    /** mayfly */
    public boolean f_35936_;
    /** instabuild */
    public boolean f_35937_;
    /** mayBuild */
    public boolean f_35938_ = true;
}
