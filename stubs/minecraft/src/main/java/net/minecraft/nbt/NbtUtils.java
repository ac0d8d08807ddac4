// Stand-in for net.minecraft.nbt.NbtUtils (outside code that cannot be had here): helpers for structure SNBT, block states in NBT and data versions.
package net.minecraft.nbt;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.Map;
import java.util.Optional;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.Property;

public final class NbtUtils {
    private static final String SNBT_DATA_TAG = "data";

    private NbtUtils() {
    }

    /** The tag as SNBT with a structure's palette packed into strings. */
    public static String m_178063_(CompoundTag tag) {
        return m_178057_(m_178061_(tag.m_6426_()));
    }

    /** The tag read back from the text written by {@link #m_178063_}. */
    public static CompoundTag m_178024_(String text) throws CommandSyntaxException {
        return m_178058_(TagParser.m_129359_(text));
    }

    /** SNBT text of the tag. */
    public static String m_178057_(Tag tag) {
        // NbtUtils builds this text with its indenting SNBT printer, which spreads it over several
        // lines. This stub uses StringTagVisitor, which writes a single compact line.
        return new StringTagVisitor().m_178187_(tag);
    }

    /**
     * Packs a structure template: palette entries become state strings ("ns:block[a=b]") and blocks move to
     * "data" with their state as a string. A tag without palette and blocks is returned as it is.
     */
    public static CompoundTag m_178061_(CompoundTag tag) {
        // NbtUtils also packs templates that keep several palettes under "palettes". This stub
        // needs both "palette" and "blocks" and otherwise returns the tag unchanged.
        if (!tag.m_128441_("palette") || !tag.m_128441_("blocks")) return tag;
        ListTag palette = tag.m_128437_("palette", Tag.TAG_COMPOUND);
        ListTag packedPalette = new ListTag();
        for (int i = 0; i < palette.size(); i++) packedPalette.add(StringTag.m_129297_(packState(palette.m_128728_(i))));
        ListTag blocks = tag.m_128437_("blocks", Tag.TAG_COMPOUND);
        ListTag data = new ListTag();
        for (int i = 0; i < blocks.size(); i++) {
            CompoundTag block = blocks.m_128728_(i).m_6426_();
            int state = block.m_128451_("state");
            block.m_128359_("state", packedPalette.m_128778_(state));
            data.add(block);
        }
        tag.m_128365_("palette", packedPalette);
        tag.m_128365_(SNBT_DATA_TAG, data);
        tag.m_128473_("blocks");
        return tag;
    }

    /** Undoes {@link #m_178061_}. */
    public static CompoundTag m_178058_(CompoundTag tag) {
        if (!tag.m_128425_("palette", Tag.TAG_LIST) || !tag.m_128441_(SNBT_DATA_TAG)) return tag;
        ListTag packedPalette = tag.m_128437_("palette", Tag.TAG_STRING);
        ListTag palette = new ListTag();
        java.util.Map<String, Integer> index = new java.util.HashMap<>();
        for (int i = 0; i < packedPalette.size(); i++) {
            String state = packedPalette.m_128778_(i);
            index.put(state, i);
            palette.add(unpackState(state));
        }
        ListTag data = tag.m_128437_(SNBT_DATA_TAG, Tag.TAG_COMPOUND);
        ListTag blocks = new ListTag();
        for (int i = 0; i < data.size(); i++) {
            CompoundTag block = data.m_128728_(i).m_6426_();
            String state = block.m_128461_("state");
            Integer id = index.get(state);
            if (id == null) throw new IllegalStateException("Entry " + state + " missing from palette");
            block.m_128405_("state", id);
            blocks.add(block);
        }
        tag.m_128365_("palette", palette);
        tag.m_128365_("blocks", blocks);
        tag.m_128473_(SNBT_DATA_TAG);
        return tag;
    }

