// Stand-in for net.minecraftforge.event.entity.EntityLeaveLevelEvent (outside code that cannot be had here); members as the pack calls them.
package net.minecraftforge.event.entity;

public class EntityLeaveLevelEvent {
}
