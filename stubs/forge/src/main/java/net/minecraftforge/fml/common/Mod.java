// Stand-in for net.minecraftforge.fml.common.Mod (outside code that cannot be had here); members as the pack calls them.
package net.minecraftforge.fml.common;

@java.lang.annotation.Retention(java.lang.annotation.RetentionPolicy.RUNTIME)
public @interface Mod {
    public static class EventBusSubscriber {
    }
}
