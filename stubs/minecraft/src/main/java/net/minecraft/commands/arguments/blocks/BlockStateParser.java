// Stand-in for net.minecraft.commands.arguments.blocks.BlockStateParser (outside code that cannot be had here): reads and writes block states as "ns:block[prop=value,...]{nbt}".
package net.minecraft.commands.arguments.blocks;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * Block tags (#...) and suggestions are not handled here; the game's parser reads them too.
 */
public class BlockStateParser {
    public static final DynamicCommandExceptionType f_116748_ = new DynamicCommandExceptionType(id -> new LiteralMessage("Unknown block type '" + id + "'"));
    /**
     * These messages name only the property or value; the game's messages also name the block.
     */
    public static final DynamicCommandExceptionType f_116749_ = new DynamicCommandExceptionType(name -> new LiteralMessage("Unknown block property '" + name + "'"));
    public static final DynamicCommandExceptionType f_116750_ = new DynamicCommandExceptionType(name -> new LiteralMessage("Duplicate property '" + name + "'"));
    public static final DynamicCommandExceptionType f_116751_ = new DynamicCommandExceptionType(value -> new LiteralMessage("Invalid property value '" + value + "'"));
    public static final SimpleCommandExceptionType f_116753_ = new SimpleCommandExceptionType(new LiteralMessage("Expected closing ] for block state properties"));
    public static final SimpleCommandExceptionType f_234670_ = new SimpleCommandExceptionType(new LiteralMessage("Block NBT is not allowed here"));

    private BlockStateParser() {
    }

    /** A parsed block state with the properties that were named and the NBT, if any. */
    public record BlockResult(BlockState blockState, Map<Property<?>, Comparable<?>> properties, CompoundTag nbt) {
        public BlockState f_234748_() {
            return blockState;
        }

        public Map<Property<?>, Comparable<?>> f_234749_() {
            return properties;
        }

        public CompoundTag f_234750_() {
            return nbt;
        }
    }

    public static BlockResult m_245437_(HolderLookup<Block> blocks, String text, boolean allowNbt) throws CommandSyntaxException {
        return m_234691_(blocks, new StringReader(text), allowNbt);
    }

    /** Reads an id, optional [properties] (unnamed ones keep their defaults) and optional {nbt}. */
    public static BlockResult m_234691_(HolderLookup<Block> blocks, StringReader reader, boolean allowNbt) throws CommandSyntaxException {
        int start = reader.getCursor();
        ResourceLocation id = ResourceLocation.m_135818_(reader);
        Optional<? extends Holder<Block>> holder = blocks.get(ResourceKey.m_135785_(Registries.f_256747_, id));
        if (holder.isEmpty()) {
            reader.setCursor(start);
            throw f_116748_.createWithContext(reader, id.toString());
        }
        Block block = holder.get().value();
        StateDefinition<Block, BlockState> definition = block.getStateDefinition();
        BlockState state = block.defaultBlockState();
        Map<Property<?>, Comparable<?>> properties = new LinkedHashMap<>();
        if (reader.canRead() && reader.peek() == '[') {
            reader.skip();
            reader.skipWhitespace();
            while (reader.canRead() && reader.peek() != ']') {
                reader.skipWhitespace();
                int nameStart = reader.getCursor();
                String name = reader.readString();
                Property<?> property = definition.getProperty(name);
                if (property == null) {
                    reader.setCursor(nameStart);
                    throw f_116749_.createWithContext(reader, name);
                }
                if (properties.containsKey(property)) {
                    reader.setCursor(nameStart);
                    throw f_116750_.createWithContext(reader, name);
                }
                reader.skipWhitespace();
                // A missing '=' gives Brigadier's generic expected-character error here, where the
                // game reports a missing value for the property.
                reader.expect('=');
                reader.skipWhitespace();
                int valueStart = reader.getCursor();
                String value = reader.readString();
                state = setValue(state, property, value, properties, reader, valueStart);
                reader.skipWhitespace();
                if (reader.canRead() && reader.peek() == ',') {
                    reader.skip();
                    continue;
                }
                break;
            }
            if (!reader.canRead() || reader.peek() != ']') throw f_116753_.createWithContext(reader);
            reader.skip();
        }
        CompoundTag nbt = null;
        if (reader.canRead() && reader.peek() == '{') {
            if (!allowNbt) throw f_234670_.createWithContext(reader);
            nbt = new TagParser(reader).m_129371_();
        }
        return new BlockResult(state, properties, nbt);
    }

    private static <T extends Comparable<T>> BlockState setValue(BlockState state, Property<T> property, String value,
                                                                Map<Property<?>, Comparable<?>> named, StringReader reader, int valueStart)
            throws CommandSyntaxException {
        Optional<T> parsed = property.getValue(value);
        if (parsed.isEmpty()) {
            reader.setCursor(valueStart);
            throw f_116751_.createWithContext(reader, value);
        }
        named.put(property, parsed.get());
        return state.setValue(property, parsed.get());
    }

    /** "ns:block" followed by all properties in brackets, if the block has any. */
    public static String m_116769_(BlockState state) {
        StringBuilder builder = new StringBuilder(BuiltInRegistries.f_256975_.m_7981_(state.getBlock()).toString());
        if (!state.getValues().isEmpty()) {
            builder.append('[');
            boolean first = true;
            for (Map.Entry<Property<?>, Comparable<?>> entry : state.getValues().entrySet()) {
                if (!first) builder.append(',');
                first = false;
                builder.append(entry.getKey().getName()).append('=').append(valueName(entry.getKey(), entry.getValue()));
            }
            builder.append(']');
        }
        return builder.toString();
    }

    @SuppressWarnings("unchecked")
    private static <T extends Comparable<T>> String valueName(Property<T> property, Comparable<?> value) {
        return property.getName((T) value);
    }
}
