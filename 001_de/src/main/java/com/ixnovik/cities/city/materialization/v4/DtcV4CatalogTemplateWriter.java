/*
 * Turns a building's catalog template plan into placed blocks, one chunk at a time. The static
 * load methods first check each part's compressed NBT payload for size and digest, then decode it.
 * They derive cellar-access clearance cells from bilco doors and stair runs. Depending on the
 * overload, they also resolve adaptable natural ground, decor replacements, garden trees, sapling
 * sites, weathering additions and trader safezone writes, each indexed by affected chunk. The
 * resulting LoadedBuilding then writes a chunk: it clears and fills the prepared boxes, places the
 * parts assigned to that chunk with structure processors, and applies that chunk's overlays.
 * Buildings with adaptable ground need a NaturalSurfaceSnapshot of the chunk, taken before the
 * write and passed to writeChunk.
 */
package com.ixnovik.cities.city.materialization.v4;

import com.ixnovik.cities.biome.DtcBiomeRole;
import com.ixnovik.cities.catalog.BuildingNbtTemplate;
import com.ixnovik.cities.catalog.Catalog211Remap;
import com.ixnovik.cities.city.catalog.CityBuildingMetadataAdapter;
import com.ixnovik.cities.zerfall.ZerfallOverlay;

import de.calsator.world.port201.J17Lists;
import de.calsator.world.port211.Port211;
import de.calsator.world.port211.WgNbt;
import de.quavero.dtc.biomes.api.DtcNaturalGroundMaterials;
import de.quavero.dtc.biomes.worldgen.DtcV4RoadCorridorContract;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.SectionPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.util.datafix.DataFixers;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessorType;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

public final class DtcV4CatalogTemplateWriter {
    /**
     * Block id whose lower palette parts mark a cellar hatch; bilcoHeadroomDepth and
     * bilcoRearHeadroomOffset react only to palette entries with exactly this name.
     */
    private static final String CELLAR_BILCO_DOOR = "b7_settlements:cellar_bilco_door_wood";

    /**
     * Budget for NBT bytes accounted while reading one decompressed template: 128 × 1024 × 1024 =
     * 134,217,728 bytes. The accounter rejects a read that goes past it.
     */
    private static final long MAX_TEMPLATE_NBT_BYTES = 128L * 1024L * 1024L;

    /**
     * The compressed payload must be 1 to 16 × 1024 × 1024 = 16,777,216 bytes long, checked before
     * it is hashed or decoded.
     */
    private static final int MAX_COMPRESSED_TEMPLATE_BYTES = 16 * 1024 * 1024;

    /**
     * Flag value passed with every block write and template placement in this class, so all of
     * them share the same update behaviour.
     */
    private static final int WRITE_FLAGS = 562;

    private DtcV4CatalogTemplateWriter() {
    }

    /**
     * Load without a ground contract or weathering role. No part may adapt natural ground, so a
     * plan that marks any natural cells is rejected here. Decor replacements, trees, saplings,
     * weathering and safezone all stay empty.
     */
    public static LoadedBuilding load(DtcV4CatalogTemplatePlan.BuildingSlice plan, HolderGetter<Block> blocks) {
        DtcV4CatalogTemplatePlan.BuildingSlice checkedPlan = Objects.requireNonNull(plan, "catalog template plan");
        require(checkedPlan.naturalGroundMask().naturalCellCount() == 0,
                "Explicit natural template ground requires a template-ground contract");
        return loadInternal(checkedPlan, blocks, Optional.empty());
    }

    /**
     * Load with a ground contract but no weathering role. Adaptable ground is resolved per part
     * from the inspected templates, while decor replacements, trees, saplings, weathering and
     * safezone stay empty.
     */
    public static LoadedBuilding load(
            DtcV4CatalogTemplatePlan.BuildingSlice plan,
            HolderGetter<Block> blocks,
            TemplateGroundContract groundContract) {
        return loadInternal(plan, blocks, Optional.of(Objects.requireNonNull(groundContract, "template-ground contract")), Optional.empty());
    }

    /**
     * Full load. The ground contract enables adaptable ground. The biome role additionally turns
     * on decor replacements, weathering and the trader safezone. For non-trader buildings with
     * dynamic trees available, it also adds garden trees and sapling sites.
     */
    public static LoadedBuilding load(
            DtcV4CatalogTemplatePlan.BuildingSlice plan,
            HolderGetter<Block> blocks,
            TemplateGroundContract groundContract,
            DtcBiomeRole role) {
        return loadInternal(plan, blocks,
                Optional.of(Objects.requireNonNull(groundContract, "template-ground contract")),
                Optional.of(Objects.requireNonNull(role, "weathering biome role")));
    }

    /**
     * Shortcut for callers without a weathering role.
     */
    private static LoadedBuilding loadInternal(
            DtcV4CatalogTemplatePlan.BuildingSlice plan,
            HolderGetter<Block> blocks,
            Optional<TemplateGroundContract> optionalGroundContract) {
        return loadInternal(plan, blocks, optionalGroundContract, Optional.empty());
    }

    /**
     * Builds every per-part and per-chunk product of a load. The per-part lists (decoded
     * templates, adaptable ground, decor replacements) are built in the plan's part order and read
     * back by the same index, so index i refers to one part throughout. The chunk-indexed maps
     * keep only entries whose chunk is among the plan's affected chunks.
     */
    private static LoadedBuilding loadInternal(
            DtcV4CatalogTemplatePlan.BuildingSlice plan,
            HolderGetter<Block> blocks,
            Optional<TemplateGroundContract> optionalGroundContract,
            Optional<DtcBiomeRole> weatheringRole) {
        DtcV4CatalogTemplatePlan.BuildingSlice checkedPlan = Objects.requireNonNull(plan, "catalog template plan");
        Objects.requireNonNull(blocks, "block registry lookup");
        Optional<TemplateGroundContract> optional = Objects.requireNonNull(
                optionalGroundContract, "template-ground contract option");
        // Mask resolution below works on the contract's Y, while cellar clearances work on the
        // road surface Y; this check keeps the two planes equal.
        if (optional.isPresent()) {
            require(optional.orElseThrow().declaredGroundY() == checkedPlan.worldRoadSurfaceY(),
                    "Template-ground contract differs from the building's declared ground plane");
        }
        // Each part is decoded once. Ground inspection runs only when a contract is present, so
        // otherwise inspectedPart is empty for every part.
        ArrayList<DecodedTemplate> decoded = new ArrayList<>(checkedPlan.parts().size());
        for (DtcV4CatalogTemplatePlan.PartSlice part : checkedPlan.parts()) {
            decoded.add(loadTemplate(part, blocks, checkedPlan.frame(), checkedPlan.preparation().basementClearance(),
                    checkedPlan.worldRoadSurfaceY(), optional.isPresent()));
        }
        // Without a contract every part gets an empty ground set. With one, orElseThrow on
        // inspectedPart cannot fail, because inspection ran for each part.
        List<Set<Long>> adaptableGround = optional.isPresent()
                ? DtcV4TemplateGroundMask.resolve(
                decoded.stream().map(part -> part.inspectedPart().orElseThrow()).toList(),
                checkedPlan.naturalGroundMask(),
                optional.orElseThrow().declaredGroundY(),
                optional.orElseThrow().protectedMissionCells())
                : checkedPlan.parts().stream().<Set<Long>>map(part -> Set.of()).toList();
        // Exact building id comparison. This one building switches the decor classifier below and
        // is left out of trees and saplings.
        boolean trader = "b7_cities:haendler1".equals(checkedPlan.buildingId().toString());
        // Per-part maps from the unprocessed block's packed template-local position to a
        // replacement state, consumed by DecorFixProcessor during placement. Without a role each
        // part gets an empty map.
        List<Map<Long, BlockState>> decorFixes = weatheringRole.isPresent()
                ? DtcV4TemplateDecorSanity.resolve(checkedPlan.parts(),
                decoded.stream().map(DecodedTemplate::fixed).toList(), blocks,
                (java.util.function.Function<String, BlockState>) DtcV4TemplateDecorSanity::registryState,
                trader ? (java.util.function.Function<String, DtcV4TemplateDecorSanity.Kind>) DtcV4TemplateDecorSanity::classifyTraderCompound
                        : (java.util.function.Function<String, DtcV4TemplateDecorSanity.Kind>) DtcV4TemplateDecorSanity::classify)
                : checkedPlan.parts().stream().<Map<Long, BlockState>>map(part -> Map.of()).toList();
        Map<DtcV4CatalogTemplatePlan.ChunkKey, List<DtcV4DynamicTrees.Site>> trees = Map.of();
        // Tree planning needs a role, a non-trader building and dynamic trees being available.
        if (weatheringRole.isPresent() && !trader && DtcV4DynamicTrees.dtAvailable()) {
            DtcV4TemplateTrees.Result planned = DtcV4TemplateTrees.find(
                    checkedPlan.parts(), decoded.stream().map(DecodedTemplate::fixed).toList(), blocks,
                    site -> {
                        // Moves the tree's template soil position into world space so that its
                        // distance to the chunk edges can be measured.
                        var point = checkedPlan.frame().transformWorldPoint(new CityBuildingMetadataAdapter.LocalPosition(
                                site.soil().m_123341_(), site.soil().m_123342_(), site.soil().m_123343_()));
                        int localX = Math.floorMod(point.x(), 16);
                        int localZ = Math.floorMod(point.z(), 16);
                        // allowed is the soil column's distance to the nearest edge of its 16×16
                        // chunk, and the radius is cut to one less than that. Example: world x 37
                        // and z 12 give local 5 and 12, so allowed = min(min(5,10), min(12,3)) = 3
                        // and the radius becomes at most 2. Any radius below 2 yields null for
                        // that site.
                        int allowed = Math.min(Math.min(localX, 15 - localX), Math.min(localZ, 15 - localZ));
                        int radius = Math.min(site.radius(), allowed - 1);
                        return radius < 2 ? null : new DtcV4TemplateTrees.Tree(
                                site.soil(), site.species(), radius, site.cells());
                    });
            if (!planned.trees().isEmpty()) {
                // The found trees' template cells are merged into each part's decor fixes.
                List<Map<Long, BlockState>> adjusted = new ArrayList<>(decorFixes.size());
                // planned.drops() is read with the same part index as decorFixes. putAll lets a
                // tree drop override a decor replacement at the same packed position.
                for (int index = 0; index < decorFixes.size(); index++) {
                    Map<Long, BlockState> merged =
                            new HashMap<>(decorFixes.get(index));
                    merged.putAll(planned.drops().get(index));
                    adjusted.add(Map.copyOf(merged));
                }
                decorFixes = List.copyOf(adjusted);
                TreeMap<DtcV4CatalogTemplatePlan.ChunkKey,
                        List<DtcV4DynamicTrees.Site>> indexed = new TreeMap<>();
                // Each kept tree is moved to world space and indexed by the chunk holding its
                // soil. A tree whose chunk is not among the affected chunks is skipped, since no
                // chunk write would reach it.
                for (DtcV4TemplateTrees.Tree tree : planned.trees()) {
                    var point = checkedPlan.frame().transformWorldPoint(new CityBuildingMetadataAdapter.LocalPosition(
                            tree.soil().m_123341_(), tree.soil().m_123342_(), tree.soil().m_123343_()));
                    DtcV4CatalogTemplatePlan.ChunkKey chunk = new DtcV4CatalogTemplatePlan.ChunkKey(
                            SectionPos.m_123171_(point.x()), SectionPos.m_123171_(point.z()));
                    if (!checkedPlan.affectedChunks().contains(chunk)) {
                        continue;
                    }
                    // Per-tree seed: the placement seed XOR the packed world soil position, so a
                    // given building and soil position always give the same seed. Bits 40 and 41
                    // of it pick an index from 0 to 3 for the direction.
                    long treeSeed = checkedPlan.placementSeed()
                            ^ BlockPos.m_121882_(point.x(), point.y(), point.z());
                    indexed.computeIfAbsent(chunk, ignored -> new ArrayList<>())
                            .add(new DtcV4DynamicTrees.Site(
                                    new BlockPos(point.x(), point.y(), point.z()), tree.species(),
                                    tree.radius(),
                                    Direction.m_122407_((int) (treeSeed >>> 40 & 3L)),
                                    treeSeed));
                }
                // The per-chunk lists and the map are made unmodifiable before they go to
                // LoadedBuilding; the TreeMap keeps chunks in key order.
                indexed.replaceAll((ignored, sites) -> List.copyOf(sites));
                trees = Collections.unmodifiableMap(indexed);
            }
        }
        // Sapling fallback sites, planned under the same conditions as the garden trees.
        Map<DtcV4CatalogTemplatePlan.ChunkKey,
                List<DtcV4TemplateSaplingFallback.Site>> saplings = Map.of();
        // The sapling plan gets the frame rotation in the same native form that template placement
        // uses.
        if (weatheringRole.isPresent() && !trader && DtcV4DynamicTrees.dtAvailable()) {
            saplings = DtcV4TemplateSaplingFallback.plan(
                    checkedPlan, decoded.stream().map(DecodedTemplate::fixed).toList(), blocks,
                    nativeRotation(checkedPlan.frame().rotation()));
        }
        // Each part is joined by index with its decoded template, cellar clearances, chunk-indexed
        // ground mask and decor replacements.
        List<LoadedPart> parts = new ArrayList<>(checkedPlan.parts().size());
        for (int index = 0; index < checkedPlan.parts().size(); index++) {
            DtcV4CatalogTemplatePlan.PartSlice part = checkedPlan.parts().get(index);
            DecodedTemplate decodedTemplate = decoded.get(index);
            parts.add(new LoadedPart(part, decodedTemplate.template(), decodedTemplate.cellarAccessClearances(),
                    indexGroundMask(adaptableGround.get(index)), decorFixes.get(index)));
        }
        Map<DtcV4CatalogTemplatePlan.ChunkKey, List<DtcV4TemplateWeathering.Addition>> weathering =
                Map.of();
        // Weathering is planned for every building that has a role, trader included. It receives
        // the contract's protected mission cells, or an empty set when no contract is given.
        if (weatheringRole.isPresent()) {
            List<DtcV4TemplateWeathering.DecodedPart> weatheringParts = new ArrayList<>();
            for (int index = 0; index < checkedPlan.parts().size(); index++) {
                weatheringParts.add(new DtcV4TemplateWeathering.DecodedPart(
                        checkedPlan.parts().get(index), decoded.get(index).fixed()));
            }
            List<DtcV4TemplateWeathering.Addition> planned = DtcV4TemplateWeathering.plan(
                    checkedPlan, weatheringParts, weatheringRole.orElseThrow(),
                    optional.map(TemplateGroundContract::protectedMissionCells).orElse(Set.of()),
                    blocks);
            TreeMap<DtcV4CatalogTemplatePlan.ChunkKey,
                    List<DtcV4TemplateWeathering.Addition>> grouped = new TreeMap<>();
            // Additions are bucketed by the chunk of their position; those outside the affected
            // chunks are dropped.
            for (DtcV4TemplateWeathering.Addition addition : planned) {
                DtcV4CatalogTemplatePlan.ChunkKey chunk = new DtcV4CatalogTemplatePlan.ChunkKey(
                        SectionPos.m_123171_(addition.position().m_123341_()),
                        SectionPos.m_123171_(addition.position().m_123343_()));
                if (checkedPlan.affectedChunks().contains(chunk)) {
                    grouped.computeIfAbsent(chunk, ignored -> new ArrayList<>()).add(addition);
                }
            }
            grouped.replaceAll((ignored, additions) -> List.copyOf(additions));
            weathering = Collections.unmodifiableMap(grouped);
        }
        // Trader safezone writes, indexed by affected chunk.
        Map<DtcV4CatalogTemplatePlan.ChunkKey, List<DtcV4TraderSafezone.Write>>
                safezone = Map.of();
        // Safezone writes need a role and a building that DtcV4TraderSafezone recognises as a
        // trader; an empty plan leaves the map empty.
        if (weatheringRole.isPresent() && DtcV4TraderSafezone.isTrader(checkedPlan)) {
            Optional<DtcV4TraderSafezone.Overlay> overlay = DtcV4TraderSafezone.plan(checkedPlan);
            if (overlay.isPresent()) {
                TreeMap<DtcV4CatalogTemplatePlan.ChunkKey,
                        List<DtcV4TraderSafezone.Write>> grouped = new TreeMap<>();
                for (DtcV4TraderSafezone.Write write : overlay.orElseThrow().writes()) {
                    DtcV4CatalogTemplatePlan.ChunkKey chunk = new DtcV4CatalogTemplatePlan.ChunkKey(
                            SectionPos.m_123171_(write.position().m_123341_()),
                            SectionPos.m_123171_(write.position().m_123343_()));
                    if (checkedPlan.affectedChunks().contains(chunk)) {
                        grouped.computeIfAbsent(chunk, ignored -> new ArrayList<>()).add(write);
                    }
                }
                grouped.replaceAll((ignored, writes) -> List.copyOf(writes));
                safezone = Collections.unmodifiableMap(grouped);
            }
        }
        // The LoadedBuilding constructor then checks that the resolved ground masks account for
        // every natural cell of the plan.
        return new LoadedBuilding(checkedPlan, List.copyOf(parts), weathering, safezone, trees, saplings);
    }

