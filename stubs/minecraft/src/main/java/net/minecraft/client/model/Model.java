// Stand-in for net.minecraft.client.model.Model (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.client.model;

public class Model {
}
