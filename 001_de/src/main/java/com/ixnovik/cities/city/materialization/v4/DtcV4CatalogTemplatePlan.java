/*
 * Holds the value types of a placed catalog building and the arithmetic between them.
 * PlacementFrame turns building-local positions and bounds into WorldPoint and WorldBox values,
 * and PartSlice stores one part's transformed bounds and template origin. BuildingSlice collects
 * the parts together with the preparation and the ground mask, and answers which chunks it writes
 * and which parts reach a given chunk. ChunkKey orders chunks by x then z, so every chunk set here
 * is a sorted TreeSet and per-chunk iteration is deterministic. The records validate their input
 * in their constructors and copy the lists and sets they are given.
 */
package com.ixnovik.cities.city.materialization.v4;

import com.ixnovik.cities.catalog.BuildingNbtTemplate;
import com.ixnovik.cities.city.catalog.CityBuildingMetadataAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;

/**
 * Geometry of catalog buildings placed in a V4 world: chunk keys, inclusive world boxes and
 * points, the placement frame that maps building-local catalog coordinates to world coordinates,
 * and the per-building slice the template writer materializes chunk by chunk.
 */
public final class DtcV4CatalogTemplatePlan {
    private DtcV4CatalogTemplatePlan() {
    }

    /** A chunk by its chunk coordinates; ordered by x, then z. */
    public record ChunkKey(int x, int z) implements Comparable<ChunkKey> {
        /**
         * floorDiv rounds toward negative infinity, so blocks -16 to -1 fall in chunk -1 and block
         * -17 falls in chunk -2. Plain division would put block -1 in chunk 0.
         */
        public static ChunkKey containing(int blockX, int blockZ) {
            return new ChunkKey(Math.floorDiv(blockX, 16), Math.floorDiv(blockZ, 16));
        }

        public int minBlockX() {
            return Math.multiplyExact(x, 16);
        }

        public int minBlockZ() {
            return Math.multiplyExact(z, 16);
        }

        /**
         * A chunk is 16 blocks wide, so its maximum is its minimum plus 15. The Exact methods
         * throw on overflow instead of wrapping.
         */
        public int maxBlockX() {
            return Math.addExact(minBlockX(), 15);
        }

        public int maxBlockZ() {
            return Math.addExact(minBlockZ(), 15);
        }

        /** The chunk's column between two heights, inclusive. */
        public WorldBox bounds(int minY, int maxY) {
            return new WorldBox(minBlockX(), minY, minBlockZ(), maxBlockX(), maxY, maxBlockZ());
        }

        /**
         * x goes to the high 32 bits and z's raw bits to the low 32, masked so that a negative z
         * does not sign-extend over x. For example, (1, -1) packs to 0x00000001FFFFFFFF. The
         * halves never overlap, so distinct keys pack to distinct longs.
         */
        public long packed() {
            return ((long) x << 32) ^ (z & 0xffff_ffffL);
        }

        @Override
        public int compareTo(ChunkKey other) {
            int byX = Integer.compare(x, other.x);
            return byX != 0 ? byX : Integer.compare(z, other.z);
        }
    }

    /** A world point. */
    public record WorldPoint(int x, int y, int z) {
        public ChunkKey chunk() {
            return ChunkKey.containing(x, z);
        }
    }

