// Stand-in for net.minecraft.network.protocol.game.ServerboundPlayerActionPacket (outside code that cannot be had here): digging, dropping and hand-swapping actions of a player.
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;

public class ServerboundPlayerActionPacket implements Packet<ServerGamePacketListener> {
    private final BlockPos pos;
    private final Direction direction;
    private final Action action;
    private final int sequence;

    public ServerboundPlayerActionPacket(Action action, BlockPos pos, Direction direction, int sequence) {
        this.action = action;
        this.pos = pos.m_7949_();
        this.direction = direction;
        this.sequence = sequence;
    }

    public ServerboundPlayerActionPacket(Action action, BlockPos pos, Direction direction) {
        this(action, pos, direction, 0);
    }

    public ServerboundPlayerActionPacket(FriendlyByteBuf buffer) {
        this.action = buffer.m_130066_(Action.class);
        this.pos = buffer.m_130135_();
        this.direction = Direction.from3DDataValue(buffer.readUnsignedByte());
        this.sequence = buffer.m_130242_();
    }

    @Override
    public void m_5779_(FriendlyByteBuf buffer) {
        buffer.m_130068_(action);
        buffer.m_130064_(pos);
        buffer.writeByte(direction.get3DDataValue());
        buffer.m_130130_(sequence);
    }

    @Override
    public void m_5797_(ServerGamePacketListener handler) {
        handler.handlePlayerAction(this);
    }

    public BlockPos m_134282_() {
        return pos;
    }

    public Direction m_134283_() {
        return direction;
    }

    public Action m_134285_() {
        return action;
    }

    public int m_237984_() {
        return sequence;
    }

    public enum Action {
        START_DESTROY_BLOCK,
        ABORT_DESTROY_BLOCK,
        STOP_DESTROY_BLOCK,
        DROP_ALL_ITEMS,
        DROP_ITEM,
        RELEASE_USE_ITEM,
        SWAP_ITEM_WITH_OFFHAND
    }
}
