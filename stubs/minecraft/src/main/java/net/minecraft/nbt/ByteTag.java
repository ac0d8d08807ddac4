// Stand-in for net.minecraft.nbt.ByteTag (outside code that cannot be had here): an NBT byte.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class ByteTag extends NumericTag {
    public static final TagType<ByteTag> TYPE = TagType.of("BYTE", "TAG_Byte", true, (input, depth, accounter) -> {
        accounter.m_6800_(9);
        return m_128266_(input.readByte());
    });

    public static final ByteTag f_128259_ = new ByteTag((byte) 0);
    public static final ByteTag f_128260_ = new ByteTag((byte) 1);
    public static final ByteTag ZERO = f_128259_;
    public static final ByteTag ONE = f_128260_;

    public static ByteTag m_128273_(boolean value) {
        return value ? f_128260_ : f_128259_;
    }

    public static ByteTag valueOf(boolean value) {
        return m_128273_(value);
    }

    private final byte data;

    public ByteTag(byte data) {
        this.data = data;
    }

    public static ByteTag m_128266_(byte data) {
        // Builds a new ByteTag on every call, unlike the game, which hands out one cached instance
        // per byte value; equals and hashCode compare values, so only identity checks (==) see the
        // difference.
        return new ByteTag(data);
    }

    public static ByteTag valueOf(byte data) {
        return m_128266_(data);
    }

    @Override
    public void m_6434_(DataOutput output) throws IOException {
        output.writeByte(data);
    }

    @Override
    public byte m_7060_() {
        return 1;
    }

    @Override
    public TagType<ByteTag> m_6458_() {
        return TYPE;
    }

    @Override
    public ByteTag m_6426_() {
        return this;
    }

    @Override
    public int m_263179_() {
        return 9;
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
        return (short) data;
    }

    @Override
    public byte m_7063_() {
        return data;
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

    public byte value() {
        return data;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof ByteTag other && Byte.compare(data, other.data) == 0;
    }

    @Override
    public int hashCode() {
        return Byte.hashCode(data);
    }
}
