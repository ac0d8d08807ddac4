/*
 * Spawns and tracks zombie waves around the buried-supplies center while a buried-supplies mission
 * is in its objective phase, with one wave for each stage of the mission's BuriedMissionRun. A
 * saved Journal keeps one Receipt per mission, holding the stage, the wave size and bitmasks of
 * spawned and dead slots. tick opens or advances the receipt and spawns missing slots, onLeave
 * records deaths, and once a wave is fully dead the next tick opens the next stage. Entity ids are
 * derived from mission and stage, so tick, onJoin, onLeave and discardWave find the same zombies
 * after reloads. onJoin cancels tagged zombies whose receipt, slot or mission no longer qualifies,
 * and cleanup and retire drop the receipt before removing the wave.
 */
package de.quavero.settlements.runtime.mission;

import b7port.b7_world.B7Alt;
import b7port.b7_world.B7Speicher;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.calsator.world.port211.SrvPort;
import de.quavero.settlements.runtime.api.BlockBox;
import de.quavero.settlements.runtime.api.PoiRecord;
import de.quavero.settlements.runtime.index.SettlementIndexSavedData;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.ForgeEventFactory;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Zombie waves for buried-supplies missions, tracked per stage in a saved journal. */
@Mod.EventBusSubscriber(modid = "b7_settlements")
public final class WildernessBuriedWaves {
    /**
     * Entity tag that marks wave zombies; onJoin, onLeave and taggedMission act only on entities
     * carrying it.
     */
    private static final String CATEGORY = "b7_wilderness_buried_wave";
    /**
     * Persistent-data key holding the mission UUID string, which taggedMission reads back.
     */
    private static final String MISSION_KEY = "b7WildernessBuriedWaveMission";
    /**
     * Horizontal ring of offsets around the center that spawn walks through.
     */
    private static final List<BlockPos> SPAWN_OFFSETS = spawnOffsets();
    /**
     * Heights tried for each column, nearest to the base height first, alternating up and down.
     */
    private static final List<Integer> VERTICAL_OFFSETS =
            List.of(0, 1, -1, 2, -2, 3, -3);

    private WildernessBuriedWaves() {
    }

    /**
     * Runs one player's wave for each call and returns early unless the player, POI, dimension and
     * mission agree, m_18695_ holds and propertyBounds contain the player. Repeated calls are
     * expected: slots already marked spawned are skipped, so only missing zombies are topped up.
     */
    public static void tick(ServerPlayer player,
            TraderMissionSavedData.ActiveMission mission,
            PoiRecord record) {
        ServerLevel level = player.m_284548_();
        MinecraftServer server = level.m_7654_();
        if (!server.m_18695_()
                || !player.m_20148_().equals(mission.playerUuid())
                || !record.poiUuid().equals(mission.poiUuid())
                || !dimension(level).equals(record.dimension())
                || !record.propertyBounds().contains(player.m_20183_())
                || !isActive(server, mission, mission.missionUuid())) {
            return;
        }

        TraderMissionSavedData missions = TraderMissionSavedData.get(server);
        // The passed mission must still equal the stored active one, so a stale copy does nothing.
        TraderMissionSavedData.ActiveMission current = missions.active(player.m_20148_());
        if (!mission.equals(current)) {
            return;
        }
        BuriedMissionRun run = missions.buriedSearch(mission.missionUuid());
        // Requires an accepted cell at least one block below the center. With center y 64, a cell
        // at y 63 gives 64 - 63 + 1 = 2 and passes, while a cell at y 64 gives 1 and fails.
        if (run == null || !run.ownerId().equals(player.m_20148_())
                || !run.poiId().equals(record.poiUuid())
                || !run.dimension().equals(record.dimension())
                || run.stageEnds().isEmpty()
                || run.accepted().stream()
                .noneMatch(cell -> run.center().y() - cell.y() + 1 >= 2)) {
            return;
        }
        Journal journal = Journal.get(server);
        Receipt receipt = journal.receipts.get(mission.missionUuid());
        // A receipt for another owner, POI or dimension, or one already past the run's last stage,
        // blocks the wave.
        if (receipt != null && (!receipt.matches(mission)
                || receipt.stage() > run.stageEnds().size())) {
            return;
        }
        // Used only when a new receipt is opened; an unfinished receipt keeps its own stage.
        int stage = receipt == null ? 1 : receipt.stage() + 1;
        if (receipt == null || receipt.complete()) {
            // After the last stage's wave is fully dead this returns, so waves stop after
            // stageEnds().size() stages.
            if (stage > run.stageEnds().size()) {
                return;
            }
            // Wave size grows with tier through integer division: tiers 1 and 2 give 2, 3 and 4
            // give 3, and 5 and 6 give 4. Receipt rejects sizes above 4.
            int size = 2 + (mission.tier() - 1) / 2;
            receipt = new Receipt(player.m_20148_(), record.poiUuid(),
                    record.dimension(), stage, size, 0, 0);
            journal.record(mission.missionUuid(), receipt);
        }
        if (receipt.complete()) {
            return;
        }

        // Built from the mission and the receipt's stage, so the slot entity ids are the same on
        // every call.
        BuriedSupplyWavePolicy.Wave wave = receipt.wave(mission.missionUuid());
        BlockPos endpoint = new BlockPos(run.center().x(),
                run.center().y(), run.center().z());
        for (int slot = 0; slot < wave.zombieCount(); slot++) {
            // Re-read for each slot because spawning fires onJoin, and other calls can replace or
            // remove the receipt between slots; a receipt for another stage ends the loop.
            Receipt latest = journal.receipts.get(mission.missionUuid());
            if (latest == null || latest.stage() != wave.refinementStage()) {
                return;
            }
            if (!latest.spawned(slot) && spawn(level, player, record.propertyBounds(),
                    endpoint, mission.missionUuid(), wave.entityId(slot))) {
                // Marks the slot spawned only if the receipt is still on the same stage after the
                // spawn.
                Receipt accepted = journal.receipts.get(mission.missionUuid());
                if (accepted != null && accepted.stage() == wave.refinementStage()) {
                    journal.record(mission.missionUuid(), accepted.withSpawn(slot));
                }
            }
        }
    }

