/*
 * Validates a data-fixed structure NBT and turns each authored block into a cell. Each cell
 * carries its part-local template point, its world point from the placement frame, and flags
 * telling whether it is grass, air or permitted natural cover in every palette variant. resolve
 * takes one inspected part per manifest part, in manifest order. It first builds building-wide
 * coverage counts and the set of columns topped by non-natural blocks above the ground plane. It
 * then walks each part's manifest rows to collect packed world positions. Every rule violation
 * surfaces as IllegalArgumentException, and overflow in the exact arithmetic surfaces as
 * ArithmeticException.
 */
package com.ixnovik.cities.city.materialization.v4;

import com.ixnovik.cities.city.catalog.CityBuildingMetadataAdapter;

import de.calsator.world.port211.Port211;
import de.calsator.world.port211.WgNbt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;

/**
 * Captures the authored cells of data-fixed structure parts and resolves the
 * natural-ground subset declared by a building's manifest against them.
 */
final class DtcV4TemplateGroundMask {
    /**
     * Compared against the palette "Name" string only, so the block's properties play no part in
     * the grass test.
     */
    private static final String GRASS_BLOCK = "minecraft:grass_block";
    /**
     * These names count as empty space: they never add structural cover and they also satisfy the
     * natural-cover test.
     */
    private static final Set<String> AIR_BLOCKS = Set.of(
            "minecraft:air", "minecraft:cave_air", "minecraft:void_air");
    /**
     * Bound on the blocks of one structure in inspect and on the summed cells of all parts in
     * resolve.
     */
    private static final int MAX_AUTHORED_CELLS = 2_000_000;
    /**
     * Bound on the distinct protected world cells that resolve accepts.
     */
    private static final int MAX_PROTECTED_CELLS = 262_144;
    /**
     * Bound on the natural-ground cells that resolve may return, summed over all parts.
     */
    private static final int MAX_ADAPTABLE_CELLS = 65_536;

    private DtcV4TemplateGroundMask() {}

    /**
     * Inspects every authored state in every palette variant.
     */
    static InspectedPart inspect(
            CompoundTag nativeStructureTag,
            CityBuildingMetadataAdapter.LocalBounds partBounds,
            DtcV4CatalogTemplatePlan.PlacementFrame frame) {
        Objects.requireNonNull(nativeStructureTag, "data-fixed structure NBT");
        Objects.requireNonNull(partBounds, "part-local bounds");
        Objects.requireNonNull(frame, "building placement frame");
        // paletteNames rejects mixed or empty palettes and unequal state counts, so one state
        // index is valid in every variant.
        List<List<String>> palettes = paletteNames(nativeStructureTag);
        ListTag blocks = Port211.getList(nativeStructureTag, "blocks")
                .orElseThrow(() -> new IllegalArgumentException(
                        "Structure has no blocks list"));
        // Checked before the cell list is allocated with the blocks size.
        require(blocks.size() <= MAX_AUTHORED_CELLS,
                "Structure exceeds the authored-cell mask bound");

        // Bounds are inclusive, so the size is max - min + 1; for example, x from 2 to 5 gives 4.
        // Exact arithmetic throws instead of wrapping on extreme bounds.
        int dimensionX = Math.addExact(Math.subtractExact(
                partBounds.maximum().x(), partBounds.minimum().x()), 1);
        int dimensionY = Math.addExact(Math.subtractExact(
                partBounds.maximum().y(), partBounds.minimum().y()), 1);
        int dimensionZ = Math.addExact(Math.subtractExact(
                partBounds.maximum().z(), partBounds.minimum().z()), 1);
        List<AuthoredCell> cells = new ArrayList<>(blocks.size());
        for (int index = 0; index < blocks.size(); index++) {
            CompoundTag block = Port211.getCompound(blocks, index)
                    .orElseThrow(() -> new IllegalArgumentException(
                            "Structure blocks are not a compound list"));
            if (!(block.m_128423_("state") instanceof IntTag stateTag)) {
                throw new IllegalArgumentException(
                        "Structure block has no integer palette state");
            }
            int state = stateTag.m_7047_();
            // The state must be in range for each variant, because the cell is classified by its
            // name in all of them.
            for (List<String> palette : palettes) {
                require(state >= 0 && state < palette.size(),
                        "Structure block palette state is out of range");
            }

            ListTag positionTag = Port211.getList(block, "pos")
                    .orElseThrow(() -> new IllegalArgumentException(
                            "Structure block has no position list"));
            require(positionTag.size() == 3,
                    "Structure block position is not three-dimensional");
            int localX = intAt(positionTag, 0, "x");
            int localY = intAt(positionTag, 1, "y");
            int localZ = intAt(positionTag, 2, "z");
            // Positions are relative to the part's minimum corner, so each axis must lie in [0,
            // dimension).
            require(localX >= 0 && localX < dimensionX
                            && localY >= 0 && localY < dimensionY
                            && localZ >= 0 && localZ < dimensionZ,
                    "Authored structure cell lies outside its declared part bounds");
            // The position is shifted by the part minimum before the frame maps it to the world;
            // for example, minimum x 10 with local x 3 gives part-local 13.
            DtcV4CatalogTemplatePlan.WorldPoint world = frame
                    .transformWorldPoint(new CityBuildingMetadataAdapter.LocalPosition(
                            Math.addExact(partBounds.minimum().x(), localX),
                            Math.addExact(partBounds.minimum().y(), localY),
                            Math.addExact(partBounds.minimum().z(), localZ)));

            // Each flag starts true and is ANDed over the variants, so it holds only if every
            // palette agrees; grass in one variant and stone in another leaves grass false.
            boolean grass = true;
            boolean air = true;
            boolean naturalCover = true;
            for (List<String> palette : palettes) {
                String name = palette.get(state);
                grass &= GRASS_BLOCK.equals(name);
                air &= AIR_BLOCKS.contains(name);
                // Air also passes this test, so a cell that is air in one variant and permitted
                // vegetation in another is natural cover but not air.
                naturalCover &= AIR_BLOCKS.contains(name)
                        || DtcV4TemplateGroundMaskCatalog.isPermittedVegetationCover(name);
            }
            // The last flag is m_128441_("nbt") on the block entry, which resolve treats as a
            // block-entity payload.
            cells.add(new AuthoredCell(
                    new TemplatePoint(localX, localY, localZ), world,
                    grass, air, naturalCover, block.m_128441_("nbt")));
        }
        return new InspectedPart(List.copyOf(cells));
    }

