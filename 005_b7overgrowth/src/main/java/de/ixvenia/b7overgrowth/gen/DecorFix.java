/*
 * Cleans up a chunk that has just been generated; run is the entry point and takes the chunk
 * context. First it calls floating, which removes ground cover that has air directly below it. It
 * then scans the chunk again for tabletop blocks from the known namespaces, swapping supported
 * monitors and letting other floating items fall or removing them. Both passes walk the chunk
 * section by section and skip sections whose palette cannot hold a matching block. The atomic
 * counters and the two lazily built block lookups are static, so they are shared by every chunk
 * and thread and are never reset here.
 */
package de.ixvenia.b7overgrowth.gen;

import com.ixnovik.cities.city.materialization.v4.DtcV4MaterializationSessions;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunkSection;

/**
 * Nachbearbeitung eines frisch erzeugten Chunks:
 *  - schwebende Bodenbedeckung (Luft darunter) wird entfernt;
 *  - Monitore aus b7_decor/b7_ruins auf einem tragenden Untergrund werden zum CRT ihres Namespace,
 *    die Block-Properties bleiben erhalten;
 *  - andere schwebende Tischdeko fällt bis zu 4 Blöcke tief auf tragenden Boden, sonst wird sie entfernt.
 */
public final class DecorFix {
    /**
     * Namespaces searched by known(). computer() also falls back to the first of these.
     */
    static final Set<String> NS = Set.of("b7_decor", "b7_ruins");

    /**
     * Paths of blocks that are swapped for a CRT and never dropped. They also appear in TABLETOP,
     * so known() maps them as well.
     */
    static final Set<String> CAMERAS = Set.of("monitor", "monitor_2", "monitor_3", "monitor_4");

    /** Tischdeko-Pfade, die in den Namespaces aus {@link #NS} geprüft werden. */
    static final Set<String> TABLETOP = Set.of(
            "phone", "crt", "crt_2", "crt_3", "printer", "coffee_machine", "radio",
            "tablelamp", "tablelamp_2", "tablelamp_3", "tablelamp_4", "microphone_2",
            "computer_crt", "laptop", "desk_lamp", "radio_old", "coffee",
            "monitor", "monitor_2", "monitor_3", "monitor_4");

    /**
     * Counts blocks swapped for a CRT, across all chunks.
     */
    public static final AtomicLong CAMS = new AtomicLong();
    /**
     * Counts tabletop blocks moved down onto support.
     */
    public static final AtomicLong DROPPED = new AtomicLong();
    /**
     * Counts tabletop blocks deleted because no support was found.
     */
    public static final AtomicLong REMOVED = new AtomicLong();

    /**
     * Counts floating cover blocks removed. Upper halves removed along with them are not counted.
     */
    public static final AtomicLong FLOATING = new AtomicLong();
    /** Akkumulierte ns für den Schwebende-Deko-Pass. */
    public static final AtomicLong FLOATING_NS = new AtomicLong();
    /**
     * Counts calls to floating(). Dividing FLOATING_NS by this gives the average time per chunk.
     */
    public static final AtomicLong FLOATING_CHUNKS = new AtomicLong();

    /** Bodenbedeckung, die ohne Boden darunter entfernt wird (zusätzlich alle kleinen Blumen). */
    static final Set<String> GROUND_COVER = Set.of(
            "minecraft:moss_carpet", "minecraft:leaf_litter",
            "minecraft:short_grass", "minecraft:fern", "minecraft:tall_grass",
            "minecraft:large_fern", "minecraft:dead_bush",
            "minecraft:short_dry_grass", "minecraft:tall_dry_grass",
            "minecraft:bush", "minecraft:firefly_bush", "minecraft:wildflowers",
            "minecraft:pink_petals", "minecraft:snow", "minecraft:sweet_berry_bush",
            "b7_overgrowth:weeds");
    /**
     * Cache for cover(). It is volatile, so a set built on one thread is seen by the others.
     */
    private static volatile Set<Block> COVER;

    /**
     * The same update flags are used for every setBlock in this class.
     */
    static final int FLAGS = 50;

    /**
     * Maps a block to its path without the namespace, so b7_decor:monitor and b7_ruins:monitor
     * both map to "monitor".
     */
    private static volatile Map<Block, String> KNOWN;

    private DecorFix() {}

    /**
     * Looks up all 2 × 21 namespace/path pairs and skips any that are not registered. The result
     * is cached even when it is empty, so run then always skips its tabletop pass. Two threads
     * calling this for the first time may each build the map, but both build the same contents.
     */
    static Map<Block, String> known() {
        Map<Block, String> k = KNOWN;
        if (k != null) return k;
        Map<Block, String> out = new HashMap<>();
        for (String ns : NS)
            for (String id : TABLETOP) {
                // getOptional yields null for an unregistered id instead of some substitute block.
                var b = BuiltInRegistries.BLOCK.getOptional(Identifier.fromNamespaceAndPath(ns, id)).orElse(null);
                if (b != null) out.put(b, id);
            }
        return KNOWN = out;
    }

