// Stand-in for net.minecraft.nbt.FloatTag (outside code that cannot be had here): an NBT float.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class FloatTag extends NumericTag {
    public static final TagType<FloatTag> TYPE = TagType.of("FLOAT", "TAG_Float", true, (input, depth, accounter) -> {
        accounter.m_6800_(12);
        return m_128566_(input.readFloat());
    });

    private final float data;

    public FloatTag(float data) {
        this.data = data;
    }

    /**
     * Always builds a new tag, while Minecraft's FloatTag.valueOf returns a shared zero instance
     * for 0.0f, so == between equal tags can differ; equals still matches them.
     */
    public static FloatTag m_128566_(float data) {
        return new FloatTag(data);
    }

    public static FloatTag valueOf(float data) {
        return m_128566_(data);
    }

    @Override
    public void m_6434_(DataOutput output) throws IOException {
        output.writeFloat(data);
    }

    @Override
    public byte m_7060_() {
        return 5;
    }

    @Override
    public TagType<FloatTag> m_6458_() {
        return TYPE;
    }

    @Override
    public FloatTag m_6426_() {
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

    public float value() {
        return data;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof FloatTag other && Float.compare(data, other.data) == 0;
    }

    @Override
    public int hashCode() {
        return Float.hashCode(data);
    }
}
