/*
 * bake resolves a Family of atlas sprites for each textured biome: slot textures, a
 * vanilla-to-slot lookup, optional corner tiles, overlays and debris. It also resolves one ember
 * sprite, and any sprite that is the missing texture counts as absent. remapPart walks every quad
 * bucket of a source part and sends each quad through remapQuad. That method chooses between the
 * top blend, dropping the grass side overlay, plain retexturing, whole-side replacement and edge
 * caps. Corner materials come from corners(), which reads the nine-nibble mask that
 * DtcCornerGround packs. Decal parts are built lazily and cached in detailParts, while families
 * stays fixed after bake.
 */
package de.quavero.dtc.biomes.client.render;

import com.mojang.logging.LogUtils;

import de.quavero.dtc.biomes.client.render.port211.BakedColors;
import de.quavero.dtc.biomes.client.render.port211.BakedNormals;
import de.quavero.dtc.biomes.client.render.port211.BakedQuad;
import de.quavero.dtc.biomes.client.render.port211.BlockStateModelPart;
import de.quavero.dtc.biomes.client.render.port211.ChunkSectionLayer;
import de.quavero.dtc.biomes.client.render.port211.Material;
import de.quavero.dtc.biomes.client.render.port211.MutableQuad;
import de.quavero.dtc.biomes.client.render.port211.Sprites201;
import de.quavero.dtc.biomes.client.render.port211.UVPair;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.texture.MissingTextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;

import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

/**
 * The biome texture maps of one model bake. For each visual biome it resolves the palette slot
 * textures, the corner-transition family and the overlay family from the stitched block atlas,
 * and then rebuilds model parts: vanilla ground sprites become the biome's slot textures, the top
 * of a surface block shows its slot or the blend of its corner materials, and open edges of a
 * connected surface get caps.
 */
final class DtcBiomeSpriteRemapper {
    /** Vanilla block textures and the palette slot that stands in for them in a DTC biome. */
    private static final Map<String, String> VANILLA_SLOTS = Map.ofEntries(
            Map.entry("block/grass_block_top", "grass_top"),
            Map.entry("block/moss_block", "moss"),
            Map.entry("block/podzol_top", "litter"),
            Map.entry("block/dirt", "soil"),
            Map.entry("block/coarse_dirt", "coarse_soil"),
            Map.entry("block/gravel", "gravel"),
            Map.entry("block/stone", "rock"),
            Map.entry("block/sand", "sand"),
            Map.entry("block/red_sand", "red_sand"),
            Map.entry("block/snow", "snow"),
            Map.entry("block/terracotta", "clay"));
    /**
     * Edge order is 0 north, 1 east, 2 south, 3 west; edge() looks indices up here, and they match
     * the nativeEdges bits and the cells neighbor() reads.
     */
    private static final Direction[] SIDES = {Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST};
    /**
     * Index of the bucket for quads with no cull face, placed after the six Direction ordinals;
     * every part array is UNCULLED + 1 long.
     */
    private static final int UNCULLED = 6;
    /** Debris variants per biome: 1..8, pine forest also 9..12. */
    private static final int DEBRIS_VARIANTS = 12;
    /** Lifts detail quads off the surface they lie on. */
    private static final float DETAIL_LIFT = 0.002F;

    /** A part that draws nothing. */
    private static final BlockStateModelPart EMPTY = emptyPart();

    /**
     * Holds only biomes that resolved at least one slot sprite; on a lookup miss, remapPart and
     * remapParticle return their input and debrisPart returns EMPTY.
     */
    private final Map<DtcVisualBiome, Family> families;
    /**
     * Null when the ember art did not resolve, in which case emberPart returns EMPTY and
     * hasEmberPart is false.
     */
    @Nullable
    private final TextureAtlasSprite ember;
    /**
     * Caches decal parts under the key packed by debrisPart, or -1L for embers; computeIfAbsent on
     * the concurrent map builds each key's part at most once.
     */
    private final Map<Long, BlockStateModelPart> detailParts = new ConcurrentHashMap<>();

    private DtcBiomeSpriteRemapper(Map<DtcVisualBiome, Family> families, @Nullable TextureAtlasSprite ember) {
        this.families = families;
        this.ember = ember;
    }