    /** An inclusive world box. */
    public record WorldBox(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        /**
         * Bounds are inclusive, so a single block has min equal to max. An inverted box is
         * rejected here; of() builds a box from two corners given in any order.
         */
        public WorldBox {
            if (minX > maxX || minY > maxY || minZ > maxZ) {
                throw new IllegalArgumentException("World box minimum exceeds its maximum");
            }
        }

        public static WorldBox of(WorldPoint a, WorldPoint b) {
            return new WorldBox(Math.min(a.x(), b.x()), Math.min(a.y(), b.y()), Math.min(a.z(), b.z()),
                    Math.max(a.x(), b.x()), Math.max(a.y(), b.y()), Math.max(a.z(), b.z()));
        }

        public boolean contains(int x, int y, int z) {
            return x >= minX && x <= maxX && y >= minY && y <= maxY && z >= minZ && z <= maxZ;
        }

        public boolean contains(WorldPoint point) {
            return contains(point.x(), point.y(), point.z());
        }

        public boolean containsColumn(int x, int z) {
            return x >= minX && x <= maxX && z >= minZ && z <= maxZ;
        }

        /**
         * This is an inclusive overlap test: boxes that share only a boundary plane, for example
         * maxX 5 against minX 5, count as intersecting.
         */
        public boolean intersects(WorldBox other) {
            return minX <= other.maxX && maxX >= other.minX && minY <= other.maxY && maxY >= other.minY
                    && minZ <= other.maxZ && maxZ >= other.minZ;
        }

        /**
         * Returns empty without building a box, because the clipped bounds of disjoint boxes would
         * be inverted and the constructor would throw.
         */
        public Optional<WorldBox> intersection(WorldBox other) {
            if (!intersects(other)) {
                return Optional.empty();
            }
            return Optional.of(new WorldBox(Math.max(minX, other.minX), Math.max(minY, other.minY),
                    Math.max(minZ, other.minZ), Math.min(maxX, other.maxX), Math.min(maxY, other.maxY),
                    Math.min(maxZ, other.maxZ)));
        }

        /**
         * Returns the bounding box of both boxes, which may include space that neither box covers.
         */
        public WorldBox union(WorldBox other) {
            return new WorldBox(Math.min(minX, other.minX), Math.min(minY, other.minY), Math.min(minZ, other.minZ),
                    Math.max(maxX, other.maxX), Math.max(maxY, other.maxY), Math.max(maxZ, other.maxZ));
        }

        /** Every chunk the box reaches into, in chunk order. */
        public SortedSet<ChunkKey> chunks() {
            TreeSet<ChunkKey> chunks = new TreeSet<>();
            // Covers every chunk from floorDiv of the minimum to floorDiv of the maximum on each
            // axis. So x 15..16 reaches two chunks, while x 0..15 reaches one.
            for (int cx = Math.floorDiv(minX, 16); cx <= Math.floorDiv(maxX, 16); cx++) {
                for (int cz = Math.floorDiv(minZ, 16); cz <= Math.floorDiv(maxZ, 16); cz++) {
                    chunks.add(new ChunkKey(cx, cz));
                }
            }
            return chunks;
        }

        public long volume() {
            // Each side is widened to long before adding one, so extents near the int range do not
            // overflow. multiplyExact throws if the product leaves the long range.
            return Math.multiplyExact(Math.multiplyExact((long) maxX - minX + 1, (long) maxY - minY + 1),
                    (long) maxZ - minZ + 1);
        }
    }

    /**
     * Which way a building's catalog north faces in the world: quarter turns clockwise seen from
     * above, matching the structure template rotations.
     */
    public enum QuarterTurn {
        NORTH,
        EAST,
        SOUTH,
        WEST;

        public QuarterTurn clockwise() {
            // Wraps from WEST back to NORTH. Both this and the rotation switch below depend on the
            // declared order NORTH, EAST, SOUTH, WEST.
            return values()[(ordinal() + 1) % 4];
        }
    }

