// Stand-in for net.minecraft.network.protocol.game.ClientboundSoundPacket (outside code that cannot be had here): a sound to play at a position.
package net.minecraft.network.protocol.game;

import net.minecraft.core.Holder;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;

public class ClientboundSoundPacket implements Packet<ClientGamePacketListener> {
    public static final float f_178830_ = 8.0F;

    private final Holder<SoundEvent> sound;
    private final SoundSource source;
    private final int x;
    private final int y;
    private final int z;
    private final float volume;
    private final float pitch;
    private final long seed;

    /** Positions are kept in eighths of a block. */
    public ClientboundSoundPacket(Holder<SoundEvent> sound, SoundSource source, double x, double y, double z, float volume, float pitch, long seed) {
        this.sound = sound;
        this.source = source;
        this.x = (int) (x * f_178830_);
        this.y = (int) (y * f_178830_);
        this.z = (int) (z * f_178830_);
        this.volume = volume;
        this.pitch = pitch;
        this.seed = seed;
    }

    @Override
    public void m_5779_(FriendlyByteBuf buffer) {
        // Only position, volume, pitch and seed are written here; Minecraft writes the sound and
        // its source ahead of the position.
        buffer.writeInt(x);
        buffer.writeInt(y);
        buffer.writeInt(z);
        buffer.writeFloat(volume);
        buffer.writeFloat(pitch);
        buffer.writeLong(seed);
    }

    @Override
    public void m_5797_(ClientGamePacketListener handler) {
        handler.handleSoundEvent(this);
    }

    public Holder<SoundEvent> m_263229_() {
        return sound;
    }

    public SoundSource m_132134_() {
        return source;
    }

    public double m_132135_() {
        return x / f_178830_;
    }

    public double m_132136_() {
        return y / f_178830_;
    }

    public double m_132137_() {
        return z / f_178830_;
    }

    public float m_132138_() {
        return volume;
    }

    public float m_132139_() {
        return pitch;
    }

    public long m_237831_() {
        return seed;
    }
}
