/*
 * Runs one end-to-end scenario of mission sleeper spawning against the settlement index. It
 * registers a point of interest with two indoor zombie anchors in one room group and one outdoor
 * anchor, and drives a mission through its phases to an active objective. It checks a fetch
 * satchel round trip before any sleeper is tested. The index, the activation service and the
 * spawner all work from the same mission id and POI id. The order matters: each sleeper check
 * relies on the objective lease the earlier transitions created, and the final abandonment shows
 * that activation stops once that lease ends.
 */
package de.quavero.settlements.runtime.gametest;

import de.calsator.world.port211.gametest.BuiltinTestFunctions;
import de.calsator.world.port211.gametest.FunctionGameTestInstance;
import de.calsator.world.port211.gametest.GtAssert;
import de.calsator.world.port211.gametest.TestData;
import de.calsator.world.port211.gametest.TestEnvironmentDefinition;
import de.quavero.settlements.common.model.SleeperType;
import de.quavero.settlements.runtime.api.BlockBox;
import de.quavero.settlements.runtime.api.MissionPhase;
import de.quavero.settlements.runtime.api.PoiRecord;
import de.quavero.settlements.runtime.api.WorldPoint;
import de.quavero.settlements.runtime.api.WorldSleeperAnchor;
import de.quavero.settlements.runtime.mission.MissionSleeperSpawner;
import de.quavero.settlements.runtime.mission.QuestSatchelMissionService;
import de.quavero.settlements.runtime.mission.SleeperActivationService;
import de.quavero.settlements.runtime.mission.TemporaryBlockStateService;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.phys.AABB;

/**
 * Registered as mission_sleeper_spawn with the shared runtime TestData; its own run holds the
 * whole scenario.
 */
final class MissionSleeperGameTestInstance extends FunctionGameTestInstance {
    MissionSleeperGameTestInstance(TestData<Holder<TestEnvironmentDefinition<?>>> data) {
        super(BuiltinTestFunctions.ALWAYS_PASS, data);
    }

