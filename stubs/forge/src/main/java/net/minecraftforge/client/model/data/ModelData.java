// Stand-in for net.minecraftforge.client.model.data.ModelData (outside code that cannot be had here); members as the pack calls them.
package net.minecraftforge.client.model.data;

public class ModelData {
}
