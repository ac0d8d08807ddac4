package de.ixvenia.b7overgrowth.gen;

import com.ixnovik.cities.catalog.Catalog211Remap;
import com.ixnovik.cities.city.materialization.v4.DtcV4MaterializationSessions;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunkSection;

/**
 * Per-chunk post pass: clears ground cover left floating over air, turns supported monitors into
 * the namespace's CRT, and moves unsupported tabletop decor down onto a surface or removes it.
 * The decor part is a no-op when none of the decor blocks is registered.
 */
public final class DecorFix {

    static final Set<String> NS = Set.of("b7_decor", "b7_ruins");

    /** Monitor paths that are replaced by a CRT when they stand on a host block. */
    static final Set<String> CAMERAS = Set.of("monitor", "monitor_2", "monitor_3", "monitor_4");

    /** Decor paths looked up in every namespace of {@link #NS}. */
    static final Set<String> TABLETOP = Set.of("phone", "crt", "crt_2", "crt_3",
            "printer", "coffee_machine", "radio", "tablelamp", "tablelamp_2", "tablelamp_3",
            "tablelamp_4", "microphone_2",
            "computer_crt", "laptop", "desk_lamp", "radio_old", "coffee",
            "monitor", "monitor_2", "monitor_3", "monitor_4");

    // Statistics counters.
    public static final java.util.concurrent.atomic.AtomicLong CAMS = new java.util.concurrent.atomic.AtomicLong();
    public static final java.util.concurrent.atomic.AtomicLong DROPPED = new java.util.concurrent.atomic.AtomicLong();
    public static final java.util.concurrent.atomic.AtomicLong REMOVED = new java.util.concurrent.atomic.AtomicLong();
    /** Floating pass: blocks cleared, time spent in ns, chunks processed. */
    public static final java.util.concurrent.atomic.AtomicLong FLOATING = new java.util.concurrent.atomic.AtomicLong();
    public static final java.util.concurrent.atomic.AtomicLong FLOATING_NS = new java.util.concurrent.atomic.AtomicLong();
    public static final java.util.concurrent.atomic.AtomicLong FLOATING_CHUNKS = new java.util.concurrent.atomic.AtomicLong();
    /** Ground-cover ids (remapped through Catalog211Remap) that are cleared when floating. */
    static final Set<String> GROUND_COVER = Set.of("minecraft:moss_carpet",
            "minecraft:leaf_litter", "minecraft:short_grass", "minecraft:fern", "minecraft:tall_grass",
            "minecraft:large_fern", "minecraft:dead_bush", "minecraft:short_dry_grass",
            "minecraft:tall_dry_grass", "minecraft:bush", "minecraft:firefly_bush",
            "minecraft:wildflowers", "minecraft:pink_petals", "minecraft:snow",
            "minecraft:sweet_berry_bush", "b7_overgrowth:weeds");
    private static volatile Set<Block> COVER;
    /** Block-update flags: notify clients, skip neighbour shape updates, suppress drops. */
    static final int FLAGS = 50;
    /** Registered decor block -> its path; resolved lazily on first use. */
    private static volatile Map<Block, String> KNOWN;

    private DecorFix() {}

    /**
     * The first result is cached for good, so this must first run after all blocks are registered.
     * Two threads may both build the map; each builds it fully before publishing it through the
     * volatile field.
     */
    static Map<Block, String> known() {
        Map<Block, String> out = KNOWN;
        if (out != null) return out;
        out = new HashMap<>();
        for (String ns : NS)
            for (String var : TABLETOP) {
                var id = net.minecraft.resources.ResourceLocation.fromNamespaceAndPath(ns, var);
                var b = net.minecraft.core.registries.BuiltInRegistries.f_256975_.m_6612_(id).orElse(null);
                // Only the path is stored. The namespace is read back from the registry when it is
                // needed.
                if (b != null) out.put(b, var);
            }
        KNOWN = out;
        return out;
    }

    /** The CRT block of the given namespace, falling back to b7_decor; null if neither exists. */
    static Block computer(String ns) {
        // The block's own namespace wins, so a b7_ruins monitor becomes b7_ruins:crt if that
        // exists and b7_decor:crt otherwise.
        for (String probe : new String[] {ns, "b7_decor"}) {
            var id = net.minecraft.resources.ResourceLocation.fromNamespaceAndPath(probe, "crt");
            var b = net.minecraft.core.registries.BuiltInRegistries.f_256975_.m_6612_(id).orElse(null);
            if (b != null) return b;
        }
        return null;
    }

