// Stand-in for net.minecraft.world.level.block.state.properties.AttachFace (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.block.state.properties;

public class AttachFace {
}