    /**
     * One biome's resolved sprites. slotSprites is indexed by palette slot (0 stays null);
     * transitions holds the corner_N tiles by corner code, or is null when the family is
     * incomplete.
     */
    private record Family(
            DtcVisualBiome biome,
            int materialCount,
            TextureAtlasSprite[] slotSprites,
            Map<ResourceLocation, TextureAtlasSprite> byVanilla,
            TextureAtlasSprite @Nullable [] transitions,
            @Nullable DtcGroundOverlays overlays,
            TextureAtlasSprite @Nullable [] debris) {

        /**
         * A family counts as connected when it can draw either blended overlays or corner
         * transition tiles; hasConnections relies on this.
         */
        boolean connected() {
            return overlays != null || transitions != null;
        }
    }

    /** The remapped part and whether anything in it changed. */
    record Remapped(BlockStateModelPart part, boolean changed) {
    }

    /** Resolves every biome family from the stitched blocks atlas of the running bake. */
    static DtcBiomeSpriteRemapper bake(Function<ResourceLocation, TextureAtlasSprite> sprites) {
        Map<DtcVisualBiome, Family> families = new EnumMap<>(DtcVisualBiome.class);
        for (DtcVisualBiome biome : DtcVisualBiome.values()) {
            // Biomes without custom textures get no family, and family() also drops biomes whose
            // slots all failed to resolve.
            if (!biome.hasCustomTextures()) {
                continue;
            }
            Family family = family(sprites, biome);
            if (family != null) {
                families.put(biome, family);
            }
        }
        // The ember sprite is resolved once per bake and does not depend on any biome.
        TextureAtlasSprite ember = present(sprites.apply(emberSprite()));
        LogUtils.getLogger().info("DTC biome sprite remapper: {} biome families, embers {}",
                families.size(), ember != null ? "ready" : "missing");
        return new DtcBiomeSpriteRemapper(families, ember);
    }

    @Nullable
    private static Family family(Function<ResourceLocation, TextureAtlasSprite> sprites, DtcVisualBiome biome) {
        // Slot 0 of the palette is never given a sprite, so n palette entries yield n - 1
        // materials; a palette with fewer than two entries yields no family.
        List<String> slots = DtcGroundPalette.slots(biome);
        int materialCount = slots.size() - 1;
        if (materialCount < 1) {
            return null;
        }
        TextureAtlasSprite[] slotSprites = new TextureAtlasSprite[slots.size()];
        Map<ResourceLocation, TextureAtlasSprite> byVanilla = new HashMap<>();
        boolean any = false;
        // A slot that fails to resolve stays null in the array; the family survives as long as any
        // one slot resolved.
        for (int slot = 1; slot < slots.size(); slot++) {
            TextureAtlasSprite sprite = present(sprites.apply(
                    DtcGroundMaterialImages.sourceTexture(DtcGroundPalette.texture(biome, slots.get(slot)))));
            slotSprites[slot] = sprite;
            any |= sprite != null;
        }
        if (!any) {
            return null;
        }
        // A vanilla texture gets mapped only when its slot name is in this palette and that slot's
        // sprite resolved; indexOf results of -1 and 0 are both skipped.
        for (Map.Entry<String, String> entry : VANILLA_SLOTS.entrySet()) {
            int slot = slots.indexOf(entry.getValue());
            if (slot > 0 && slotSprites[slot] != null) {
                byVanilla.put(ResourceLocation.fromNamespaceAndPath("minecraft", entry.getKey()), slotSprites[slot]);
            }
        }
        TextureAtlasSprite[] transitions = null;
        // Transitions need at least two materials. One missing corner tile clears the array and
        // the loop condition then stops the scan, so a family has either every tile or none.
        if (materialCount >= 2) {
            int tiles = DtcGroundTransitionSource.tileCount(materialCount);
            transitions = new TextureAtlasSprite[tiles];
            for (int code = 0; code < tiles && transitions != null; code++) {
                transitions[code] = present(sprites.apply(DtcGroundPalette.cornerSprite(biome, code)));
                if (transitions[code] == null) {
                    transitions = null;
                }
            }
        }
        DtcGroundOverlays overlays = materialCount >= 2 ? DtcGroundOverlays.bake(sprites, biome) : null;
        // Index 0 stays null so variants index directly as 1..12; the array is kept only when at
        // least one variant resolved.
        TextureAtlasSprite[] debris = new TextureAtlasSprite[DEBRIS_VARIANTS + 1];
        boolean anyDebris = false;
        for (int variant = 1; variant <= DEBRIS_VARIANTS; variant++) {
            debris[variant] = present(sprites.apply(debrisSprite(biome, variant)));
            anyDebris |= debris[variant] != null;
        }
        return new Family(biome, materialCount, slotSprites, byVanilla, transitions, overlays,
                anyDebris ? debris : null);
    }

