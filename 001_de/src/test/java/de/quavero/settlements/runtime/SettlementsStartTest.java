/*
 * Starts one shared server with the default world for the whole class, then checks that the
 * settlements mod came up: its creative tab entries, its registry contents, the loot tables of its
 * blocks, the catalogs its reload listeners read, the staged catalog epoch, a player login, the
 * interaction key on doors, damage routing on a multi-cell hatch and a refused door placement at
 * the top of the world. Each JUnit method only passes the name of a static companion method to
 * OnHost.run, and that companion holds the assertions. The server field is set once in startServer
 * and read by every companion, so players joined and blocks placed by one test remain in the world
 * for the next. The tests keep apart by using different players and different positions.
 */
package de.quavero.settlements.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixnovik.cities.OnHost;
import de.quavero.settlements.runtime.asset.RuntimeAssetCatalog;
import de.quavero.settlements.runtime.economy.TraderCatalog;
import de.quavero.settlements.runtime.loot.LootDataCatalog;
import de.quavero.settlements.runtime.loot.LootObjectProfileCatalog;
import de.quavero.settlements.runtime.loot.PhaseFiveLootPolicyCatalog;
import de.quavero.settlements.runtime.progression.BiomeProgressionCatalog;
import de.quavero.settlements.runtime.registry.RuntimeBlocks;
import de.quavero.settlements.runtime.registry.RuntimeWorldgenRegistries;
import de.quavero.settlements.runtime.reload.DtcAnalysisEpochStore;
import de.quavero.settlements.runtime.worldgen.decor.PhaseFourDecorCatalog;
import de.quavero.settlements.runtime.worldgen.road.RoadConnectorCatalog;
import de.quavero.settlements.runtime.worldgen.vehicle.PhaseFourVehicleCatalog;
import de.calsator.world.port201.PacketDistributor;
import de.quavero.settlements.runtime.network.LootSearchRequestPayload;
import de.ixvenia.dtccore.api.BlockHpApi;
import de.quavero.settlements.runtime.registry.CellarBilcoDoorBlock;
import de.quavero.settlements.runtime.worldgen.decor.PhaseFourDecorDocument;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.Vec3;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.fml.ModContainer;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * b7_settlements on the host with the default world: the mod constructs, its registers fill, its reload listeners
 * read the pack's data files, a complete catalog epoch is staged for the load generation, and the server runs a
 * player and stops. Nothing here needs the mixins.
 */
class SettlementsStartTest {
    /**
     * Set by startServer before any test runs and stopped by stopServer after all of them; every
     * test reads this one instance, so its world state carries over between tests.
     */
    private static Server server;

    @BeforeAll
    static void start() {
        // The server is created through OnHost, the same route each test body takes, so the static
        // field it fills is the one the companions read.
        OnHost.run(SettlementsStartTest.class, "startServer");
    }

    @AfterAll
    static void stop() {
        OnHost.run(SettlementsStartTest.class, "stopServer");
    }

    static void startServer() throws IOException {
        // A null world argument and an empty map give the default world; TraderTest passes
        // Server.CITY_WORLD in this position instead.
        server = Server.start(null, Map.of());
    }

    static void stopServer() {
        server.stop();
    }

    @Test
    void theModIsConstructedAndFillsTheBuildingBlocksTab() {
        OnHost.run(getClass(), "theModIsConstructedAndFillsTheBuildingBlocksTabOnHost");
    }

    static void theModIsConstructedAndFillsTheBuildingBlocksTabOnHost() {
        // orElseThrow fails the test outright when no container carries this mod id.
        ModContainer container = ModList.get().getModContainerById("b7_settlements").orElseThrow();
        assertInstanceOf(DtcSettlements.class, container.getMod());

        // Each event is built fresh for one tab key and posted only to this mod's own bus, so the
        // entry count is exactly what the mod's listeners added: six entries for building_blocks
        // and none for functional_blocks.
        BuildCreativeModeTabContentsEvent building = tab("building_blocks");
        container.getEventBus().post(building);
        assertEquals(6, building.getEntries().size());
        BuildCreativeModeTabContentsEvent other = tab("functional_blocks");
        container.getEventBus().post(other);
        assertEquals(0, other.getEntries().size());
    }

    @Test
    void everyDecorEntryFlaggedForFacingNamesABlockWithAHorizontalFacing() {
        OnHost.run(getClass(), "everyDecorEntryFlaggedForFacingNamesABlockWithAHorizontalFacingOnHost");
    }

