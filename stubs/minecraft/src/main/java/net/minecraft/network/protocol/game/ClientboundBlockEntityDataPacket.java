// Stand-in for net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket (outside code that cannot be had here): the data of one block entity sent to clients.
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

public class ClientboundBlockEntityDataPacket implements Packet<ClientGamePacketListener> {
    private final BlockPos pos;
    private final BlockEntityType<?> type;
    private final CompoundTag tag;

    private ClientboundBlockEntityDataPacket(BlockPos pos, BlockEntityType<?> type, CompoundTag tag) {
        this.pos = pos;
        this.type = type;
        this.tag = tag.m_128456_() ? null : tag;
    }

    /** The packet with the block entity's update tag. */
    public static ClientboundBlockEntityDataPacket m_195640_(BlockEntity blockEntity) {
        return new ClientboundBlockEntityDataPacket(blockEntity.m_58899_(), blockEntity.m_58903_(), blockEntity.m_5995_());
    }

    @Override
    public void m_5779_(net.minecraft.network.FriendlyByteBuf buffer) {
        // The type is not written here, and a null tag goes out as an empty compound, as NbtIo
        // bytes. Minecraft writes the type's registry id and then the tag itself.
        buffer.m_130064_(pos);
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        try {
            net.minecraft.nbt.NbtIo.m_128941_(tag == null ? new CompoundTag() : tag, new java.io.DataOutputStream(bytes));
        } catch (java.io.IOException e) {
            throw new io.netty.handler.codec.EncoderException(e);
        }
        buffer.m_130087_(bytes.toByteArray());
    }

    @Override
    public void m_5797_(ClientGamePacketListener handler) {
        handler.handleBlockEntityData(this);
    }

    public BlockPos m_131708_() {
        return pos;
    }

    public BlockEntityType<?> m_195641_() {
        return type;
    }

    public CompoundTag m_131709_() {
        return tag;
    }
}