    /**
     * Maps building-local catalog coordinates to the world. The building's source envelope is
     * width (local x) by depth (local z) blocks; after rotation it starts at (originX, originZ).
     * Local y 0 lies at localZeroWorldY.
     */
    public record PlacementFrame(int originX, int originZ, int localZeroWorldY, QuarterTurn rotation,
                                 int sourceEnvelopeWidth, int sourceEnvelopeDepth) {
        /**
         * A zero-sized envelope is rejected because transformWorldPoint mirrors positions against
         * size minus one.
         */
        public PlacementFrame {
            Objects.requireNonNull(rotation, "rotation");
            if (sourceEnvelopeWidth < 1 || sourceEnvelopeDepth < 1) {
                throw new IllegalArgumentException("Placement envelope must be at least one block wide and deep");
            }
        }

        /** World width along x after rotation. */
        public int worldWidthX() {
            // An east or west turn swaps the axes, so an envelope 10 wide and 6 deep covers 6
            // blocks in x and 10 in z.
            return rotation == QuarterTurn.NORTH || rotation == QuarterTurn.SOUTH ? sourceEnvelopeWidth : sourceEnvelopeDepth;
        }

        /** World depth along z after rotation. */
        public int worldDepthZ() {
            return rotation == QuarterTurn.NORTH || rotation == QuarterTurn.SOUTH ? sourceEnvelopeDepth : sourceEnvelopeWidth;
        }

        public int worldYForLocal(int localY) {
            return Math.addExact(localZeroWorldY, localY);
        }

        /**
         * The world point of a local position. The linear part of each rotation equals the
         * structure template's rotation about the zero pivot, so a template placed at the
         * transformed minimum of its part lands exactly here.
         */
        public WorldPoint transformWorldPoint(CityBuildingMetadataAdapter.LocalPosition local) {
            int x = local.x();
            int z = local.z();
            // w and d are the largest local x and z of the envelope. Each rotation mirrors against
            // them so the rotated envelope still starts at the origin.
            int w = sourceEnvelopeWidth - 1;
            int d = sourceEnvelopeDepth - 1;
            int worldX;
            int worldZ;
            switch (rotation) {
                // Example with width 10 and depth 6 (w 9, d 5) turned EAST: local (0, y, 0) maps
                // to (5, y, 0) and local (9, y, 5) maps to (0, y, 9). Together they fill x 0..5
                // and z 0..9 from the origin.
                case EAST -> {
                    worldX = Math.subtractExact(d, z);
                    worldZ = x;
                }
                case SOUTH -> {
                    worldX = Math.subtractExact(w, x);
                    worldZ = Math.subtractExact(d, z);
                }
                case WEST -> {
                    worldX = z;
                    worldZ = Math.subtractExact(w, x);
                }
                // The constructor guarantees a non-null rotation, so this branch is reached only
                // for NORTH, which is the identity.
                default -> {
                    worldX = x;
                    worldZ = z;
                }
            }
            // Height is never rotated; y is only shifted by localZeroWorldY.
            return new WorldPoint(Math.addExact(originX, worldX), worldYForLocal(local.y()), Math.addExact(originZ, worldZ));
        }

        public WorldBox transformWorldBox(CityBuildingMetadataAdapter.LocalBounds bounds) {
            // Rotation can swap which corner is the smaller one, so the box is rebuilt from both
            // transformed corners with of() rather than taking them as min and max.
            return WorldBox.of(transformWorldPoint(bounds.minimum()), transformWorldPoint(bounds.maximum()));
        }
    }

    /** Space kept free in front of an entrance: its anchor, the way out and the free width. */
    public record EntranceClearance(WorldPoint anchor, Direction facing, int requiredFreeWidth) {
        public EntranceClearance {
            Objects.requireNonNull(anchor, "anchor");
            Objects.requireNonNull(facing, "facing");
            if (requiredFreeWidth < 1) {
                throw new IllegalArgumentException("Entrance clearance needs a positive width");
            }
        }
    }

    /** Where a mailbox goes: a world point and the facing of the building front. */
    public record MailboxAnchor(WorldPoint position, QuarterTurn facing) {
        public MailboxAnchor {
            Objects.requireNonNull(position, "position");
            Objects.requireNonNull(facing, "facing");
        }
    }

