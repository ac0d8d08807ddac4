// Stand-in for net.minecraft.client.resources.model.WeightedBakedModel (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.client.resources.model;

public class WeightedBakedModel {
}
