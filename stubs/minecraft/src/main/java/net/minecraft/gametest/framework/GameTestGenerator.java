// Stand-in for net.minecraft.gametest.framework.GameTestGenerator (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.gametest.framework;

@java.lang.annotation.Retention(java.lang.annotation.RetentionPolicy.RUNTIME)
public @interface GameTestGenerator {
}
