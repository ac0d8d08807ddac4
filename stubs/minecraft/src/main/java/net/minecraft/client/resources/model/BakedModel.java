// Stand-in for net.minecraft.client.resources.model.BakedModel (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.client.resources.model;

public class BakedModel {
}
