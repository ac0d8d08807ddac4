// Stand-in for net.minecraft.nbt.DoubleTag (outside code that cannot be had here): an NBT double.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class DoubleTag extends NumericTag {
    public static final TagType<DoubleTag> TYPE = TagType.of("DOUBLE", "TAG_Double", true, (input, depth, accounter) -> {
        accounter.m_6800_(16);
        return m_128500_(input.readDouble());
    });

    private final double data;

    public DoubleTag(double data) {
        this.data = data;
    }

    /**
     * Always builds a new tag, while Minecraft's DoubleTag.valueOf returns a shared zero instance
     * for 0.0, so == between equal tags can differ; equals still matches them.
     */
    public static DoubleTag m_128500_(double data) {
        return new DoubleTag(data);
    }

    public static DoubleTag valueOf(double data) {
        return m_128500_(data);
    }

    @Override
    public void m_6434_(DataOutput output) throws IOException {
        output.writeDouble(data);
    }

    @Override
    public byte m_7060_() {
        return 6;
    }

    @Override
    public TagType<DoubleTag> m_6458_() {
        return TYPE;
    }

    @Override
    public DoubleTag m_6426_() {
        return this;
    }

    @Override
    public int m_263179_() {
        return 16;
    }

    @Override
    public long m_7046_() {
        // Truncates toward zero, so -1.5 gives -1; Minecraft's DoubleTag floors here and gives -2,
        // as m_7047_ below does.
        return (long) data;
    }

    @Override
    public int m_7047_() {
        return (int) Math.floor(data);
    }

    @Override
    public short m_7053_() {
        return (short) ((int) Math.floor(data) & 0xFFFF);
    }

    @Override
    public byte m_7063_() {
        return (byte) ((int) Math.floor(data) & 0xFF);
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

    public double value() {
        return data;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof DoubleTag other && Double.compare(data, other.data) == 0;
    }

    @Override
    public int hashCode() {
        return Double.hashCode(data);
    }
}
