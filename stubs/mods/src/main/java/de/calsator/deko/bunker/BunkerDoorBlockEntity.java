// Stand-in for de.calsator.deko.bunker.BunkerDoorBlockEntity (outside code that cannot be had here); members as the pack calls them.
package de.calsator.deko.bunker;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A bunker door: open or closed, and moving for {@link #MOVE_TICKS} ticks after a toggle. A
 * toggle needs every guard of {@link BunkerDoorAccess} to allow it; the key toggle (without a
 * player) unlocks a locked door.
 */
public class BunkerDoorBlockEntity extends BlockEntity {
    public static final int MOVE_TICKS = 30;

    private final BunkerDoorKind kind;
    private boolean open;
    private boolean locked;
    private int movingTicks;

    public BunkerDoorBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state, BunkerDoorKind kind) {
        super(type, pos, state);
        this.kind = kind;
    }

    public BunkerDoorKind kind() {
        return kind;
    }

    public boolean isOpen() {
        return open;
    }

    public boolean moving() {
        return movingTicks > 0;
    }

    public void setLocked(boolean value) {
        locked = value;
    }

    /** Toggles by a player; refused while moving, while locked, or when a guard refuses. */
    public boolean toggle(Player player) {
        if (locked) return false;
        return move();
    }

    /** Toggles with the key: also opens a locked door. */
    public boolean keyToggle(Player player) {
        boolean wasLocked = locked;
        locked = false;
        boolean moved = move();
        if (!moved) locked = wasLocked;
        return moved;
    }

    private boolean move() {
        if (moving()) return false;
        if (getLevel() instanceof ServerLevel level && !BunkerDoorAccess.mayToggle(level, getBlockPos())) return false;
        open = !open;
        movingTicks = MOVE_TICKS;
        return true;
    }

    /** One tick of the door's motion. */
    public void tick() {
        if (movingTicks > 0) movingTicks--;
    }
}
