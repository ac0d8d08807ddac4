// Stand-in for net.minecraft.nbt.IntTag (outside code that cannot be had here): an NBT int.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class IntTag extends NumericTag {
    public static final TagType<IntTag> TYPE = TagType.of("INT", "TAG_Int", true, (input, depth, accounter) -> {
        accounter.m_6800_(12);
        return m_128679_(input.readInt());
    });

    private final int data;

    public IntTag(int data) {
        this.data = data;
    }

    /**
     * Always builds a new tag, while Minecraft's IntTag.valueOf returns cached instances for -128
     * to 1024, so == between equal small tags is false here; equals still matches them.
     */
    public static IntTag m_128679_(int data) {
        return new IntTag(data);
    }

    public static IntTag valueOf(int data) {
        return m_128679_(data);
    }

    @Override
    public void m_6434_(DataOutput output) throws IOException {
        output.writeInt(data);
    }

    @Override
    public byte m_7060_() {
        return 3;
    }

    @Override
    public TagType<IntTag> m_6458_() {
        return TYPE;
    }

    @Override
    public IntTag m_6426_() {
        return this;
    }

    @Override
    public int m_263179_() {
        return 12;
    }

    @Override
    public long m_7046_() {
        return (long) data;
    }

    @Override
    public int m_7047_() {
        return data;
    }

    @Override
    public short m_7053_() {
        return (short) (data & 0xFFFF);
    }

    @Override
    public byte m_7063_() {
        return (byte) (data & 0xFF);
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

    public int value() {
        return data;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof IntTag other && Integer.compare(data, other.data) == 0;
    }

    @Override
    public int hashCode() {
        return Integer.hashCode(data);
    }
}
