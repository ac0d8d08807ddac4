/*
 * Resolves and caches a fixed road palette and bridge block states for version-10 DTC city chunk
 * generators, and checks them before any are written. Declared block ids and their prefix audit
 * are built eagerly when the class initializes. Resolved states and their full audit live in a
 * nested holder, so they are built on the first call to palette, a bridge accessor, auditedStates
 * or bootstrap. Every check throws an exception instead of returning a partial result, so a bad
 * state fails class initialization and never reaches emission.
 */
package de.quavero.settlements.runtime.worldgen.road;

import de.quavero.settlements.runtime.worldgen.biome.source.DtcCityWorldV10ChunkGenerator;
import de.quavero.settlements.runtime.worldgen.road.profile.VanillaRoadPalette;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.level.chunk.ChunkGenerator;

/**
 * Static C3 road-family truth table.
 *
 * <p>All concrete states are resolved once and cached; the road palette and bridge
 * states are audited so that mod-owned, block-entity or fluid-bearing states are
 * rejected before they can be written.
 */
public final class C3VanillaRoadMaterials {
    /**
     * Fixed family for this palette; DEFINITION, and through it the driving and sidewalk states,
     * derive from it.
     */
    public static final VanillaRoadPalette.DrivingFamily DRIVING_FAMILY =
            VanillaRoadPalette.DrivingFamily.POLISHED_ANDESITE;

    /**
     * Must stay above DECLARED_STATE_IDS, because buildDeclaredStateIds reads DEFINITION and
     * static fields initialize in textual order; moved below, it would see null.
     */
    private static final VanillaRoadPalette.Definition DEFINITION = VanillaRoadPalette.definition(DRIVING_FAMILY);
    private static final List<String> DECLARED_STATE_IDS = buildDeclaredStateIds();
    private static final Audit DECLARED_AUDIT = declaredAudit(DECLARED_STATE_IDS);

    private C3VanillaRoadMaterials() {
    }

    /**
     * Matches only generators of that exact type whose version passes appliesToGeneratorVersion;
     * any other generator, and null, yields false.
     */
    public static boolean appliesTo(ChunkGenerator generator) {
        return generator instanceof DtcCityWorldV10ChunkGenerator dtcGenerator
                && appliesToGeneratorVersion(dtcGenerator.generatorVersion());
    }

    /**
     * Only an exact match counts: 10 gives true, 9 or 11 give false.
     */
    public static boolean appliesToGeneratorVersion(int version) {
        return version == 10;
    }

    public static VanillaRoadPalette.Definition definition() {
        return DEFINITION;
    }

    public static VanillaRoadPalette.Resolved<BlockState> palette() {
        return ResolvedHolder.PALETTE;
    }

    public static BlockState bridgeRailing() {
        return ResolvedHolder.BRIDGE_RAILING;
    }

    public static BlockState bridgeFallenDebris() {
        return ResolvedHolder.BRIDGE_FALLEN_DEBRIS;
    }

    public static List<BlockState> bridgeStructural() {
        return ResolvedHolder.BRIDGE_STRUCTURAL;
    }

    public static List<AuditedState> auditedStates() {
        return ResolvedHolder.AUDITED_STATES;
    }

    public static List<String> declaredStateIds() {
        return DECLARED_STATE_IDS;
    }

    public static Audit audit() {
        return DECLARED_AUDIT;
    }

    /**
     * Unlike audit(), this forces the holder to resolve every state and run the full audit, so
     * calling it early surfaces any unsafe state before generation starts.
     */
    public static Audit bootstrap() {
        return ResolvedHolder.AUDIT;
    }

    /**
     * Each accepted id maps to a fixed Blocks field; only the two concrete ids go through the
     * registry, and any other id throws, so a palette definition naming a new block fails loudly
     * instead of writing something unchecked.
     */
    private static BlockState resolveDirect(VanillaRoadPalette.StateSpec spec) {
        BlockState state = switch (spec.blockId()) {
            case "minecraft:polished_andesite" -> Blocks.f_50387_.m_49966_();
            case "minecraft:polished_andesite_slab" -> Blocks.f_50602_.m_49966_();
            case "minecraft:polished_deepslate" -> Blocks.f_152555_.m_49966_();
            case "minecraft:polished_deepslate_slab" -> Blocks.f_152557_.m_49966_();
            case "minecraft:smooth_stone" -> Blocks.f_50470_.m_49966_();
            case "minecraft:smooth_stone_slab" -> Blocks.f_50405_.m_49966_();
            case "minecraft:white_concrete", "minecraft:yellow_concrete" -> resolveBuiltInOnce(spec.blockId());
            default -> throw new IllegalArgumentException("state escaped the fixed C3 Vanilla resolver: "
                    + spec.canonicalState());
        };
        // A spec carrying a "type" property is treated as a slab: it is forced to the BOTTOM slab
        // type with BlockStateProperties.f_61362_ set to false, whatever values the spec itself
        // declares.
        if (spec.properties().containsKey("type")) {
            state = state.m_61124_(SlabBlock.f_56353_, SlabType.BOTTOM);
            state = state.m_61124_(BlockStateProperties.f_61362_, false);
        }
        return ordinary(spec.blockId(), state);
    }

