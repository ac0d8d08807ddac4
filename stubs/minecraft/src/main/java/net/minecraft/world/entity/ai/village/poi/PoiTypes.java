// Stand-in for net.minecraft.world.entity.ai.village.poi.PoiTypes (outside code that cannot be had here): the point-of-interest kinds of the stand-in's blocks; members as the pack calls them.
package net.minecraft.world.entity.ai.village.poi;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.core.Holder;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;

/**
 * Fewer kinds than Minecraft's PoiTypes, which also registers toolsmith, weaponsmith and bee
 * nests, among others.
 */
public final class PoiTypes {
    private static final Map<BlockState, Holder<PoiType>> TYPE_BY_STATE = new HashMap<>();

    static {
        register("armorer", Blocks.BLAST_FURNACE, state -> true);
        register("farmer", Blocks.COMPOSTER, state -> true);
        register("fisherman", Blocks.BARREL, state -> true);
        register("leatherworker", Blocks.CAULDRON, state -> true);
        register("librarian", Blocks.LECTERN, state -> true);
        // Only red beds give homes here; Minecraft counts the head half of every bed colour.
        register("home", Blocks.RED_BED, state -> state.getValue(BedBlock.PART) == BedPart.HEAD);
        register("nether_portal", Blocks.NETHER_PORTAL, state -> true);
    }

    private PoiTypes() {
    }

    private static void register(String name, Block block, Predicate<BlockState> matches) {
        List<BlockState> states = block.getStateDefinition().getPossibleStates().stream().filter(matches).toList();
        Holder<PoiType> type = Holder.direct(new PoiType(name, Set.copyOf(states)));
        for (BlockState state : states) TYPE_BY_STATE.put(state, type);
    }

    /** The point-of-interest kind the state is, if any. */
    public static Optional<Holder<PoiType>> m_218075_(BlockState state) {
        return Optional.ofNullable(TYPE_BY_STATE.get(state));
    }
}
