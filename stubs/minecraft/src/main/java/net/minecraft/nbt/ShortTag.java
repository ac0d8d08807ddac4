// Stand-in for net.minecraft.nbt.ShortTag (outside code that cannot be had here): an NBT short.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class ShortTag extends NumericTag {
    public static final TagType<ShortTag> TYPE = TagType.of("SHORT", "TAG_Short", true, (input, depth, accounter) -> {
        accounter.m_6800_(10);
        return m_129258_(input.readShort());
    });

    private final short data;

    public ShortTag(short data) {
        this.data = data;
    }

    public static ShortTag m_129258_(short data) {
        return new ShortTag(data);
    }

    public static ShortTag valueOf(short data) {
        return m_129258_(data);
    }

    @Override
    public void m_6434_(DataOutput output) throws IOException {
        output.writeShort(data);
    }

    @Override
    public byte m_7060_() {
        return 2;
    }

    @Override
    public TagType<ShortTag> m_6458_() {
        return TYPE;
    }

    @Override
    public ShortTag m_6426_() {
        return this;
    }

    @Override
    public int m_263179_() {
        return 10;
    }

    @Override
    public long m_7046_() {
        return (long) data;
    }

    @Override
    public int m_7047_() {
        return (int) data;
    }

    @Override
    public short m_7053_() {
        return data;
    }

    @Override
    public byte m_7063_() {
        return (byte) data;
    }

    @Override
    public double m_7061_() {
        return data;
    }

    @Override
    public float m_7057_() {
        return (float) data;
    }

    @Override
    public Number m_8103_() {
        return data;
    }

    public short value() {
        return data;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof ShortTag other && Short.compare(data, other.data) == 0;
    }

    @Override
    public int hashCode() {
        return Short.hashCode(data);
    }
}
