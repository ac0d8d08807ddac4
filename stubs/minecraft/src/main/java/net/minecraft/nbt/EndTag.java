// Stand-in for net.minecraft.nbt.EndTag (outside code that cannot be had here): the NBT end marker, also "no value".
package net.minecraft.nbt;

import java.io.DataOutput;

public class EndTag implements Tag {
    public static final TagType<EndTag> TYPE = TagType.of("END", "TAG_End", true, (input, depth, accounter) -> {
        accounter.m_6800_(8);
        return EndTag.f_128534_;
    });
    public static final EndTag f_128534_ = new EndTag();
    public static final EndTag INSTANCE = f_128534_;

    private EndTag() {
    }

    @Override
    public void m_6434_(DataOutput output) {
    }

    @Override
    public byte m_7060_() {
        return TAG_END;
    }

    @Override
    public TagType<EndTag> m_6458_() {
        return TYPE;
    }

    @Override
    public EndTag m_6426_() {
        return this;
    }

    @Override
    public int m_263179_() {
        return 8;
    }

    @Override
    public String toString() {
        return "END";
    }
}