    /** CRT-Block des gegebenen Namespace, ersatzweise aus b7_decor; null, wenn keiner registriert ist. */
    static Block computer(String ns) {
        // Tries the block's own namespace first. For example, b7_ruins:monitor_2 becomes
        // b7_ruins:crt if that exists, and otherwise b7_decor:crt.
        for (String candidate : new String[]{ns, "b7_decor"}) {
            var b = BuiltInRegistries.BLOCK.getOptional(Identifier.fromNamespaceAndPath(candidate, "crt")).orElse(null);
            if (b != null) return b;
        }
        return null;
    }

    /** Möbel (Tisch, Schrank, Regal …) tragen immer, sonst nur eine feste Oberseite. */
    static boolean standsOn(WorldGenRegion level, BlockPos at, BlockState state) {
        // Matches substrings of the path only and ignores the namespace. For example, "bookshelf"
        // counts through "shelf".
        String id = BuiltInRegistries.BLOCK.getKey(state.getBlock()).getPath();
        if (id.contains("desk") || id.contains("table") || id.contains("counter")
                || id.contains("drawer") || id.contains("cabinet") || id.contains("shelf")
                || id.contains("dresser") || id.contains("nightstand")) return true;
        // Any other block supports an item only if its top face is sturdy.
        return state.isFaceSturdy(level, at, Direction.UP);
    }