    static void everyDecorEntryFlaggedForFacingNamesABlockWithAHorizontalFacingOnHost() {
        // the worldgen skips a flagged entry whose block has no horizontal FACING, every time it is picked
        PhaseFourDecorCatalog.Snapshot decor = PhaseFourDecorCatalog.get().analysisSnapshot();
        // A new list is made so the roadside palettes can be appended without changing the maps
        // held by the snapshot.
        List<PhaseFourDecorDocument.Palette> palettes = new ArrayList<>(decor.palettesByBiome().values());
        palettes.addAll(decor.roadsidePalettesByBiome().values());
        for (PhaseFourDecorDocument.Palette palette : palettes) {
            for (PhaseFourDecorDocument.Entry entry : palette.entries()) {
                Block block = BuiltInRegistries.f_256975_.m_7745_(ResourceLocation.parse(entry.blockId()));
                // An unflagged entry passes without its block being looked at; a flagged one
                // passes only if its block's default state has the property tested here, and the
                // entry id labels any failure.
                assertTrue(!entry.horizontalFacing()
                        || block.m_49966_().m_61138_(BlockStateProperties.f_61374_), entry.id());
            }
        }
    }

    @Test
    void everyBlockHasItsLootTableAndABlockWithAnItemDropsIt() {
        OnHost.run(getClass(), "everyBlockHasItsLootTableAndABlockWithAnItemDropsItOnHost");
    }

    static void everyBlockHasItsLootTableAndABlockWithAnItemDropsItOnHost() {
        ServerLevel level = server.server.game().m_129783_();
        int blocks = 0;
        int dropping = 0;
        // Walks the whole block registry but keeps only ids in the b7_settlements namespace;
        // blocks counts those, and dropping counts the subset that also has an item registered
        // under the same id.
        for (ResourceLocation id : BuiltInRegistries.f_256975_.m_6566_()) {
            if (!id.m_135827_().equals("b7_settlements")) {
                continue;
            }
            blocks++;
            // The table id and the resource path come from the same block path: for a block named
            // rubble the file looked up is b7_settlements:loot_tables/blocks/rubble.json and the
            // table rolled is b7_settlements:blocks/rubble.
            ResourceLocation table = ResourceLocation.fromNamespaceAndPath("b7_settlements", "blocks/" + id.m_135815_());
            assertTrue(server.server.game().m_177941_().m_213713_(ResourceLocation.fromNamespaceAndPath("b7_settlements",
                    "loot_tables/blocks/" + id.m_135815_() + ".json")).isPresent(), id.toString());
            Block block = BuiltInRegistries.f_256975_.m_7745_(id);
            // A block with no item of the same id only has to have the file; the drop check is
            // skipped for it.
            if (!BuiltInRegistries.f_257033_.m_7804_(id)) {
                continue;
            }
            dropping++;
            // The parameters carry the block's default state, an origin and a tool stack, which is
            // what the BLOCK parameter set takes.
            LootParams params = new LootParams.Builder(level)
                    .withParameter(LootContextParams.BLOCK_STATE, block.m_49966_())
                    .withParameter(LootContextParams.ORIGIN, Vec3.f_82478_)
                    .withParameter(LootContextParams.TOOL, ItemStack.f_41583_)
                    .create(LootContextParamSets.BLOCK);
            // The fixed seed 1L makes the roll repeatable; the drops must be exactly one stack of
            // the block's own item, so an empty drop or an extra item fails with the block id as
            // the message.
            List<ItemStack> drops = server.server.game().m_278653_().m_278676_(table).getRandomItems(params, 1L);
            assertEquals(List.of(block.m_5456_()), drops.stream().map(ItemStack::m_41720_).toList(), id.toString());
        }
        // Fixed totals for the pack: adding or removing a mod block, or giving an existing block
        // an item, changes these numbers.
        assertEquals(45, blocks);
        assertEquals(20, dropping);
    }

    @Test
    void theRegistersHoldTheContentBlocksAndTheWorldgenTypes() {
        OnHost.run(getClass(), "theRegistersHoldTheContentBlocksAndTheWorldgenTypesOnHost");
    }

