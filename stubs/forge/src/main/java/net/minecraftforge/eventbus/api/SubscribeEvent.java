// Stand-in for net.minecraftforge.eventbus.api.SubscribeEvent (outside code that cannot be had here); members as the pack calls them.
package net.minecraftforge.eventbus.api;

@java.lang.annotation.Retention(java.lang.annotation.RetentionPolicy.RUNTIME)
public @interface SubscribeEvent {
}
