// Stand-in for net.minecraftforge.client.model.BakedModelWrapper (outside code that cannot be had here); members as the pack calls them.
package net.minecraftforge.client.model;

public class BakedModelWrapper<T0> {
}
