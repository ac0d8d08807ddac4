/*
 * A structure processor that, during worldgen into a WorldGenRegion, fills short vertical gaps
 * beneath a template's ground layer so the building does not hover. The block hook pairs each
 * template block with its transformed world block and asks FoundationSupportPlanner for
 * ground-layer columns. It plans each column downward through classify, then prepends filler block
 * infos for the gap cells. The filler material follows the support found below through
 * fillStateFor. The four codec fields map one-to-one onto the constructor and getters, so config
 * round-trips through the same accessors.
 */
package de.quavero.settlements.runtime.worldgen.compat;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.calsator.world.port211.SrvPort;
import de.quavero.settlements.runtime.registry.RuntimeWorldgenRegistries;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessorType;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

/**
 * Server-worldgen template processor that supports dry templates hovering above undulating terrain.
 *
 * <p>Short gaps below the template's ground layer are filled with support blocks. It uses the
 * template {@link BoundingBox} from the placement settings and refuses to write when that box is
 * absent.</p>
 */
public final class FoundationSupportProcessor extends StructureProcessor {

    private final ResourceLocation structureId;
    /**
     * A template-local Y. Only blocks whose untransformed template Y equals it become foundation
     * columns. The codec limits it to -64..64, but the constructor does not.
     */
    private final int localGroundY;
    /**
     * The largest number of cells filled per column. The codec range 1..6 matches the range
     * planColumn enforces, so a decoded value never makes planColumn throw.
     */
    private final int maximumGapBlocks;
    private final BlockState fallbackState;

    public static final MapCodec<FoundationSupportProcessor> MAP_CODEC = RecordCodecBuilder.mapCodec(instance ->
            instance.group(
                            ResourceLocation.f_135803_.fieldOf("structure_id").forGetter(FoundationSupportProcessor::structureId),
                            Codec.intRange(-64, 64).fieldOf("local_ground_y").forGetter(FoundationSupportProcessor::localGroundY),
                            Codec.intRange(1, 6)
                                    .fieldOf("max_gap_blocks")
                                    .forGetter(FoundationSupportProcessor::maximumGapBlocks),
                            BlockState.f_61039_.fieldOf("fallback_state").forGetter(FoundationSupportProcessor::fallbackState))
                    .apply(instance, FoundationSupportProcessor::new));

    public FoundationSupportProcessor(
            ResourceLocation structureId, int localGroundY, int maximumGapBlocks, BlockState fallbackState) {
        this.structureId = Objects.requireNonNull(structureId, "structureId");
        this.localGroundY = localGroundY;
        this.maximumGapBlocks = maximumGapBlocks;
        this.fallbackState = Objects.requireNonNull(fallbackState, "fallbackState");
        // The fallback must pass isPhysicalSupport and fail both m_155947_ and m_247087_. As a
        // result, filler placed from it is itself classified as a support by classify.
        if (!isPhysicalSupport(fallbackState) || fallbackState.m_155947_() || fallbackState.m_247087_()) {
            throw new IllegalArgumentException("fallbackState must be a stable dry support block");
        }
    }

    public ResourceLocation structureId() {
        return structureId;
    }

    public int localGroundY() {
        return localGroundY;
    }

    public int maximumGapBlocks() {
        return maximumGapBlocks;
    }

    public BlockState fallbackState() {
        return fallbackState;
    }

