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
 * Lookup into the generated {@code b7_furniture} machine blocks. Each is a single
 * multiblock with properties {@code facing}, {@code part} (0..parts-1) and an optional
 * {@code state} (0..frames-1). The size spec is read from the generated block when it
 * exposes one, otherwise from the baked table; a missing or mismatched block is not used.
 */
public final class MachineBlocks {
    private MachineBlocks() {}

    private static final Logger LOG = LoggerFactory.getLogger("B7Overgrowth");
    private static final String NS = "b7_furniture";

    private record Entry(Block block, Property<?> facing, Property<?> part, Property<?> state, Machines.Def def) {}

    /**
     * Absent or incompatible machines are cached as empty, so they are resolved and logged only
     * once.
     */
    private static final Map<String, Optional<Entry>> CACHE = new ConcurrentHashMap<>();

    /** The dimensions and state-frame count of one catalog machine. */
    public static Machines.Def def(String name) {
        // Null when the machine is absent or incompatible. Shares its cache entry with state().
        return CACHE.computeIfAbsent(name, MachineBlocks::load).map(Entry::def).orElse(null);
    }

    private static Optional<Entry> load(String name) {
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
            Property<?> state = block.m_49965_().m_61081_("state");
            // Unlike gates, every machine needs an integer part property, even a single-part one.
            if (facing == null || !(part instanceof IntegerProperty ip)) {
                return Optional.empty();
            }
            // Prefer the public `spec` field of the generated block; fall back to the baked table.
            Machines.Def def = null;
            // Any failure here leaves def null: a missing field, a null spec or a non-int value.
            // def is assigned only after all four reads succeed.
            try {
                var specField = block.getClass().getField("spec");
                Object spec = specField.get(block);
                Class<?> specClass = spec.getClass();
                def = new Machines.Def(name,
                    specClass.getField("sx").getInt(spec),
                    specClass.getField("sy").getInt(spec),
                    specClass.getField("sz").getInt(spec),
                    specClass.getField("states").getInt(spec));
            } catch (Throwable ignored) {
                // Fall back to the baked catalog below.
            }
            if (def == null) {
                def = Machines.baked(name);
            }
            if (def == null) {
                return Optional.empty();
            }
            // The range must end exactly at this index. For 12 parts it must be 0..11. A one-part
            // def still needs 0..1.
            int maxNeeded = Math.max(1, def.parts() - 1);
            int max = Integer.MIN_VALUE;
            for (int v : ip.m_6908_()) {
                max = Math.max(max, v);
            }
            if (max != maxNeeded) {
                LOG.warn("B7_OVERGROWTH machine {} skipped: part range 0..{} does not match size {}", name, max, def);
                return Optional.empty();
            }
            // Frames are counted from the number of state values, not their maximum. Without a
            // state property there is one frame. The block's count overrides the spec or baked
            // table.
            int frames = (state instanceof IntegerProperty sp) ? sp.m_6908_().size() : 1;
            if (frames != def.states) {
                def = new Machines.Def(name, def.sx, def.sy, def.sz, frames);
            }
            return Optional.of(new Entry(block, facing, part, state, def));
        } catch (Throwable t) {
            LOG.warn("B7_OVERGROWTH machine {} not usable: {}", name, t.toString());
            return Optional.empty();
        }
    }

    /**
     * The block for {@code (part, facing, state)}, or null if not present / not compatible.
     */
    public static BlockState state(String name, int part, String facing, int frame) {
        Entry e = CACHE.computeIfAbsent(name, MachineBlocks::load).orElse(null);
        if (e == null) {
            return null;
        }
        BlockState st = e.block.m_49966_();
        st = with(st, e.facing, facing);
        st = with(st, e.part, Integer.toString(part));
        if (e.state != null) {
            // Clamp to the block's last state frame.
            int f = Math.min(frame, e.def.states - 1);
            st = with(st, e.state, Integer.toString(f));
        }
        return st;
    }

    /**
     * There is no null check. Callers pass only facing and part, which load requires, and state
     * only after checking that it is non-null.
     */
    private static <T extends Comparable<T>> BlockState with(BlockState st, Property<T> p, String value) {
        Optional<T> v = p.m_6215_(value);
        return v.isPresent() ? st.m_61124_(p, v.get()) : st;
    }
}
