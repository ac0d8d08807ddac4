/*
 * Runs an end-to-end game test of server-side loot sessions. It finds a node whose seeded
 * trash-bag roll is non-empty, registers it in a fresh POI, and opens it for two captured players
 * at once. It then checks that withdrawals are shared and persisted and that a day-time jump
 * leaves the respawn clock alone. It also checks that a new service reuses the stored contents and
 * that a rejected menu open persists nothing. CapturingPlayer keeps each built menu in f_36096_,
 * which the checks read.
 */
package de.quavero.settlements.runtime.loot;

import com.mojang.authlib.GameProfile;

import de.calsator.world.port211.gametest.BuiltinTestFunctions;
import de.calsator.world.port211.gametest.FunctionGameTestInstance;
import de.calsator.world.port211.gametest.GtAssert;
import de.calsator.world.port211.gametest.TestData;
import de.calsator.world.port211.gametest.TestEnvironmentDefinition;
import de.quavero.settlements.common.model.LootGroupingRule;
import de.quavero.settlements.common.model.LootNodeMode;
import de.quavero.settlements.runtime.api.BlockBox;
import de.quavero.settlements.runtime.api.LootNodeLookup;
import de.quavero.settlements.runtime.api.PoiRecord;
import de.quavero.settlements.runtime.api.WorldInteractionBox;
import de.quavero.settlements.runtime.api.WorldLootNode;
import de.quavero.settlements.runtime.api.WorldPoint;
import de.quavero.settlements.runtime.index.SettlementIndexSavedData;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.OptionalInt;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/** Game test checking shared, persisted server-side loot sessions for simultaneous viewers. */
public final class LootNodeSessionGameTestInstance extends FunctionGameTestInstance {
    public LootNodeSessionGameTestInstance(TestData<Holder<TestEnvironmentDefinition<?>>> testData) {
        super(BuiltinTestFunctions.ALWAYS_PASS, testData);
    }

    /**
     * Any Throwable from execute, including failed checks, is caught and passed to m_177284_ with
     * its text. m_177412_ is reached only when execute returns normally.
     */
    @Override
    public void run(GameTestHelper helper) {
        try {
            execute(helper);
            helper.m_177412_();
        } catch (Throwable error) {
            helper.m_177284_("loot session integration failed: " + error);
        }
    }