    /** Atlas id of a debris decal: {@code b7_biomes:block/debris/<biome>/debris_<variant>}. */
    static ResourceLocation debrisSprite(DtcVisualBiome biome, int variant) {
        return ResourceLocation.fromNamespaceAndPath("b7_biomes",
                "block/debris/" + biome.textureDirectory() + "/debris_" + variant);
    }

    /** Atlas id of the glowing ember decal of burnt ground. */
    static ResourceLocation emberSprite() {
        return ResourceLocation.fromNamespaceAndPath("b7_biomes", "block/debris/burnt_forest/embers");
    }

    /** A real sprite, or null for none or the missing texture. */
    @Nullable
    private static TextureAtlasSprite present(@Nullable TextureAtlasSprite sprite) {
        // A sprite that resolves to the missing texture is treated as no sprite at all, so callers
        // only ever test for null.
        return sprite == null || sprite.m_245424_().m_246162_().equals(MissingTextureAtlasSprite.m_118071_())
                ? null : sprite;
    }

    boolean isEmpty() {
        return families.isEmpty();
    }

    /** Grass and podzol in every textured biome that has a grass slot get their own side art. */
    static boolean hasBaseGroundSides(DtcVisualBiome biome) {
        return biome.hasCustomTextures() && DtcGroundPalette.slots(biome).contains("grass_top");
    }

    boolean hasConnections(DtcVisualBiome biome, int selection) {
        Family family = families.get(biome);
        // Requires a family with overlays or transitions and a selection within 1..materialCount.
        return family != null && family.connected() && selection >= 1 && selection <= family.materialCount();
    }

    boolean hasDebrisParts(DtcVisualBiome biome) {
        Family family = families.get(biome);
        return family != null && family.debris() != null;
    }

    boolean hasEmberPart() {
        return ember != null;
    }

    /** The biome's stand-in for a vanilla particle sprite; any other sprite stays. */
    Material.Baked remapParticle(Material.Baked material, DtcVisualBiome biome) {
        Family family = families.get(biome);
        if (family == null || material.sprite() == null) {
            return material;
        }
        // Looks the particle sprite up in the vanilla-to-slot map; for example, a particle on
        // block/dirt becomes the biome's soil sprite when that slot resolved, and forceTranslucent
        // carries over.
        TextureAtlasSprite sprite = family.byVanilla().get(material.sprite().m_245424_().m_246162_());
        return sprite == null ? material : new Material.Baked(sprite, material.forceTranslucent());
    }

