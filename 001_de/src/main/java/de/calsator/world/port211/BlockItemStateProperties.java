/*
 * Keeps block state properties as a string-to-string map, stored immutably and replaced by a new
 * record on each change. `with` adds entries from a typed property or from a block state's current
 * value. `get` and `apply` parse the strings back into typed values, one property at a time or
 * onto a whole block state. `applyTo` and `of` move the map to and from an item stack's compound
 * tag stored under `TAG`.
 */
package de.calsator.world.port211;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * Block state properties stored on a block item stack.
 *
 * @param properties Map of property names -> property values
 */
public record BlockItemStateProperties(Map<String, String> properties) {
    /**
     * Shared instance with an immutable empty map; `isEmpty` is true for it.
     */
    public static final BlockItemStateProperties EMPTY = new BlockItemStateProperties(Map.of());
    public static final String TAG = "BlockStateTag";

    /**
     * Copies into a `HashMap` because the record's map is immutable, replaces any entry with the
     * same key, then freezes the result with `Map.copyOf`, which rejects null keys or values.
     */
    public <T extends Comparable<T>> BlockItemStateProperties with(Property<T> property, T value) {
        Map<String, String> propertiesCopy = new HashMap<>(properties);
        propertiesCopy.put(property.m_61708_(), property.m_6940_(value));
        return new BlockItemStateProperties(Map.copyOf(propertiesCopy));
    }

    public <T extends Comparable<T>> BlockItemStateProperties with(Property<T> property, BlockState blockState) {
        return this.with(property, blockState.m_61143_(property));
    }

    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T get(Property<T> property) {
        String string = this.properties.get(property.m_61708_());
        // Yields null both when the key is absent and when the stored string does not parse for
        // this property.
        return (T) (string == null ? null : property.m_6215_(string).orElse(null));
    }

    public BlockState apply(BlockState blockState) {
        for (Map.Entry<String, String> entry : this.properties.entrySet()) {
            // The lookup in the block's state definition can yield null for keys this block does
            // not have; such entries are skipped rather than failing.
            Property<?> property = blockState.m_60734_().m_49965_().m_61081_(entry.getKey());
            if (property != null) {
                blockState = updateState(blockState, property, entry.getValue());
            }
        }
        return blockState;
    }

    private static <T extends Comparable<T>> BlockState updateState(BlockState blockState, Property<T> property, String string) {
        // A string that does not parse leaves the state unchanged, so `apply` keeps going with the
        // remaining entries.
        return property.m_6215_(string).map(value -> blockState.m_61124_(property, (T) value)).orElse(blockState);
    }

    public boolean isEmpty() {
        return this.properties.isEmpty();
    }

    public ItemStack applyTo(ItemStack itemStack) {
        // An empty map calls `m_41749_` with `TAG` instead of writing an empty compound.
        if (this.properties.isEmpty()) {
            itemStack.m_41749_(TAG);
        } else {
            CompoundTag compoundTag = new CompoundTag();
            // Entries are written in key order, so the same map always fills the tag in the same
            // sequence.
            this.properties.entrySet().stream().sorted(Map.Entry.comparingByKey()).forEach(entry -> compoundTag.m_128359_(entry.getKey(), entry.getValue()));
            itemStack.m_41700_(TAG, compoundTag);
        }
        return itemStack;
    }

    public static BlockItemStateProperties of(ItemStack itemStack) {
        CompoundTag compoundTag = itemStack.m_41737_(TAG);
        // Returns null, not `EMPTY`, when the stack has no such tag, so callers must check for
        // null.
        if (compoundTag == null) {
            return null;
        }
        Map<String, String> map = new HashMap<>();
        for (String string : (Set<String>) compoundTag.m_128431_()) {
            map.put(string, compoundTag.m_128461_(string));
        }
        return new BlockItemStateProperties(Map.copyOf(map));
    }
}