    static void theRegistersHoldTheContentBlocksAndTheWorldgenTypesOnHost() {
        // Each name must be registered as a block in the b7_settlements namespace; the name itself
        // labels a failure.
        for (String block : new String[] {"rubble", "shop_door", "boarded_wood_door", "cellar_bilco_door_wood",
                "cellar_bilco_door_metal", "exterior_sidelight_door", "quest_satchel", "rally_sign", "forest_stump"}) {
            ResourceLocation id = ResourceLocation.fromNamespaceAndPath("b7_settlements", block);
            assertTrue(BuiltInRegistries.f_256975_.m_7804_(id), block);
        }
        assertTrue(BuiltInRegistries.f_257033_.m_7804_(
                ResourceLocation.fromNamespaceAndPath("b7_settlements", "quest_satchel")));
        // the quest satchel comes as general, medical and tools supplies
        assertTrue(RuntimeBlocks.QUEST_SATCHEL.get().m_49966_().m_61138_(RuntimeBlocks.QUEST_SUPPLY_KIND));
        assertEquals(3, RuntimeBlocks.QUEST_SUPPLY_KIND.m_6908_().size());
        // The worldgen types are only checked for being registered; nothing here uses them.
        assertTrue(RuntimeWorldgenRegistries.CITY_WORLD_V10_CHUNK_GENERATOR.isPresent());
        assertTrue(RuntimeWorldgenRegistries.MACRO_ZONE_BIOME_SOURCE.isPresent());
        assertTrue(RuntimeWorldgenRegistries.CITY_AWARE_RANDOM_SPREAD.isPresent());
        assertTrue(RuntimeWorldgenRegistries.FOUNDATION_SUPPORT.isPresent());
        assertTrue(RuntimeWorldgenRegistries.ADD_DTC_BIOMES.isPresent());
    }

    @Test
    void theReloadListenersReadTheirDataFiles() {
        OnHost.run(getClass(), "theReloadListenersReadTheirDataFilesOnHost");
    }

    static void theReloadListenersReadTheirDataFilesOnHost() {
        // The counts below are fixed by the data files the pack ships, one catalog at a time, each
        // read through its analysisSnapshot; editing a data file means editing its number here.
        TraderCatalog.Snapshot trader = TraderCatalog.get().analysisSnapshot();
        assertEquals(7, trader.entriesById().size());
        assertTrue(trader.tradingEnabled());
        assertEquals("b7_core:dollars", trader.currencyId());

        assertEquals(8, LootDataCatalog.get().analysisSnapshot().profilesByClass().size());
        assertEquals(5, LootObjectProfileCatalog.get().analysisSnapshot().objects().size());
        assertEquals(2, PhaseFiveLootPolicyCatalog.get().analysisSnapshot().byBlockId().size());
        assertEquals(10, PhaseFourDecorCatalog.get().analysisSnapshot().palettesByBiome().size());
        assertEquals(5, PhaseFourVehicleCatalog.get().analysisSnapshot().allTemplates().size());
        assertEquals(4, RoadConnectorCatalog.get().analysisSnapshot().profilesById().size());

        BiomeProgressionCatalog.Snapshot progression = BiomeProgressionCatalog.get().analysisSnapshot();
        assertTrue(progression.loaded());
        assertEquals(5, progression.definition().zones().size());
        assertEquals(6, progression.definition().finalUnlockTier());

        RuntimeAssetCatalog.Snapshot assets = RuntimeAssetCatalog.get().analysisSnapshot();
        assertEquals(java.util.Set.of("b7_settlements:haus2", "b7_settlements:laden1", "b7_settlements:lager1"),
                assets.buildingDefinitions().keySet());
        assertEquals(java.util.Set.of("b7_settlements:road_straight", "b7_settlements:road_end",
                "b7_settlements:road_corner", "b7_settlements:road_tee", "b7_settlements:road_cross"),
                assets.roadDefinitions().keySet());
        // The blocking reasons become the failure message, so a materialization that is not ready
        // reports why.
        assertTrue(assets.materializationReady(), assets.materializationReadiness().blockingReasons().toString());
    }

    @Test
    void aCompleteCatalogEpochIsHandedToTheLoadGeneration() {
        OnHost.run(getClass(), "aCompleteCatalogEpochIsHandedToTheLoadGenerationOnHost");
    }

    static void aCompleteCatalogEpochIsHandedToTheLoadGenerationOnHost() {
        // The server resources object is the key the epoch store is asked about.
        Object resources = server.server.game().getServerResources().f_206584_();
        DtcAnalysisEpochStore store = DtcAnalysisEpochStore.get();
        // No reason for the legacy epoch being unavailable may be recorded for these resources.
        assertTrue(store.legacyEpochUnavailable(resources).isEmpty());
        // staged by the reload; once the mixins apply, the initial load generation has committed it
        assertTrue(store.stagedForPromotion(resources).isPresent() || store.state().candidate().isPresent());
        // the epoch carries a compiled catalog bound to this server's registries and complete in its templates
        assertTrue(RuntimeAssetCatalog.get().analysis().compiledCatalog().worldgenReady());
    }

