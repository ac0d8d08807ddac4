// Stand-in for net.minecraft.core.component.DataComponents (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.core.component;

public class DataComponents {
}