    /**
     * Rebuilds a part for a biome. Quads with a vanilla ground sprite take the biome's slot
     * texture. For a surface block (selection above 0) the full top shows its slot, or the blend
     * of the corner materials of its neighbourhood, and each full side toward an open neighbour
     * gets the caps of the two corner materials above it. Edges in nativeEdges meet native ground:
     * they neither blend nor get caps. baseSideExposed lets the sides of grass and podzol take the
     * slot of the top.
     */
    Remapped remapPart(BlockStateModelPart source, DtcVisualBiome biome, int surfaceVariant, long connectedMask,
            boolean baseSideExposed, int nativeEdges) {
        Family family = families.get(biome);
        if (family == null) {
            return new Remapped(source, false);
        }
        // A variant outside 1..materialCount, or one whose slot sprite is missing, falls back to
        // selection 0. The quads are then only retextured, with no top blend, side replacement or
        // caps.
        int selection = surfaceVariant >= 1 && surfaceVariant <= family.materialCount()
                && family.slotSprites()[surfaceVariant] != null ? surfaceVariant : 0;
        // Corners are computed once per part and shared by the top quad and every side quad.
        int[] corners = selection == 0 ? null : corners(connectedMask, selection, nativeEdges, family.materialCount());
        @SuppressWarnings("unchecked")
        List<BakedQuad>[] byList = (List<BakedQuad>[]) new List[UNCULLED + 1];
        boolean changed = false;
        int flags = 0;
        // Buckets 0..5 follow Direction ordinals and bucket 6 holds unculled quads, the same
        // layout Part.getQuads reads.
        for (int bucket = 0; bucket <= UNCULLED; bucket++) {
            List<BakedQuad> quads = source.getQuads(bucket == UNCULLED ? null : Direction.values()[bucket]);
            List<BakedQuad> out = new ArrayList<>(quads.size());
            for (BakedQuad quad : quads) {
                List<BakedQuad> mapped = remapQuad(family, quad, selection, corners, connectedMask, nativeEdges,
                        baseSideExposed);
                // A quad counts as changed when it was dropped, split into several quads, or
                // replaced by a different instance.
                changed |= mapped.size() != 1 || mapped.get(0) != quad;
                for (BakedQuad result : mapped) {
                    // The material flags of every kept quad are ORed into the part's flags.
                    flags |= result.materialInfo().flags();
                    out.add(result);
                }
            }
            // Empty buckets share List.of(), and the rest are copied into immutable lists.
            byList[bucket] = out.isEmpty() ? List.of() : List.copyOf(out);
        }
        // When no quad changed, the source part itself comes back with changed false, and the
        // rebuilt buckets are discarded.
        if (!changed) {
            return new Remapped(source, false);
        }
        return new Remapped(new Part(byList, source.useAmbientOcclusion(),
                remapParticle(source.particleMaterial(), biome), flags), true);
    }

    private List<BakedQuad> remapQuad(Family family, BakedQuad quad, int selection, int @Nullable [] corners,
            long connectedMask, int nativeEdges, boolean baseSideExposed) {
        Direction direction = quad.direction();
        // The top of a surface block is handled first and returns at once, so a top quad never
        // goes through retexturing or side caps.
        if (selection > 0 && direction == Direction.UP && DtcCornerQuadGeometry.supported(quad)) {
            return top(family, quad, selection, corners);
        }
        if (selection > 0 && baseSideExposed && isSide(direction) && isBaseSideOverlay(quad)) {
            // The slot texture replaces the grass side, so its tinted fringe goes too.
            return List.of();
        }
        BakedQuad retextured = retexture(family, quad);
        // On an exposed side of grass or podzol, the whole side takes the top's slot sprite,
        // overriding the vanilla-to-slot mapping just applied.
        if (selection > 0 && baseSideExposed && isSide(direction) && DtcStoneSideQuadGeometry.supported(quad)
                && isBaseSide(quad)) {
            retextured = DtcStoneSideQuadGeometry.whole(quad, family.slotSprites()[selection]);
        }
        // Caps go only on sides whose neighbour cell is 0 and whose edge is not native. They are
        // built on the retextured quad and get the two corner materials as zero-based indices.
        if (selection > 0 && corners != null && family.overlays() != null && isSide(direction)
                && DtcStoneSideQuadGeometry.supported(quad)) {
            int edge = edge(direction);
            if ((nativeEdges >>> edge & 1) == 0 && neighbor(connectedMask, edge) == 0) {
                return family.overlays().side(retextured,
                        edge, corners[DtcGroundPartition.firstCorner(edge)] - 1,
                        corners[DtcGroundPartition.secondCorner(edge)] - 1);
            }
        }
        return List.of(retextured);
    }

