/*
 * Registers one town and one house POI through the public settlements API in startServer and
 * shares that default-world server among three host-side tests. The first test queries both
 * records by position and by UUID, and exercises the POI reservation rules. The second builds
 * spawn placement check events, posts them on the Forge bus and compares their results with DENY.
 * The third places a temporary block under a lease, breaks it, restores it, and checks that the
 * saved snapshot for that lease is gone.
 */
package de.quavero.settlements.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixnovik.cities.OnHost;
import de.quavero.settlements.common.model.SettlementSize;
import de.quavero.settlements.runtime.api.BlockBox;
import de.quavero.settlements.runtime.api.DtcSettlementsApi;
import de.quavero.settlements.runtime.api.PoiRecord;
import de.quavero.settlements.runtime.api.SettlementApi;
import de.quavero.settlements.runtime.api.SettlementRecord;
import de.quavero.settlements.runtime.index.SettlementIndexSavedData;
import de.quavero.settlements.runtime.mission.TemporaryBlockStateService;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.MobSpawnEvent;
import net.minecraftforge.eventbus.api.Event;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The settlement index other mods reach through the public API (as the cities register their settlements and
 * POIs): settlements and mission POIs are found around a position, a POI is reserved by one quest at a time; and
 * the natural zombie spawn guard keeps the indexed properties free of naturally spawning zombies.
 */
class SettlementIndexTest {
    /**
     * Fixed IDs let every test refer to the records registered in startServer.
     */
    private static final UUID SETTLEMENT = UUID.fromString("00000000-0000-0000-0000-00000000a001");
    private static final UUID HOUSE = UUID.fromString("00000000-0000-0000-0000-00000000b001");
    private static Server server;

    @BeforeAll
    static void start() {
        OnHost.run(SettlementIndexTest.class, "startServer");
    }

    @AfterAll
    static void stop() {
        OnHost.run(SettlementIndexTest.class, "stopServer");
    }

    static void startServer() throws IOException {
        server = Server.start(null, Map.of());
        SettlementApi api = DtcSettlementsApi.get(server.server.game());
        // The settlement spans x 0 to 63, y 40 to 120 and z 0 to 63, and lists HOUSE as its POI.
        api.registerSettlement(new SettlementRecord(SETTLEMENT, SettlementSize.TOWN, "minecraft:overworld",
                new BlockBox(0, 40, 0, 63, 120, 63), 7L, List.of(HOUSE), null));
        BlockBox house = new BlockBox(10, 64, 10, 14, 67, 14);
        // The property reaches one block past the house on each side and two blocks on the max z
        // side (z 9 to 16 against 10 to 14), and it spans the settlement's full height.
        BlockBox property = new BlockBox(9, 40, 9, 15, 120, 16);
        api.registerPoi(new PoiRecord(HOUSE, SETTLEMENT, "b7_settlements:haus2", "minecraft:overworld", house,
                property, property, null, null, null, null, null, List.of(), null, null, null, null, 0, false, 7L,
                1, 6));
    }

    static void stopServer() {
        server.stop();
    }

    @Test
    void settlementsAndPoisAreFoundAroundAPositionAndReservedByOneQuest() {
        OnHost.run(getClass(), "settlementsAndPoisAreFoundAroundAPositionAndReservedByOneQuestOnHost");
    }

    static void settlementsAndPoisAreFoundAroundAPositionAndReservedByOneQuestOnHost() {
        SettlementApi api = DtcSettlementsApi.get(server.server.game());
        ServerLevel level = server.server.game().m_129783_();
        BlockPos near = new BlockPos(40, 64, 40);
        // Position (40, 64, 40) lies inside the settlement box, so a radius of 256 finds it.
        assertEquals(List.of(SETTLEMENT), api.findSettlementsAround(level, near, 256).stream()
                .map(SettlementRecord::settlementUuid).toList());
        // Position (5000, 64, 5000) lies thousands of blocks from the box, far beyond the radius.
        assertTrue(api.findSettlementsAround(level, new BlockPos(5_000, 64, 5_000), 256).isEmpty());
        assertEquals(List.of(HOUSE), api.findMissionPoisAround(level, near, 256, 1).stream()
                .map(PoiRecord::poiUuid).toList());
        assertEquals("b7_settlements:haus2", api.getPoiByUuid(HOUSE).orElseThrow().buildingId());

        // Fresh quest IDs, so a reservation can only come from this test.
        UUID first = UUID.randomUUID();
        UUID second = UUID.randomUUID();
        // The sequence checks that a POI has one holder at a time and that only the holder can
        // release it; the test ends with the POI held by the second quest.
        assertTrue(api.reservePoi(HOUSE, first));
        assertFalse(api.reservePoi(HOUSE, second), "a held POI was handed to a second quest");
        assertFalse(api.releasePoi(HOUSE, second), "a quest released a POI it does not hold");
        assertTrue(api.releasePoi(HOUSE, first));
        assertTrue(api.reservePoi(HOUSE, second));
        // An unknown POI UUID is refused rather than reserved.
        assertFalse(api.reservePoi(UUID.randomUUID(), first), "an unknown POI was reserved");
    }