    /**
     * Decodes one part's payload into a StructureTemplate and keeps the upgraded tag for the
     * planners in loadInternal. Each require throws IllegalArgumentException, and an IOException
     * from decoding is rethrown as one, so one broken part aborts the whole load.
     */
    private static DecodedTemplate loadTemplate(
            DtcV4CatalogTemplatePlan.PartSlice part, HolderGetter<Block> blocks,
            DtcV4CatalogTemplatePlan.PlacementFrame placementFrame,
            Optional<DtcV4CatalogTemplatePlan.WorldBox> basementClearance,
            int worldRoadSurfaceY, boolean inspectTemplateGround) {
        BuildingNbtTemplate source = part.template();
        byte[] compressed = ZerfallOverlay.compressedPayload(source);
        // The size is checked first, so an empty or oversized buffer is rejected before hashing or
        // decoding.
        require(compressed.length > 0 && compressed.length <= MAX_COMPRESSED_TEMPLATE_BYTES,
                "Compressed catalog template is outside the runtime bound: " + source.id());
        // The payload must still hash to the digest recorded for its source. sha256 yields
        // lowercase hex, so the recorded digest must be in that form to match.
        require(sha256(compressed).equals(source.sha256()),
                "Catalog template payload digest changed after snapshot validation: " + source.id());
        try {
            // Decompression is bounded by MAX_TEMPLATE_NBT_BYTES, and the tag then passes through
            // Catalog211Remap before it is upgraded by the data fixers.
            CompoundTag structure = Catalog211Remap.convertStructure(ZerfallOverlay.readCompressed(
                    new ByteArrayInputStream(compressed), new NbtAccounter(MAX_TEMPLATE_NBT_BYTES)));
            // Templates with entities are refused both before and after upgrading, so neither the
            // raw tag nor the upgraded one may carry any.
            require(Port211.getListOrEmpty(structure, "entities").isEmpty(),
                    "Entity-bearing catalog templates require a persistent entity identity: " + source.id());
            CompoundTag fixed = DataFixTypes.STRUCTURE.m_264218_(
                    DataFixers.m_14512_(), structure, NbtUtils.m_264487_(structure, 500));
            require(Port211.getListOrEmpty(fixed, "entities").isEmpty(),
                    "Data-fixed catalog template unexpectedly contains entities: " + source.id());
            // Cellar clearance and ground inspection read the same upgraded tag that the template
            // is loaded from, so their positions match what gets placed.
            List<DtcV4CatalogTemplatePlan.WorldBox> cellarClearances = cellarAccessClearances(
                    fixed, part.localBounds(), placementFrame, basementClearance, worldRoadSurfaceY);
            Optional<DtcV4TemplateGroundMask.InspectedPart> inspected = inspectTemplateGround
                    ? Optional.of(DtcV4TemplateGroundMask.inspect(
                    fixed, part.localBounds(), placementFrame))
                    : Optional.empty();
            StructureTemplate template = new StructureTemplate();
            template.m_246595_(blocks, fixed);
            // The loaded template's size must equal the three recorded source values in x, y, z
            // order.
            require(template.m_163801_().m_123341_() == source.size().get(0)
                            && template.m_163801_().m_123342_() == source.size().get(1)
                            && template.m_163801_().m_123343_() == source.size().get(2),
                    "Loaded catalog template dimensions changed: " + source.id());
            return new DecodedTemplate(template, cellarClearances, inspected, fixed);
        } catch (IOException error) {
            throw new IllegalArgumentException("Could not decode bounded catalog template " + source.id(), error);
        }
    }