    /** Ground-cover block set, built once; unregistered ids and air are skipped. */
    static Set<Block> cover() {
        Set<Block> c = COVER;
        if (c != null) return c;
        // Identity set: each block is a single instance, so == lookup is enough.
        c = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());
        for (String id : GROUND_COVER) {
            var rl = net.minecraft.resources.ResourceLocation.parse(
                    Catalog211Remap.blockId(id));
            var b = net.minecraft.core.registries.BuiltInRegistries.f_256975_.m_6612_(rl).orElse(null);
            // Air never enters the set, and ids that are not registered are skipped silently.
            if (b != null && b != net.minecraft.world.level.block.Blocks.f_50016_) c.add(b);
        }
        COVER = c;
        return c;
    }

    /** Ground cover = a non-air block in the cover set or in the block tag. */
    static boolean isCover(net.minecraft.world.level.block.state.BlockState s, Set<Block> cover) {
        // The tag check also counts tagged blocks that are not listed in GROUND_COVER.
        return !s.m_60795_() && (cover.contains(s.m_60734_())
                || s.m_204336_(net.minecraft.tags.BlockTags.f_13037_));
    }

    /** Clears ground cover whose block below is air, plus the upper half of such a double plant. */
    static void floating(DtcV4MaterializationSessions.CurrentChunkContext ctx) {
        long t0 = System.nanoTime();
        Set<Block> cover = cover();
        Predicate<net.minecraft.world.level.block.state.BlockState> isCov =
                s -> isCover(s, cover);
        WorldGenRegion w = ctx.writeLevel();
        ChunkAccess chunk = ctx.currentChunk();
        LevelChunkSection[] secs = chunk.m_7103_();
        int bx = ctx.minBlockX(), bz = ctx.minBlockZ();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

        for (int i = 0; i < secs.length; i++) {
            LevelChunkSection sec = secs[i];
            // Skips empty sections and sections that hold no cover state at all.
            if (sec == null || sec.m_188008_() || !sec.m_63002_(isCov)) continue;
            // The lowest section has nothing below it, so cover on its bottom layer gets a null
            // support and is always kept.
            LevelChunkSection below = i > 0 ? secs[i - 1] : null; // same column, one section down
            // The section coordinate times 16 gives the block y of the layer, e.g. section -4
            // starts at y -64.
            int oy = chunk.m_151568_(i) << 4;

            // Cache the cover test across runs of the same state.
            BlockState lastBs = null;
            boolean lastCov = false;
            for (int iy = 0; iy < 16; iy++)
                for (int iz = 0; iz < 16; iz++)
                    for (int ix = 0; ix < 16; ix++) {
                        BlockState bs = sec.m_62982_(ix, iy, iz);
                        if (bs != lastBs) { lastBs = bs; lastCov = isCover(bs, cover); }
                        if (!lastCov) continue;
                        // For y=0 look at the top layer of the section below.
                        BlockState supBs = iy > 0 ? sec.m_62982_(ix, iy - 1, iz)
                                : (below != null ? below.m_62982_(ix, 15, iz) : null);
                        // Only air below counts as floating. Any other block, including more
                        // cover, anchors it. Because y runs upward and writes go into this chunk,
                        // cover stacked on a block cleared lower down also sees air and is cleared
                        // in the same pass.
                        if (supBs == null || !supBs.m_60795_()) continue; // still anchored: not floating
                        int x = bx + ix, y = oy + iy, z = bz + iz;
                        pos.m_122178_(x, y, z);
                        w.m_7731_(pos, net.minecraft.world.level.block.Blocks.f_50016_.m_49966_(), FLAGS);
                        // A double-tall plant also loses its upper half.
                        if (lastBs.m_61138_(BlockStateProperties.f_61401_)) {
                            // The upper half may lie in the next section, so it is read through
                            // the level. It is cleared only if it is the same block, so an
                            // unrelated block above stays.
                            BlockPos up = pos.m_7494_();
                            if (w.m_8055_(up).m_60713_(lastBs.m_60734_()))
                                w.m_7731_(up, net.minecraft.world.level.block.Blocks.f_50016_.m_49966_(), FLAGS);
                        }
                        // Counts each anchor block once; an upper half cleared alongside it is not
                        // counted.
                        FLOATING.incrementAndGet();
                    }
        }
        FLOATING_NS.addAndGet(System.nanoTime() - t0);
        FLOATING_CHUNKS.incrementAndGet();
    }

    /** Runs the floating pass, then fixes the decor blocks of this chunk. */
    public static void run(DtcV4MaterializationSessions.CurrentChunkContext ctx) {
        // Runs first so that decor resting on cover that is now cleared sees air below and is
        // moved down.
        floating(ctx);
        Map<Block, String> known = known();
        // The floating pass above has still run.
        if (known.isEmpty()) return; // no decor namespace registered -> no-op

        WorldGenRegion w = ctx.writeLevel();
        ChunkAccess chunk = ctx.currentChunk();
        LevelChunkSection[] secs = chunk.m_7103_();
        int bx = ctx.minBlockX(), bz = ctx.minBlockZ();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

        for (int i = 0; i < secs.length; i++) {
            LevelChunkSection sec = secs[i];
            if (sec == null || sec.m_188008_()
                    || !sec.m_63002_(s -> known.containsKey(s.m_60734_()))) continue;
            int oy = chunk.m_151568_(i) << 4;
            for (int iy = 0; iy < 16; iy++)
                for (int iz = 0; iz < 16; iz++)
                    for (int ix = 0; ix < 16; ix++) {
                        BlockState bs = sec.m_62982_(ix, iy, iz);
                        String var = known.get(bs.m_60734_());
                        if (var == null) continue;
                        int x = bx + ix, y = oy + iy, z = bz + iz;
                        pos.m_122178_(x, y, z);
                        // Read through the level, so the block under layer 0 comes from the
                        // section below.
                        BlockState belowBs = w.m_8055_(pos.m_7495_());
                        boolean isAir = belowBs.m_60795_();

                        // A monitor on a host becomes the CRT, keeping the shared properties.
                        if (CAMERAS.contains(var)) {
                            // A monitor with no host stays where it is; monitors never reach the
                            // drop code below.
                            if (isAir || !standsOn(w, pos.m_7495_(), belowBs))
                                continue; // no host under it -> left as is
                            Block crt = computer(net.minecraft.core.registries.BuiltInRegistries.f_256975_
                                    .m_7981_(bs.m_60734_()).m_135827_());
                            if (crt != null) {
                                // Shared properties such as facing carry over when the CRT has the
                                // same property and value.
                                w.m_7731_(pos, copy(bs, crt.m_49966_()), FLAGS);
                                CAMS.incrementAndGet();
                            }
                            continue;
                        }

                        // Other decor with air below drops onto a supporting surface within four
                        // blocks, or is removed.
                        if (!isAir) continue;
                        // top is the landing y, starting with the air block right under the decor.
                        // Example: decor at 70 and air at 69; if 68 supports, it lands at 69. With
                        // air down to 66 and support at 65, it lands at 66. Nothing is probed
                        // below the chunk's minimum y.
                        int top = pos.m_123342_() - 1, settle = Integer.MIN_VALUE;
                        for (int k = 0; k < 4 && top > chunk.m_141937_(); k++) {
                            BlockState sh = w.m_8055_(new net.minecraft.core.BlockPos(
                                    pos.m_123341_(), top - 1, pos.m_123343_()));
                            if (sh.m_60795_()) { top--; continue; }
                            if (sh.m_60783_(w, new net.minecraft.core.BlockPos(pos.m_123341_(), top - 1, pos.m_123343_()),
                                    Direction.UP) || sh.m_60812_(w, new net.minecraft.core.BlockPos(pos.m_123341_(), top - 1, pos.m_123343_()))
                                    .m_83297_(Direction.Axis.Y) >= 0.5)
                                settle = top;
                            // The first non-air block ends the search whether it supports or not.
                            // Support means a sturdy top face, or a collision shape reaching at
                            // least half a block.
                            break;
                        }
                        // The original spot is cleared first. The state is placed unchanged only
                        // if the landing spot is still air; otherwise the decor is lost and
                        // counted as removed.
                        w.m_7731_(pos, net.minecraft.world.level.block.Blocks.f_50016_.m_49966_(), FLAGS);
                        if (settle != Integer.MIN_VALUE && w.m_8055_(new net.minecraft.core.BlockPos(
                                pos.m_123341_(), settle, pos.m_123343_())).m_60795_()) {
                            w.m_7731_(new net.minecraft.core.BlockPos(pos.m_123341_(), settle, pos.m_123343_()), bs, FLAGS);
                            // Landing spots are always lower, at y already scanned, so a moved
                            // block is never processed twice.
                            DROPPED.incrementAndGet();
                        } else REMOVED.incrementAndGet();
                    }
        }
    }

    /** True for furniture-like hosts (by registry path), otherwise when the top face is sturdy. */
    static boolean standsOn(WorldGenRegion w, net.minecraft.core.BlockPos under,
                            net.minecraft.world.level.block.state.BlockState belowBs) {
        // Only the path is matched, as a substring, so any namespace counts and e.g. coffee_table
        // or kitchen_counter_2 are hosts.
        String path = net.minecraft.core.registries.BuiltInRegistries.f_256975_
                .m_7981_(belowBs.m_60734_()).m_135815_();
        if (path.contains("desk") || path.contains("table") || path.contains("counter")
                || path.contains("drawer") || path.contains("cabinet") || path.contains("shelf")
                || path.contains("dresser") || path.contains("nightstand")) return true;
        return belowBs.m_60783_(w, under, Direction.UP);
    }

    /** Copies every property present on both states whose value is valid for the target. */
    static BlockState copy(BlockState from, BlockState to) {
        for (var p : from.m_61147_()) {
            Property<?> same = to.m_60734_().m_49965_().m_61081_(p.m_61708_());
            // The value must be valid for the target, so a same-named property with other values
            // is skipped and the target keeps its default.
            if (same != null && same.m_6908_().contains(from.m_61143_(p)))
                to = (BlockState) to.m_61124_((Property) same, from.m_61143_((Property) p));
        }
        return to;
    }
}