    @Test
    void aPlayerLogsInAndTheServerTicksOn() {
        OnHost.run(getClass(), "aPlayerLogsInAndTheServerTicksOnOnHost");
    }

    static void aPlayerLogsInAndTheServerTicksOnOnHost() {
        // Draining first throws away whatever the channel queued before the login, so the second
        // drain holds only what the join sent.
        SimpleChannel radar = NetworkRegistry.findChannel(DtcSettlements.id("radar_snapshot"));
        radar.drainOutbox();
        ServerPlayer alice = server.join("Alice");
        assertNotNull(alice);
        // the login sends the player's radar in full
        assertTrue(radar.drainOutbox().stream().anyMatch(sent -> sent.player() == alice), "no radar at login");
        // After 40 ticks with the player online, the flag read from the game must still be false.
        server.tick(40);
        assertFalse(server.server.game().m_129918_());
    }

    @Test
    void theInteractionKeyOpensAShopDoorButNotABoardedOne() {
        OnHost.run(getClass(), "theInteractionKeyOpensAShopDoorButNotABoardedOneOnHost");
    }

    static void theInteractionKeyOpensAShopDoorButNotABoardedOneOnHost() {
        ServerPlayer carl = server.join("Carl");
        ServerLevel level = server.server.game().m_129783_();
        // away from the spawn where the other players stand, Carl looks south, straight at the door two blocks ahead
        int x = 8;
        int z = -8;
        // The player stands on the top of the MOTION_BLOCKING heightmap at x 8, z -8, centred in
        // that block.
        BlockPos feet = new BlockPos(x, level.m_6924_(Heightmap.Types.MOTION_BLOCKING, x, z), z);
        carl.m_6034_(feet.m_123341_() + 0.5, feet.m_123342_(), feet.m_123343_() + 0.5);
        carl.m_146922_(0.0F);
        carl.m_146926_(0.0F);
        // The door's lower half is two blocks further along z on the player's own level: with feet
        // at (8, 64, -8) it goes to (8, 64, -6).
        BlockPos door = new BlockPos(feet.m_123341_(), feet.m_123342_(), feet.m_123343_() + 2);

        // The cell next to the door and the one above it are set to air, so nothing left there by
        // the world stands in the way of the key press.
        level.m_7731_(door.m_122012_(), Blocks.AIR.m_49966_(), 3);
        level.m_7731_(door.m_122012_().m_7494_(), Blocks.AIR.m_49966_(), 3);
        // The shop door is placed and opened first; the boarded door then takes the same spot for
        // the second press.
        placeDoor(level, door, RuntimeBlocks.SHOP_DOOR.get());
        pressInteractionKey(carl);
        // Both halves must read OPEN, so opening through one half has to update the other as well.
        assertTrue(level.m_8055_(door).m_61143_(DoorBlock.OPEN), "the shop door did not open");
        assertTrue(level.m_8055_(door.m_7494_()).m_61143_(DoorBlock.OPEN), "the upper half did not follow");

        // placeDoor clears the open shop door before setting the boarded one, so the OPEN value
        // read next belongs to the new door.
        placeDoor(level, door, RuntimeBlocks.BOARDED_WOOD_DOOR.get());
        pressInteractionKey(carl);
        assertFalse(level.m_8055_(door).m_61143_(DoorBlock.OPEN), "the boarded door opened");
    }

    @Test
    void damageToAnyCellOfACellarHatchGoesToTheHatch() {
        OnHost.run(getClass(), "damageToAnyCellOfACellarHatchGoesToTheHatchOnHost");
    }

