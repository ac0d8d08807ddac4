package de.quavero.settlements.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.ixnovik.cities.OnHost;
import de.quavero.settlements.runtime.reload.DtcAnalysisEpoch;
import de.quavero.settlements.runtime.reload.DtcAnalysisEpochStore;
import de.quavero.settlements.runtime.reload.RuntimeCatalogContexts;
import de.quavero.settlements.runtime.worldgen.authority.PinnedWorldgenContext;
import de.quavero.settlements.runtime.worldgen.authority.PinnedWorldgenContexts;
import de.quavero.settlements.runtime.worldgen.biome.source.DtcCityWorldV10ChunkGenerator;
import de.ixvenia.dtccore.api.DangerZone;
import de.ixvenia.dtccore.api.DangerZoneApi;
import de.calsator.world.port201.PacketDistributor;
import de.quavero.settlements.common.model.LootClass;
import de.quavero.settlements.common.model.LootGroupingRule;
import de.quavero.settlements.common.model.LootNodeMode;
import de.quavero.settlements.common.model.SettlementSize;
import de.quavero.settlements.runtime.api.BlockBox;
import de.quavero.settlements.runtime.api.DtcSettlementsApi;
import de.quavero.settlements.runtime.api.PoiRecord;
import de.quavero.settlements.runtime.api.SettlementApi;
import de.quavero.settlements.runtime.api.SettlementRecord;
import de.quavero.settlements.runtime.api.WorldInteractionBox;
import de.quavero.settlements.runtime.api.WorldLootNode;
import de.quavero.settlements.runtime.api.WorldPoint;
import de.quavero.settlements.runtime.loot.WithdrawalChestMenu;
import de.quavero.settlements.runtime.network.LootSearchRequestPayload;
import java.io.IOException;
import java.util.List;
import java.util.UUID;
import java.util.EnumSet;
import java.util.Set;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.network.NetworkRegistry;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The pack's city world (the V10 generator over the macro zones) on the host: at ServerAboutToStart the initial
 * load generation commits the staged catalog epoch, the overworld's V10 policy is published and its worldgen
 * context pinned as the level is made, chunks generate, and the admin command reads the pinned catalog. This runs
 * through the mods' mixins (the about-to-start tail, the level-load hook), so it needs the host's class loader.
 */
class LoadGenerationTest {
    private static Server server;

    @BeforeAll
    static void start() {
        assumeTrue(OnHost.mixinsRequested(), "the mixins apply only through the host's class loader");
        OnHost.run(LoadGenerationTest.class, "startServer");
    }

    @AfterAll
    static void stop() {
        if (OnHost.mixinsRequested()) {
            OnHost.run(LoadGenerationTest.class, "stopServer");
        }
    }

    static void startServer() throws IOException {
        server = Server.start(Server.CITY_WORLD, Map.of());
    }

    static void stopServer() {
        server.stop();
    }

    @Test
    void theInitialLoadGenerationCommitsAndTheOverworldIsPinned() {
        OnHost.run(getClass(), "theInitialLoadGenerationCommitsAndTheOverworldIsPinnedOnHost");
    }

    static void theInitialLoadGenerationCommitsAndTheOverworldIsPinnedOnHost() {
        ServerLevel overworld = server.server.m_129783_();
        assertInstanceOf(DtcCityWorldV10ChunkGenerator.class, overworld.m_7726_().m_8481_());
        // the commit promoted the staged epoch: it is live and no longer staged
        DtcAnalysisEpochStore store = DtcAnalysisEpochStore.get();
        DtcAnalysisEpoch live = store.state().candidate().orElseThrow();
        assertTrue(store.stagedForPromotion(server.server.getServerResources().f_206584_()).isEmpty());
        // the level was pinned to that epoch as it was made, and the runtime reads its catalogs from there
        PinnedWorldgenContext pinned = PinnedWorldgenContexts.get().require(overworld);
        assertEquals(live.epochHash(), pinned.epochHash());
        assertEquals(1, RuntimeCatalogContexts.get().require(overworld).runtimeAssets().buildingDefinitions().size());
        // the generator ran under the published policy
        assertTrue(overworld.m_7726_().m_8482_() > 0);
    }

    @Test
    void theDangerZoneOfAPositionComesFromTheWorldsZoneLayout() {
        OnHost.run(getClass(), "theDangerZoneOfAPositionComesFromTheWorldsZoneLayoutOnHost");
    }

    static void theDangerZoneOfAPositionComesFromTheWorldsZoneLayoutOnHost() {
        ServerLevel overworld = server.server.m_129783_();
        // the world starts in the start forest; further out the other macro zones follow
        assertEquals(DangerZone.START_FOREST, DangerZoneApi.zoneAt(overworld, 0, 0));
        Set<DangerZone> zones = EnumSet.noneOf(DangerZone.class);
        for (int distance = 0; distance <= 60_000; distance += 1_000) {
            zones.add(DangerZoneApi.zoneAt(overworld, distance, 0));
        }
        // without the world's layout every position would read as the start forest
        assertTrue(zones.size() > 1, "one zone everywhere: " + zones);
    }

