// Stand-in for net.minecraft.client.model.geom.ModelPart (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.client.model.geom;

public class ModelPart {
}
