// Stand-in for net.minecraft.client.renderer.item.ItemModelResolver (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.client.renderer.item;

public class ItemModelResolver {
}
