// Stand-in for net.neoforged.fml.common.Mod (outside code that cannot be had here); members as the pack calls them.
package net.neoforged.fml.common;

@java.lang.annotation.Retention(java.lang.annotation.RetentionPolicy.RUNTIME)
public @interface Mod {
}