    /**
     * Resolves manifest coordinates against authored multipart cells and returns,
     * per part, the packed world positions of its natural-ground cells. Cells that
     * are not grass, carry block-entity data, leave the ground plane, overlap
     * another part, are protected or lie under structural cover are rejected.
     */
    static List<Set<Long>> resolve(
            List<InspectedPart> inspectedParts,
            DtcV4TemplateGroundMaskCatalog.BuildingMask manifest,
            int naturalGroundPlaneY,
            Set<DtcV4CatalogTemplatePlan.WorldPoint> overrideProtectedCells) {
        // Defensive copies, so later changes by the caller to these collections cannot affect the
        // result.
        List<InspectedPart> parts = List.copyOf(Objects.requireNonNull(
                inspectedParts, "inspected template parts"));
        DtcV4TemplateGroundMaskCatalog.BuildingMask boundManifest = Objects.requireNonNull(
                manifest, "bound natural-ground manifest");
        Set<DtcV4CatalogTemplatePlan.WorldPoint> protectedCells = Set.copyOf(
                Objects.requireNonNull(overrideProtectedCells, "protected mission cells"));
        // Parts are paired with manifest parts by list position, so there must be exactly one
        // inspected part per manifest part, in the same order.
        require(parts.size() == boundManifest.parts().size(),
                "Inspected template closure differs from the natural-ground manifest");
        require(protectedCells.size() <= MAX_PROTECTED_CELLS,
                "Mission/protection mask exceeds its finite bound");

        // Protected points are packed the same way as AuthoredCell.packedPosition, so they compare
        // directly with cell positions.
        Set<Long> protectedPositions = new HashSet<>(protectedCells.size());
        for (DtcV4CatalogTemplatePlan.WorldPoint point : protectedCells) {
            Objects.requireNonNull(point, "protected mission cell");
            protectedPositions.add(BlockPos.m_121882_(point.x(), point.y(), point.z()));
        }

        // First pass over every part. It counts the authored cells per packed world position, so a
        // count above 1 means two cells share that position.
        Map<Long, Integer> worldCoverage = new HashMap<>();
        Set<Column> nonNaturalStructuralCover = new HashSet<>();
        long authoredTotal = 0L;
        for (InspectedPart part : parts) {
            Objects.requireNonNull(part, "inspected template part");
            // The running total makes the cell bound hold for the building as a whole, not just
            // for each part.
            authoredTotal = Math.addExact(authoredTotal, part.cells().size());
            require(authoredTotal <= MAX_AUTHORED_CELLS,
                    "Multipart structure exceeds the authored-cell mask bound");
            for (AuthoredCell cell : part.cells()) {
                worldCoverage.merge(cell.packedPosition(), 1, Math::addExact);
                // A cell that is neither air nor natural cover in every palette and sits above the
                // ground plane marks its whole x/z column. Any natural-ground cell in that column
                // is rejected later.
                if (!cell.airInEveryPalette() && !cell.naturalCoverInEveryPalette()
                        && cell.world().y() > naturalGroundPlaneY) {
                    nonNaturalStructuralCover.add(new Column(cell.world().x(), cell.world().z()));
                }
            }
        }

        List<Set<Long>> adaptableParts = new ArrayList<>(parts.size());
        int adaptableTotal = 0;
        for (int partIndex = 0; partIndex < parts.size(); partIndex++) {
            InspectedPart part = parts.get(partIndex);
            DtcV4TemplateGroundMaskCatalog.PartMask partManifest = boundManifest.parts().get(partIndex);
            require(partManifest.index() == partIndex,
                    "Natural-ground manifest part order differs");
            // Indexes the part's cells by template point. A point authored twice keeps its first
            // cell and is marked duplicated, so the manifest cannot reference it.
            Map<TemplatePoint, AuthoredCell> authoredByTemplate = new HashMap<>();
            Set<TemplatePoint> duplicatedTemplates = new HashSet<>();
            for (AuthoredCell cell : part.cells()) {
                if (authoredByTemplate.putIfAbsent(cell.template(), cell) != null) {
                    duplicatedTemplates.add(cell.template());
                }
            }

            LinkedHashSet<Long> partPositions = new LinkedHashSet<>();
            // A part with no localY contributes no positions, so its naturalCellCount must be 0
            // for the closure check below to pass.
            if (partManifest.localY().isPresent()) {
                int localY = partManifest.localY().getAsInt();
                for (DtcV4TemplateGroundMaskCatalog.Row row : partManifest.rows()) {
                    for (int range = 0; range < row.runCount(); range++) {
                        // Each row holds runs of inclusive x ranges at a fixed z; for example, a
                        // run from 4 to 6 visits x = 4, 5 and 6 at the part's localY.
                        for (int localX = row.start(range); localX <= row.end(range); localX++) {
                            TemplatePoint template = new TemplatePoint(localX, localY, row.z());
                            AuthoredCell authored = authoredByTemplate.get(template);
                            require(authored != null,
                                    "Natural-ground manifest references an unauthored cell");
                            require(!duplicatedTemplates.contains(template),
                                    "Natural-ground manifest references a duplicate part cell");
                            // The checks run in a fixed order, so the first failing rule decides
                            // the error message.
                            long packed = authored.packedPosition();
                            require(authored.grassInEveryPalette(),
                                    "Natural-ground manifest cell is not exact grass in every palette");
                            require(!authored.hasBlockEntityPayload(),
                                    "Natural-ground manifest cell gained block-entity NBT");
                            require(authored.world().y() == naturalGroundPlaneY,
                                    "Natural-ground manifest cell escaped the declared plane");
                            // A count above 1 means another authored cell, in this part or
                            // another, maps to the same world position.
                            require(worldCoverage.getOrDefault(packed, 0) == 1,
                                    "Natural-ground manifest cell overlaps another part");
                            require(!protectedPositions.contains(packed),
                                    "Natural-ground manifest cell entered a protection mask");
                            require(!nonNaturalStructuralCover.contains(
                                            new Column(authored.world().x(), authored.world().z())),
                                    "Natural-ground manifest cell gained structural cover");
                            // The LinkedHashSet keeps manifest order for the result and rejects a
                            // position listed twice, for example by overlapping runs.
                            require(partPositions.add(packed),
                                    "Duplicate natural-ground manifest cell inside one part");
                            // Counted across all parts, so the adaptable bound applies to the
                            // whole building.
                            adaptableTotal = Math.incrementExact(adaptableTotal);
                            require(adaptableTotal <= MAX_ADAPTABLE_CELLS,
                                    "Adaptable template-ground mask exceeds its finite bound");
                        }
                    }
                }
            }
            // Every declared cell must resolve; together with the add check, the set size must
            // equal the declared count exactly.
            require(partPositions.size() == partManifest.naturalCellCount(),
                    "Projected natural-ground part closure is incomplete");
            adaptableParts.add(Collections.unmodifiableSet(partPositions));
        }
        // The building-wide declared total must equal the sum over all parts.
        require(adaptableTotal == boundManifest.naturalCellCount(),
                "Projected natural-ground building closure is incomplete");
        // The returned list and its sets are unmodifiable; entry i holds the positions of part i.
        return List.copyOf(adaptableParts);
    }

