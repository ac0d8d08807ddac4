// Stand-in for net.minecraft.network.syncher.EntityDataSerializers (outside code that cannot be had here): the serializers of synced entity values.
package net.minecraft.network.syncher;

import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

public class EntityDataSerializers {
    public static final EntityDataSerializer<Byte> f_135027_ = EntityDataSerializer.simple((b, v) -> b.writeByte(v), b -> b.readByte());
    public static final EntityDataSerializer<Integer> f_135028_ = EntityDataSerializer.simple((b, v) -> b.m_130130_(v), b -> b.m_130242_());
    public static final EntityDataSerializer<Float> f_135029_ = EntityDataSerializer.simple((b, v) -> b.writeFloat(v), b -> b.readFloat());
    public static final EntityDataSerializer<String> f_135030_ = EntityDataSerializer.simple((b, v) -> b.m_130070_(v), b -> b.m_130277_());
    public static final EntityDataSerializer<Component> f_135031_ = EntityDataSerializer.simple((b, v) -> b.m_130083_(v), b -> b.m_130238_());
    public static final EntityDataSerializer<Optional<Component>> f_135032_ = EntityDataSerializer.simple((b, v) -> {
        b.writeBoolean(v.isPresent());
        v.ifPresent(b::m_130083_);
    }, b -> b.readBoolean() ? Optional.of(b.m_130238_()) : Optional.empty());
    public static final EntityDataSerializer<Boolean> f_135035_ = EntityDataSerializer.simple((b, v) -> b.writeBoolean(v), b -> b.readBoolean());
    public static final EntityDataSerializer<BlockPos> f_135038_ = EntityDataSerializer.simple((b, v) -> b.m_130064_(v), b -> b.m_130135_());
    public static final EntityDataSerializer<Byte> BYTE = f_135027_;
    public static final EntityDataSerializer<Integer> INT = f_135028_;
    public static final EntityDataSerializer<Float> FLOAT = f_135029_;
    public static final EntityDataSerializer<String> STRING = f_135030_;
    public static final EntityDataSerializer<Component> COMPONENT = f_135031_;
    public static final EntityDataSerializer<Optional<Component>> OPTIONAL_COMPONENT = f_135032_;
    public static final EntityDataSerializer<Boolean> BOOLEAN = f_135035_;
    public static final EntityDataSerializer<BlockPos> BLOCK_POS = f_135038_;

    private EntityDataSerializers() {
    }
}