    @Test
    void naturalZombieSpawnsAreDeniedInsideIndexedPropertiesOnly() {
        OnHost.run(getClass(), "naturalZombieSpawnsAreDeniedInsideIndexedPropertiesOnlyOnHost");
    }

    static void naturalZombieSpawnsAreDeniedInsideIndexedPropertiesOnlyOnHost() {
        // z 16 lies outside the house box but on the property's max edge, so the denial covers the
        // whole property and includes that boundary.
        BlockPos inside = new BlockPos(12, 64, 16);
        // (30, 64, 30) lies inside the settlement but outside the property, so the settlement box
        // alone does not deny a spawn.
        BlockPos outside = new BlockPos(30, 64, 30);
        assertEquals(Event.Result.DENY, check(EntityType.f_20501_, MobSpawnType.NATURAL, inside));
        assertEquals(Event.Result.DENY, check(EntityType.f_20458_, MobSpawnType.CHUNK_GENERATION, inside));
        // other reasons, other positions and other mobs are left to the game
        assertNotEquals(Event.Result.DENY, check(EntityType.f_20501_, MobSpawnType.SPAWNER, inside));
        assertNotEquals(Event.Result.DENY, check(EntityType.f_20501_, MobSpawnType.EVENT, inside));
        assertNotEquals(Event.Result.DENY, check(EntityType.f_20501_, MobSpawnType.NATURAL, outside));
        assertNotEquals(Event.Result.DENY, check(EntityType.f_20492_, MobSpawnType.NATURAL, inside));
    }

    @Test
    void aTemporaryBlockBrokenBackToItsOriginalIsRestored() {
        OnHost.run(getClass(), "aTemporaryBlockBrokenBackToItsOriginalIsRestoredOnHost");
    }

    static void aTemporaryBlockBrokenBackToItsOriginalIsRestoredOnHost() {
        ServerLevel level = server.server.game().m_129783_();
        // y 200 lies above the settlement's top at 120, so the temporary block sits outside the
        // indexed boxes.
        BlockPos pos = new BlockPos(4, 200, 4);
        TemporaryBlockStateService blocks = new TemporaryBlockStateService();
        // The lease key is the handle for the later restore and for the saved snapshot.
        assertTrue(blocks.place(level, pos, Blocks.f_50069_.m_49966_(), "test:broken_lease"));
        // the temporary block is broken: the air it replaced is back before the lease ends
        level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
        // Restoring goes through the lease key even though the block was already broken by other
        // means.
        assertTrue(blocks.restore(level, "test:broken_lease"), "the lease of a broken temporary block was not restored");
        // After a successful restore, the saved snapshot for that lease is removed.
        assertTrue(SettlementIndexSavedData.get(server.server.game()).blockSnapshot("test:broken_lease").isEmpty());
    }

    /** The spawn placement check the game posts before a mob is placed; its result. */
    private static Event.Result check(EntityType<?> type, MobSpawnType reason, BlockPos pos) {
        // The event is built for the overworld at the given position and reason, the same check
        // the game posts before a mob is placed.
        MobSpawnEvent.SpawnPlacementCheck event = new MobSpawnEvent.SpawnPlacementCheck(type,
                server.server.game().m_129783_(), reason, pos, RandomSource.m_216327_(), true);
        // Every listener on the bus runs before the result is read.
        MinecraftForge.EVENT_BUS.post(event);
        return event.getResult();
    }
}