    /**
     * Derives single-block world clearance boxes that keep cellar entrances open. Two rules feed
     * one set: empty cells below bilco door parts, and headroom above a straight three-step stair
     * run that starts at the authored ground level and ends inside the basement. Positions go from
     * template to part-local (adding localBounds.minimum()) to world through the frame. The
     * exact-arithmetic calls turn any int overflow into ArithmeticException.
     */
    static List<DtcV4CatalogTemplatePlan.WorldBox> cellarAccessClearances(
            CompoundTag structure, CityBuildingMetadataAdapter.LocalBounds localBounds,
            DtcV4CatalogTemplatePlan.PlacementFrame frame,
            Optional<DtcV4CatalogTemplatePlan.WorldBox> basementClearance,
            int worldRoadSurfaceY) {
        Objects.requireNonNull(structure, "structure NBT");
        Objects.requireNonNull(localBounds, "part-local bounds");
        Objects.requireNonNull(frame, "building placement frame");
        Optional<DtcV4CatalogTemplatePlan.WorldBox> checkedClearance =
                Objects.requireNonNull(basementClearance, "basement clearance");
        // Without a basement clearance box nothing is derived, not even for bilco doors.
        if (checkedClearance.isEmpty()) {
            return List.of();
        }
        // A missing palette or blocks list makes the structure invalid.
        ListTag palette = (ListTag) Port211.getList(structure, "palette")
                .orElseThrow(() -> new IllegalArgumentException("Structure has no palette list"));
        ListTag blocks = (ListTag) Port211.getList(structure, "blocks")
                .orElseThrow(() -> new IllegalArgumentException("Structure has no blocks list"));
        ArrayList<Integer> headroom = new ArrayList<>(palette.size());
        ArrayList<Optional<HorizontalOffset>> rearHeadroomOffsets = new ArrayList<>(palette.size());
        ArrayList<Optional<StairDescent>> stairDescents = new ArrayList<>(palette.size());
        // Each palette entry is classified once, so a block below only looks up its state index in
        // three parallel lists.
        for (int index = 0; index < palette.size(); index++) {
            CompoundTag paletteState = (CompoundTag) WgNbt.getCompound(palette, index)
                    .orElseThrow(() -> new IllegalArgumentException("Structure palette is not a compound list"));
            headroom.add(bilcoHeadroomDepth(paletteState));
            rearHeadroomOffsets.add(bilcoRearHeadroomOffset(paletteState));
            stairDescents.add(stairDescent(paletteState));
        }
        ArrayList<TemplateBlock> materializedBlocks = new ArrayList<>(blocks.size());
        LinkedHashSet<TemplatePosition> materializedPositions = new LinkedHashSet<>();
        HashMap<TemplatePosition, TemplateBlock> blockLookup = new HashMap<>();
        // Every block is recorded in order, in a position set and in a lookup map. Two blocks at
        // one template position make the structure invalid.
        for (int index = 0; index < blocks.size(); index++) {
            CompoundTag block = (CompoundTag) WgNbt.getCompound(blocks, index)
                    .orElseThrow(() -> new IllegalArgumentException("Structure blocks are not a compound list"));
            if (!(block.m_128423_("state") instanceof IntTag paletteReference)) {
                throw new IllegalArgumentException("Structure block has no integer palette state");
            }
            int state = paletteReference.m_7047_();
            // The palette index must address one of the classified entries, from 0 to palette size
            // − 1.
            require(state >= 0 && state < headroom.size(), "Structure block palette state is out of range");
            ListTag blockPos = (ListTag) Port211.getList(block, "pos")
                    .orElseThrow(() -> new IllegalArgumentException("Structure block has no position list"));
            require(blockPos.size() == 3, "Structure block position is not three-dimensional");
            TemplateBlock templateBlock = new TemplateBlock(
                    state, intAt(blockPos, 0, "x"), intAt(blockPos, 1, "y"), intAt(blockPos, 2, "z"));
            materializedBlocks.add(templateBlock);
            materializedPositions.add(templateBlock.position());
            require(blockLookup.put(templateBlock.position(), templateBlock) == null,
                    "Structure contains duplicate authored block positions");
        }
        LinkedHashSet<DtcV4CatalogTemplatePlan.WorldBox> clearance = new LinkedHashSet<>();
        // Bilco pass. A headroom of 0 means the palette entry is not a lower middle or lower back
        // door part, so most blocks are skipped here.
        for (TemplateBlock block : materializedBlocks) {
            int cellarHeadroom = headroom.get(block.state());
            if (cellarHeadroom == 0) {
                continue;
            }
            var requestedMinimum = localBounds.minimum();
            var minimum = new CityBuildingMetadataAdapter.LocalPosition(
                    Math.addExact(requestedMinimum.x(), block.x()),
                    Math.addExact(requestedMinimum.y(), block.y()),
                    Math.addExact(requestedMinimum.z(), block.z()));
            // Each empty cell from depth down to 1 below the door becomes a clearance cell.
            // Example: a lower_back part (headroom 2) at template (3,1,4) with bounds minimum
            // (10,64,20) sits at part-local (13,65,24). If template (3,-1,4) and (3,0,4) hold no
            // block, part-local cells at y 63 and 64 are cleared.
            for (int depth = cellarHeadroom; depth >= 1; depth--) {
                TemplatePosition support = new TemplatePosition(
                        block.x(), Math.subtractExact(block.y(), depth), block.z());
                if (!materializedPositions.contains(support)) {
                    addClearanceCell(clearance, frame, minimum.x(),
                            Math.subtractExact(minimum.y(), depth), minimum.z());
                }
            }
            // A lower back part also looks 4 blocks down and one step along its offset for a
            // straight bottom stair descending the same way. Only then is the cell one block below
            // the door, shifted by that offset, cleared, and only if it is empty.
            Optional<HorizontalOffset> rearOffset = rearHeadroomOffsets.get(block.state());
            if (rearOffset.isPresent()) {
                HorizontalOffset offset = rearOffset.orElseThrow();
                TemplateBlock rear = blockLookup.get(new TemplatePosition(
                        Math.addExact(block.x(), offset.x()),
                        Math.subtractExact(block.y(), 4),
                        Math.addExact(block.z(), offset.z())));
                // No block there, or a block that is not a straight bottom stair, gives an empty
                // descent and skips the rear check.
                Optional<StairDescent> rearStair = rear == null
                        ? Optional.empty()
                        : stairDescents.get(rear.state());
                if (rearStair.isEmpty()
                        || rearStair.orElseThrow().x() != offset.x()
                        || rearStair.orElseThrow().z() != offset.z()) {
                    continue;
                }
                TemplatePosition intermediate = new TemplatePosition(
                        Math.addExact(block.x(), offset.x()),
                        Math.subtractExact(block.y(), 1),
                        Math.addExact(block.z(), offset.z()));
                if (!materializedPositions.contains(intermediate)) {
                    addClearanceCell(clearance, frame, Math.addExact(minimum.x(), offset.x()),
                            Math.subtractExact(minimum.y(), 1), Math.addExact(minimum.z(), offset.z()));
                }
            }
        }
        // Part-local Y of the road surface; only stairs at exactly this part-local Y can start a
        // run. Example: road surface 70 with local zero at world 64 gives 6.
        int authoredGroundY = Math.subtractExact(worldRoadSurfaceY, frame.localZeroWorldY());
        DtcV4CatalogTemplatePlan.WorldBox basement = checkedClearance.orElseThrow();
        for (TemplateBlock block : materializedBlocks) {
            if (Math.addExact(localBounds.minimum().y(), block.y()) != authoredGroundY) {
                continue;
            }
            Optional<StairDescent> descent = stairDescents.get(block.state());
            if (descent.isEmpty()) {
                continue;
            }
            StairDescent step = descent.orElseThrow();
            ArrayList<TemplateBlock> verticalRun = new ArrayList<>(3);
            // Follows the stair for three steps: step d sits d blocks lower and d descent offsets
            // further. A north-facing stair has descent (0,1), so the run is (x,y,z), (x,y−1,z+1),
            // (x,y−2,z+2). A gap, or a stair with another name or direction, empties the run.
            for (int depth = 0; depth < 3; depth++) {
                TemplateBlock run = blockLookup.get(new TemplatePosition(
                        Math.addExact(block.x(), Math.multiplyExact(step.x(), depth)),
                        Math.subtractExact(block.y(), depth),
                        Math.addExact(block.z(), Math.multiplyExact(step.z(), depth))));
                if (run == null || !stairDescents.get(run.state()).equals(descent)) {
                    verticalRun.clear();
                    break;
                }
                verticalRun.add(run);
            }
            if (verticalRun.size() != 3) {
                continue;
            }
            // Runs longer than three steps are left alone: a matching fourth step skips this
            // start.
            TemplateBlock continuation = blockLookup.get(new TemplatePosition(
                    Math.addExact(block.x(), Math.multiplyExact(step.x(), 3)),
                    Math.subtractExact(block.y(), 3),
                    Math.addExact(block.z(), Math.multiplyExact(step.z(), 3))));
            if (continuation != null && stairDescents.get(continuation.state()).equals(descent)) {
                continue;
            }
            TemplateBlock bottom = J17Lists.last(verticalRun);
            var origin = localBounds.minimum();
            // Only runs whose bottom step lies inside the basement box get headroom.
            if (contains(basement, frame.transformWorldPoint(new CityBuildingMetadataAdapter.LocalPosition(
                    Math.addExact(origin.x(), bottom.x()),
                    Math.addExact(origin.y(), bottom.y()),
                    Math.addExact(origin.z(), bottom.z()))))) {
                for (TemplateBlock verticalBlock : verticalRun) {
                    // For each step, the cells one and two blocks above it are cleared if no
                    // template block is there, the world Y is at or below the road surface, and
                    // the cell is outside the basement box.
                    for (int step2 = 1; step2 <= 2; step2++) {
                        TemplatePosition aboveTemplate = new TemplatePosition(
                                verticalBlock.x(), Math.addExact(verticalBlock.y(), step2), verticalBlock.z());
                        if (materializedPositions.contains(aboveTemplate)) {
                            continue;
                        }
                        var abovePlacement = new CityBuildingMetadataAdapter.LocalPosition(
                                Math.addExact(origin.x(), aboveTemplate.x()),
                                Math.addExact(origin.y(), aboveTemplate.y()),
                                Math.addExact(origin.z(), aboveTemplate.z()));
                        DtcV4CatalogTemplatePlan.WorldPoint aboveWorld = frame.transformWorldPoint(abovePlacement);
                        if (aboveWorld.y() <= worldRoadSurfaceY && !contains(basement, aboveWorld)) {
                            addClearanceCell(
                                    clearance, frame, abovePlacement.x(), abovePlacement.y(), abovePlacement.z());
                        }
                    }
                }
            }
        }
        // The LinkedHashSet already removed repeated cells. Sorting by all six box bounds makes
        // the list order independent of the order the blocks were read in.
        return clearance.stream()
                .sorted(Comparator.comparingInt(DtcV4CatalogTemplatePlan.WorldBox::minX)
                        .thenComparingInt(DtcV4CatalogTemplatePlan.WorldBox::minY)
                        .thenComparingInt(DtcV4CatalogTemplatePlan.WorldBox::minZ)
                        .thenComparingInt(DtcV4CatalogTemplatePlan.WorldBox::maxX)
                        .thenComparingInt(DtcV4CatalogTemplatePlan.WorldBox::maxY)
                        .thenComparingInt(DtcV4CatalogTemplatePlan.WorldBox::maxZ))
                .toList();
    }

    /**
     * Depth of clearance needed below a bilco door palette entry: 1 for lower_middle_left/right, 2
     * for lower_back_left/right. It is 0 for every other name or part, and when properties are
     * missing.
     */
    private static int bilcoHeadroomDepth(CompoundTag palette) {
        if (!CELLAR_BILCO_DOOR.equals(Port211.getString(palette, "Name").orElse(""))) {
            return 0;
        }
        Optional<CompoundTag> properties = Port211.getCompound(palette, "Properties");
        if (properties.isEmpty()) {
            return 0;
        }
        String part = Port211.getString(properties.orElseThrow(), "part").orElse("");
        if (part.equals("lower_middle_left") || part.equals("lower_middle_right")) {
            return 1;
        }
        if (part.equals("lower_back_left") || part.equals("lower_back_right")) {
            return 2;
        }
        return 0;
    }

    /**
     * Horizontal step from a lower back door part toward the stair behind it, by facing: north
     * (0,+1), east (−1,0), south (0,−1), west (+1,0). Empty for other parts, missing properties or
     * an unknown facing.
     */
    private static Optional<HorizontalOffset> bilcoRearHeadroomOffset(CompoundTag palette) {
        if (!CELLAR_BILCO_DOOR.equals(Port211.getString(palette, "Name").orElse(""))) {
            return Optional.empty();
        }
        Optional<CompoundTag> properties = Port211.getCompound(palette, "Properties");
        if (properties.isEmpty()) {
            return Optional.empty();
        }
        CompoundTag doorProperties = properties.orElseThrow();
        String part = Port211.getString(doorProperties, "part").orElse("");
        if (!part.equals("lower_back_left") && !part.equals("lower_back_right")) {
            return Optional.empty();
        }
        return switch (Port211.getString(doorProperties, "facing").orElse("")) {
            case "north" -> Optional.of(new HorizontalOffset(0, 1));
            case "east" -> Optional.of(new HorizontalOffset(-1, 0));
            case "south" -> Optional.of(new HorizontalOffset(0, -1));
            case "west" -> Optional.of(new HorizontalOffset(1, 0));
            default -> Optional.empty();
        };
    }