    /** Site preparation before the templates are written. */
    public record Preparation(Optional<WorldBox> basementClearance, Optional<WorldBox> aboveGroundClearance,
                              List<WorldBox> foundationSupport, List<EntranceClearance> entranceClearances) {
        /**
         * A shared empty preparation with no clearance boxes, no foundation support and no
         * entrance clearances. Slices that use it write only the chunks their parts reach.
         */
        public static final Preparation NONE = new Preparation(Optional.empty(), Optional.empty(), List.of(), List.of());

        public Preparation {
            Objects.requireNonNull(basementClearance, "basementClearance");
            Objects.requireNonNull(aboveGroundClearance, "aboveGroundClearance");
            // List.copyOf makes the lists unmodifiable, and it throws on a null list or a null
            // element.
            foundationSupport = List.copyOf(foundationSupport);
            entranceClearances = List.copyOf(entranceClearances);
        }
    }

    /**
     * One template part of a placed building: its catalog template, its bounds in building-local
     * coordinates, its world bounds and the world point the template's origin is placed at.
     */
    public record PartSlice(int index, BuildingNbtTemplate template, CityBuildingMetadataAdapter.LocalBounds localBounds,
                            WorldBox worldBounds, WorldPoint templatePlacementOrigin) {
        public PartSlice {
            Objects.requireNonNull(template, "template");
            Objects.requireNonNull(localBounds, "localBounds");
            Objects.requireNonNull(worldBounds, "worldBounds");
            Objects.requireNonNull(templatePlacementOrigin, "templatePlacementOrigin");
        }

        public static PartSlice place(int index, BuildingNbtTemplate template,
                                      CityBuildingMetadataAdapter.LocalBounds localBounds, PlacementFrame frame) {
            // The template origin is the transformed local minimum, which after a turn is
            // generally not the world box's minimum corner. With the EAST example above, local (0,
            // y, 0) lands at the box's largest x and smallest z.
            return new PartSlice(index, template, localBounds, frame.transformWorldBox(localBounds),
                    frame.transformWorldPoint(localBounds.minimum()));
        }

        public SortedSet<ChunkKey> chunks() {
            return worldBounds.chunks();
        }
    }

