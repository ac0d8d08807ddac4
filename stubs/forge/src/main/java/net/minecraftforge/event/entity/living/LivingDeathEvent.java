// Stand-in for net.minecraftforge.event.entity.living.LivingDeathEvent (outside code that cannot be had here); members as the pack calls them.
package net.minecraftforge.event.entity.living;

public class LivingDeathEvent {
}