    /**
     * Descent direction of a bottom-half straight stair, using the same facing table as the bilco
     * rear offset, so a door and a stair with equal facing give equal offsets. Names not ending in
     * _stairs, top halves and non-straight shapes give empty.
     */
    private static Optional<StairDescent> stairDescent(CompoundTag palette) {
        String name = Port211.getString(palette, "Name").orElse("");
        if (!name.endsWith("_stairs")) {
            return Optional.empty();
        }
        Optional<CompoundTag> properties = Port211.getCompound(palette, "Properties");
        if (properties.isEmpty()) {
            return Optional.empty();
        }
        CompoundTag stair = properties.orElseThrow();
        if (!Port211.getString(stair, "half").orElse("").equals("bottom")
                || !Port211.getString(stair, "shape").orElse("").equals("straight")) {
            return Optional.empty();
        }
        return switch (Port211.getString(stair, "facing").orElse("")) {
            case "north" -> Optional.of(new StairDescent(name, 0, 1));
            case "east" -> Optional.of(new StairDescent(name, -1, 0));
            case "south" -> Optional.of(new StairDescent(name, 0, -1));
            case "west" -> Optional.of(new StairDescent(name, 1, 0));
            default -> Optional.empty();
        };
    }

    /**
     * Inclusive containment on all three axes.
     */
    private static boolean contains(
            DtcV4CatalogTemplatePlan.WorldBox box, DtcV4CatalogTemplatePlan.WorldPoint point) {
        return point.x() >= box.minX() && point.x() <= box.maxX()
                && point.y() >= box.minY() && point.y() <= box.maxY()
                && point.z() >= box.minZ() && point.z() <= box.maxZ();
    }

    /**
     * The caller has already checked that the list has three entries; a non-integer coordinate is
     * rejected and named by its axis label.
     */
    private static int intAt(ListTag values, int index, String label) {
        if (values.get(index) instanceof IntTag coordinate) {
            return coordinate.m_7047_();
        }
        throw new IllegalArgumentException("Structure block position " + label + " is not an integer");
    }

    /**
     * Moves one part-local cell to world space and adds it as a 1×1×1 box; the set drops repeats.
     */
    private static void addClearanceCell(
            LinkedHashSet<DtcV4CatalogTemplatePlan.WorldBox> clearance, DtcV4CatalogTemplatePlan.PlacementFrame frame,
            int localX, int localY, int localZ) {
        DtcV4CatalogTemplatePlan.WorldPoint point = frame.transformWorldPoint(
                new CityBuildingMetadataAdapter.LocalPosition(localX, localY, localZ));
        clearance.add(new DtcV4CatalogTemplatePlan.WorldBox(
                point.x(), point.y(), point.z(), point.x(), point.y(), point.z()));
    }