    /**
     * Registry lookup by parsed id; a missing entry throws instead of returning a fallback, and it
     * runs only while the holder initializes.
     */
    private static BlockState resolveBuiltInOnce(String blockId) {
        return BuiltInRegistries.f_256975_.m_6612_(ResourceLocation.parse(blockId))
                .orElseThrow(() -> new IllegalStateException("missing required C3 Vanilla road state " + blockId))
                .m_49966_();
    }

    /**
     * Single gate for every cached state: the id must carry the "minecraft:" prefix, the block
     * must not be an EntityBlock, and the fluid check must pass, otherwise it throws.
     */
    private static BlockState ordinary(String blockId, BlockState state) {
        if (!blockId.startsWith("minecraft:")
                || state.m_60734_() instanceof EntityBlock
                || !state.m_60819_().m_76178_()) {
            throw new IllegalStateException("unsafe C3 road emission state " + blockId);
        }
        return state;
    }

    /**
     * Pairs each cached state with the id it is audited under; bridgeStructural must hold at least
     * four entries, as BRIDGE_STRUCTURAL does, or get throws.
     */
    private static List<AuditedState> auditedStatesOnce(VanillaRoadPalette.Resolved<BlockState> palette,
            BlockState bridgeRailing, BlockState bridgeFallenDebris, List<BlockState> bridgeStructural) {
        ArrayList<AuditedState> states = new ArrayList<>();
        states.add(new AuditedState(DEFINITION.drivingFull().blockId(), palette.drivingFull()));
        states.add(new AuditedState(DEFINITION.drivingBottomSlab().blockId(), palette.drivingBottomSlab()));
        states.add(new AuditedState(DEFINITION.sidewalkFull().blockId(), palette.sidewalkFull()));
        states.add(new AuditedState(DEFINITION.sidewalkBottomSlab().blockId(), palette.sidewalkBottomSlab()));
        states.add(new AuditedState(DEFINITION.whiteMarking().blockId(), palette.whiteMarking()));
        states.add(new AuditedState(DEFINITION.yellowMarking().blockId(), palette.yellowMarking()));
        states.add(new AuditedState("minecraft:iron_bars", bridgeRailing));
        states.add(new AuditedState("minecraft:cobblestone", bridgeFallenDebris));
        states.add(new AuditedState("minecraft:stone_bricks", bridgeStructural.get(0)));
        states.add(new AuditedState("minecraft:cracked_stone_bricks", bridgeStructural.get(1)));
        states.add(new AuditedState("minecraft:mossy_stone_bricks", bridgeStructural.get(2)));
        states.add(new AuditedState("minecraft:polished_andesite", bridgeStructural.get(3)));
        // Simple states that are audited but not cached by the resolver.
        states.add(new AuditedState("minecraft:dirt_path", Blocks.f_152481_.m_49966_()));
        states.add(new AuditedState("minecraft:coarse_dirt", Blocks.f_50546_.m_49966_()));
        states.add(new AuditedState("minecraft:sandstone", Blocks.f_50062_.m_49966_()));
        // List.copyOf gives an unmodifiable list, so callers of auditedStates cannot alter the
        // audited set.
        return List.copyOf(states);
    }

    /**
     * Counts, across all audited pairs, ids without the "minecraft:" prefix, EntityBlock blocks
     * and states failing the fluid check; the two lookup counters are fixed at zero, and any
     * nonzero count throws.
     */
    private static Audit auditOnce(List<AuditedState> states) {
        int external = 0;
        int blockEntity = 0;
        int fluid = 0;
        for (AuditedState state : states) {
            if (!state.blockId().startsWith("minecraft:")) {
                external++;
            }
            if (state.state().m_60734_() instanceof EntityBlock) {
                blockEntity++;
            }
            if (!state.state().m_60819_().m_76178_()) {
                fluid++;
            }
        }
        Audit audit = new Audit(external, blockEntity, blockEntity, fluid, 0, 0);
        if (!audit.clean()) {
            throw new IllegalStateException("unsafe C3 Vanilla road palette audit " + audit);
        }
        return audit;
    }

