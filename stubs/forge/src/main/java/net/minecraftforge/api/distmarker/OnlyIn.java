// Stand-in for net.minecraftforge.api.distmarker.OnlyIn (outside code that cannot be had here); members as the pack calls them.
package net.minecraftforge.api.distmarker;

@java.lang.annotation.Retention(java.lang.annotation.RetentionPolicy.RUNTIME)
public @interface OnlyIn {
}