    /**
     * Lowercase hex of the SHA-256 digest, compared with the digest recorded for the template.
     */
    private static String sha256(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException error) {
            throw new IllegalStateException("SHA-256 is unavailable", error);
        }
    }

    /**
     * Maps the plan's quarter turn to the native rotation used for both sapling planning and
     * template placement.
     */
    private static Rotation nativeRotation(DtcV4CatalogTemplatePlan.QuarterTurn rotation) {
        return switch (rotation) {
            case NORTH -> Rotation.NONE;
            case EAST -> Rotation.CLOCKWISE_90;
            case SOUTH -> Rotation.CLOCKWISE_180;
            case WEST -> Rotation.COUNTERCLOCKWISE_90;
        };
    }

    /**
     * Groups packed world positions by 16×16 chunk using floorDiv, so negative coordinates land in
     * the right chunk: x −1 goes to chunk −1, not 0. Each group becomes one chunk mask, and the
     * result is ordered by chunk key and read-only.
     */
    private static Map<DtcV4CatalogTemplatePlan.ChunkKey, DtcV4NaturalSurfaceChunkMask>
    indexGroundMask(Set<Long> positions) {
        TreeMap<DtcV4CatalogTemplatePlan.ChunkKey, LinkedHashSet<Long>> filtered = new TreeMap<>();
        for (long packed : Objects.requireNonNull(positions, "adaptable ground positions")) {
            BlockPos position = BlockPos.m_122022_(packed);
            DtcV4CatalogTemplatePlan.ChunkKey chunk = new DtcV4CatalogTemplatePlan.ChunkKey(
                    Math.floorDiv(position.m_123341_(), 16),
                    Math.floorDiv(position.m_123343_(), 16));
            filtered.computeIfAbsent(chunk, ignored -> new LinkedHashSet<>()).add(packed);
        }
        TreeMap<DtcV4CatalogTemplatePlan.ChunkKey, DtcV4NaturalSurfaceChunkMask>
                indexed = new TreeMap<>();
        filtered.forEach((chunk, chunkPositions) -> indexed.put(
                chunk, DtcV4NaturalSurfaceChunkMask.from(chunkPositions)));
        return Collections.unmodifiableMap(indexed);
    }

    /**
     * Shared check that throws IllegalArgumentException with the given message when the condition
     * is false.
     */
    private static void require(boolean valid, String message) {
        if (!valid) {
            throw new IllegalArgumentException(message);
        }
    }

    /**
     * Writes only when the requested state differs from the current one. It counts as a change
     * only if the write also reports success, and callers add these results to their write
     * counters.
     */
    static boolean setBlockIfChanged(ServerLevelAccessor level, BlockPos position, BlockState state) {
        return !state.equals(level.m_8055_(position)) && level.m_7731_(position, state, WRITE_FLAGS);
    }

    /**
     * Undoes a rotation: quarter turns swap direction, while none and the half turn map to
     * themselves. NaturalSurfaceProcessor uses it so that placement's later rotation of the
     * processed state brings back the sampled state.
     */
    private static Rotation inverseRotation(Rotation rotation) {
        return switch (Objects.requireNonNull(rotation, "native template rotation")) {
            case NONE -> Rotation.NONE;
            case CLOCKWISE_90 -> Rotation.COUNTERCLOCKWISE_90;
            case CLOCKWISE_180 -> Rotation.CLOCKWISE_180;
            case COUNTERCLOCKWISE_90 -> Rotation.CLOCKWISE_90;
        };
    }

    /**
     * Counters for one chunk write. The write counts are changed blocks. attemptedParts counts
     * parts assigned to the chunk, and placedParts those whose placement reported a write, so
     * placedParts may not exceed attemptedParts.
     */
    public record WriteResult(
            long clearanceWrites,
            long foundationWrites,
            int attemptedParts,
            int placedParts
    ) {
        /**
         * Result for a chunk outside the building's affected chunks.
         */
        private static final WriteResult EMPTY = new WriteResult(0L, 0L, 0, 0);

        public WriteResult {
            require(clearanceWrites >= 0L && foundationWrites >= 0L
                            && attemptedParts >= 0 && placedParts >= 0
                            && placedParts <= attemptedParts,
                    "Invalid catalog-template write counters");
        }

        /**
         * Attempted parts alone do not count as a write.
         */
        public boolean wroteAnything() {
            return clearanceWrites > 0L || foundationWrites > 0L || placedParts > 0;
        }
    }

    /**
     * Per-cell choice for adaptable ground: place the sampled surface state, or skip the template
     * block so the world block stays as it is.
     */
    public enum NaturalSurfaceDecision {
        ADAPT_EXACT,
        PRESERVE_EXISTING
    }

    /**
     * Supplies the pre-write sample for one adaptable ground position. capturePacked calls it once
     * per requested position, in ascending packed order, and rejects a null result.
     */
    @FunctionalInterface
    public interface NaturalSurfaceResolver {
        NaturalSurfaceSample resolve(BlockPos position);
    }

    /**
     * One observed ground cell. The biome key is not read by this class; the decision chooses
     * between adapting and preserving.
     */
    public record NaturalSurfaceSample(
            BlockState state,
            Optional<ResourceKey<Biome>> publicBiomeKey,
            NaturalSurfaceDecision decision
    ) {
        public NaturalSurfaceSample {
            BlockState surface = Objects.requireNonNull(state, "observed natural surface state");
            Optional<ResourceKey<Biome>> biome = Objects.requireNonNull(
                    publicBiomeKey, "public biome diagnostic key");
            NaturalSurfaceDecision observed = Objects.requireNonNull(decision, "natural surface decision");
            // Only ADAPT_EXACT samples are restricted, because only they are written into the
            // template. Their state must be non-air, have an empty fluid state and carry no block
            // entity. PRESERVE_EXISTING samples may hold any state.
            if (observed == NaturalSurfaceDecision.ADAPT_EXACT) {
                require(!surface.m_60795_()
                                && surface.m_60819_().m_76178_()
                                && !surface.m_155947_(),
                        "Adaptable natural surface must be dry, non-air and block-entity-free");
            }
            state = surface;
            publicBiomeKey = biome;
            decision = observed;
        }

        /**
         * Defaults to ADAPT_EXACT, so the state must pass the adaptable check.
         */
        public NaturalSurfaceSample(BlockState state, Optional<ResourceKey<Biome>> publicBiomeKey) {
            this(state, publicBiomeKey, NaturalSurfaceDecision.ADAPT_EXACT);
        }

        /**
         * Builds an adapting sample with no biome key.
         */
        public static NaturalSurfaceSample of(BlockState state) {
            return new NaturalSurfaceSample(
                    state, Optional.<ResourceKey<Biome>>empty(), NaturalSurfaceDecision.ADAPT_EXACT);
        }
    }

    /**
     * Immutable record of the natural ground in one chunk, taken before the write. It holds at
     * most one sample per requested position and two masks: every captured position, and the
     * adaptable positions whose decision is PRESERVE_EXISTING. Either mask is null when its set is
     * empty.
     */
    public static final class NaturalSurfaceSnapshot {
        /**
         * One sample per column of a 16×16 chunk, since capture forbids two positions in one X/Z
         * column.
         */
        private static final int MAX_CURRENT_CHUNK_CELLS = 256;

        private final DtcV4CatalogTemplatePlan.ChunkKey chunk;
        private final Map<Long, NaturalSurfaceSample> samples;
        private final DtcV4NaturalSurfaceChunkMask capturedPositions;
        private final DtcV4NaturalSurfaceChunkMask preservedSurfaceColumns;

        /**
         * Invariants: at most 256 samples, a captured mask exactly when samples exist, and a mask
         * count equal to the sample count. The writeChunk overload without a snapshot builds an
         * empty one through this constructor.
         */
        private NaturalSurfaceSnapshot(
                DtcV4CatalogTemplatePlan.ChunkKey chunk,
                Map<Long, NaturalSurfaceSample> samples,
                DtcV4NaturalSurfaceChunkMask capturedPositions,
                DtcV4NaturalSurfaceChunkMask preservedSurfaceColumns) {
            this.chunk = Objects.requireNonNull(chunk, "snapshot chunk");
            this.samples = Collections.unmodifiableMap(
                    new HashMap<Long, NaturalSurfaceSample>(
                            Objects.requireNonNull(samples, "natural surface samples")));
            this.capturedPositions = capturedPositions;
            this.preservedSurfaceColumns = preservedSurfaceColumns;
            require(this.samples.size() <= MAX_CURRENT_CHUNK_CELLS,
                    "Natural-surface snapshot exceeds one horizontal chunk");
            require(this.samples.isEmpty() == (this.capturedPositions == null),
                    "Natural-surface snapshot mask differs from its sample closure");
            require(this.capturedPositions == null
                            || this.capturedPositions.count() == this.samples.size(),
                    "Natural-surface snapshot mask lost sample coverage");
        }

        public DtcV4CatalogTemplatePlan.ChunkKey chunk() {
            return chunk;
        }

        public int size() {
            return samples.size();
        }

        /**
         * Looks up by packed position. A position that was not sampled throws instead of giving a
         * default, so NaturalSurfaceProcessor fails on any cell that was not captured.
         */
        public NaturalSurfaceSample requireSample(BlockPos position) {
            NaturalSurfaceSample sample = samples.get(
                    Objects.requireNonNull(position, "natural surface position").m_121878_());
            if (sample == null) {
                throw new IllegalArgumentException(
                        "Natural-surface snapshot does not bind " + position);
            }
            return sample;
        }

        /**
         * False for an empty snapshot, so an empty snapshot cannot stand in for any mask.
         */
        private boolean covers(DtcV4NaturalSurfaceChunkMask candidate) {
            return capturedPositions != null && capturedPositions.containsAll(candidate);
        }

        /**
         * True only for a column whose adaptable sample chose PRESERVE_EXISTING; the
         * three-argument capture never creates such columns.
         */
        public boolean preservesSurfaceColumn(int x, int z) {
            return preservedSurfaceColumns != null && preservedSurfaceColumns.containsColumn(x, z);
        }

        public static NaturalSurfaceSnapshot capture(
                DtcV4CatalogTemplatePlan.ChunkKey chunk,
                Set<BlockPos> requestedPositions,
                NaturalSurfaceResolver resolver) {
            return capture(chunk, requestedPositions, Set.of(), resolver);
        }

        /**
         * Packs both sets into longs. capturePacked then checks that adaptablePositions is a
         * subset of requestedPositions.
         */
        public static NaturalSurfaceSnapshot capture(
                DtcV4CatalogTemplatePlan.ChunkKey chunk,
                Set<BlockPos> requestedPositions,
                Set<BlockPos> adaptablePositions,
                NaturalSurfaceResolver resolver) {
            Objects.requireNonNull(requestedPositions, "required natural surface positions");
            Objects.requireNonNull(adaptablePositions, "adaptive surface positions");
            LinkedHashSet<Long> required = new LinkedHashSet<>();
            for (BlockPos position : requestedPositions) {
                required.add(Objects.requireNonNull(position, "required natural surface position")
                        .m_121878_());
            }
            LinkedHashSet<Long> adaptable = new LinkedHashSet<>();
            for (BlockPos position : adaptablePositions) {
                adaptable.add(Objects.requireNonNull(position, "adaptive surface position")
                        .m_121878_());
            }
            return capturePacked(chunk, required, adaptable, resolver);
        }

        /**
         * Validates the request, then samples it. All requested positions must lie in the given
         * chunk, share one Y plane and occupy distinct X/Z columns. The resolver is then called
         * once per position, in ascending packed order. Adaptable positions whose sample says
         * PRESERVE_EXISTING form the preserved-column mask.
         */
        private static NaturalSurfaceSnapshot capturePacked(
                DtcV4CatalogTemplatePlan.ChunkKey chunk,
                Set<Long> requestedPositions,
                Set<Long> adaptablePositions,
                NaturalSurfaceResolver resolver) {
            DtcV4CatalogTemplatePlan.ChunkKey checkedChunk = Objects.requireNonNull(chunk, "current chunk");
            Set<Long> requested = Set.copyOf(Objects.requireNonNull(
                    requestedPositions, "required natural surface positions"));
            Set<Long> adaptable = Set.copyOf(Objects.requireNonNull(
                    adaptablePositions, "adaptive surface positions"));
            NaturalSurfaceResolver observe = Objects.requireNonNull(resolver, "natural surface resolver");
            require(requested.size() <= MAX_CURRENT_CHUNK_CELLS,
                    "Natural-surface request exceeds one horizontal chunk");
            // Adaptable positions outside the request are rejected, because preserved columns are
            // taken only from sampled positions.
            require(requested.containsAll(adaptable),
                    "Adaptive surface positions escaped the natural-surface query union");
            // Sorting the packed keys fixes the order of resolver calls and makes the first
            // position set the Y plane.
            List<Long> ordered = requested.stream().sorted().toList();
            Integer surfaceY = null;
            LinkedHashSet<Long> columns = new LinkedHashSet<>();
            for (long packed : ordered) {
                BlockPos position = BlockPos.m_122022_(packed);
                require(Math.floorDiv(position.m_123341_(), 16) == checkedChunk.x()
                                && Math.floorDiv(position.m_123343_(), 16) == checkedChunk.z(),
                        "Natural-surface request escaped its current chunk");
                if (surfaceY == null) {
                    surfaceY = position.m_123342_();
                } else {
                    require(position.m_123342_() == surfaceY,
                            "Natural-surface request spans multiple Y planes");
                }
                // Column key: x in the upper 32 bits and z's low 32 bits below it. Example: x 1, z
                // −1 gives 0x00000001_FFFFFFFF. Masking z stops a negative z from flipping x's
                // bits through sign extension.
                long column = ((long) position.m_123341_() << 32)
                        ^ ((long) position.m_123343_() & 0xffff_ffffL);
                require(columns.add(column),
                        "Natural-surface request duplicates one X/Z column at another Y");
            }
            var samples = new HashMap<Long, NaturalSurfaceSample>();
            LinkedHashSet<Long> preserved = new LinkedHashSet<>();
            // Samples are stored under the requested packed key. The duplicate check and the
            // key-set comparison below make the sample map match the request exactly.
            for (long packed : ordered) {
                NaturalSurfaceSample sample = Objects.requireNonNull(
                        observe.resolve(BlockPos.m_122022_(packed).m_7949_()),
                        "natural surface resolver result");
                require(samples.put(packed, sample) == null,
                        "Natural-surface resolver produced a duplicate position");
                if (adaptable.contains(packed)
                        && sample.decision() == NaturalSurfaceDecision.PRESERVE_EXISTING) {
                    preserved.add(packed);
                }
            }
            require(samples.keySet().equals(requested),
                    "Natural-surface snapshot is incomplete");
            // surfaceY is non-null whenever either set is non-empty, because the loop above sets
            // it from the first position.
            DtcV4NaturalSurfaceChunkMask preservedColumns = preserved.isEmpty()
                    ? null
                    : DtcV4NaturalSurfaceChunkMask.from(
                    checkedChunk, Objects.requireNonNull(surfaceY), preserved);
            DtcV4NaturalSurfaceChunkMask capturedPositions = requested.isEmpty()
                    ? null
                    : DtcV4NaturalSurfaceChunkMask.from(
                    checkedChunk, Objects.requireNonNull(surfaceY), requested);
            return new NaturalSurfaceSnapshot(
                    checkedChunk, samples, capturedPositions, preservedColumns);
        }
    }

    /**
     * A decoded and validated building, ready to be written chunk by chunk. Its indexes are fixed
     * at construction; saplingResults is the only field that chunk writes update. Placement
     * synchronizes on each part's shared template, and the sapling results sit in a concurrent
     * map.
     */
    public static final class LoadedBuilding {
        private final DtcV4CatalogTemplatePlan.BuildingSlice plan;
        private final List<LoadedPart> loadedParts;
        private final Map<DtcV4CatalogTemplatePlan.ChunkKey, DtcV4NaturalSurfaceChunkMask> adaptableGroundByChunk;
        private final Map<DtcV4CatalogTemplatePlan.ChunkKey, List<DtcV4TemplateWeathering.Addition>>
                weatheringByChunk;
        private final Map<DtcV4CatalogTemplatePlan.ChunkKey, List<DtcV4TraderSafezone.Write>>
                safezoneByChunk;

        /**
         * Convenience constructor with no sapling sites.
         */
        private LoadedBuilding(
                DtcV4CatalogTemplatePlan.BuildingSlice plan,
                List<LoadedPart> loadedParts,
                Map<DtcV4CatalogTemplatePlan.ChunkKey, List<DtcV4TemplateWeathering.Addition>>
                        weatheringByChunk,
                Map<DtcV4CatalogTemplatePlan.ChunkKey, List<DtcV4TraderSafezone.Write>>
                        safezoneByChunk,
                Map<DtcV4CatalogTemplatePlan.ChunkKey, List<DtcV4DynamicTrees.Site>>
                        treesByChunk) {
            this(plan, loadedParts, weatheringByChunk, safezoneByChunk, treesByChunk, Map.of());
        }

        /**
         * Copies its inputs, then merges every part's chunk masks into one union per chunk and
         * checks three rules. Every such chunk is among the plan's affected chunks. The summed
         * part counts equal the plan's natural cell count. The union count equals that same sum,
         * which fails if two parts claim one cell. Example: masks of 5 and 3 cells sharing one
         * cell give coverage 8 but a union of 7.
         */
        private LoadedBuilding(
                DtcV4CatalogTemplatePlan.BuildingSlice plan,
                List<LoadedPart> loadedParts,
                Map<DtcV4CatalogTemplatePlan.ChunkKey, List<DtcV4TemplateWeathering.Addition>>
                        weatheringByChunk,
                Map<DtcV4CatalogTemplatePlan.ChunkKey, List<DtcV4TraderSafezone.Write>>
                        safezoneByChunk,
                Map<DtcV4CatalogTemplatePlan.ChunkKey, List<DtcV4DynamicTrees.Site>>
                        treesByChunk,
                Map<DtcV4CatalogTemplatePlan.ChunkKey, List<DtcV4TemplateSaplingFallback.Site>>
                        saplingsByChunk) {
            this.saplingsByChunk = Map.copyOf(
                    Objects.requireNonNull(saplingsByChunk, "garden sapling index"));
            this.treesByChunk = Objects.requireNonNull(treesByChunk, "garden tree index");
            this.plan = Objects.requireNonNull(plan, "catalog template plan");
            this.loadedParts = List.copyOf(loadedParts);
            this.weatheringByChunk = Objects.requireNonNull(weatheringByChunk, "weathering index");
            this.safezoneByChunk = Objects.requireNonNull(safezoneByChunk, "safezone index");
            require(this.loadedParts.size() == plan.parts().size(),
                    "Loaded template closure differs from its plan");
            TreeMap<DtcV4CatalogTemplatePlan.ChunkKey, DtcV4NaturalSurfaceChunkMask> combined = new TreeMap<>();
            int coverage = 0;
            for (LoadedPart part : this.loadedParts) {
                for (var entry : part.adaptableGroundByChunk().entrySet()) {
                    DtcV4CatalogTemplatePlan.ChunkKey chunk = entry.getKey();
                    DtcV4NaturalSurfaceChunkMask mask = entry.getValue();
                    coverage = Math.addExact(coverage, mask.count());
                    combined.put(chunk, combined.containsKey(chunk) ? combined.get(chunk).union(mask) : mask);
                }
            }
            this.adaptableGroundByChunk = Collections.unmodifiableMap(new TreeMap<>(combined));
            require(plan.affectedChunks().containsAll(adaptableGroundByChunk.keySet()),
                    "Adaptable template-ground mask escaped the building chunk closure");
            require(coverage == plan.naturalGroundMask().naturalCellCount(),
                    "Adaptable template-ground mask lost building coverage");
            require(adaptableGroundByChunk.values().stream().mapToInt(DtcV4NaturalSurfaceChunkMask::count)
                    .reduce(0, Math::addExact) == coverage,
                    "Adaptable template-ground chunk union lost coverage");
        }

        public DtcV4CatalogTemplatePlan.BuildingSlice plan() {
            return plan;
        }

        /**
         * Expands this chunk's combined adaptable mask into block positions; a chunk without
         * adaptable ground gives an empty set. The count check catches packed entries that decode
         * to the same position.
         */
        public Set<BlockPos> requiredNaturalSurfacePositions(
                DtcV4CatalogTemplatePlan.ChunkKey chunk) {
            DtcV4CatalogTemplatePlan.ChunkKey checkedChunk =
                    Objects.requireNonNull(chunk, "current chunk");
            LinkedHashSet<BlockPos> positions = new LinkedHashSet<>();
            DtcV4NaturalSurfaceChunkMask mask = adaptableGroundByChunk.get(checkedChunk);
            if (mask != null) {
                mask.forEachPacked(packed -> positions.add(BlockPos.m_122022_(packed)));
                require(positions.size() == mask.count(),
                        "Natural-surface capture positions lost mask coverage");
            }
            return Collections.unmodifiableSet(positions);
        }

        /**
         * Captures exactly the positions that writeChunk will require, with no adaptable subset,
         * so this snapshot never marks preserved columns.
         */
        public NaturalSurfaceSnapshot captureNaturalSurface(
                DtcV4CatalogTemplatePlan.ChunkKey chunk,
                NaturalSurfaceResolver resolver) {
            DtcV4CatalogTemplatePlan.ChunkKey checkedChunk =
                    Objects.requireNonNull(chunk, "current chunk");
            return NaturalSurfaceSnapshot.capture(
                    checkedChunk, requiredNaturalSurfacePositions(checkedChunk), resolver);
        }

        /**
         * Write without a snapshot, allowed only when the building has no adaptable ground in any
         * chunk. An empty snapshot and an empty road corridor are passed on.
         */
        public WriteResult writeChunk(
                ServerLevelAccessor level, DtcV4CatalogTemplatePlan.ChunkKey key,
                BlockState basementAndBelowFoundation) {
            DtcV4CatalogTemplatePlan.ChunkKey checkedKey =
                    Objects.requireNonNull(key, "current chunk");
            require(adaptableGroundByChunk.isEmpty(),
                    "Adaptive template ground requires a pre-write natural-surface snapshot");
            return writeChunkInternal(
                    level, checkedKey, basementAndBelowFoundation,
                    new NaturalSurfaceSnapshot(checkedKey, Map.of(), null, null), List.of());
        }

        /**
         * The snapshot must belong to this chunk and cover every adaptable cell the building has
         * here; it may hold more. No road corridor is applied.
         */
        public WriteResult writeChunk(
                ServerLevelAccessor level,
                DtcV4CatalogTemplatePlan.ChunkKey key,
                BlockState basementAndBelowFoundation,
                NaturalSurfaceSnapshot naturalSurface) {
            DtcV4CatalogTemplatePlan.ChunkKey checkedKey =
                    Objects.requireNonNull(key, "current chunk");
            NaturalSurfaceSnapshot checkedSnapshot = Objects.requireNonNull(
                    naturalSurface, "pre-write natural-surface snapshot");
            require(checkedSnapshot.chunk().equals(checkedKey),
                    "Natural-surface snapshot belongs to another chunk");
            DtcV4NaturalSurfaceChunkMask adaptable =
                    adaptableGroundByChunk.get(checkedKey);
            require(adaptable == null || checkedSnapshot.covers(adaptable),
                    "Natural-surface snapshot omits required template-ground cells");
            return writeChunkInternal(
                    level, checkedKey, basementAndBelowFoundation,
                    checkedSnapshot, List.of());
        }

        /** Same write, but template blocks and clearances yield to paved road columns. */
        public WriteResult writeChunk(
                ServerLevelAccessor level,
                DtcV4CatalogTemplatePlan.ChunkKey key,
                BlockState basementAndBelowFoundation,
                NaturalSurfaceSnapshot naturalSurface,
                List<DtcV4RoadCorridorContract.Piece> roadCorridor) {
            DtcV4CatalogTemplatePlan.ChunkKey checkedKey =
                    Objects.requireNonNull(key, "current chunk");
            NaturalSurfaceSnapshot checkedSnapshot = Objects.requireNonNull(
                    naturalSurface, "pre-write natural-surface snapshot");
            require(checkedSnapshot.chunk().equals(checkedKey),
                    "Natural-surface snapshot belongs to another chunk");
            DtcV4NaturalSurfaceChunkMask adaptable =
                    adaptableGroundByChunk.get(checkedKey);
            require(adaptable == null || checkedSnapshot.covers(adaptable),
                    "Natural-surface snapshot omits required template-ground cells");
            return writeChunkInternal(level, checkedKey, basementAndBelowFoundation,
                    checkedSnapshot,
                    Objects.requireNonNull(roadCorridor, "road corridor pieces"));
        }

        /**
         * Performs the chunk write in a fixed order: basement clearance, above-ground clearance,
         * foundation support fill, cellar access clearances, placement of the parts assigned to
         * this chunk, then weathering, safezone, garden trees and saplings. Cellar clearances run
         * after the fill, so a cell both touch ends as air. Placement follows all clearing, so its
         * blocks are not erased again. Every box write is clipped to the chunk.
         */
        private WriteResult b7$writeChunkInternalOrig(
                ServerLevelAccessor level, DtcV4CatalogTemplatePlan.ChunkKey key,
                BlockState basementAndBelowFoundation, NaturalSurfaceSnapshot naturalSurfaceSnapshot,
                List<DtcV4RoadCorridorContract.Piece> roadCorridor) {
            Objects.requireNonNull(level, "server-level accessor");
            BlockState foundation = Objects.requireNonNull(
                    basementAndBelowFoundation, "foundation state");
            Objects.requireNonNull(naturalSurfaceSnapshot, "natural-surface snapshot");
            // The foundation state must be a non-air block with no fluid.
            require(!foundation.m_60795_() && foundation.m_60819_().m_76178_(),
                    "Foundation state must be a dry non-air block");
            // Chunks outside the plan's closure write nothing.
            if (!plan.affectedChunks().contains(key)) {
                return WriteResult.EMPTY;
            }
            DtcV4CatalogTemplatePlan.WorldBox chunkBounds = key.bounds(
                    level.m_141937_(), level.m_151558_() - 1 - 1);
            long clearanceWrites = 0L;
            if (plan.preparation().basementClearance().isPresent()) {
                clearanceWrites = Math.addExact(clearanceWrites, clear(
                        level, plan.preparation().basementClearance().orElseThrow(), chunkBounds, roadCorridor));
            }
            if (plan.preparation().aboveGroundClearance().isPresent()) {
                clearanceWrites = Math.addExact(clearanceWrites, clear(
                        level, plan.preparation().aboveGroundClearance().orElseThrow(), chunkBounds, roadCorridor));
            }
            long foundationWrites = 0L;
            for (DtcV4CatalogTemplatePlan.WorldBox support
                    : plan.preparation().foundationSupport()) {
                foundationWrites = Math.addExact(foundationWrites, fill(level, support, chunkBounds, foundation));
            }
            for (LoadedPart loaded : loadedParts) {
                for (DtcV4CatalogTemplatePlan.WorldBox cellarAccess
                        : loaded.cellarAccessClearances()) {
                    clearanceWrites = Math.addExact(clearanceWrites, clear(
                            level, cellarAccess, chunkBounds, roadCorridor));
                }
            }
            int attempted = 0;
            int placed = 0;
            for (LoadedPart loaded : loadedParts) {
                DtcV4CatalogTemplatePlan.PartSlice part = loaded.part();
                // Parts the plan does not assign to this chunk are skipped and not counted as
                // attempted.
                if (!plan.partsFor(key).contains(part)) {
                    continue;
                }
                attempted = Math.incrementExact(attempted);
                // Placement is limited to this chunk's column, over the same Y range as
                // chunkBounds, so a part spanning several chunks is written piece by piece.
                BoundingBox vanillaBounds = new BoundingBox(
                        key.minBlockX(), level.m_141937_(), key.minBlockZ(),
                        key.maxBlockX(), level.m_151558_() - 1 - 1, key.maxBlockZ());
                // The seed depends on the part and the chunk. The settings and the placement
                // random are both seeded from it, so rewriting a chunk repeats the same random
                // choices.
                long partSeed = plan.seedFor(part, key);
                StructurePlaceSettings settings = new StructurePlaceSettings()
                        .m_74379_(nativeRotation(plan.frame().rotation()))
                        .m_74385_(BlockPos.f_121853_)
                        .m_74392_(true)
                        .m_74381_(vanillaBounds)
                        .m_163782_(false)
                        .m_74402_(true)
                        .m_230324_(RandomSource.m_216335_(partSeed));
                // Processors are added only when they have work to do: decor replacements for this
                // part, adaptable ground in this chunk, or a non-empty road corridor.
                if (!loaded.decorFixes().isEmpty()) {
                    settings.m_74383_(new DecorFixProcessor(loaded.decorFixes()));
                }
                DtcV4NaturalSurfaceChunkMask adaptable = loaded.adaptableGroundByChunk().get(key);
                // The NaturalSurfaceProcessor constructor checks again that the snapshot covers
                // this part's mask.
                if (adaptable != null) {
                    settings.m_74383_(new NaturalSurfaceProcessor(adaptable, naturalSurfaceSnapshot));
                }
                if (!roadCorridor.isEmpty()) {
                    settings.m_74383_(new RoadCorridorYieldProcessor(roadCorridor));
                }
                BlockPos origin = new BlockPos(
                        part.templatePlacementOrigin().x(),
                        part.templatePlacementOrigin().y(),
                        part.templatePlacementOrigin().z());
                // The loaded template is shared between chunk writes, so placement is serialized on it.
                boolean wrote;
                synchronized (loaded.template()) {
                    StructureTemplate template = loaded.template();
                    RandomSource random = RandomSource.m_216335_(partSeed);
                    // The salvage scope receives the placement arguments and a callback that does
                    // the plain template placement. Its boolean decides whether the part counts as
                    // placed.
                    wrote = DtcV4TemplateSalvageWriteScope.place(template, level, key, origin,
                            origin, settings, random, WRITE_FLAGS,
                            () -> template.m_230328_(level, origin, origin, settings, random, WRITE_FLAGS));
                }
                if (wrote) {
                    placed = Math.incrementExact(placed);
                }
            }
            // These overlays run after placement, so they see the placed template blocks.
            // Weathering and safezone are limited to chunkBounds, and trees and saplings to the
            // chunk key.
            applyWeathering(level, chunkBounds);
            applySafezone(level, chunkBounds);
            growGardenTrees(level, key);
            convertGardenSaplings(level, key, chunkBounds, roadCorridor);
            return new WriteResult(clearanceWrites, foundationWrites, attempted, placed);
        }

        /**
         * Every writeChunk overload ends here. The write result passes through
         * B7MoebelOrdnung.nachSchreiben together with this building, the level and the chunk, and
         * that call's value is returned.
         */
        private WriteResult writeChunkInternal(
                ServerLevelAccessor level, DtcV4CatalogTemplatePlan.ChunkKey key,
                BlockState basementAndBelowFoundation, NaturalSurfaceSnapshot naturalSurfaceSnapshot,
                List<DtcV4RoadCorridorContract.Piece> roadCorridor) {
            return B7MoebelOrdnung.nachSchreiben(this, level, key, b7$writeChunkInternalOrig(
                    level, key, basementAndBelowFoundation, naturalSurfaceSnapshot, roadCorridor));
        }

        /**
         * Garden tree sites by chunk, already limited to affected chunks at load time.
         */
        private final Map<DtcV4CatalogTemplatePlan.ChunkKey, List<DtcV4DynamicTrees.Site>>
                treesByChunk;

        private final Map<DtcV4CatalogTemplatePlan.ChunkKey, List<DtcV4TemplateSaplingFallback.Site>>
                saplingsByChunk;

        /**
         * Sapling results of the last write of each chunk; rewriting a chunk replaces its entry.
         */
        private final Map<DtcV4CatalogTemplatePlan.ChunkKey,
                List<DtcV4TemplateSaplingFallback.Result>> saplingResults =
                new ConcurrentHashMap<>();

        /**
         * Counts planned tree sites from the load-time index, not trees actually grown.
         */
        public int gardenTreeCount() {
            return treesByChunk.values().stream().mapToInt(List::size).sum();
        }

        /** Grows the chunk's garden trees, first clearing a replaceable block above the soil. */
        private int growGardenTrees(ServerLevelAccessor accessor, DtcV4CatalogTemplatePlan.ChunkKey chunk) {
            List<DtcV4DynamicTrees.Site> sites = treesByChunk.get(chunk);
            // Trees are grown only through a WorldGenLevel; any other accessor grows none.
            if (sites == null || !(accessor instanceof WorldGenLevel level)) {
                return 0;
            }
            int grown = 0;
            for (DtcV4DynamicTrees.Site site : sites) {
                BlockPos above = site.soil().m_7494_();
                BlockState prior = accessor.m_8055_(above);
                // A non-air block above the soil is removed only if it is replaceable; otherwise
                // the site is skipped without growing.
                if (!prior.m_60795_()) {
                    if (!prior.m_247087_()) {
                        continue;
                    }
                    accessor.m_7731_(above, Blocks.f_50016_.m_49966_(), WRITE_FLAGS);
                }
                if (DtcV4DynamicTrees.grow(level, site)) {
                    grown++;
                }
            }
            return grown;
        }

        /**
         * Counts planned sapling sites, not conversion results.
         */
        public int gardenSaplingSiteCount() {
            return saplingsByChunk.values().stream().mapToInt(List::size).sum();
        }

        /** Sapling conversion results of each written chunk. */
        Map<DtcV4CatalogTemplatePlan.ChunkKey, List<DtcV4TemplateSaplingFallback.Result>>
                gardenSaplingResults() {
            return Collections.unmodifiableMap(new TreeMap<>(saplingResults));
        }

        /** Converts the chunk's sapling fallback sites and records and reports each result. */
        private void convertGardenSaplings(
                ServerLevelAccessor accessor, DtcV4CatalogTemplatePlan.ChunkKey chunk,
                DtcV4CatalogTemplatePlan.WorldBox chunkBounds,
                List<DtcV4RoadCorridorContract.Piece> roadCorridor) {
            List<DtcV4TemplateSaplingFallback.Site> sites = saplingsByChunk.get(chunk);
            if (sites == null || !(accessor instanceof WorldGenLevel level)) {
                return;
            }
            ArrayList<DtcV4TemplateSaplingFallback.Result> results = new ArrayList<>();
            for (DtcV4TemplateSaplingFallback.Site site : sites) {
                // Each conversion is given a per-position test for paved road columns, along with
                // the chunk bounds and the building's affected chunks.
                DtcV4TemplateSaplingFallback.Result result = DtcV4TemplateSaplingFallback.convert(
                        level, site, chunk, chunkBounds, plan.affectedChunks(),
                        pos -> DtcV4RoadCorridorContract.pavedColumn(
                                roadCorridor, pos.m_123341_(), pos.m_123343_()),
                        DtcV4DynamicTrees::saplingState, WRITE_FLAGS);
                results.add(result);
                DtcV4DynamicTrees.reportSaplingResult(result);
            }
            saplingResults.put(chunk, List.copyOf(results));
        }

        public int safezoneCount() {
            return safezoneByChunk.values().stream().mapToInt(List::size).sum();
        }

        /** Writes the trader safezone blocks inside the bounds, if the world enables the safezone. */
        private long applySafezone(ServerLevelAccessor accessor, DtcV4CatalogTemplatePlan.WorldBox bounds) {
            // Writes nothing for non-trader buildings or when the world has the safezone turned
            // off.
            if (safezoneByChunk.isEmpty() || !DtcV4TraderSafezone.worldEnabled()) {
                return 0L;
            }
            long writes = 0L;
            for (Map.Entry<DtcV4CatalogTemplatePlan.ChunkKey, List<DtcV4TraderSafezone.Write>> entry
                    : safezoneByChunk.entrySet()) {
                DtcV4CatalogTemplatePlan.ChunkKey chunk = entry.getKey();
                // Whole chunks outside the bounds are skipped before any write position is
                // checked.
                if (chunk.maxBlockX() < bounds.minX() || chunk.minBlockX() > bounds.maxX()
                        || chunk.maxBlockZ() < bounds.minZ() || chunk.minBlockZ() > bounds.maxZ()) {
                    continue;
                }
                for (DtcV4TraderSafezone.Write write : entry.getValue()) {
                    BlockPos position = write.position();
                    if (position.m_123341_() < bounds.minX() || position.m_123341_() > bounds.maxX()
                            || position.m_123342_() < bounds.minY() || position.m_123342_() > bounds.maxY()
                            || position.m_123343_() < bounds.minZ() || position.m_123343_() > bounds.maxZ()) {
                        continue;
                    }
                    if (accessor.m_7731_(position, write.state(), WRITE_FLAGS)) {
                        writes = Math.incrementExact(writes);
                    }
                    // The loot table is set even when the block write reports no change. Its seed
                    // is placementSeed XOR the packed position, so each container position gets a
                    // fixed seed.
                    if (write.lootTable() != null) {
                        RandomizableContainerBlockEntity.m_222766_(
                                accessor, RandomSource.m_216335_(plan.placementSeed() ^ position.m_121878_()),
                                position, write.lootTable().m_135782_());
                    }
                }
            }
            return writes;
        }

        /**
         * Counts planned additions, not applied writes.
         */
        public int weatheringCount() {
            return weatheringByChunk.values().stream().mapToInt(List::size).sum();
        }

        /** Captures the existing surface blocks of adaptable ground cells inside the bounds that are kept. */
        public Map<BlockPos, BlockState> captureNaturalGround(
                ServerLevel level, DtcV4CatalogTemplatePlan.WorldBox bounds) {
            // For each adaptable cell inside the bounds that is not air, DtcNaturalGroundMaterials
            // decides from the cell's biome and current block whether a state is kept. The map
            // follows mask iteration order, and decorateAfterReset writes it back as its
            // groundPlan.
            Objects.requireNonNull(level, "server level");
            LinkedHashMap<BlockPos, BlockState> captured = new LinkedHashMap<>();
            for (DtcV4NaturalSurfaceChunkMask mask : adaptableGroundByChunk.values()) {
                mask.forEachPacked(packed -> {
                    BlockPos position = BlockPos.m_122022_(packed);
                    if (position.m_123341_() < bounds.minX() || position.m_123341_() > bounds.maxX()
                            || position.m_123342_() < bounds.minY() || position.m_123342_() > bounds.maxY()
                            || position.m_123343_() < bounds.minZ() || position.m_123343_() > bounds.maxZ()) {
                        return;
                    }
                    BlockState current = level.m_8055_(position);
                    if (current.m_60795_()) {
                        return;
                    }
                    BlockState preserved = DtcNaturalGroundMaterials.retainExistingSurfaceOrNull(
                            level.m_204166_(position), current);
                    if (preserved != null) {
                        captured.put(position.m_7949_(), preserved);
                    }
                });
            }
            return Collections.unmodifiableMap(captured);
        }

        /**
         * Writes the ground plan back, then reapplies weathering and safezone inside the bounds,
         * and returns the number of changed blocks across all three. Trees and saplings are not
         * regrown here.
         */
        public long decorateAfterReset(ServerLevel level,
                DtcV4CatalogTemplatePlan.WorldBox bounds, Map<BlockPos, BlockState> groundPlan) {
            Objects.requireNonNull(level, "server level");
            long changed = 0L;
            for (Map.Entry<BlockPos, BlockState> entry : groundPlan.entrySet()) {
                if (setBlockIfChanged(level, entry.getKey(), entry.getValue())) {
                    changed = Math.incrementExact(changed);
                }
            }
            changed = Math.addExact(changed, applyWeathering(level, bounds));
            changed = Math.addExact(changed, applySafezone(level, bounds));
            return changed;
        }

        /** Writes weathering additions inside the bounds where the expected block is still present. */
        private long applyWeathering(ServerLevelAccessor accessor, DtcV4CatalogTemplatePlan.WorldBox bounds) {
            long writes = 0L;
            for (Map.Entry<DtcV4CatalogTemplatePlan.ChunkKey, List<DtcV4TemplateWeathering.Addition>> entry
                    : weatheringByChunk.entrySet()) {
                DtcV4CatalogTemplatePlan.ChunkKey chunk = entry.getKey();
                if (chunk.maxBlockX() < bounds.minX() || chunk.minBlockX() > bounds.maxX()
                        || chunk.maxBlockZ() < bounds.minZ() || chunk.minBlockZ() > bounds.maxZ()) {
                    continue;
                }
                for (DtcV4TemplateWeathering.Addition addition : entry.getValue()) {
                    BlockPos position = addition.position();
                    if (position.m_123341_() < bounds.minX() || position.m_123341_() > bounds.maxX()
                            || position.m_123342_() < bounds.minY() || position.m_123342_() > bounds.maxY()
                            || position.m_123343_() < bounds.minZ() || position.m_123343_() > bounds.maxZ()) {
                        continue;
                    }
                    BlockState current = accessor.m_8055_(position);
                    // An addition applies only where the world still holds the state it expects:
                    // its replaces state when one is set, otherwise air. The addition's state must
                    // then also accept this position.
                    if (current == null || !(addition.replaces() != null
                            ? current.equals(addition.replaces())
                            : current.m_60795_())) {
                        continue;
                    }
                    if (!addition.state().m_60710_(accessor, position)) {
                        continue;
                    }
                    if (accessor.m_7731_(position, addition.state(), WRITE_FLAGS)) {
                        writes = Math.incrementExact(writes);
                    }
                }
            }
            return writes;
        }

        /**
         * Sets the part of the clearance box inside this chunk to air and counts only changed
         * blocks. With a road corridor, columns the corridor paves are skipped over their whole
         * height, so a road crossing the clearance stays intact.
         */
        private static long clear(
                ServerLevelAccessor level, DtcV4CatalogTemplatePlan.WorldBox clearance,
                DtcV4CatalogTemplatePlan.WorldBox chunkBounds,
                List<DtcV4RoadCorridorContract.Piece> roadCorridor) {
            Optional<DtcV4CatalogTemplatePlan.WorldBox> intersection = clearance.intersection(chunkBounds);
            if (intersection.isEmpty()) {
                return 0L;
            }
            if (roadCorridor.isEmpty()) {
                return writeBox(
                        level, intersection.orElseThrow(), Blocks.f_50016_.m_49966_());
            }
            // Paved road columns are left untouched.
            DtcV4CatalogTemplatePlan.WorldBox box = intersection.orElseThrow();
            long writes = 0L;
            BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
            for (int x = box.minX(); x <= box.maxX(); x++) {
                for (int z = box.minZ(); z <= box.maxZ(); z++) {
                    if (DtcV4RoadCorridorContract.pavedColumn(roadCorridor, x, z)) {
                        continue;
                    }
                    for (int y = box.minY(); y <= box.maxY(); y++) {
                        if (setBlockIfChanged(level, cursor.m_122178_(x, y, z),
                                Blocks.f_50016_.m_49966_())) {
                            writes = Math.incrementExact(writes);
                        }
                    }
                }
            }
            return writes;
        }

        /**
         * Fills the part of the box inside this chunk. No corridor check is made, so foundation
         * support is written even under paved columns.
         */
        private static long fill(
                ServerLevelAccessor level, DtcV4CatalogTemplatePlan.WorldBox target,
                DtcV4CatalogTemplatePlan.WorldBox chunkBounds, BlockState state) {
            Optional<DtcV4CatalogTemplatePlan.WorldBox> intersection = target.intersection(chunkBounds);
            return intersection.isEmpty() ? 0L : writeBox(level, intersection.orElseThrow(), state);
        }

        /**
         * Walks x, then z, then y over the inclusive box, reusing one mutable position.
         */
        private static long writeBox(
                ServerLevelAccessor level, DtcV4CatalogTemplatePlan.WorldBox box, BlockState state) {
            long writes = 0L;
            BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
            for (int x = box.minX(); x <= box.maxX(); x++) {
                for (int z = box.minZ(); z <= box.maxZ(); z++) {
                    for (int y = box.minY(); y <= box.maxY(); y++) {
                        if (setBlockIfChanged(level, cursor.m_122178_(x, y, z), state)) {
                            writes = Math.incrementExact(writes);
                        }
                    }
                }
            }
            return writes;
        }

    }

    /**
     * Replaces template blocks, keyed by the unprocessed block's packed template-local position. A
     * replacement of air drops the block, so the world keeps what was there. Any other replacement
     * keeps the placed position and block-entity data and swaps in the new state.
     */
    private static final class DecorFixProcessor extends StructureProcessor {
        private final Map<Long, BlockState> fixes;

        private DecorFixProcessor(Map<Long, BlockState> fixes) {
            this.fixes = fixes;
        }

        @Override
        protected StructureProcessorType<?> m_6953_() {
            return StructureProcessorType.f_74461_;
        }

        private StructureTemplate.StructureBlockInfo b7$processOrig(
                LevelReader level, BlockPos offset, BlockPos position,
                StructureTemplate.StructureBlockInfo original,
                StructureTemplate.StructureBlockInfo placed,
                StructurePlaceSettings settings, StructureTemplate template) {
            // A block already removed by an earlier processor stays removed.
            if (placed == null || original == null) {
                return placed;
            }
            BlockState replacement = fixes.get(original.f_74675_().m_121878_());
            if (replacement == null) {
                return placed;
            }
            return replacement.m_60795_()
                    ? null
                    : new StructureTemplate.StructureBlockInfo(
                    placed.f_74675_(), replacement, placed.f_74677_());
        }

        @Override
        public StructureTemplate.StructureBlockInfo process(
                LevelReader level, BlockPos offset, BlockPos position,
                StructureTemplate.StructureBlockInfo original,
                StructureTemplate.StructureBlockInfo placed,
                StructurePlaceSettings settings, StructureTemplate template) {
            // The result is passed through B7MoebelOrdnung.nachDeko with the unprocessed block,
            // settings and template, and that value is used.
            return B7MoebelOrdnung.nachDeko(this, original, settings, template,
                    b7$processOrig(level, offset, position, original, placed, settings, template));
        }
    }

    /**
     * Swaps template ground cells in this chunk for the natural surface sampled at the same world
     * position before the write.
     */
    private static final class NaturalSurfaceProcessor extends StructureProcessor {
        private final DtcV4NaturalSurfaceChunkMask adaptablePositions;
        private final NaturalSurfaceSnapshot naturalSurface;

        private NaturalSurfaceProcessor(
                DtcV4NaturalSurfaceChunkMask adaptablePositions,
                NaturalSurfaceSnapshot naturalSurface) {
            this.adaptablePositions = Objects.requireNonNull(
                    adaptablePositions, "adaptable current-chunk positions");
            this.naturalSurface = Objects.requireNonNull(
                    naturalSurface, "pre-write natural-surface snapshot");
            require(this.naturalSurface.covers(adaptablePositions),
                    "Template processor mask is not covered by the natural-surface snapshot");
        }
        @Override
        protected StructureProcessorType<?> m_6953_() {
            return StructureProcessorType.f_74461_;
        }

        @Override
        public StructureTemplate.StructureBlockInfo process(
                LevelReader level,
                BlockPos worldPosition,
                BlockPos pivot,
                StructureTemplate.StructureBlockInfo original,
                StructureTemplate.StructureBlockInfo placed,
                StructurePlaceSettings settings,
                StructureTemplate template) {
            Objects.requireNonNull(placed, "processed structure block");
            // The mask holds world positions, so the placed position is checked rather than the
            // template-local one.
            if (!adaptablePositions.contains(placed.f_74675_())) {
                return placed;
            }
            // Adaptable cells must still be plain template grass without block entity data.
            require(original.f_74676_().m_60713_(Blocks.f_50440_)
                            && original.f_74677_() == null
                            && placed.f_74677_() == null,
                    "Cold template-ground mask no longer matches native template input");
            // Mirroring is refused because only the rotation is undone below.
            require(settings.m_74401_() == Mirror.NONE,
                    "Natural template-ground adaptation does not permit mirroring");
            var sample = naturalSurface.requireSample(placed.f_74675_());
            // Returning null places nothing at this cell, so the existing world block stays.
            if (sample.decision() == NaturalSurfaceDecision.PRESERVE_EXISTING) {
                return null;
            }
            // Example: under CLOCKWISE_90 placement the sample is turned COUNTERCLOCKWISE_90 here,
            // so placement's own rotation brings it back to the sampled orientation. Any block
            // entity is dropped.
            BlockState rotated = sample.state().m_60717_(inverseRotation(settings.m_74404_()));
            return new StructureTemplate.StructureBlockInfo(placed.f_74675_(), rotated, null);
        }

    }

    /**
     * Drops any template block whose X/Z column the road corridor paves, at any Y.
     */
    private static final class RoadCorridorYieldProcessor extends StructureProcessor {
        private final List<DtcV4RoadCorridorContract.Piece> corridor;

        private RoadCorridorYieldProcessor(List<DtcV4RoadCorridorContract.Piece> corridor) {
            this.corridor = List.copyOf(corridor);
        }

        @Override
        protected StructureProcessorType<?> m_6953_() {
            return StructureProcessorType.f_74461_;
        }

        @Override
        public StructureTemplate.StructureBlockInfo process(
                LevelReader level, BlockPos worldPosition, BlockPos pivot,
                StructureTemplate.StructureBlockInfo original,
                StructureTemplate.StructureBlockInfo placed,
                StructurePlaceSettings settings, StructureTemplate template) {
            if (placed == null) {
                return null;
            }
            BlockPos worldPos = placed.f_74675_();
            return DtcV4RoadCorridorContract.pavedColumn(
                    corridor, worldPos.m_123341_(), worldPos.m_123343_()) ? null : placed;
        }

    }

    /**
     * Ground contract passed to load: the ground plane Y, and the world cells that mask resolution
     * and weathering receive as protected. The cells are copied into an insertion-ordered
     * unmodifiable set, and a null cell is rejected.
     */
    public record TemplateGroundContract(
            int declaredGroundY,
            Set<DtcV4CatalogTemplatePlan.WorldPoint> protectedMissionCells
    ) {
        public TemplateGroundContract {
            Set<DtcV4CatalogTemplatePlan.WorldPoint> protectedCells = Collections.unmodifiableSet(
                    new LinkedHashSet<>(Objects.requireNonNull(protectedMissionCells, "protected mission cells")));
            require(!protectedCells.contains(null), "Protected mission mask contains a null cell");
            protectedMissionCells = protectedCells;
        }
    }

    /**
     * Descent direction of a straight bottom stair. The block name is part of equality, so a run
     * must use a single stair type.
     */
    private record StairDescent(String blockName, int x, int z) {
        private StairDescent {
            Objects.requireNonNull(blockName, "stair block name");
        }
    }

    /**
     * One authored block: its palette index and template-local position.
     */
    private record TemplateBlock(int state, int x, int y, int z) {
        private TemplatePosition position() {
            return new TemplatePosition(x, y, z);
        }
    }

    private record TemplatePosition(int x, int y, int z) {
    }

    /**
     * X/Z step from a bilco back part toward its stair.
     */
    private record HorizontalOffset(int x, int z) {
    }

    /**
     * Decoded result of one part. inspectedPart is present only when a ground contract was given.
     * fixed is the upgraded tag, shared with the decor, tree, sapling and weathering planners.
     */
    private record DecodedTemplate(
            StructureTemplate template,
            List<DtcV4CatalogTemplatePlan.WorldBox> cellarAccessClearances,
            Optional<DtcV4TemplateGroundMask.InspectedPart> inspectedPart,
            CompoundTag fixed
    ) {
        private DecodedTemplate {
            Objects.requireNonNull(template, "loaded structure template");
            Objects.requireNonNull(fixed, "data-fixed template tag");
            cellarAccessClearances = List.copyOf(Objects.requireNonNull(
                    cellarAccessClearances, "cellar access clearances"));
            inspectedPart = Objects.requireNonNull(inspectedPart, "inspected template-ground part");
        }
    }

    /**
     * Everything one part needs at write time, with its decor replacements keyed by packed
     * template-local position.
     */
    private record LoadedPart(
            DtcV4CatalogTemplatePlan.PartSlice part,
            StructureTemplate template,
            List<DtcV4CatalogTemplatePlan.WorldBox> cellarAccessClearances,
            Map<DtcV4CatalogTemplatePlan.ChunkKey, DtcV4NaturalSurfaceChunkMask> adaptableGroundByChunk,
            Map<Long, BlockState> decorFixes
    ) {
        /**
         * Builds a part with no decor replacements.
         */
        private LoadedPart(
                DtcV4CatalogTemplatePlan.PartSlice part, StructureTemplate template,
                List<DtcV4CatalogTemplatePlan.WorldBox> cellarAccessClearances,
                Map<DtcV4CatalogTemplatePlan.ChunkKey, DtcV4NaturalSurfaceChunkMask> adaptable) {
            this(part, template, cellarAccessClearances, adaptable, Map.of());
        }

        private LoadedPart {
            decorFixes = Map.copyOf(
                    Objects.requireNonNull(decorFixes, "template decor fixes"));
            Objects.requireNonNull(part, "structure part");
            Objects.requireNonNull(template, "loaded structure template");
            cellarAccessClearances = List.copyOf(Objects.requireNonNull(
                    cellarAccessClearances, "cellar access clearances"));
            // The ground index is copied into a TreeMap that rejects null keys or masks, so it is
            // ordered by chunk key and read-only.
            TreeMap<DtcV4CatalogTemplatePlan.ChunkKey, DtcV4NaturalSurfaceChunkMask> immutableGround =
                    new TreeMap<>();
            Objects.requireNonNull(
                            adaptableGroundByChunk, "adaptable template-ground index")
                    .forEach((chunk, mask) -> immutableGround.put(
                            Objects.requireNonNull(chunk, "adaptable ground chunk"),
                            Objects.requireNonNull(mask, "adaptable ground mask")));
            adaptableGroundByChunk = Collections.unmodifiableMap(immutableGround);
        }
    }
}