    /** The top of a surface block: its slot, or the blend of its four corner materials. */
    private static List<BakedQuad> top(Family family, BakedQuad quad, int selection, int @Nullable [] corners) {
        // The slot sprite always forms the base; overlays and transition tiles are built from it.
        BakedQuad base = withSprite(quad, family.slotSprites()[selection]);
        if (corners == null || uniform(corners)) {
            return List.of(base);
        }
        // Overlays take precedence over transition tiles when a family has both.
        if (family.overlays() != null) {
            int size = family.overlays().size();
            // The key reads the four zero-based corner materials as base-size digits in NW, NE,
            // SW, SE order; with size 3 and corners {1, 2, 2, 3}, the key goes 0, 1, 4 and ends at
            // 14.
            int key = 0;
            for (int corner : corners) {
                key = key * size + (corner - 1);
            }
            return family.overlays().top(base, quad, key);
        }
        // Without overlays, one precomputed corner tile covers the whole top, and
        // DtcGroundTransitionSource turns the four zero-based corners into its index.
        if (family.transitions() != null) {
            int code = DtcGroundTransitionSource.cornerCode(family.materialCount(), corners[0] - 1, corners[1] - 1,
                    corners[2] - 1, corners[3] - 1);
            return List.of(DtcCornerQuadGeometry.whole(base, family.transitions()[code], quad));
        }
        // With neither overlays nor tiles, a mixed top still shows just its own slot.
        return List.of(base);
    }

    /** A quad whose sprite is a vanilla ground texture takes the biome's slot texture. */
    private static BakedQuad retexture(Family family, BakedQuad quad) {
        // A quad without a sprite, or whose sprite has no vanilla-to-slot entry, is returned as
        // the same instance.
        TextureAtlasSprite sprite = quad.materialInfo().sprite();
        if (sprite == null) {
            return quad;
        }
        TextureAtlasSprite replacement = family.byVanilla().get(sprite.m_245424_().m_246162_());
        return replacement == null ? quad : withSprite(quad, replacement);
    }

    private static BakedQuad withSprite(BakedQuad quad, TextureAtlasSprite sprite) {
        BakedQuad.MaterialInfo material = quad.materialInfo();
        // Returning the same instance when nothing changes is what lets remapPart detect unchanged
        // quads by identity.
        if (sprite == material.sprite() || material.sprite() == null) {
            return quad;
        }
        // A quad without a layer is rebuilt as SOLID, and one without an item render type takes
        // Sheets.m_110790_().
        return new MutableQuad()
                .setFrom(quad)
                .setSpriteAndMoveUv(sprite,
                        material.layer() != null ? material.layer() : ChunkSectionLayer.SOLID,
                        material.itemRenderType() != null ? material.itemRenderType() : Sheets.m_110790_())
                .toBakedQuad();
    }

    /** The side art of grass and podzol, which the slot of the top replaces when exposed. */
    private static boolean isBaseSide(BakedQuad quad) {
        TextureAtlasSprite sprite = quad.materialInfo().sprite();
        if (sprite == null) {
            return false;
        }
        String path = sprite.m_245424_().m_246162_().m_135815_();
        // Only the grass and podzol side art match, so no other side texture is ever replaced
        // whole.
        return path.equals("block/grass_block_side") || path.equals("block/podzol_side");
    }

    private static boolean isBaseSideOverlay(BakedQuad quad) {
        TextureAtlasSprite sprite = quad.materialInfo().sprite();
        return sprite != null && sprite.m_245424_().m_246162_().m_135815_().equals("block/grass_block_side_overlay");
    }