    /** "Name[key=value,...]" of a palette entry. */
    static String packState(CompoundTag entry) {
        // NbtUtils writes these state strings as Name{key:value,...}, with braces and colons, and
        // parses that form back. This stub writes and parses Name[key=value,...] instead, so its
        // packed text differs from what NbtUtils produces.
        StringBuilder builder = new StringBuilder(entry.m_128461_("Name"));
        if (entry.m_128425_("Properties", Tag.TAG_COMPOUND)) {
            CompoundTag properties = entry.m_128469_("Properties");
            java.util.List<String> keys = new java.util.ArrayList<>(properties.m_128431_());
            java.util.Collections.sort(keys);
            builder.append('[');
            for (int i = 0; i < keys.size(); i++) {
                if (i > 0) builder.append(',');
                builder.append(keys.get(i)).append('=').append(properties.m_128461_(keys.get(i)));
            }
            builder.append(']');
        }
        return builder.toString();
    }

    static CompoundTag unpackState(String state) {
        CompoundTag entry = new CompoundTag();
        int open = state.indexOf('[');
        if (open < 0) {
            entry.m_128359_("Name", state);
            return entry;
        }
        entry.m_128359_("Name", state.substring(0, open));
        CompoundTag properties = new CompoundTag();
        String body = state.substring(open + 1, state.endsWith("]") ? state.length() - 1 : state.length());
        for (String pair : body.split(",")) {
            int eq = pair.indexOf('=');
            if (eq > 0) properties.m_128359_(pair.substring(0, eq), pair.substring(eq + 1));
        }
        entry.m_128365_("Properties", properties);
        return entry;
    }

    /**
     * The block state of a palette entry ("Name" and "Properties"); an unknown block gives air,
     * and unknown properties or values are left at their defaults.
     */
    public static BlockState m_247651_(HolderGetter<Block> blocks, CompoundTag tag) {
        if (!tag.m_128425_("Name", Tag.TAG_STRING)) return Blocks.AIR.defaultBlockState();
        ResourceLocation id = new ResourceLocation(tag.m_128461_("Name"));
        Optional<? extends Holder<Block>> holder = blocks.get(ResourceKey.m_135785_(Registries.f_256747_, id));
        if (holder.isEmpty()) return Blocks.AIR.defaultBlockState();
        Block block = holder.get().value();
        BlockState state = block.defaultBlockState();
        if (tag.m_128425_("Properties", Tag.TAG_COMPOUND)) {
            CompoundTag properties = tag.m_128469_("Properties");
            StateDefinition<Block, BlockState> definition = block.getStateDefinition();
            for (String name : properties.m_128431_()) {
                Property<?> property = definition.getProperty(name);
                if (property != null) state = setValue(state, property, properties.m_128461_(name));
            }
        }
        return state;
    }

    private static <T extends Comparable<T>> BlockState setValue(BlockState state, Property<T> property, String value) {
        Optional<T> parsed = property.getValue(value);
        // NbtUtils logs a warning when a property value cannot be parsed. This stub keeps the
        // unchanged state without any log.
        return parsed.isPresent() ? state.setValue(property, parsed.get()) : state;
    }

    /** "Name" and, if the block has any, "Properties" of a block state. */
    public static CompoundTag m_129202_(BlockState state) {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("Name", BuiltInRegistries.f_256975_.m_7981_(state.getBlock()).toString());
        if (!state.getValues().isEmpty()) {
            CompoundTag properties = new CompoundTag();
            for (Map.Entry<Property<?>, Comparable<?>> entry : state.getValues().entrySet()) {
                properties.m_128359_(entry.getKey().getName(), valueName(entry.getKey(), entry.getValue()));
            }
            tag.m_128365_("Properties", properties);
        }
        return tag;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Comparable<T>> String valueName(Property<T> property, Comparable<?> value) {
        return property.getName((T) value);
    }

    /** The "DataVersion" of the tag, or the default when it has none. */
    public static int m_264487_(CompoundTag tag, int defaultVersion) {
        return tag.m_128425_("DataVersion", Tag.TAG_ANY_NUMERIC) ? tag.m_128451_("DataVersion") : defaultVersion;
    }

    public static CompoundTag m_264171_(CompoundTag tag, int version) {
        tag.m_128405_("DataVersion", version);
        return tag;
    }
}
