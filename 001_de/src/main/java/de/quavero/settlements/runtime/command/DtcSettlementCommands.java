/*
 * Registers the dtcsettlements command tree and implements each subcommand as a static handler
 * that reports on, or exercises, the settlements runtime. The assets, config and plan handlers
 * read the runtime asset snapshot pinned for the source's level. The stats, index and poi handlers
 * read the settlement index saved data or the public API. Each handler sends one chat line and
 * returns a count as the command result. The phasetest missions handler records synthetic cleared
 * missions for the calling player through the progression service, but only after a confirmation
 * word and a test-world check. Expected failures become error messages with result 0.
 */
package de.quavero.settlements.runtime.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import de.quavero.settlements.common.model.RoadModels;
import de.quavero.settlements.common.model.SettlementSize;
import de.quavero.settlements.runtime.DtcSettlements;
import de.quavero.settlements.runtime.api.DtcSettlementsApi;
import de.quavero.settlements.runtime.api.PoiRecord;
import de.quavero.settlements.runtime.api.SettlementRecord;
import de.quavero.settlements.runtime.asset.RuntimeAssetCatalog;
import de.quavero.settlements.runtime.economy.MissionRewardService;
import de.quavero.settlements.runtime.index.SettlementIndexSavedData;
import de.quavero.settlements.runtime.planner.SettlementPlan;
import de.quavero.settlements.runtime.planner.SettlementPlanner;
import de.quavero.settlements.runtime.progression.TraderProgressionSavedData;
import de.quavero.settlements.runtime.progression.TraderProgressionService;
import de.quavero.settlements.runtime.worldgen.NaturalSettlementPlacementPolicy;
import de.quavero.settlements.runtime.worldgen.StructureTemplateCache;
import de.quavero.settlements.runtime.worldgen.authority.PinnedWorldgenContexts;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public final class DtcSettlementCommands {
    /** Fixed seed of the integrated test world. */
    static final long PHASE_EIGHT_TEST_SEED = 9028626700686548717L;

    private DtcSettlementCommands() {
    }

    /**
     * The gate on the root applies to every subcommand below it. Index without a radius searches
     * 512 blocks, and an explicit radius must lie in 0..65536. The plan size and profile are free
     * words that are checked only inside plan.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.m_82127_("dtcsettlements")
                .requires(source -> source.m_6761_(2))
                .then(Commands.m_82127_("assets").executes(context -> assets(context.getSource())))
                .then(Commands.m_82127_("config").executes(context -> config(context.getSource())))
                .then(Commands.m_82127_("stats").executes(context -> stats(context.getSource())))
                .then(Commands.m_82127_("plan")
                        .then(Commands.m_82129_("seed", LongArgumentType.longArg())
                                .then(Commands.m_82129_("size", StringArgumentType.word())
                                        .then(Commands.m_82129_("profile", StringArgumentType.word())
                                                .executes(context -> plan(
                                                        context.getSource(),
                                                        LongArgumentType.getLong(context, "seed"),
                                                        StringArgumentType.getString(context, "size"),
                                                        StringArgumentType.getString(context, "profile")))))))
                .then(Commands.m_82127_("index")
                        .executes(context -> index(context.getSource(), 512))
                        .then(Commands.m_82129_("radius", IntegerArgumentType.integer(0, 65_536))
                                .executes(context -> index(context.getSource(), IntegerArgumentType.getInteger(context, "radius")))))
                .then(Commands.m_82127_("poi")
                        .then(Commands.m_82129_("uuid", StringArgumentType.word())
                                .executes(context -> poi(context.getSource(), StringArgumentType.getString(context, "uuid")))))
                .then(phaseTestCommand()));
    }

    /**
     * Count is limited to 1..15 by the parser, but the confirmation word is accepted as any word
     * and checked by the handler.
     */
    static LiteralArgumentBuilder<CommandSourceStack> phaseTestCommand() {
        return LiteralArgumentBuilder.<CommandSourceStack>literal("phasetest")
                .then(LiteralArgumentBuilder.<CommandSourceStack>literal("missions")
                        .then(RequiredArgumentBuilder.<CommandSourceStack, Integer>argument(
                                        "count", IntegerArgumentType.integer(1, 15))
                                .then(RequiredArgumentBuilder.<CommandSourceStack, String>argument(
                                                "confirmation", StringArgumentType.word())
                                        .executes(context -> phaseEightMissions(
                                                context.getSource(),
                                                IntegerArgumentType.getInteger(context, "count"),
                                                StringArgumentType.getString(context, "confirmation"))))));
    }

    /**
     * Returns how many missions were actually counted, which can be fewer than requested because
     * recording stops at the tier threshold.
     */
    private static int phaseEightMissions(CommandSourceStack source, int requested,
                                          String confirmation) throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        // Any word other than confirm_test_world refuses the command before any progression data
        // is read or written.
        if (!"confirm_test_world".equals(confirmation)) {
            source.m_81352_(Component.m_237113_(
                    "Phase-8 test progress refused: append confirm_test_world"));
            return 0;
        }
        // Progress is written only when isPhaseEightWorld accepts both the flag and the seed
        // obtained here.
        if (!isPhaseEightWorld(source.m_81377_().m_129792_(), source.m_81372_().m_7328_())) {
            source.m_81352_(Component.m_237113_(
                    "Phase-8 test progress is restricted to the integrated fixed-seed test world"));
            return 0;
        }
        TraderProgressionService progression = DtcSettlements.progression();
        // The player's highest unlocked tier selects what is counted; a value outside 1..5 means
        // there is nothing countable and ends the command.
        int tier = TraderProgressionSavedData.get(source.m_81377_())
                .player(player.m_20148_()).highestUnlockedTier();
        if (tier < 1 || tier > 5) {
            source.m_81352_(Component.m_237113_("No countable Phase-8 mission tier remains"));
            return 0;
        }
        // A missing mission settlement for this tier is reported with the same message as inactive
        // progression below.
        UUID settlement = progression.missionSettlement(source.m_81377_(), tier).orElse(null);
        if (settlement == null) {
            source.m_81352_(Component.m_237113_("DTC progression is not active in this test world"));
            return 0;
        }
        TraderProgressionService.PlayerView before = progression.view(player, settlement);
        if (!before.progressionActive()) {
            source.m_81352_(Component.m_237113_("DTC progression is not active in this test world"));
            return 0;
        }
        int start = before.progress();
        // For example, progress 7, threshold 10 and requested 15 give stop 10, so ordinals 7, 8
        // and 9 are recorded and the result is 3. If progress already meets the threshold, the
        // loop does not run.
        int stop = Math.min(before.threshold(), start + requested);
        for (int i = start; i < stop; i++) {
            // Each ordinal gets a name-based UUID, so repeating the command over the same ordinals
            // passes the same mission ids again rather than new ones.
            progression.recordSuccessfulNormalMission(player, phaseEightMissionUuid(
                    player.m_20148_(), tier, i), MissionRewardService.MissionType.CLEAR, tier);
        }
        // Progress is read back instead of being assumed to equal stop, so the message and the
        // result reflect what the service actually counted.
        int after = progression.view(player, settlement).progress();
        source.m_288197_(() -> Component.m_237113_("Phase-8 mission progress T" + tier + ": "
                + start + "/" + before.threshold() + " -> " + after + "/"
                + before.threshold()), false);
        // Clamped at 0 so that a lower reading after recording never produces a negative command
        // result.
        return Math.max(0, after - start);
    }

    static boolean isPhaseEightWorld(boolean singleplayer, long seed) {
        // Requires both a true flag and an exact match with the fixed seed; either alone is
        // rejected.
        return singleplayer && seed == PHASE_EIGHT_TEST_SEED;
    }

    static UUID phaseEightMissionUuid(UUID player, int tier, int ordinal) {
        // The key is deterministic: the same player, tier and ordinal always yield the same
        // MD5-based (version 3) UUID from the UTF-8 bytes.
        return UUID.nameUUIDFromBytes(("dtc-phase8:" + player + ":" + tier + ":"
                + ordinal).getBytes(StandardCharsets.UTF_8));
    }

    private static int assets(CommandSourceStack source) {
        var snapshot = pinnedAssets(source);
        source.m_288197_(() -> Component.m_237113_(
                "DTC assets: " + snapshot.buildingDefinitions().size()
                        + " buildings, " + snapshot.roadDefinitions().size()
                        + " roads, " + snapshot.roadProfiles().size()
                        + " profiles; generation " + snapshot.generation()), false);
        // The result counts buildings plus roads; the profile count and generation appear only in
        // the message.
        return snapshot.buildingDefinitions().size() + snapshot.roadDefinitions().size();
    }

    private static int config(CommandSourceStack source) {
        var snapshot = pinnedAssets(source);
        var config = snapshot.worldgenConfiguration();
        var frequency = config.activeFrequency();
        // A fresh placement policy derives geometry from the active frequency, so the effective
        // spacing and guaranteed axis gap shown are computed values, listed beside the raw
        // configured spacing and separation.
        var geometry = new NaturalSettlementPlacementPolicy().geometry(frequency);
        source.m_288197_(() -> Component.m_237113_(
                "DTC config: preset=" + config.activePreset()
                        + ", vanillaVillages=" + config.vanillaVillageMode()
                        + ", profile=" + config.roadProfile()
                        + ", spacing=" + frequency.spacingChunks()
                        + ", effectiveSpacing=" + geometry.effectiveSpacingChunks()
                        + ", separation=" + frequency.separationChunks()
                        + ", guaranteedAxisGap=" + geometry.guaranteedAxisSeparationChunks()
                        + ", minimumCityDistance=" + frequency.minimumDistanceBetweenCities()
                        + ", salt=" + frequency.settlementSalt()), false);
        return 1;
    }

    private static int stats(CommandSourceStack source) {
        var data = SettlementIndexSavedData.get(source.m_81377_());
        source.m_288197_(() -> Component.m_237113_(
                "DTC stats: settlements=" + data.settlementCount()
                        + ", POIs=" + data.poiCount()
                        + ", generatedStructureParts=" + data.generatedStructurePartCount()
                        + ", cachedTemplates=" + StructureTemplateCache.get().size()), false);
        return data.settlementCount();
    }

    private static int plan(CommandSourceStack source, long seed, String sizeName, String profileName) {
        try {
            // Size names match SettlementSize constants case-insensitively under the root locale.
            // An unknown size makes valueOf throw IllegalArgumentException, which is handled by
            // the catch below.
            SettlementSize size = SettlementSize.valueOf(sizeName.toUpperCase(Locale.ROOT));
            var snapshot = pinnedAssets(source);
            RoadModels.RoadProfile profile = snapshot.roadProfile(profileName)
                    .orElseThrow(() -> new IllegalArgumentException("unknown road profile " + profileName));
            // The plan is built from the seed and the pinned snapshot and is only reported here,
            // with its building count returned as the result; the settlement rules come from the
            // snapshot's configuration through a method reference.
            SettlementPlan plan = new SettlementPlanner().plan(seed, size, profile, snapshot.plannerRoads(),
                    snapshot.plannerBuildings(), snapshot.worldgenConfiguration()::settlementRules);
            source.m_288197_(() -> Component.m_237113_(
                    "DTC plan " + plan.settlementId() + ": requested=" + plan.requestedSize()
                            + ", actual=" + plan.actualSize()
                            + ", roads=" + plan.roads().size()
                            + ", plots=" + plan.plots().size()
                            + ", buildings=" + plan.buildings().size()
                            + (plan.notes().isEmpty() ? "" : ", notes=" + String.join("; ", plan.notes()))), false);
            return plan.buildings().size();
        } catch (IllegalArgumentException | IllegalStateException exception) {
            source.m_81352_(Component.m_237113_("DTC plan failed: " + exception.getMessage()));
            return 0;
        }
    }

    private static int index(CommandSourceStack source, int radius) {
        // The origin is the block that contains the source position, and the radius is measured in
        // blocks from it.
        BlockPos origin = BlockPos.m_274446_(source.m_81371_());
        List<SettlementRecord> nearby = DtcSettlementsApi.get(source.m_81377_())
                .findSettlementsAround(source.m_81372_(), origin, radius);
        SettlementIndexSavedData data = SettlementIndexSavedData.get(source.m_81377_());
        source.m_288197_(() -> Component.m_237113_(
                "DTC index: " + data.settlementCount() + " settlements / " + data.poiCount()
                        + " POIs globally; " + nearby.size() + " settlements within " + radius
                        + " blocks" + (nearby.isEmpty() ? "" : "; nearest=" + nearby.get(0).settlementUuid())), false);
        return nearby.size();
    }

    private static RuntimeAssetCatalog.Snapshot pinnedAssets(CommandSourceStack source) {
        // The assets, config and plan commands all take their catalog from here, using the
        // snapshot that require returns for the source's level.
        return PinnedWorldgenContexts.get().require(source.m_81372_()).runtimeAssets();
    }

    private static int poi(CommandSourceStack source, String rawUuid) {
        try {
            // A malformed string makes UUID.fromString throw IllegalArgumentException, which is
            // reported as an invalid UUID. A well-formed UUID with no record gets its own error
            // below.
            UUID uuid = UUID.fromString(rawUuid);
            Optional<PoiRecord> record = DtcSettlementsApi.get(source.m_81377_()).getPoiByUuid(uuid);
            if (record.isEmpty()) {
                source.m_81352_(Component.m_237113_("Unknown DTC POI " + uuid));
                return 0;
            }
            PoiRecord poi = record.orElseThrow();
            source.m_288197_(() -> Component.m_237113_(
                    "DTC POI " + poi.poiUuid()
                            + ": building=" + poi.buildingId()
                            + ", dimension=" + poi.dimension()
                            + ", settlement=" + poi.settlementUuid()
                            + ", sleepers=" + poi.sleeperAnchors().size()
                            + ", fetchCandidates=" + poi.fetchCandidates().size()), false);
            return 1;
        } catch (IllegalArgumentException exception) {
            source.m_81352_(Component.m_237113_("Invalid POI UUID: " + rawUuid));
            return 0;
        }
    }
}