    private void execute(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos origin = helper.m_177449_(new BlockPos(1, 2, 1));
        String dimensionId = level.m_46472_().m_135782_().toString();
        // System.nanoTime makes the key, and so every UUID and node name built from it, new on
        // each run. Without it, loot persisted by an earlier run would break the check that the
        // unopened node has no state.
        String uniqueKey = dimensionId + ":" + origin + ":" + System.nanoTime();
        UUID settlementId = stableUuid("settlement", uniqueKey);
        UUID poiId = stableUuid("poi", uniqueKey);
        LootDataSnapshot snapshot = LootDataCatalog.get().snapshot();
        helper.m_246336_(snapshot.generation() > 0L, "validated loot data must be loaded");
        DeterministicLootGenerator generationProbe = new DeterministicLootGenerator();
        WorldLootNode node = null;
        // Tries up to 256 suffixed node names and keeps the first whose seed yields at least one
        // trash-bag stack. The later withdrawal needs a filled slot. If all 256 come up empty, the
        // exception at the next line fails the test.
        for (int index = 0; index < 256 && node == null; index++) {
            WorldLootNode candidate = node(poiId,
                    "loot/minecraft_stone/session_" + Math.abs(uniqueKey.hashCode()) + "_" + index,
                    dimensionId, origin);
            long candidateSeed = LootNodeSessionService.deterministicSeed(
                    level.m_7328_(), settlementId, candidate, LootNodeSavedData.BASE_CONTEXT_UUID);
            if (!generationProbe.generate(snapshot, LootClass.TRASH_BAG, 1, candidateSeed, 10)
                    .stacks().isEmpty()) {
                node = candidate;
            }
        }
        if (node == null) throw new IllegalStateException("could not find deterministic non-empty test node");
        PoiRecord poi = poi(settlementId, poiId, dimensionId, origin, List.of(node));
        SettlementIndexSavedData.get(level.m_7654_()).registerPoi(poi);
        LootNodeLookup lookup = new LootNodeLookup(settlementId, poiId, node);
        LootNodeSavedData saved = LootNodeSavedData.get(level.m_7654_());
        // Nothing may be persisted at registration. It is only written once a menu has really
        // opened, as the checks after the first open and after the rejected open confirm.
        helper.m_246336_(saved.state(node).isEmpty(), "unopened authored node must have no persisted contents");

        LootNodeSessionService service = new LootNodeSessionService();
        CapturingPlayer first = new CapturingPlayer(level, "loot-first");
        CapturingPlayer second = new CapturingPlayer(level, "loot-second");
        first.m_6034_(origin.m_123341_() + .5D, origin.m_123342_(), origin.m_123343_() + .5D);
        second.m_6034_(origin.m_123341_() + .5D, origin.m_123342_(), origin.m_123343_() + .5D);

        // Both players open the same lookup with the same arguments, so the service must attach
        // the second viewer to the first one's session.
        GtAssert.assertValueEqual(helper, service.open(first, lookup, 1, 10),
                LootNodeSessionService.OpenStatus.OPENED, "first successful server open");
        helper.m_246336_(saved.state(node).isPresent(),
                "state must be committed only after the vanilla menu opens");
        GtAssert.assertValueEqual(helper, service.open(second, lookup, 1, 10),
                LootNodeSessionService.OpenStatus.OPENED, "second simultaneous server open");
        GtAssert.assertValueEqual(helper, service.activeSessionCount(), 1,
                "two players must share one node/context session");
        GtAssert.assertValueEqual(helper, containerContents(first.f_36096_),
                containerContents(second.f_36096_), "simultaneous viewers must see identical contents");
        // Read after both opens, so it is a lower bound on the tick when the withdrawal schedules
        // the respawn.
        long openedAt = LootRespawnClock.now(level);

        // Only the first nine menu slots are searched, matching the range read by
        // containerContents and storedContents. orElseThrow fails the test if no slot passes
        // m_6657_.
        Slot slot = first.f_36096_.f_38839_.stream()
                .limit(9L).filter(Slot::m_6657_).findFirst().orElseThrow();
        int countBeforeWithdrawal = slot.m_7993_().m_41613_();
        slot.m_6201_(1);
        slot.m_6654_();
        GtAssert.assertValueEqual(helper, slot.m_7993_().m_41613_(), countBeforeWithdrawal - 1,
                "one item must be withdrawn exactly once");
        GtAssert.assertValueEqual(helper, containerContents(first.f_36096_),
                containerContents(second.f_36096_), "partial withdrawal must be immediately shared without copying");
        GtAssert.assertValueEqual(helper, saved.state(node).orElseThrow().contents(),
                storedContents(first.f_36096_), "partial withdrawal must persist immediately");
        long withdrawalCompletedAt = LootRespawnClock.now(level);
        long respawnAt = saved.state(node).orElseThrow().respawnAtActiveTick();
        // The scheduling tick is only known to lie between the two clock reads, so respawnAt is
        // bracketed. If both reads return 500, respawnAt must equal exactly 500 plus
        // durationForDays(3).
        helper.m_246336_(respawnAt >= openedAt + LootRespawnClock.durationForDays(3)
                        && respawnAt <= withdrawalCompletedAt + LootRespawnClock.durationForDays(3),
                "actual withdrawal must schedule exactly three fixed active DTC days");
        // The value is saved first so the finally block can restore it even when a check inside
        // fails. Otherwise later steps and other tests would see the shifted value.
        long originalDayTime = level.m_46468_();
        long activeAtWithdrawal = LootRespawnClock.now(level);
        try {
            // Vanilla sleep/day-time jumps must not multiply the fixed loot respawn duration.
            level.m_7654_().m_129783_().m_8615_(originalDayTime + 24_000L * 30L);
            GtAssert.assertValueEqual(helper, LootRespawnClock.now(level), activeAtWithdrawal,
                    "sleep/daylight-style world-clock jump must not advance active loot time");
            helper.m_246336_(!saved.state(node).orElseThrow().respawnDue(LootRespawnClock.now(level)),
                    "sleep/daylight-style world-clock jump must not make loot due");
        } finally {
            level.m_7654_().m_129783_().m_8615_(originalDayTime);
        }

        // With one viewer left the session count must stay at 1; after the second close it must
        // reach 0.
        first.m_9230_();
        GtAssert.assertValueEqual(helper, service.activeSessionCount(), 1,
                "closing one viewer must retain the other shared view");
        second.m_9230_();
        GtAssert.assertValueEqual(helper, service.activeSessionCount(), 0,
                "last close may release only transient menu state");

        // A new service holds no in-memory sessions, so the reopened contents can only come from
        // LootNodeSavedData. A reroll would not match the partially withdrawn stored list.
        LootNodeSessionService restartedService = new LootNodeSessionService();
        CapturingPlayer restartedView = new CapturingPlayer(level, "loot-restart");
        restartedView.m_6034_(origin.m_123341_() + .5D, origin.m_123342_(), origin.m_123343_() + .5D);
        GtAssert.assertValueEqual(helper, restartedService.open(restartedView, lookup, 1, 10),
                LootNodeSessionService.OpenStatus.OPENED, "restart-style reopen");
        GtAssert.assertValueEqual(helper, storedContents(restartedView.f_36096_),
                saved.state(node).orElseThrow().contents(), "restart-style reopen must reuse persisted partial contents without reroll");
        restartedView.m_9230_();

        // The rejected node sits two blocks along x and under its own POI id, so its persisted
        // state is separate from the node used above.
        BlockPos failedOrigin = origin.m_7918_(2, 0, 0);
        WorldLootNode rejectedNode = node(poiId,
                "loot/minecraft_stone/failed_" + Math.abs(uniqueKey.hashCode()), dimensionId, failedOrigin);
        UUID failedPoiId = stableUuid("failed-poi", uniqueKey);
        rejectedNode = node(failedPoiId,
                "loot/minecraft_stone/failed_" + Math.abs(uniqueKey.hashCode()), dimensionId, failedOrigin);
        SettlementIndexSavedData.get(level.m_7654_()).registerPoi(
                poi(settlementId, failedPoiId, dimensionId, failedOrigin, List.of(rejectedNode)));
        LootNodeLookup rejectedLookup = new LootNodeLookup(settlementId, failedPoiId, rejectedNode);
        // RejectingPlayer returns an empty container id for every menu request, so open must
        // report OPEN_FAILED.
        RejectingPlayer rejected = new RejectingPlayer(level, "loot-rejected");
        rejected.m_6034_(failedOrigin.m_123341_() + .5D, failedOrigin.m_123342_(),
                failedOrigin.m_123343_() + .5D);
        GtAssert.assertValueEqual(helper, new LootNodeSessionService().open(rejected, rejectedLookup, 1, 10),
                LootNodeSessionService.OpenStatus.OPEN_FAILED, "rejected vanilla menu open");
        helper.m_246336_(saved.state(rejectedNode).isEmpty(),
                "a failed menu open must not mark the authored node opened or persist loot");
    }