    /**
     * Drops the mission's wave when its receipt matches the mission's owner, POI and target
     * dimension. A null record skips the POI check, and nothing happens unless m_18695_ holds.
     */
    public static void cleanup(ServerLevel level, TraderMissionSavedData.ActiveMission mission,
            PoiRecord record) {
        if (!level.m_7654_().m_18695_()
                || record != null && !record.poiUuid().equals(mission.poiUuid())) {
            return;
        }
        Journal journal = Journal.get(level.m_7654_());
        Receipt receipt = journal.receipts.get(mission.missionUuid());
        if (receipt != null && receipt.matches(mission)) {
            discardWave(level, mission.missionUuid(), journal, receipt);
        }
    }

    /**
     * Works like cleanup, but matches the receipt only by POI and does not check m_18695_.
     */
    static void retire(ServerLevel level, UUID mission, UUID poi) {
        Journal journal = Journal.get(level.m_7654_());
        Receipt receipt = journal.receipts.get(mission);
        if (receipt != null && receipt.poi().equals(poi)) {
            discardWave(level, mission, journal, receipt);
        }
    }

    private static void discardWave(ServerLevel level, UUID mission, Journal journal,
            Receipt receipt) {
        // The receipt is removed before the entities, so onLeave finds no receipt for them and
        // records no deaths.
        journal.receipts.remove(mission);
        journal.m_77762_();
        // Entities are looked up only in the receipt's own dimension; from another level only the
        // receipt is dropped.
        if (!dimension(level).equals(receipt.dimension())) {
            return;
        }
        BuriedSupplyWavePolicy.Wave wave = receipt.wave(mission);
        for (int slot = 0; slot < wave.zombieCount(); slot++) {
            Entity entity = level.m_8791_(wave.entityId(slot));
            // Removes an entity with the wave's id only if it is also tagged for this mission.
            if (entity != null && mission.equals(taggedMission(entity))) {
                entity.m_146870_();
            }
        }
    }

    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)
                || !event.getEntity().m_19880_().contains(CATEGORY)) {
            return;
        }
        UUID mission = taggedMission(event.getEntity());
        Receipt receipt = Journal.get(level.m_7654_()).receipts.get(mission);
        int slot = receipt == null ? -1 : receipt.slot(mission, event.getEntity().m_20148_());
        if (slot < 0 || receipt.destroyed(slot)
                || !dimension(level).equals(receipt.dimension())) {
            event.setCanceled(true);
            return;
        }
        TraderMissionSavedData.ActiveMission active = TraderMissionSavedData.get(level.m_7654_())
                .active(receipt.owner());
        BuriedMissionRun run = TraderMissionSavedData.get(level.m_7654_())
                .buriedSearch(mission);
        if (!receipt.matches(active) || !isActive(level.m_7654_(), active, mission)
                || run == null || run.stageEnds().size() < receipt.stage()) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onLeave(EntityLeaveLevelEvent event) {
        Entity entity = event.getEntity();
        if (!(event.getLevel() instanceof ServerLevel level)
                || !entity.m_19880_().contains(CATEGORY)
                || entity.m_146911_() == null
                || !entity.m_146911_().m_146965_()) {
            return;
        }
        UUID mission = taggedMission(entity);
        if (mission == null) {
            return;
        }
        Journal journal = Journal.get(level.m_7654_());
        Receipt receipt = journal.receipts.get(mission);
        int slot = receipt == null ? -1 : receipt.slot(mission, entity.m_20148_());
        // Slots that are already dead are not recorded again.
        if (slot >= 0 && !receipt.destroyed(slot)) {
            journal.record(mission, receipt.withDeath(slot));
        }
    }

    /**
     * True only for a BURIED_SUPPLIES mission with the expected id, in OBJECTIVE_ACTIVE, with the
     * fetch not done, whose POI objective lease is held by that id in the settlement index.
     */
    private static boolean isActive(MinecraftServer server, TraderMissionSavedData.ActiveMission mission,
            UUID expected) {
        return mission != null && mission.missionUuid().equals(expected)
                && "BURIED_SUPPLIES".equals(mission.type())
                && mission.phase() == TraderMissionSavedData.Phase.OBJECTIVE_ACTIVE
                && !mission.fetchDone()
                && SettlementIndexSavedData.get(server).ownsObjectiveLease(
                        mission.poiUuid(), expected);
    }

    /**
     * Gives a zombie's mission only when the CATEGORY tag, the persistent-data UUID and the
     * MissionSleeperSpawner tag for that UUID all agree. Anything else, including a value that
     * fails to parse, gives null.
     */
    private static UUID taggedMission(Entity entity) {
        if (!(entity instanceof Zombie)
                || !entity.m_19880_().contains(CATEGORY)) {
            return null;
        }
        try {
            UUID parsed = UUID.fromString(B7Alt.getStringOr(entity.getPersistentData(), MISSION_KEY, ""));
            return entity.m_19880_().contains(MissionSleeperSpawner.missionTag(parsed))
                    ? parsed : null;
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Returns true when the slot's entity id is held by a zombie tagged for this mission, whether
     * that zombie was already there or was just added.
     */
    private static boolean spawn(ServerLevel level, ServerPlayer player, BlockBox propertyBounds,
            BlockPos endpoint, UUID mission, UUID entityId) {
        // An entity that already holds the id is never duplicated; one tagged for another mission
        // counts as a failure.
        Entity existing = level.m_8791_(entityId);
        if (existing != null) {
            return mission.equals(taggedMission(existing));
        }
        // The starting point in the ring comes from the id's hash, so a slot retries the same
        // order on every call and different slots usually start apart. floorMod keeps negative
        // hashes in range.
        int start = Math.floorMod(entityId.hashCode(), SPAWN_OFFSETS.size());
        for (int radial = 0; radial < SPAWN_OFFSETS.size(); radial++) {
            BlockPos column = endpoint.m_121955_(
                    SPAWN_OFFSETS.get((start + radial) % SPAWN_OFFSETS.size()));
            for (int vertical : VERTICAL_OFFSETS) {
                // Heights are based one block above the center, giving center y + 1, + 2, + 0, +
                // 3, - 1, + 4 and - 2 in that order.
                BlockPos pos = column.m_6630_(1 + vertical);
                if (!safePosition(level, player, propertyBounds, pos)) {
                    continue;
                }
                Zombie zombie = EntityType.f_20501_.m_20615_(level);
                if (zombie == null) {
                    return false;
                }
                // The zombie takes the slot's derived UUID, so onJoin, onLeave and discardWave can
                // find it.
                zombie.m_20084_(entityId);
                // The yaw comes from the horizontal offset between the spot and the player, with a
                // pitch of 0.
                float yaw = (float) Math.toDegrees(
                        Math.atan2(pos.m_123341_() - player.m_20185_(), player.m_20189_() - pos.m_123343_()));
                zombie.m_19890_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, yaw, 0.0F);
                // A failing m_45786_ moves on to the next height instead of returning.
                if (!level.m_45786_(zombie)) {
                    continue;
                }
                // Tags are added before the zombie is added to the level, so onJoin sees a fully
                // tagged zombie.
                zombie.m_20049_(CATEGORY);
                zombie.m_20049_("dtc_mission_sleeper");
                zombie.m_20049_(MissionSleeperSpawner.missionTag(mission));
                zombie.getPersistentData().m_128359_(MISSION_KEY, mission.toString());
                ForgeEventFactory.onFinalizeSpawn(zombie, level, level.m_6436_(pos),
                        MobSpawnType.EVENT, new Zombie.ZombieGroupData(false, false), null);
                zombie.m_6863_(false);
                zombie.m_21530_();
                // If adding is refused, for example because onJoin cancels it, the result depends
                // on whether some tagged entity now holds the id; no other spot is tried.
                if (!zombie.m_20197_().isEmpty() || !level.m_7967_(zombie)) {
                    return mission.equals(taggedMissionOrNull(level.m_8791_(entityId)));
                }
                zombie.m_6710_(player);
                return level.m_8791_(entityId) == zombie;
            }
        }
        return false;
    }

    private static UUID taggedMissionOrNull(Entity entity) {
        return entity == null ? null : taggedMission(entity);
    }

    /**
     * Accepts a spot only if pos and head are inside the bounds, pass the m_6857_ and m_151570_
     * checks, are not under 25 by m_123331_ from the player's block, and have loaded chunks. Pos
     * and head must also pass m_60795_, over a fluid-free, sturdy support that is not one of the
     * five excluded blocks.
     */
    private static boolean safePosition(ServerLevel level, ServerPlayer player,
            BlockBox boundedSpace, BlockPos pos) {
        BlockPos support = pos.m_7495_();
        BlockPos head = pos.m_7494_();
        if (!boundedSpace.contains(pos) || !boundedSpace.contains(head)
                || !level.m_6857_().m_61937_(pos)
                || level.m_151570_(support) || level.m_151570_(head)
                || pos.m_123331_(player.m_20183_()) < 25.0D
                || !loadedForCollision(level, pos)
                || !level.m_143319_(B7Alt.chunkPos(pos).m_45588_())) {
            return false;
        }
        BlockState supportState = level.m_8055_(support);
        return level.m_8055_(pos).m_60795_() && level.m_8055_(head).m_60795_()
                && supportState.m_60819_().m_76178_()
                && supportState.m_60783_(level, support, Direction.UP)
                && !supportState.m_60713_(Blocks.f_50450_)
                && !supportState.m_60713_(Blocks.f_50128_) && !supportState.m_60713_(Blocks.f_50683_)
                && !supportState.m_60713_(Blocks.f_50684_) && !supportState.m_60713_(Blocks.f_152499_);
    }

    /**
     * Every chunk touching x and z within 1 of pos must be returned by m_7131_. For x = 15 the
     * chunk range is 14 >> 4 = 0 to 16 >> 4 = 1, and for x = -1 it is -2 >> 4 = -1 to 0 >> 4 = 0.
     */
    private static boolean loadedForCollision(ServerLevel level, BlockPos pos) {
        int minX = pos.m_123341_();
        int minZ = pos.m_123343_();
        ServerChunkCache chunks = level.m_7726_();
        for (int chunkX = minX - 1 >> 4; chunkX <= minX + 1 >> 4; chunkX++) {
            for (int chunkZ = minZ - 1 >> 4; chunkZ <= minZ + 1 >> 4; chunkZ++) {
                if (chunks.m_7131_(chunkX, chunkZ) == null) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Keeps grid offsets whose squared distance is over 25 and at most 81, which is a ring from
     * just beyond 5 blocks out to 9 blocks. (3,4) gives 25 and is left out, while (4,4) gives 32
     * and is kept.
     */
    private static List<BlockPos> spawnOffsets() {
        List<BlockPos> offsets = new ArrayList<>();
        for (int x = -8; x <= 8; x++) {
            for (int z = -8; z <= 8; z++) {
                int distance = x * x + z * z;
                if (distance > 25 && distance <= 81) {
                    offsets.add(new BlockPos(x, 0, z));
                }
            }
        }
        return List.copyOf(offsets);
    }

    /**
     * The level key's location as a string, compared against the stored dimension strings.
     */
    private static String dimension(ServerLevel level) {
        return level.m_46472_().m_135782_().toString();
    }

    /** Per-stage wave state; spawned and dead are bitmasks over the wave's slots. */
    private record Receipt(UUID owner, UUID poi, String dimension, int stage, int size,
            int spawned, int dead) {
        static final Codec<Receipt> CODEC = RecordCodecBuilder.create(i -> i.group(
                UUIDUtil.f_260719_.fieldOf("owner").forGetter(Receipt::owner),
                UUIDUtil.f_260719_.fieldOf("poi").forGetter(Receipt::poi),
                Codec.STRING.fieldOf("dimension").forGetter(Receipt::dimension),
                Codec.intRange(1, 4).fieldOf("stage").forGetter(Receipt::stage),
                Codec.intRange(2, 4).fieldOf("size").forGetter(Receipt::size),
                Codec.intRange(0, 15).fieldOf("spawned").forGetter(Receipt::spawned),
                Codec.intRange(0, 15).fieldOf("dead").forGetter(Receipt::dead)
        ).apply(i, Receipt::new));

        /**
         * Keeps the invariants the bitmasks need: stage 1 to 4, size 2 to 4, spawned only in the
         * low size bits, and dead a subset of spawned. With size 3 the mask is 7, so spawned 8 is
         * rejected, and so is dead 2 with spawned 1. Codec decoding also passes through here.
         */
        Receipt {
            if (stage < 1 || stage > 4 || size < 2 || size > 4
                    || dimension.isBlank() || dimension.length() > 256
                    || (spawned & ~((1 << size) - 1)) != 0 || (dead & ~spawned) != 0) {
                throw new IllegalArgumentException("Invalid wilderness buried wave receipt");
            }
        }

        boolean matches(TraderMissionSavedData.ActiveMission mission) {
            return mission != null && owner.equals(mission.playerUuid())
                    && poi.equals(mission.poiUuid()) && dimension.equals(mission.targetDimension());
        }

        boolean spawned(int slot) {
            return (spawned & (1 << slot)) != 0;
        }

        boolean destroyed(int slot) {
            return (dead & (1 << slot)) != 0;
        }

        /**
         * A wave is done when every slot is dead, so size 3 needs dead == 7.
         */
        boolean complete() {
            return dead == (1 << size) - 1;
        }

        Receipt withSpawn(int slot) {
            return new Receipt(owner, poi, dimension, stage, size, spawned | (1 << slot), dead);
        }

        /**
         * Also sets the spawned bit, so a death recorded before the spawn was marked still keeps
         * dead within spawned.
         */
        Receipt withDeath(int slot) {
            return new Receipt(owner, poi, dimension, stage, size,
                    spawned | (1 << slot), dead | (1 << slot));
        }

        /**
         * A name-based UUID from the mission and stage gives the same wave identity, and so the
         * same slot entity ids, after every restart.
         */
        BuriedSupplyWavePolicy.Wave wave(UUID mission) {
            UUID identity = UUID.nameUUIDFromBytes(
                    ("dtc-buried-wave-v1:" + mission + ":" + stage)
                            .getBytes(StandardCharsets.UTF_8));
            return new BuriedSupplyWavePolicy.Wave(identity, mission, stage, size);
        }

        /**
         * Searches the size slots in order and returns -1 when the entity id belongs to none.
         */
        int slot(UUID mission, UUID entity) {
            BuriedSupplyWavePolicy.Wave wave = wave(mission);
            for (int slot = 0; slot < size; slot++) {
                if (wave.entityId(slot).equals(entity)) {
                    return slot;
                }
            }
            return -1;
        }
    }

    /**
     * Saved map from mission UUID to Receipt. The decoded map is copied into a HashMap so that it
     * can be changed.
     */
    private static final class Journal extends SavedData {
        private static final Codec<Journal> CODEC = Codec.unboundedMap(
                UUIDUtil.f_260719_, Receipt.CODEC).xmap(
                Journal::new, journal -> Map.copyOf(journal.receipts));
        private static final B7Speicher<Journal> TYPE = new B7Speicher<>(
                ResourceLocation.fromNamespaceAndPath("b7_settlements", "wilderness_buried_waves"),
                Journal::new,
                Journal.CODEC);

        private final Map<UUID, Receipt> receipts;

        private Journal() {
            this(Map.of());
        }

        private Journal(Map<UUID, Receipt> receipts) {
            this.receipts = new HashMap<>(receipts);
        }

        static Journal get(MinecraftServer server) {
            return (Journal) B7Speicher.computeIfAbsent(SrvPort.storage(server), TYPE);
        }

        /**
         * Calls m_77762_ after each put, as discardWave does after its remove.
         */
        void record(UUID mission, Receipt receipt) {
            receipts.put(mission, receipt);
            m_77762_();
        }

        public CompoundTag save(CompoundTag tag, HolderLookup.Provider lookup) {
            return B7Speicher.save(this, tag, lookup);
        }

        /**
         * Saves with a null lookup.
         */
        public CompoundTag m_7176_(CompoundTag tag) {
            return save(tag, null);
        }
    }
}
