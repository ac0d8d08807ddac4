// Stand-in for net.minecraft.nbt.TagTypes (outside code that cannot be had here): the NBT types by id.
package net.minecraft.nbt;

public class TagTypes {
    private static final TagType<?>[] TYPES = {
            EndTag.TYPE, ByteTag.TYPE, ShortTag.TYPE, IntTag.TYPE, LongTag.TYPE, FloatTag.TYPE, DoubleTag.TYPE,
            ByteArrayTag.TYPE, StringTag.TYPE, ListTag.TYPE, CompoundTag.TYPE, IntArrayTag.TYPE, LongArrayTag.TYPE
    };

    private TagTypes() {
    }

    /** The type with the given id; an unknown id gives a type that refuses to read. */
    public static TagType<?> m_129397_(int id) {
        return id >= 0 && id < TYPES.length ? TYPES[id] : TagType.createInvalid(id);
    }

    public static TagType<?> getType(int id) {
        return m_129397_(id);
    }
}