    /**
     * The interaction box spans sixteen units per block. For an origin x of 5 it runs from 80 to
     * 96 on that axis, and likewise on y and z.
     */
    private static WorldLootNode node(UUID poiId, String lootName, String dimensionId, BlockPos origin) {
        WorldPoint point = new WorldPoint(dimensionId, origin.m_123341_(), origin.m_123342_(), origin.m_123343_());
        // The fully qualified LootClass here is a different type from the unqualified LootClass
        // passed to the generator in execute.
        return new WorldLootNode(poiId, lootName,
                de.quavero.settlements.common.model.LootClass.TRASH_BAG,
                "b7_settlements:loot_session_gametest", point, List.of(point), 0, false,
                new WorldInteractionBox(
                        origin.m_123341_() * 16, origin.m_123342_() * 16, origin.m_123343_() * 16,
                        (origin.m_123341_() + 1) * 16, (origin.m_123342_() + 1) * 16, (origin.m_123343_() + 1) * 16),
                LootGroupingRule.SINGLE_BLOCK, 1, LootNodeMode.FREE_LOOT);
    }

    private static PoiRecord poi(UUID settlementId, UUID poiId, String dimensionId,
                                 BlockPos origin, List<WorldLootNode> nodes) {
        // A 3×3×3 block box centred on origin, one block of margin on each side. It is passed for
        // all three box arguments.
        BlockBox box = new BlockBox(origin.m_123341_() - 1, origin.m_123342_() - 1, origin.m_123343_() - 1,
                origin.m_123341_() + 1, origin.m_123342_() + 1, origin.m_123343_() + 1);
        return new PoiRecord(poiId, settlementId, "b7_settlements:loot_session_gametest", dimensionId,
                box, box, box, List.of(), List.of(), List.of(), List.of(), List.of(), List.of(), List.of(),
                nodes, null, null, 0, false, 991L, 1, 6);
    }

