// Stand-in for net.minecraft.client.renderer.blockentity.state.CampfireRenderState (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.client.renderer.blockentity.state;

import java.util.List;

import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.core.Direction;

/** A campfire for one frame: its facing and the items on it. */
public class CampfireRenderState extends BlockEntityRenderState {
    public Direction facing = Direction.NORTH;
    public List<ItemStackRenderState> items = List.of();
}
