// Stand-in for net.minecraftforge.event.entity.living.LivingConversionEvent (outside code that cannot be had here); members as the pack calls them.
package net.minecraftforge.event.entity.living;

public class LivingConversionEvent {
    public static class Pre {
    }
}