    /**
     * Reads a single "palette" or a "palettes" list of variants, but not both. An empty state list
     * is accepted only for an empty shell: a "palette" is present, there is no "palettes" key, and
     * both "blocks" and "entities" are present and empty.
     */
    private static List<List<String>> paletteNames(CompoundTag structureTag) {
        ArrayList<List<String>> variants = new ArrayList<>();
        Port211.getList(structureTag, "palette")
                .ifPresent(palette -> variants.add(readPalette(palette)));
        Port211.getList(structureTag, "palettes").ifPresent(groups -> {
            require(variants.isEmpty(), "Structure declares both palette and palettes");
            for (int index = 0; index < groups.size(); index++) {
                // When WgNbt.getList yields nothing, an empty palette is used. That palette is
                // then rejected, by the state-count check if another variant has states, or by the
                // empty-palette check otherwise.
                ListTag group = (ListTag) WgNbt.getList(groups, index)
                        .orElseGet(ListTag::new);
                variants.add(readPalette(group));
            }
        });
        require(!variants.isEmpty(), "Structure has no palette data");
        // Every variant must have the first variant's state count, so a state index refers to the
        // same slot in each.
        int stateCount = variants.get(0).size();
        if (stateCount == 0) {
            boolean emptyMultipart = Port211.getList(structureTag, "palette").isPresent()
                    && !structureTag.m_128441_("palettes")
                    && Port211.getList(structureTag, "blocks")
                            .map(ListTag::isEmpty).orElse(false)
                    && Port211.getList(structureTag, "entities")
                            .map(ListTag::isEmpty).orElse(false);
            require(emptyMultipart, "Structure palette is empty");
        }
        for (List<String> variant : variants) {
            require(variant.size() == stateCount, "Structure palettes have different state counts");
        }
        return List.copyOf(variants);
    }