    /**
     * Carries over each property the target has under the same name with an allowed value. All
     * other target properties keep their defaults, for example a facing value is copied only if
     * the CRT has a facing property.
     */
    static BlockState copy(BlockState from, BlockState to) {
        for (var p : from.getProperties())
            to = copyOne(from, to, p);
        return to;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static <T extends Comparable<T>> BlockState copyOne(BlockState from, BlockState to, Property<T> p) {
        // The property is found by name only. The value check on the next line rejects a property
        // that shares the name but takes different values.
        Property<T> q = (Property<T>) to.getBlock().getStateDefinition().getProperty(p.getName());
        if (q != null && q.getPossibleValues().contains(from.getValue(p))) to = to.setValue(q, from.getValue(p));
        return to;
    }

    /**
     * Schwebende Bodenbedeckung: steht direkt unter der Pflanze Luft, wird sie entfernt,
     * bei doppelhohen Pflanzen auch das Oberteil. Die Laufzeit wird in {@link #FLOATING_NS} akkumuliert.
     */
    static void floating(DtcV4MaterializationSessions.CurrentChunkContext context) {
        // The time is measured for the whole pass, including skipped sections.
        long t = System.nanoTime();
        Set<Block> covers = cover();
        // maybeHas only checks the section palette, so a true result still needs the per-block
        // test below.
        java.util.function.Predicate<BlockState> coverPred =
                s -> isCover(s, covers);
        WorldGenRegion r = context.writeLevel();
        ChunkAccess acc = context.currentChunk();
        LevelChunkSection[] secs = acc.getSections();
        int baseX = context.minBlockX(), baseZ = context.minBlockZ();
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int si = 0; si < secs.length; si++) {
            LevelChunkSection s = secs[si];
            if (s == null || s.hasOnlyAir()) continue;
            if (!s.maybeHas(coverPred)) continue;
            // The section below is needed for the y == 0 row. The lowest section has none, so its
            // bottom row is never treated as floating.
            LevelChunkSection below = si > 0 ? secs[si - 1] : null;
            // Converts the section Y to a block Y: section -4 gives -64.
            int baseY = acc.getSectionYFromSectionIndex(si) << 4;
            // Consecutive identical states reuse the last isCover result. This relies on block
            // states being shared instances that compare by identity.
            BlockState cur = null; boolean mv = false;
            for (int y = 0; y < 16; y++)
                for (int z = 0; z < 16; z++)
                    for (int x = 0; x < 16; x++) {
                        BlockState st = s.getBlockState(x, y, z);
                        if (st != cur) { cur = st; mv = isCover(st, covers); }
                        if (!mv) continue;
                        // Luft unter mir? Über die Sektionsgrenze nach unten schauen.
                        BlockState down = y > 0 ? s.getBlockState(x, y - 1, z)
                                : (below != null ? below.getBlockState(x, 15, z) : null);
                        // Only air counts as floating. Water or any other block below keeps the
                        // cover, and so does an unknown state below (null).
                        if (down == null || !down.isAir()) continue;
                        p.set(baseX + x, baseY + y, baseZ + z);
                        r.setBlock(p, Blocks.AIR.defaultBlockState(), FLAGS);
                        FLOATING.incrementAndGet();
                        // Doppelhohe Pflanzen: Oberteil mit weg (obere Reihe derselben Spalte)
                        if (st.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF)) {
                            BlockPos up = p.above();
                            // The upper half can lie in the next section or past the chunk's
                            // sections, so it is read through the region instead of the section
                            // array.
                            if (r.getBlockState(up).is(st.getBlock()))
                                r.setBlock(up, Blocks.AIR.defaultBlockState(), FLAGS);
                        }
                    }
        }
        FLOATING_NS.addAndGet(System.nanoTime() - t);
        FLOATING_CHUNKS.incrementAndGet();
    }

    /** Bodenbedeckungs-Blöcke, lazy aus der Registry. */
    static Set<Block> cover() {
        Set<Block> c = COVER;
        if (c != null) return c;
        // Identity comparison is enough, since each registered Block is a single instance.
        Set<Block> out = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());
        for (String id : GROUND_COVER) {
            var b = BuiltInRegistries.BLOCK.getOptional(Identifier.parse(id)).orElse(null);
            // AIR is never added, so air can never count as cover.
            if (b != null && b != Blocks.AIR) out.add(b);
        }
        return COVER = out;
    }

    static boolean isCover(BlockState st, Set<Block> covers) {
        // Every block in the small-flowers tag counts as cover even if it is not listed in
        // GROUND_COVER.
        return !st.isAir() && (covers.contains(st.getBlock())
                || st.is(net.minecraft.tags.BlockTags.SMALL_FLOWERS));
    }

    public static void run(DtcV4MaterializationSessions.CurrentChunkContext context) {
        // floating runs first, so a tabletop block that stood on cover removed in that pass now
        // sees air below and is treated as floating.
        floating(context);
        Map<Block, String> known = known();
        // With nothing known, only the cover pass has run and been counted.
        if (known.isEmpty()) return;
        WorldGenRegion r = context.writeLevel();
        ChunkAccess acc = context.currentChunk();
        LevelChunkSection[] secs = acc.getSections();
        int baseX = context.minBlockX(), baseZ = context.minBlockZ();
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int si = 0; si < secs.length; si++) {
            LevelChunkSection s = secs[si];
            if (s == null || s.hasOnlyAir()) continue;
            if (!s.maybeHas(st -> known.containsKey(st.getBlock()))) continue;
            int baseY = acc.getSectionYFromSectionIndex(si) << 4;
            for (int y = 0; y < 16; y++)
                for (int z = 0; z < 16; z++)
                    for (int x = 0; x < 16; x++) {
                        BlockState st = s.getBlockState(x, y, z);
                        String key = known.get(st.getBlock());
                        if (key == null) continue;
                        p.set(baseX + x, baseY + y, baseZ + z);
                        // Read through the region because the block below can be in another
                        // section.
                        BlockState below = r.getBlockState(p.below());
                        boolean floating = below.isAir();
                        // A monitor that floats or has no supporting block under it is left
                        // unchanged.
                        if (CAMERAS.contains(key)) {
                            if (floating || !standsOn(r, p.below(), below)) continue;
                            Block comp = computer(BuiltInRegistries.BLOCK
                                    .getKey(st.getBlock()).getNamespace());
                            if (comp == null) continue;
                            r.setBlock(p, copy(st, comp.defaultBlockState()), FLAGS);
                            CAMS.incrementAndGet();
                            continue;
                        }
                        // A non-monitor item stays wherever the block below is not air, even if
                        // that block does not support it.
                        if (!floating) continue;
                        // This sentinel means no landing spot was found.
                        int dropTo = Integer.MIN_VALUE;
                        // scanY is the air cell being passed through, and the block under it is
                        // checked. For example, an item at y 70 with air at 69 and 68 and a desk
                        // at 67 checks 68 (air), then 67, which gives dropTo = 68. At most four
                        // cells down are scanned, and the scan stops before going below the chunk
                        // minimum.
                        for (int dy = 1, scanY = p.getY() - 1; dy <= 4 && scanY > acc.getMinY(); dy++, scanY--) {
                            BlockState o = r.getBlockState(new BlockPos(p.getX(), scanY - 1, p.getZ()));
                            if (!o.isAir()) {
                                // A block supports the item if its top face is sturdy or its
                                // collision shape reaches at least half height. A bottom slab,
                                // whose top is at 0.5, passes.
                                if (o.isFaceSturdy(r, new BlockPos(p.getX(), scanY - 1, p.getZ()), Direction.UP)
                                        || o.getCollisionShape(r, new BlockPos(p.getX(), scanY - 1, p.getZ()))
                                        .max(Direction.Axis.Y) >= 0.5)
                                {
                                    dropTo = scanY;
                                }
                                // The first non-air block ends the scan even when it gives no
                                // support, and in that case the item is removed.
                                break;
                            }
                        }
                        // Zuerst Original weg, dann weiter unten neu setzen
                        r.setBlock(p, Blocks.AIR.defaultBlockState(), FLAGS);
                        if (dropTo != Integer.MIN_VALUE
                                && r.getBlockState(new BlockPos(p.getX(), dropTo, p.getZ())).isAir()) {
                            // The unchanged state is placed, so all of its properties stay the
                            // same.
                            r.setBlock(new BlockPos(p.getX(), dropTo, p.getZ()), st, FLAGS);
                            DROPPED.incrementAndGet();
                        } else {
                            REMOVED.incrementAndGet();
                        }
                    }
        }
    }
}