    @Override
    public void run(GameTestHelper helper) {
        // All setup and checks happen inside the single callback passed to helper.m_177279_.
        // Positions are built from relative offsets through m_177449_, so the three anchors sit
        // side by side on x and the satchel is one step further on z from the first anchor.
        helper.m_177279_(() -> {
            ServerLevel level = helper.m_177100_();
            BlockPos pos = helper.m_177449_(new BlockPos(1, 1, 1));
            BlockPos secondPos = helper.m_177449_(new BlockPos(2, 1, 1));
            BlockPos outdoorPos = helper.m_177449_(new BlockPos(3, 1, 1));
            BlockPos satchelPos = helper.m_177449_(new BlockPos(1, 1, 2));
            java.util.UUID missionId = java.util.UUID.randomUUID();
            // The two indoor anchors differ only in id and position and share room "room" and
            // group "group", so they are activated together as one group by a room entry.
            WorldSleeperAnchor anchor = new WorldSleeperAnchor(
                    "gametest_sleeper", WorldPoint.of(level, pos), .5, 0, .5, 90, 90, 0,
                    "minecraft:zombie", "", "room", "group", true, 1.0, 1, 6, false, false,
                    "standing", 8.0, 0, 1.0);
            WorldSleeperAnchor second = new WorldSleeperAnchor(
                    "gametest_sleeper_2", WorldPoint.of(level, secondPos), .5, 0, .5, 90, 90, 0,
                    "minecraft:zombie", "", "room", "group", true, 1.0, 1, 6, false, false,
                    "standing", 8.0, 0, 1.0);
            // The outdoor anchor has an empty room, its own group "outdoor", a different value in
            // the boolean slot after 1 and 6, and the OUTDOOR_SLEEPER type. The room-entry retry
            // below is expected to report 2, not 3, so the test expects this anchor to spawn only
            // through onOutdoorApproach.
            WorldSleeperAnchor outdoor = new WorldSleeperAnchor(
                    "gametest_outdoor_sleeper", WorldPoint.of(level, outdoorPos), .5, 0, .5, 90, 90, 0,
                    "minecraft:zombie", "", "", "outdoor", true, 1.0, 1, 6, true, false,
                    "standing", 8.0, 0, 1.0, SleeperType.OUTDOOR_SLEEPER);
            // The search box runs from the first anchor's block to one past the outdoor anchor on
            // x and z and two up on y, then goes through m_82400_(1.0). It covers all three
            // anchors, and every zombie lookup below is taken inside it.
            AABB spawnArea = new AABB(
                            pos.m_123341_(), pos.m_123342_(), pos.m_123343_(),
                            outdoorPos.m_123341_() + 1, outdoorPos.m_123342_() + 2, outdoorPos.m_123343_() + 1)
                    .m_82400_(1.0);
            helper.m_246336_(level.m_45976_(Zombie.class, spawnArea).isEmpty(),
                    "a sleeper must not exist before its room-entry trigger");

            // Bounds reach two blocks out from pos on x and z, and from one below to three above.
            // Second (x+1), outdoor (x+2) and satchel (z+1) all lie within that reach, so every
            // authored point falls inside the room and POI bounds.
            BlockBox bounds = new BlockBox(pos.m_123341_() - 2, pos.m_123342_() - 1, pos.m_123343_() - 2,
                    pos.m_123341_() + 2, pos.m_123342_() + 3, pos.m_123343_() + 2);
            java.util.UUID poiId = java.util.UUID.fromString("00000000-0000-0000-0000-000000000778");
            // The POI lists all three anchors, one room owning group "group", and one fetch
            // candidate at satchelPos in that room. It also carries "fetch_clear", the same id
            // offerMission is asked to offer below.
            PoiRecord poi = new PoiRecord(poiId,
                    java.util.UUID.fromString("00000000-0000-0000-0000-000000000779"),
                    "b7_settlements:sleeper_gametest", level.m_46472_().m_135782_().toString(),
                    bounds, bounds, bounds, java.util.List.of(), java.util.List.of(),
                    java.util.List.of(anchor, second, outdoor),
                    java.util.List.of(new de.quavero.settlements.runtime.api.WorldRoom(
                            "room", bounds, true, false, false, java.util.List.of("group"))),
                            java.util.List.of(new de.quavero.settlements.runtime.api.WorldFetchCandidate(
                                    "gametest_fetch", "supplies", WorldPoint.of(level, satchelPos),
                                    "NORTH", 1.0, "room", 1, 6, 0)),
                            java.util.List.of("fetch_clear"),
                    java.util.List.of(), null, null, 0, false, 1L, 1, 6);
            // The POI must be registered before offerMission. Each transitionMission names the
            // phase it expects to leave, so the steps must run in exactly this order: OFFERED,
            // STARTED, RALLY_ACTIVE, OBJECTIVE_ACTIVE.
            var index = de.quavero.settlements.runtime.index.SettlementIndexSavedData
                    .get(level.m_7654_());
            index.registerPoi(poi);
            helper.m_246336_(index.offerMission(poiId, missionId, "fetch_clear").isPresent(),
                    "the indexed quest must be offered for the POI");
            helper.m_246336_(index.transitionMission(missionId, MissionPhase.OFFERED, MissionPhase.STARTED),
                    "the quest must reserve the POI");
            helper.m_246336_(index.transitionMission(missionId, MissionPhase.STARTED, MissionPhase.RALLY_ACTIVE),
                    "the quest must reach its rally");
            helper.m_246336_(index.transitionMission(missionId, MissionPhase.RALLY_ACTIVE, MissionPhase.OBJECTIVE_ACTIVE),
                    "the quest must own an active objective lease");
            // The filter accepts every candidate, so selectFetch picks the single gametest_fetch
            // candidate; this is the assignment that collect later consumes.
            helper.m_246336_(index.selectFetch(missionId, poiId, 1, candidate -> true).isPresent(),
                    "the combined mission must persist its exact fetch assignment");

            // The block state is captured before placement so the later equality check can prove
            // collect put back the exact previous block. Placement is keyed by
            // QuestSatchelMissionService.leaseId(missionId), tying it to the mission that collect
            // is given.
            net.minecraft.world.level.block.state.BlockState prior = level.m_8055_(satchelPos);
            helper.m_246336_(new TemporaryBlockStateService().place(level, satchelPos,
                    de.quavero.settlements.runtime.registry.RuntimeBlocks.QUEST_SATCHEL.get().m_49966_(),
                    QuestSatchelMissionService.leaseId(missionId)),
                    "the temporary fetch case must be placed under its persisted block lease");
            helper.m_246336_(new QuestSatchelMissionService().collect(level, poiId, missionId),
                    "collecting the case must restore its exact previous block");
            GtAssert.assertValueEqual(helper, level.m_8055_(satchelPos), prior,
                    "collecting the case must restore the authored world state");
            // After collection the fetch assignment is gone but the objective lease must still be
            // held, because every sleeper activation below runs under that lease.
            helper.m_246336_(index.fetchAssignment(missionId).isEmpty(),
                    "collection must clear the consumed fetch assignment");
            helper.m_246336_(index.ownsObjectiveLease(poiId, missionId),
                    "fetch-first collection must retain the lease needed by later sleeper rooms");

            // One spawner and one activation service are reused for every attempt, so state
            // recorded by one call is visible to the next. Each spawn callback returns whether
            // that anchor spawned.
            MissionSleeperSpawner spawner = new MissionSleeperSpawner();
            SleeperActivationService activation = new SleeperActivationService();
            // The second anchor is forced to fail so the group stays partially spawned.
            GtAssert.assertValueEqual(helper, activation.onFirstRoomEntry(level.m_7654_(), poiId, missionId, "room",
                    candidate -> !candidate.anchorId().equals(second.anchorId())
                            && spawner.spawn(level, missionId, 1, candidate)), 0,
                    "a partial spawn failure must leave the whole group pending");
            helper.m_246336_(index.activatedSleeperGroups(missionId).isEmpty(),
                    "a failed spawn attempt must not consume the group receipt");

            // The first anchor's zombie is found by its dtc_mission_sleeper tag and then
            // discarded, so the retry can show that this anchor is not spawned again.
            Zombie partialSpawn = level.m_45976_(Zombie.class, spawnArea).stream()
                    .filter(zombie -> zombie.m_19880_().contains("dtc_mission_sleeper"))
                    .findFirst().orElse(null);
            helper.m_246336_(partialSpawn != null,
                    "the first anchor must have spawned before its sibling failed");
            partialSpawn.m_146870_();
            // The retry is expected to report 2, while the count check further down expects only
            // one indoor zombie. So the first anchor's earlier receipt counts toward the 2 without
            // a replacement entity, and only the second anchor spawns here.
            GtAssert.assertValueEqual(helper, activation.onFirstRoomEntry(level.m_7654_(), poiId, missionId, "room",
                    candidate -> spawner.spawn(level, missionId, 1, candidate)), 2,
                    "retry must finish the group from durable per-anchor receipts");
            Zombie spawned = level.m_45976_(Zombie.class, spawnArea).stream()
                    .filter(zombie -> zombie.m_19880_().contains("dtc_mission_sleeper"))
                    .findFirst().orElse(null);
            helper.m_246336_(spawned != null, "spawned zombie must carry the DTC sleeper tag");
            helper.m_246336_(spawned.m_21532_(), "mission sleeper must not naturally despawn");

            GtAssert.assertValueEqual(helper, activation.onFirstRoomEntry(level.m_7654_(), poiId, missionId, "room",
                    candidate -> spawner.spawn(level, missionId, 1, candidate)), 0,
                    "re-entering the same room must not duplicate sleepers");

            // The ignored -> predicate acts as the property guard. With false, 0 is expected. With
            // true, the single outdoor anchor spawns and 1 is expected, and a repeat approach then
            // returns 0.
            GtAssert.assertValueEqual(helper, activation.onOutdoorApproach(level.m_7654_(), poiId, missionId, "outdoor",
                            ignored -> false, candidate -> spawner.spawn(level, missionId, 1, candidate)), 0,
                    "an outdoor sleeper outside the property guard must not activate");
            GtAssert.assertValueEqual(helper, activation.onOutdoorApproach(level.m_7654_(), poiId, missionId, "outdoor",
                            ignored -> true, candidate -> spawner.spawn(level, missionId, 1, candidate)), 1,
                    "a mission approach inside the property must activate the outdoor sleeper");
            GtAssert.assertValueEqual(helper, activation.onOutdoorApproach(level.m_7654_(), poiId, missionId, "outdoor",
                            ignored -> true, candidate -> spawner.spawn(level, missionId, 1, candidate)), 0,
                    "reapproaching the same outdoor group must not duplicate sleepers");

            GtAssert.assertValueEqual(helper, level.m_45976_(Zombie.class, spawnArea).stream()
                            .filter(zombie -> zombie.m_19880_().contains("dtc_mission_sleeper")).count(), 2L,
                    "a killed partial anchor must not resurrect; one indoor and one outdoor must exist");

            // Zombies in the area are discarded before abandoning. Moving OBJECTIVE_ACTIVE to
            // ABANDONED ends the objective lease, so the next approach is expected to return 0
            // even though the guard passes.
            level.m_45976_(Zombie.class, spawnArea).forEach(Entity::m_146870_);
            helper.m_246336_(index.transitionMission(missionId, MissionPhase.OBJECTIVE_ACTIVE, MissionPhase.ABANDONED),
                    "the indexed objective lease must end");
            GtAssert.assertValueEqual(helper, activation.onOutdoorApproach(level.m_7654_(), poiId, missionId, "outdoor",
                            ignored -> true, candidate -> spawner.spawn(level, missionId, 1, candidate)), 0,
                    "a finished mission must never reactivate sleepers without a new indexed lease");
            // Cleanup removes the remaining entities in the area and calls finishMission for this
            // mission id.
            level.m_45976_(Zombie.class, spawnArea).forEach(Entity::m_146870_);
            activation.finishMission(level.m_7654_(), missionId);
        });
    }

}
