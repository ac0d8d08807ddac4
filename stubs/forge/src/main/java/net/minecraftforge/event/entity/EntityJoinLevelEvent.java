// Stand-in for net.minecraftforge.event.entity.EntityJoinLevelEvent (outside code that cannot be had here); members as the pack calls them.
package net.minecraftforge.event.entity;

public class EntityJoinLevelEvent {
}