    private static List<String> readPalette(ListTag palette) {
        ArrayList<String> names = new ArrayList<>(palette.size());
        for (int index = 0; index < palette.size(); index++) {
            CompoundTag state = Port211.getCompound(palette, index)
                    .orElseThrow(() -> new IllegalArgumentException(
                            "Structure palette is not a compound list"));
            // A missing or blank "Name" rejects the palette, so every returned name is non-blank.
            String name = Port211.getString(state, "Name").orElse("");
            require(!name.isBlank(), "Structure palette state has no block name");
            names.add(name);
        }
        return List.copyOf(names);
    }

    /**
     * Only IntTag coordinates are accepted; other numeric tag types are rejected, not converted.
     */
    private static int intAt(ListTag values, int index, String axisName) {
        if (values.get(index) instanceof IntTag value) return value.m_7047_();
        throw new IllegalArgumentException(
                "Structure block position " + axisName + " is not an integer");
    }

    /**
     * The single failure path: every validation here raises IllegalArgumentException with its
     * message.
     */
    private static void require(boolean valid, String message) {
        if (!valid) throw new IllegalArgumentException(message);
    }

    /** Immutable authored cells of one template part. */
    record InspectedPart(List<AuthoredCell> cells) {
        /**
         * Copies the list, so later changes by the caller do not alter the part.
         */
        InspectedPart {
            cells = List.copyOf(Objects.requireNonNull(cells, "authored template cells"));
        }
    }

    /** One authored block with its template and world coordinates and palette classification. */
    record AuthoredCell(
            TemplatePoint template,
            DtcV4CatalogTemplatePlan.WorldPoint world,
            boolean grassInEveryPalette,
            boolean airInEveryPalette,
            boolean naturalCoverInEveryPalette,
            boolean hasBlockEntityPayload) {
        AuthoredCell {
            Objects.requireNonNull(template, "authored template cell");
            Objects.requireNonNull(world, "authored world cell");
        }

        /**
         * Packs the world point with BlockPos.m_121882_, the same packing resolve applies to
         * protected cells, so both compare as longs.
         */
        long packedPosition() {
            return BlockPos.m_121882_(world.x(), world.y(), world.z());
        }
    }

    /**
     * Part-local coordinates before the part-minimum offset; used as the key for manifest lookups.
     */
    private record TemplatePoint(int x, int y, int z) {}

    /**
     * World x/z pair that marks columns carrying structural cover.
     */
    private record Column(int x, int z) {}
}
