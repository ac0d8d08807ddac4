package de.ixvenia.b7overgrowth.gen;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.Property;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lookup into the generated {@code b7_furniture:roller_grille_WxH} and
 * {@code b7_furniture:garage_roller_KIND_WxH} blocks. Each one is a
 * {@code width} x {@code (height+1)} stack of part-blocks with properties
 * {@code facing}, {@code part} (0..parts-1, bottom to top) and an optional
 * {@code open}. Variants that are not registered are simply {@link #has absent}.
 */
public final class GateBlocks {
    /**
     * Static lookups only; the class is never instantiated.
     */
    private GateBlocks() {}

    private static final Logger LOG = LoggerFactory.getLogger("B7Overgrowth");
    private static final String NS = "b7_furniture";

    private record Entry(Block block, Property<?> facing, Property<?> part, Property<?> open, int parts) {}

    /**
     * Keyed by size, kind or "key". Absent variants are cached as empty too, so each name is
     * resolved and logged at most once, and a failed load is never retried.
     */
    private static final Map<String, Optional<Entry>> CACHE = new ConcurrentHashMap<>();

    private static Optional<Entry> load(String name, int parts) {
        try {
            ResourceLocation id = ResourceLocation.m_135820_(NS + ":" + name);
            if (id == null) {
                return Optional.empty();
            }
            var holder = BuiltInRegistries.f_256975_.m_6612_(id);
            if (holder.isEmpty()) {
                return Optional.empty();
            }
            Block block = (Block) holder.get();
            Property<?> facing = block.m_49965_().m_61081_("facing");
            Property<?> part = block.m_49965_().m_61081_("part");
            Property<?> open = block.m_49965_().m_61081_("open");
            if (facing == null) {
                return Optional.empty();
            }
            // With one part or fewer, the part property is not checked and may be null.
            if (parts > 1) {
                // The `part` range must cover at least the requested part count.
                if (!(part instanceof IntegerProperty ip)) {
                    return Optional.empty();
                }
                // An empty value set leaves max at MIN_VALUE, so the check below rejects it.
                int max = Integer.MIN_VALUE;
                for (int v : ip.m_6908_()) {
                    max = Math.max(max, v);
                }
                // Parts are indexed from 0, so the top index is parts-1. A larger range is
                // accepted.
                if (max < parts - 1) {
                    LOG.warn("B7_OVERGROWTH gate {} skipped: part range 0..{} is smaller than {} parts",
                        name, max, parts);
                    return Optional.empty();
                }
            }
            return Optional.of(new Entry(block, facing, part, open, parts));
        } catch (Throwable t) {
            LOG.warn("B7_OVERGROWTH gate {} not usable: {}", name, t.toString());
            return Optional.empty();
        }
    }

    private static Optional<Entry> grille(int w, int h) {
        // For a 3x2 grille, parts is 3 * (2 + 1) = 9, so part must reach at least 8.
        return CACHE.computeIfAbsent("g" + w + "x" + h,
            k -> load("roller_grille_" + w + "x" + h, w * (h + 1)));
    }

    private static Optional<Entry> garage(String kind, int w, int h) {
        return CACHE.computeIfAbsent("r" + kind + w + "x" + h,
            k -> load("garage_roller_" + kind + "_" + w + "x" + h, w * (h + 1)));
    }

    /** Whether a catalog garage-roller-door block was generated for this size. */
    public static boolean hasGarage(String kind, int w, int h) {
        return garage(kind, w, h).isPresent();
    }

    /**
     * A catalog garage-roller-door part-block with the given {@code facing},
     * {@code part} 0..parts-1 bottom to top and {@code open=false}.
     * Null if the variant was not generated.
     */
    public static BlockState garageState(String kind, int w, int h, int part, String facing) {
        Entry e = garage(kind, w, h).orElse(null);
        return state(e, part, facing);
    }

    /** Whether a catalog block was generated for this exact grille footprint. */
    public static boolean has(int w, int h) {
        return grille(w, h).isPresent();
    }

    /**
     * The grille part-block for {@code (part, facing)}, or null if the grille variant was
     * not generated. {@code part} 0..parts-1 runs from the bottom layer to the top.
     */
    public static BlockState state(int w, int h, int part, String facing) {
        Entry e = grille(w, h).orElse(null);
        return state(e, part, facing);
    }

    private static BlockState state(Entry e, int part, String facing) {
        if (e == null) {
            return null;
        }
        BlockState st = e.block.m_49966_();
        st = with(st, e.facing, facing);
        // A part or facing value the property cannot parse leaves the default value in place
        // instead of failing.
        st = with(st, e.part, Integer.toString(part));
        if (e.open != null) {
            // Doors are always placed closed when the block has an open property.
            st = with(st, e.open, "false");
        }
        return st;
    }

    /** Whether the {@code roller_key_switch} block is registered. */
    public static boolean hasKeySwitch() {
        // Shares the "key" cache entry with keySwitch. With one part, the part range is not
        // checked.
        return CACHE.computeIfAbsent("key", k -> load("roller_key_switch", 1)).isPresent();
    }

    /** The world-facing key switch block, with {@code on=false}; null if not generated. */
    public static BlockState keySwitch(String facing) {
        Entry e = CACHE.computeIfAbsent("key", k -> load("roller_key_switch", 1)).orElse(null);
        if (e == null) {
            return null;
        }
        BlockState st = e.block.m_49966_();
        st = with(st, e.facing, facing);
        // The on property is looked up on every call, because Entry does not keep it.
        Property<?> on = e.block.m_49965_().m_61081_("on");
        return on == null ? st : with(st, on, "false");
    }

    private static <T extends Comparable<T>> BlockState with(BlockState st, Property<T> p, String value) {
        // A null property, such as an unchecked part, is skipped.
        if (p == null) {
            return st;
        }
        Optional<T> v = p.m_6215_(value);
        return v.isPresent() ? st.m_61124_(p, v.get()) : st;
    }
}