    /**
     * Empty slots become "" instead of being skipped, so slot positions stay aligned. Two menus
     * compare equal only if every one of the nine slots holds the same item and count.
     */
    private static List<String> containerContents(AbstractContainerMenu menu) {
        List<String> values = new ArrayList<>();
        for (int slot = 0; slot < 9; slot++) {
            ItemStack stack = menu.m_38853_(slot).m_7993_();
            values.add(stack.m_41619_() ? "" : stack.m_41720_() + "x" + stack.m_41613_());
        }
        return List.copyOf(values);
    }

    /**
     * Unlike containerContents, this skips empty slots and uses registry ids. Damage is recorded
     * only for damageable stacks with damage above zero, so the result can be compared by equality
     * with the persisted contents.
     */
    private static List<LootNodeSavedData.StoredLootStack> storedContents(AbstractContainerMenu container) {
        List<LootNodeSavedData.StoredLootStack> values = new ArrayList<>();
        for (int slot = 0; slot < 9; slot++) {
            ItemStack stack = container.m_38853_(slot).m_7993_();
            if (stack.m_41619_()) continue;
            String item = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()).toString();
            Integer damage = stack.m_41763_() && stack.m_41773_() > 0 ? stack.m_41773_() : null;
            values.add(new LootNodeSavedData.StoredLootStack(item, stack.m_41613_(), damage));
        }
        return List.copyOf(values);
    }

    /**
     * Name-based UUIDs give the same id for the same role and key. The NUL separators keep role
     * "ab" with key "c" distinct from role "a" with key "bc", and the distinct role strings keep
     * settlement, POI and failed-POI ids apart.
     */
    private static UUID stableUuid(String role, String key) {
        return UUID.nameUUIDFromBytes(("dtc-loot-session\0" + role + "\0" + key)
                .getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Each player gets a random profile UUID, so several instances can exist in the same level.
     */
    private static class CapturingPlayer extends ServerPlayer {
        /**
         * Increments after each built menu, so successive menus for this player get ids 1, 2, 3
         * and so on.
         */
        private int nextContainerId = 1;

        private CapturingPlayer(ServerLevel level, String name) {
            super(level.m_7654_(), level, new GameProfile(UUID.randomUUID(), name));
        }

        /**
         * Builds the menu from the provider and stores it in f_36096_ so the test can read its
         * slots. An empty result is returned when the provider or the built menu is null.
         */
        @Override
        public OptionalInt m_5893_(@Nullable MenuProvider provider) {
            if (provider == null) return OptionalInt.empty();
            AbstractContainerMenu menu = provider.m_7208_(
                    nextContainerId++, this.m_150109_(), this);
            if (menu == null) return OptionalInt.empty();
            this.f_36096_ = menu;
            return OptionalInt.of(menu.f_38840_);
        }
    }

    private static final class RejectingPlayer extends CapturingPlayer {
        private RejectingPlayer(ServerLevel level, String name) { super(level, name); }

        /**
         * Ignores the provider entirely and builds no menu, so f_36096_ is left as it was.
         */
        @Override
        public OptionalInt m_5893_(@Nullable MenuProvider provider) {
            return OptionalInt.empty();
        }
    }
}