    @Override
    public List<StructureTemplate.StructureBlockInfo> m_276976_(
            ServerLevelAccessor level,
            BlockPos piece,
            BlockPos template,
            List<StructureTemplate.StructureBlockInfo> templateBlocks,
            List<StructureTemplate.StructureBlockInfo> worldBlocks,
            StructurePlaceSettings settings) {
        // The loop below pairs the two lists by index, so it runs only in a WorldGenRegion and
        // only when the list sizes match. Otherwise the blocks pass through unchanged.
        if (!(level instanceof WorldGenRegion region) || templateBlocks.isEmpty() || templateBlocks.size() != worldBlocks.size()) {
            return worldBlocks;
        }

        BoundingBox boundary = settings.m_74409_();
        // Without a bounding box there is no write limit, so nothing is added.
        if (boundary == null) return worldBlocks;

        List<FoundationSupportPlanner.FoundationBlock> blocks = new ArrayList<>(templateBlocks.size());
        // localY comes from the untransformed template position, so the ground layer is recognised
        // whatever the placement. The x/y/z come from the transformed position, where filler must
        // go.
        for (int i = 0; i < templateBlocks.size(); i++) {
            StructureTemplate.StructureBlockInfo original = templateBlocks.get(i);
            StructureTemplate.StructureBlockInfo transformed = worldBlocks.get(i);
            BlockState state = transformed.f_74676_();
            BlockPos world = transformed.f_74675_();
            blocks.add(new FoundationSupportPlanner.FoundationBlock(
                    original.f_74675_().m_123342_(),
                    world.m_123341_(),
                    world.m_123342_(),
                    world.m_123343_(),
                    state.m_280555_(),
                    state.m_60819_().m_76178_()));
        }

        // The set is seeded with every position the template itself writes. When add returns false
        // below, the cell is skipped because the template covers it or an earlier column has
        // already queued it.
        Set<BlockPos> jigsawVoids = new HashSet<>();
        worldBlocks.forEach(block -> jigsawVoids.add(block.f_74675_()));
        List<StructureTemplate.StructureBlockInfo> support = new ArrayList<>();

        for (FoundationSupportPlanner.Column column : FoundationSupportPlanner.foundationColumns(blocks, localGroundY)) {
            BlockPos foundation = new BlockPos(column.x(), column.foundationY(), column.z());
            // A column is skipped before any sampling when its foundation block lies outside
            // either SrvPort.contains on region.m_143488_() or the boundary check.
            if (!SrvPort.contains(region.m_143488_(), foundation) || !boundary.m_71051_(foundation)) continue;
            Optional<FoundationSupportPlanner.ColumnPlan> plan = FoundationSupportPlanner.planColumn(
                    column,
                    maximumGapBlocks,
                    (x, y, z) -> classify(region, boundary, new BlockPos(x, y, z)));
            // A gap of zero means the foundation already rests on support, so there is nothing to
            // fill.
            if (plan.isEmpty() || plan.get().gapBlocks() == 0) continue;

            FoundationSupportPlanner.ColumnPlan columnPlan = plan.get();
            // The filler is chosen once per column from the support block. For example,
            // foundationY 70 with 2 gap cells gives supportY 67, and the loop fills y 68 and 69.
            BlockState dirt = fillStateFor(level.m_8055_(new BlockPos(column.x(), columnPlan.supportY(), column.z())));
            for (int y = column.foundationY() - columnPlan.gapBlocks(); y < column.foundationY(); y++) {
                BlockPos pos = new BlockPos(column.x(), y, column.z());
                // Each cell is checked again against region, boundary and its current state before
                // queuing. jigsawVoids.add comes last, so a cell is claimed only once the other
                // checks pass.
                if (SrvPort.contains(region.m_143488_(), pos)
                        && boundary.m_71051_(pos)
                        && classify(level.m_8055_(pos)) == FoundationSupportPlanner.CellKind.GAP
                        && jigsawVoids.add(pos)) {
                    // Filler entries carry no block-entity NBT.
                    support.add(new StructureTemplate.StructureBlockInfo(pos, dirt, null));
                }
            }
        }

        if (support.isEmpty()) return worldBlocks;
        // Support entries come before the template's own blocks in the returned list.
        List<StructureTemplate.StructureBlockInfo> merged = new ArrayList<>(support.size() + worldBlocks.size());
        merged.addAll(support);
        merged.addAll(worldBlocks);
        return merged;
    }

    /**
     * The sampler used for planning. Positions outside the region or the boundary count as
     * BLOCKED, so the planner stops there.
     */
    private FoundationSupportPlanner.CellKind classify(WorldGenRegion region, BoundingBox boundary, BlockPos pos) {
        if (!SrvPort.contains(region.m_143488_(), pos) || !boundary.m_71051_(pos)) return FoundationSupportPlanner.CellKind.BLOCKED;
        return classify(region.m_8055_(pos));
    }

    /**
     * Physical supports are split by two block tags into DIRT, BASE_STONE or OTHER. A non-support
     * state counts as GAP only when m_155947_ is false and one of these holds: m_60795_,
     * m_60819_().m_76178_() being false, or m_247087_. Anything else is BLOCKED.
     */
    static FoundationSupportPlanner.CellKind classify(BlockState state) {
        if (isPhysicalSupport(state)) {
            if (state.m_204336_(BlockTags.f_144274_)) return FoundationSupportPlanner.CellKind.SUPPORT_DIRT;
            if (state.m_204336_(BlockTags.f_13061_)) return FoundationSupportPlanner.CellKind.SUPPORT_BASE_STONE;
            return FoundationSupportPlanner.CellKind.SUPPORT_OTHER;
        }
        if (!state.m_155947_() && (state.m_60795_() || !state.m_60819_().m_76178_() || state.m_247087_())) {
            return FoundationSupportPlanner.CellKind.GAP;
        }
        return FoundationSupportPlanner.CellKind.BLOCKED;
    }

    /**
     * Mirrors the first two tag checks in classify. Over the first tag the filler is the default
     * state of Blocks.f_50493_, and over the second it is the support's own block in its default
     * state. Any other support gets fallbackState.
     */
    private BlockState fillStateFor(BlockState supportBelow) {
        if (supportBelow.m_204336_(BlockTags.f_144274_)) return Blocks.f_50493_.m_49966_();
        if (supportBelow.m_204336_(BlockTags.f_13061_)) return supportBelow.m_60734_().m_49966_();
        return fallbackState;
    }

    /**
     * All four conditions must hold. The constructor applies the same test to fallbackState.
     */
    public static boolean isPhysicalSupport(BlockState state) {
        return state.m_280555_()
                && state.m_60819_().m_76178_()
                && !state.m_155947_()
                && !state.m_204336_(BlockTags.f_13035_);
    }

    @Override
    protected StructureProcessorType<?> m_6953_() {
        // Resolved from the registry holder on each call rather than cached in the processor.
        return RuntimeWorldgenRegistries.FOUNDATION_SUPPORT.get();
    }
}