    static void damageToAnyCellOfACellarHatchGoesToTheHatchOnHost() {
        ServerLevel level = server.server.game().m_129783_();
        CellarBilcoDoorBlock hatch = RuntimeBlocks.CELLAR_BILCO_DOOR_WOOD.get();
        // A fixed spot away from the doors and players of the other tests.
        BlockPos origin = new BlockPos(24, 120, 24);
        BlockState placed = hatch.m_49966_();
        level.m_7731_(origin, placed, 3);
        // as an item placement: the placed cell builds the other cells of the hatch
        hatch.m_6402_(level, origin, placed, null, ItemStack.f_41583_);
        List<BlockPos> cells = new ArrayList<>();
        // Collects every cell of the hatch block within two blocks of the origin on each axis, a 5
        // by 5 by 5 box; there must be at least two so a cell other than the origin can be hit.
        for (BlockPos pos : BlockPos.m_121940_(origin.m_7918_(-2, -2, -2), origin.m_7918_(2, 2, 2))) {
            if (level.m_8055_(pos).m_60713_(hatch)) {
                cells.add(pos.m_7949_());
            }
        }
        assertTrue(cells.size() > 1, "the hatch has one cell");
        BlockPos other = cells.stream().filter(pos -> !pos.equals(origin)).findFirst().orElseThrow();

        // The damage is dealt to a cell other than the origin, with no source passed.
        BlockHpApi.damage(level, other, 1, 1.0, BlockHpApi.DamageKind.MELEE, null);
        // the damage is booked on the hatch's origin, whichever cell was hit
        assertEquals(origin, BlockHpApi.snapshot(level, other).orElseThrow().master());
        // The origin's own snapshot names the origin as master too, so a hit on either cell
        // resolves to the same master.
        assertEquals(origin, BlockHpApi.snapshot(level, origin).orElseThrow().master());
    }

    @Test
    void aSidelightDoorWhoseUpperCellsLeaveTheWorldIsNotPlacedAndTheItemIsKept() {
        OnHost.run(getClass(), "aSidelightDoorWhoseUpperCellsLeaveTheWorldIsNotPlacedAndTheItemIsKeptOnHost");
    }

    static void aSidelightDoorWhoseUpperCellsLeaveTheWorldIsNotPlacedAndTheItemIsKeptOnHost() {
        ServerPlayer dora = server.join("Dora");
        ServerLevel level = server.server.game().m_129783_();
        // a floor two below the top of the world: the door's lower cells get the top layer, its upper cells none
        BlockPos floor = new BlockPos(-16, level.m_151558_() - 2, -16);
        level.m_7731_(floor, Blocks.f_50069_.m_49966_(), 3);
        // The player stands one block above the floor, centred, and two blocks along z from the
        // floor block being used.
        dora.m_6034_(floor.m_123341_() + 0.5, floor.m_123342_() + 1, floor.m_123343_() + 2.5);
        // Two console commands run as that player: one puts the sidelight door item in hand, the
        // other uses it on the top face of the floor block.
        server.console("as Dora hold b7_settlements:exterior_sidelight_door");
        server.console("as Dora use " + floor.m_123341_() + " " + floor.m_123342_() + " " + floor.m_123343_() + " up");
        // The cell right above the floor must be empty: the placement was refused as a whole, not
        // just cut short at its upper cells.
        assertTrue(level.m_8055_(floor.m_7494_()).m_60795_(), "a door part stands at the top of the world");
        // The hand still holds one item, so a refused placement must not consume it.
        assertEquals(1, dora.m_21205_().m_41613_(), "the door item was used up");
    }

    private static void placeDoor(ServerLevel level, BlockPos lower, Block door) {
        // Both halves face NORTH; HALF is set for each cell below.
        BlockState state = door.m_49966_().m_61124_(DoorBlock.FACING, Direction.NORTH);
        // a door standing there goes first (its upper half follows the lower one)
        level.m_7731_(lower, Blocks.AIR.m_49966_(), 3);
        level.m_7731_(lower, state.m_61124_(DoorBlock.HALF, DoubleBlockHalf.LOWER), 3);
        // The upper half is set last, one block above the lower half.
        level.m_7731_(lower.m_7494_(), state.m_61124_(DoorBlock.HALF, DoubleBlockHalf.UPPER), 3);
    }

    /** The client's key press: the server-bound loot_search_request payload from that player, then a few ticks. */
    private static void pressInteractionKey(ServerPlayer player) {
        // The channel is told which player the next payload comes from; this has to happen before
        // the send.
        NetworkRegistry.findChannel(DtcSettlements.id("loot_search_request")).setLocalSender(() -> player);
        PacketDistributor.sendToServer(LootSearchRequestPayload.INSTANCE);
        // Three ticks give the server time to handle the request before the caller reads the door
        // state.
        server.tick(3);
    }

    private static BuildCreativeModeTabContentsEvent tab(String name) {
        // The tab key lives in the default namespace, so building_blocks becomes
        // minecraft:building_blocks.
        return new BuildCreativeModeTabContentsEvent(ResourceKey.create(Registries.CREATIVE_MODE_TAB,
                ResourceLocation.withDefaultNamespace(name)));
    }
}
