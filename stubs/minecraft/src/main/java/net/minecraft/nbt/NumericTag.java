// Stand-in for net.minecraft.nbt.NumericTag (outside code that cannot be had here): an NBT number.
package net.minecraft.nbt;

public abstract class NumericTag implements Tag {
    protected NumericTag() {
    }

    public abstract long m_7046_();

    public abstract int m_7047_();

    public abstract short m_7053_();

    public abstract byte m_7063_();

    public abstract double m_7061_();

    public abstract float m_7057_();

    public abstract Number m_8103_();

    public long getAsLong() {
        return m_7046_();
    }

    public int getAsInt() {
        return m_7047_();
    }

    public short getAsShort() {
        return m_7053_();
    }

    public byte getAsByte() {
        return m_7063_();
    }

    public double getAsDouble() {
        return m_7061_();
    }

    public float getAsFloat() {
        return m_7057_();
    }

    public Number getAsNumber() {
        return m_8103_();
    }

    @Override
    public String toString() {
        return m_7916_();
    }
}
