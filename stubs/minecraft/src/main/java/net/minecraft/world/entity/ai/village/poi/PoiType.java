// Stand-in for net.minecraft.world.entity.ai.village.poi.PoiType (outside code that cannot be had here): a kind of point of interest and the block states that are one.
package net.minecraft.world.entity.ai.village.poi;

import java.util.Set;

import net.minecraft.world.level.block.state.BlockState;

public record PoiType(String name, Set<BlockState> matchingStates) {
}
