// Stand-in for de.calsator.aufzug.logik.SchrankBlockEntity (outside code that cannot be had here); members as the pack calls them.
package de.calsator.aufzug.logik;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The control cabinet of an elevator: linked to the cabinet of the other stop, it drives the
 * cabin while both ends are loaded.
 */
public class SchrankBlockEntity extends BlockEntity {
    private BlockPos partner;
    private boolean fahrt;

    public SchrankBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public BlockPos partner() {
        return partner;
    }

    /** Links to the cabinet at {@code ziel}; only when its chunk and position are loaded. */
    public boolean verknuepfen(ServerLevel level, BlockPos ziel) {
        if (ziel == null || !level.hasChunk(ziel.getX() >> 4, ziel.getZ() >> 4) || !level.isLoaded(ziel)) return false;
        Level welt = level;
        if (!welt.isLoaded(getBlockPos())) return false;
        partner = ziel.immutable();
        return true;
    }

    /** One drive step: runs while linked and the partner's position is loaded; returns whether it ran. */
    public boolean antrieb(Level level) {
        fahrt = partner != null && level.isLoaded(partner);
        return fahrt;
    }

    public boolean faehrt() {
        return fahrt;
    }
}