    /**
     * The material at each corner of the top, in the order NW, NE, SW, SE. A corner takes the
     * material most of the ground blocks around it share (ties to the lower slot); blocks without
     * connected ground do not count. The rule sees the four blocks alike, so neighbours agree on
     * each shared corner. Corners on a native edge keep the block's own material.
     */
    static int[] corners(long mask, int selection, int nativeEdges, int materialCount) {
        int[] corners = new int[4];
        // Tuples in DtcCornerGround order: 0 NW, 1 NE, 2 SE, 3 SW; the result is NW, NE, SW, SE.
        int[] tupleOf = {0, 1, 3, 2};
        // These are the same 2x2 cell groups as DtcCornerGround.TUPLE_CELLS, indexed by tuple, and
        // tupleOf maps each result corner onto its group.
        int[][] cells = {{0, 1, 3, 4}, {1, 2, 4, 5}, {4, 5, 7, 8}, {3, 4, 6, 7}};
        for (int corner = 0; corner < 4; corner++) {
            // With no connections (mask -1, every nibble 15), or for a corner on a native edge,
            // the corner keeps the block's own material.
            if (mask == -1L || touchesNative(corner, nativeEdges)) {
                corners[corner] = selection;
                continue;
            }
            // Counts the connected slots among the four cells, ignoring 0 and slots above
            // materialCount. The centre cell belongs to every group, so the block's own slot
            // always counts once.
            int[] counts = new int[16];
            for (int cell : cells[tupleOf[corner]]) {
                int slot = (int) (mask >>> (cell * 4)) & 0xF;
                if (slot > 0 && slot <= materialCount) {
                    counts[slot]++;
                }
            }
            // Starting from selection with a strict comparison means the block's own slot wins
            // unless another slot's count is strictly higher; among those, the lowest slot is
            // kept.
            int best = selection;
            for (int slot = 1; slot <= materialCount; slot++) {
                if (counts[slot] > counts[best]) {
                    best = slot;
                }
            }
            // Strictly more than the own material, or equal and lower, takes the corner.
            for (int slot = 1; slot < best; slot++) {
                // For example, with own slot 2 and one neighbour of slot 1 sharing the corner,
                // both counts are 1. best starts at 2, and this loop finds slot 1 equal and picks
                // it. The neighbour, starting from 1, also ends at 1, so the shared corner agrees.
                if (counts[slot] == counts[best]) {
                    best = slot;
                    break;
                }
            }
            corners[corner] = best;
        }
        return corners;
    }

    /** Corner NW, NE, SW, SE lies on the north/west, north/east, south/west, south/east edges. */
    private static boolean touchesNative(int corner, int nativeEdges) {
        // Bits follow the SIDES order: 0 north, 1 east, 2 south, 3 west.
        int north = nativeEdges & 1, east = nativeEdges >>> 1 & 1, south = nativeEdges >>> 2 & 1,
                west = nativeEdges >>> 3 & 1;
        return switch (corner) {
            case 0 -> north != 0 || west != 0;
            case 1 -> north != 0 || east != 0;
            case 2 -> south != 0 || west != 0;
            default -> south != 0 || east != 0;
        };
    }

    private static boolean uniform(int[] corners) {
        return corners[0] == corners[1] && corners[0] == corners[2] && corners[0] == corners[3];
    }

    private static boolean isSide(Direction direction) {
        return direction == Direction.NORTH || direction == Direction.EAST || direction == Direction.SOUTH
                || direction == Direction.WEST;
    }

    /** Edge index 0 north, 1 east, 2 south, 3 west. */
    private static int edge(Direction direction) {
        for (int i = 0; i < SIDES.length; i++) {
            if (SIDES[i] == direction) {
                return i;
            }
        }
        // Reached only for up or down; remapQuad calls edge only after isSide holds.
        throw new IllegalArgumentException("Not a side: " + direction);
    }

    /** The slot of the neighbour across an edge (north, east, south, west cells 1, 5, 7, 3). */
    private static int neighbor(long mask, int edge) {
        // Cells follow DtcCornerGround's 3x3 grid, row-major from the north-west, with the block
        // itself at 4.
        int cell = switch (edge) {
            case 0 -> 1;
            case 1 -> 5;
            case 2 -> 7;
            default -> 3;
        };
        // A result of 0 means no connected ground across the edge, and only then are caps drawn;
        // with mask -1 every nibble reads 15, so no edge gets caps.
        return (int) (mask >>> (cell * 4)) & 0xF;
    }

    /**
     * A debris decal lying on the block: variant 1..12, detailHeight in snow layers (8 is a full
     * block). Parts are built once per biome, variant and height.
     */
    BlockStateModelPart debrisPart(DtcVisualBiome biome, int variant, int detailHeight) {
        Family family = families.get(biome);
        // A variant without art draws nothing.
        if (family == null || family.debris() == null || variant < 1 || variant > DEBRIS_VARIANTS
                || family.debris()[variant] == null) {
            return EMPTY;
        }
        // The key packs the biome ordinal into the high word, the variant from bit 8 and the raw
        // height into the low byte, so heights 0 and 1 get separate entries that clamp alike. Bit
        // 63 is always clear, so the key can never equal the ember key -1L.
        long key = (long) biome.ordinal() << 32 | (long) variant << 8 | (detailHeight & 0xFF);
        return detailParts.computeIfAbsent(key,
                k -> decal(family.debris()[variant], Math.max(1, Math.min(8, detailHeight)) / 8.0F, 0));
    }