    @Test
    void theInteractionKeyOpensAnIndexedCrateAsALootSession() {
        OnHost.run(getClass(), "theInteractionKeyOpensAnIndexedCrateAsALootSessionOnHost");
    }

    static void theInteractionKeyOpensAnIndexedCrateAsALootSessionOnHost() {
        ServerLevel level = server.server.m_129783_();
        ServerPlayer greta = server.join("Greta");
        BlockPos feet = greta.m_20183_();
        greta.m_6034_(feet.m_123341_() + 0.5, feet.m_123342_(), feet.m_123343_() + 0.5);
        greta.m_146922_(0.0F);
        greta.m_146926_(0.0F);
        // a barrel at eye height two blocks south, indexed as a crate of a house (as the cities index their POIs);
        // its interaction box is the whole block, in world sixteenths
        BlockPos barrel = new BlockPos(feet.m_123341_(), feet.m_123342_() + 1, feet.m_123343_() + 2);
        // nothing between her eyes and the barrel
        level.m_7731_(barrel.m_122012_(), Blocks.AIR.m_49966_(), 3);
        level.m_7731_(barrel, Blocks.BARREL.m_49966_(), 3);
        UUID settlement = UUID.fromString("00000000-0000-0000-0000-00000000c001");
        UUID house = UUID.fromString("00000000-0000-0000-0000-00000000c002");
        WorldPoint at = new WorldPoint("minecraft:overworld", barrel.m_123341_(), barrel.m_123342_(), barrel.m_123343_());
        WorldLootNode crate = new WorldLootNode(house, "loot/minecraft_barrel/1", LootClass.WOODEN_CRATE,
                "b7_settlements:haus2", at, List.of(at), 0, false, new WorldInteractionBox(16 * barrel.m_123341_(),
                16 * barrel.m_123342_(), 16 * barrel.m_123343_(), 16 * barrel.m_123341_() + 16,
                16 * barrel.m_123342_() + 16, 16 * barrel.m_123343_() + 16),
                LootGroupingRule.SINGLE_BLOCK, 1, LootNodeMode.FREE_LOOT);
        BlockBox property = new BlockBox(barrel.m_123341_() - 6, barrel.m_123342_() - 4, barrel.m_123343_() - 6,
                barrel.m_123341_() + 6, barrel.m_123342_() + 6, barrel.m_123343_() + 6);
        SettlementApi api = DtcSettlementsApi.get(server.server);
        api.registerSettlement(new SettlementRecord(settlement, SettlementSize.OUTPOST, "minecraft:overworld",
                property, 3L, List.of(house), null));
        api.registerPoi(new PoiRecord(house, settlement, "b7_settlements:haus2", "minecraft:overworld", property,
                property, property, null, null, null, null, null, List.of(), null, List.of(crate), null, null, 0,
                false, 3L, 1, 6));

        NetworkRegistry.findChannel(DtcSettlements.id("loot_search_request")).setLocalSender(() -> greta);
        PacketDistributor.sendToServer(LootSearchRequestPayload.INSTANCE);
        server.tick(3);
        WithdrawalChestMenu menu = assertInstanceOf(WithdrawalChestMenu.class, greta.f_36096_,
                Server.shown(greta).toString());
        // a free-loot opening always yields at least one stack
        assertTrue(java.util.stream.IntStream.range(0, 9).anyMatch(slot -> !menu.m_38853_(slot).m_7993_().m_41619_()));
    }

    @Test
    void theAdminCommandReadsThePinnedCatalog() {
        OnHost.run(getClass(), "theAdminCommandReadsThePinnedCatalogOnHost");
    }

    static void theAdminCommandReadsThePinnedCatalogOnHost() {
        server.console("dtcsettlements assets");
        server.console("dtcsettlements config");
        server.console("dtcsettlements stats");
        server.console("dtcsettlements plan 42 outpost dtc_standard_16");
        server.console("dtcsettlements plan 42 town no_such_profile");
        String output = server.output();
        assertTrue(output.contains("DTC assets: 1 buildings, 5 roads, 2 profiles; generation "), output);
        assertTrue(output.contains("profile=dtc_standard_16"), output);
        assertTrue(output.contains("DTC stats: settlements=0, POIs=0"), output);
        // the dry run plans an outpost from the pinned assets: roads, plots and the house
        assertTrue(output.contains("requested=OUTPOST, actual=OUTPOST, roads="), output);
        assertTrue(output.contains(", buildings=1"), output);
        assertTrue(output.contains("DTC plan failed: unknown road profile no_such_profile"), output);
    }
}
