// Stand-in for net.minecraftforge.client.model.data.ModelProperty (outside code that cannot be had here); members as the pack calls them.
package net.minecraftforge.client.model.data;

public class ModelProperty<T0> {
}
