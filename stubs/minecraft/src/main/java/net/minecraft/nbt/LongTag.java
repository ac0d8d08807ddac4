// Stand-in for net.minecraft.nbt.LongTag (outside code that cannot be had here): an NBT long.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class LongTag extends NumericTag {
    public static final TagType<LongTag> TYPE = TagType.of("LONG", "TAG_Long", true, (input, depth, accounter) -> {
        accounter.m_6800_(16);
        return m_128882_(input.readLong());
    });

    private final long data;

    public LongTag(long data) {
        this.data = data;
    }

    /**
     * Always builds a new tag, while Minecraft's LongTag.valueOf returns cached instances for -128
     * to 1024, so == between equal small tags is false here; equals still matches them.
     */
    public static LongTag m_128882_(long data) {
        return new LongTag(data);
    }

    public static LongTag valueOf(long data) {
        return m_128882_(data);
    }

    @Override
    public void m_6434_(DataOutput output) throws IOException {
        output.writeLong(data);
    }

    @Override
    public byte m_7060_() {
        return 4;
    }

    @Override
    public TagType<LongTag> m_6458_() {
        return TYPE;
    }

    @Override
    public LongTag m_6426_() {
        return this;
    }

    @Override
    public int m_263179_() {
        return 16;
    }

    @Override
    public long m_7046_() {
        return data;
    }

    @Override
    public int m_7047_() {
        return (int) data;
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

    public long value() {
        return data;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof LongTag other && Long.compare(data, other.data) == 0;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(data);
    }
}