    /** The glowing embers on burnt ground, lit at full block light. */
    BlockStateModelPart emberPart() {
        if (ember == null) {
            return EMPTY;
        }
        // Embers sit at full block height with light emission 15, and the cache key -1L means they
        // are built once.
        return detailParts.computeIfAbsent(-1L, k -> decal(ember, 1.0F, 15));
    }

    /** One flat cutout quad over the whole block at the given height, in world orientation. */
    private static BlockStateModelPart decal(TextureAtlasSprite sprite, float height, int lightEmission) {
        // Adding DETAIL_LIFT sets the decal just above the face it lies on; a half-height decal,
        // for example, sits at 0.502.
        float y = height + DETAIL_LIFT;
        // Counter-clockwise seen from above: NW, SW, SE, NE.
        BakedQuad quad = new BakedQuad(
                new Vector3f(0.0F, y, 0.0F), new Vector3f(0.0F, y, 1.0F),
                new Vector3f(1.0F, y, 1.0F), new Vector3f(1.0F, y, 0.0F),
                UVPair.pack(Sprites201.u(sprite, 0.0F), Sprites201.v(sprite, 0.0F)),
                UVPair.pack(Sprites201.u(sprite, 0.0F), Sprites201.v(sprite, 1.0F)),
                UVPair.pack(Sprites201.u(sprite, 1.0F), Sprites201.v(sprite, 1.0F)),
                UVPair.pack(Sprites201.u(sprite, 1.0F), Sprites201.v(sprite, 0.0F)),
                Direction.UP,
                new BakedQuad.MaterialInfo(sprite, ChunkSectionLayer.CUTOUT, Sheets.m_110790_(), -1, true,
                        lightEmission, lightEmission == 0),
                BakedNormals.UNSPECIFIED, BakedColors.DEFAULT);
        @SuppressWarnings("unchecked")
        List<BakedQuad>[] byList = (List<BakedQuad>[]) new List[UNCULLED + 1];
        // The six face buckets start empty; the unculled bucket is set by the height test below.
        for (int bucket = 0; bucket < UNCULLED; bucket++) {
            byList[bucket] = List.of();
        }
        // Below a full block top the decal is unculled; at the top it goes with the UP face.
        if (height >= 1.0F) {
            byList[Direction.UP.ordinal()] = List.of(quad);
            byList[UNCULLED] = List.of();
        } else {
            byList[UNCULLED] = List.of(quad);
        }
        // Ambient occlusion is on only for decals that emit no light, and the part's flags are
        // those of its single quad.
        return new Part(byList, lightEmission == 0, new Material.Baked(sprite, false), quad.materialInfo().flags());
    }

    @SuppressWarnings("unchecked")
    private static BlockStateModelPart emptyPart() {
        List<BakedQuad>[] byList = (List<BakedQuad>[]) new List[UNCULLED + 1];
        for (int bucket = 0; bucket <= UNCULLED; bucket++) {
            byList[bucket] = List.of();
        }
        // The empty part has no particle sprite and no material flags.
        return new Part(byList, true, new Material.Baked(null, false), 0);
    }

    /** A rebuilt part: seven quad buckets (the null side last), occlusion, particle and flags. */
    private record Part(List<BakedQuad>[] byList, boolean occlusion, Material.Baked particle, int flags)
            implements BlockStateModelPart {
        @Override
        public List<BakedQuad> getQuads(@Nullable Direction direction) {
            // Direction ordinals index the six face buckets directly, and a null side maps to
            // bucket 6.
            return byList[direction == null ? UNCULLED : direction.ordinal()];
        }

        @Override
        public boolean useAmbientOcclusion() {
            return occlusion;
        }

        @Override
        public Material.Baked particleMaterial() {
            return particle;
        }

        @Override
        public int materialFlags() {
            return flags;
        }
    }
}