    /**
     * One catalog building placed in the world: identity (catalog root, building, city and
     * placement), frame, parts, site preparation, ground masks and the chunks it writes.
     */
    public record BuildingSlice(String catalogRoot, ResourceLocation buildingId, String cityId, String placementId,
                                long placementSeed, PlacementFrame frame, int worldRoadSurfaceY,
                                List<PartSlice> parts, Preparation preparation,
                                DtcV4TemplateGroundMaskCatalog.BuildingMask naturalGroundMask,
                                Set<WorldPoint> protectedTemplateGroundCells,
                                Optional<MailboxAnchor> mailboxAnchor) {
        public BuildingSlice {
            Objects.requireNonNull(catalogRoot, "catalogRoot");
            Objects.requireNonNull(buildingId, "buildingId");
            Objects.requireNonNull(cityId, "cityId");
            Objects.requireNonNull(placementId, "placementId");
            Objects.requireNonNull(frame, "frame");
            Objects.requireNonNull(preparation, "preparation");
            Objects.requireNonNull(naturalGroundMask, "naturalGroundMask");
            Objects.requireNonNull(mailboxAnchor, "mailboxAnchor");
            // parts must not be null. The copy cannot be modified, so the checks below keep
            // holding for the life of the slice.
            parts = List.copyOf(parts);
            if (parts.isEmpty()) {
                throw new IllegalArgumentException("A placed building needs at least one part: " + buildingId);
            }
            // Parts must be numbered 0, 1, 2 and so on in list order, and seedFor mixes that index
            // into each part's seed.
            for (int index = 0; index < parts.size(); index++) {
                if (parts.get(index).index() != index) {
                    throw new IllegalArgumentException("Building parts must be listed in index order: " + buildingId);
                }
            }
            // A mask sized differently from the parts is accepted only when it marks no natural
            // cells at all, for example an empty mask on a three-part building.
            if (naturalGroundMask.parts().size() != parts.size() && naturalGroundMask.naturalCellCount() != 0) {
                throw new IllegalArgumentException("Natural-ground mask does not cover the building parts: " + buildingId);
            }
            // The copy keeps iteration order and cannot be modified; a null set throws here.
            protectedTemplateGroundCells = Collections.unmodifiableSet(new LinkedHashSet<>(protectedTemplateGroundCells));
        }

        /** The union of all part bounds and the preparation boxes. */
        public WorldBox worldBounds() {
            // Starting from part 0 relies on the constructor's non-empty check. Uniting part 0
            // with itself again in the loop changes nothing.
            WorldBox bounds = parts.get(0).worldBounds();
            for (PartSlice part : parts) {
                bounds = bounds.union(part.worldBounds());
            }
            bounds = preparation.basementClearance().map(bounds::union).orElse(bounds);
            bounds = preparation.aboveGroundClearance().map(bounds::union).orElse(bounds);
            for (WorldBox support : preparation.foundationSupport()) {
                bounds = bounds.union(support);
            }
            return bounds;
        }

        /** Every chunk this building writes: its parts and its preparation boxes. */
        public SortedSet<ChunkKey> affectedChunks() {
            TreeSet<ChunkKey> chunks = new TreeSet<>();
            // Chunks are gathered from each box separately rather than from worldBounds(). A chunk
            // that lies inside the union but is touched by no box is therefore left out.
            parts.forEach(part -> chunks.addAll(part.chunks()));
            preparation.basementClearance().ifPresent(box -> chunks.addAll(box.chunks()));
            preparation.aboveGroundClearance().ifPresent(box -> chunks.addAll(box.chunks()));
            preparation.foundationSupport().forEach(box -> chunks.addAll(box.chunks()));
            return Collections.unmodifiableSortedSet(chunks);
        }

        /** The parts that reach into one chunk, in part order. */
        public List<PartSlice> partsFor(ChunkKey chunk) {
            List<PartSlice> reaching = new ArrayList<>();
            for (PartSlice part : parts) {
                WorldBox bounds = part.worldBounds();
                // Tests column overlap only and ignores y, the same rule WorldBox.chunks() uses to
                // assign a box to chunks.
                if (bounds.maxX() >= chunk.minBlockX() && bounds.minX() <= chunk.maxBlockX()
                        && bounds.maxZ() >= chunk.minBlockZ() && bounds.minZ() <= chunk.maxBlockZ()) {
                    reaching.add(part);
                }
            }
            return reaching;
        }

        /** A fixed seed per part and chunk, so rewriting a chunk repeats the same random sequence. */
        public long seedFor(PartSlice part, ChunkKey chunk) {
            // Multiplication binds tighter than xor, so the placement seed is xored with (index +
            // 1) times the constant. The + 1 makes part 0 contribute a nonzero term.
            long seed = placementSeed ^ (part.index() + 1L) * 0x9E37_79B9_7F4A_7C15L;
            // packed() differs for every chunk, so the same part gets a different seed in each
            // chunk it reaches. All of this arithmetic wraps silently.
            seed ^= chunk.packed() * 0xC2B2_AE3D_27D4_EB4FL;
            seed ^= seed >>> 31;
            seed *= 0x94D0_49BB_1331_11EBL;
            return seed ^ (seed >>> 29);
        }

        /** The parts grouped by the chunks they reach, in chunk order. */
        public Map<ChunkKey, List<PartSlice>> partsByChunk() {
            Map<ChunkKey, List<PartSlice>> byChunk = new LinkedHashMap<>();
            // Chunks reached only by preparation boxes are skipped, so the map can have fewer keys
            // than affectedChunks(). The insertion-ordered map keeps the sorted chunk order.
            for (ChunkKey chunk : affectedChunks()) {
                List<PartSlice> reaching = partsFor(chunk);
                if (!reaching.isEmpty()) {
                    byChunk.put(chunk, List.copyOf(reaching));
                }
            }
            return Collections.unmodifiableMap(byChunk);
        }
    }
}