    /**
     * Definition ids come first, in the definition's order, then the nine bridge and ground ids;
     * duplicates are kept, since no deduplication is done.
     */
    private static List<String> buildDeclaredStateIds() {
        ArrayList<String> ids = new ArrayList<>();
        DEFINITION.states().stream().map(VanillaRoadPalette.StateSpec::blockId).forEach(ids::add);
        ids.addAll(List.of(
                "minecraft:iron_bars",
                "minecraft:cobblestone",
                "minecraft:stone_bricks",
                "minecraft:cracked_stone_bricks",
                "minecraft:mossy_stone_bricks",
                "minecraft:polished_andesite",
                "minecraft:dirt_path",
                "minecraft:coarse_dirt",
                "minecraft:sandstone"));
        return List.copyOf(ids);
    }

    /**
     * Checks ids only, without resolving any state, so it is cheap enough to run eagerly; with
     * every listed id starting with "minecraft:", external is 0 and the audit is clean.
     */
    private static Audit declaredAudit(List<String> declaredIds) {
        int external = (int) declaredIds.stream().filter(id -> !id.startsWith("minecraft:")).count();
        Audit audit = new Audit(external, 0, 0, 0, 0, 0);
        if (!audit.clean()) {
            throw new IllegalStateException("external C3 road state in fixed allowlist " + declaredIds);
        }
        return audit;
    }

    /**
     * Holder idiom: the JVM initializes this class on first access, lazily and once, without
     * locking in this code. Fields run top to bottom, so the audit fields must stay after the
     * states they read.
     */
    private static final class ResolvedHolder {
        private static final VanillaRoadPalette.Resolved<BlockState> PALETTE = VanillaRoadPalette.resolveOnce(
                DEFINITION,
                C3VanillaRoadMaterials::resolveDirect);

        private static final BlockState BRIDGE_RAILING =
                C3VanillaRoadMaterials.ordinary("minecraft:iron_bars", Blocks.f_50183_.m_49966_());

        private static final BlockState BRIDGE_FALLEN_DEBRIS =
                C3VanillaRoadMaterials.ordinary("minecraft:cobblestone", Blocks.f_50652_.m_49966_());

        /**
         * Order is relied on: auditedStatesOnce reads indices 0 to 3 under matching ids.
         */
        private static final List<BlockState> BRIDGE_STRUCTURAL = List.of(
                C3VanillaRoadMaterials.ordinary("minecraft:stone_bricks", Blocks.f_50222_.m_49966_()),
                C3VanillaRoadMaterials.ordinary("minecraft:cracked_stone_bricks",
                        Blocks.f_50224_.m_49966_()),
                C3VanillaRoadMaterials.ordinary("minecraft:mossy_stone_bricks",
                        Blocks.f_50223_.m_49966_()),
                C3VanillaRoadMaterials.ordinary("minecraft:polished_andesite", Blocks.f_50387_.m_49966_()));

        private static final List<AuditedState> AUDITED_STATES = auditedStatesOnce(
                PALETTE, BRIDGE_RAILING, BRIDGE_FALLEN_DEBRIS, BRIDGE_STRUCTURAL);

        private static final Audit AUDIT = auditOnce(AUDITED_STATES);
    }

    /**
     * Rejects null fields at construction, so the audit loop can dereference both without checks.
     */
    public record AuditedState(String blockId, BlockState state) {
        public AuditedState {
            if (blockId == null || state == null) {
                throw new IllegalArgumentException("audited road state must be complete");
            }
        }
    }

    public record Audit(int externalRoadStatesUsed, int blockEntityStatesUsed, int tickerStatesUsed,
            int fluidStatesUsed, int registryLookupsInEmissionHotpath, int shapeLookupsInEmissionHotpath) {

        /**
         * Clean only when all six counters are zero; for example Audit(0, 1, 1, 0, 0, 0) is not
         * clean.
         */
        public boolean clean() {
            return externalRoadStatesUsed == 0
                    && blockEntityStatesUsed == 0
                    && tickerStatesUsed == 0
                    && fluidStatesUsed == 0
                    && registryLookupsInEmissionHotpath == 0
                    && shapeLookupsInEmissionHotpath == 0;
        }
    }
}
