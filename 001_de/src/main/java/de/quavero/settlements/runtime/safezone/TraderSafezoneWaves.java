/*
 * Spawns four yard zombies for a trader safezone over several rounds, then reserves the site's
 * next wave once it is securing. yardZombies spaces out attempts for each site through a Round
 * object kept in a per-server map in memory, and checks mod presence and area readiness before
 * calling spawnYard. spawnYard uses stable zombie UUIDs to count survivors and fills only the
 * missing slots, at spots chosen by yardPositions. Every zombie must pass rule checks that are
 * reached by reflection.
 */
package de.quavero.settlements.runtime.safezone;

import com.mojang.logging.LogUtils;

import de.quavero.settlements.runtime.api.TraderSafezoneGeometry;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.ForgeEventFactory;
import net.minecraftforge.fml.ModList;

import org.slf4j.Logger;

/** Begrenzte Hofzombie-Grundwelle der Händler-Safezone, in Runden mit Wartezeit gespawnt. */
public final class TraderSafezoneWaves {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String ADMISSION_TAG = "dtc_mission_sleeper";
    /**
     * YARD_WAVE is the wave number used in the yard zombies' tags and UUIDs, and it is also the
     * lowest value ever reserved.
     */
    static final int YARD_ZOMBIES = 4; static final long YARD_WAVE = 1L;
    /**
     * Attempts on one site are at least RETRY_TICKS apart, and after MAX_ROUNDS attempts the yard
     * counts as done even if some slots stay empty.
     */
    private static final long RETRY_TICKS = 100L; private static final int MAX_ROUNDS = 6;
    /**
     * Rounds live only in memory, so a restart begins fresh; the weak keys let entries for a
     * discarded server be collected.
     */
    private static final Map<MinecraftServer, Map<UUID, Round>> ROUNDS = Collections.synchronizedMap(new WeakHashMap<>());
    private static boolean bridgeWarning, failureWarning;

    private TraderSafezoneWaves() { }
    public static String siteTag(UUID settlement) { return "dtc_safezone_site_" + settlement; }
    static String waveTag(long wave) { return "dtc_safezone_wave_" + wave; }
    /**
     * The UUIDs are name-based, so the same settlement, wave and slot always give the same id.
     */
    static UUID entityId(UUID settlement, long wave, int slot) { return UUID.nameUUIDFromBytes(("dtc-safezone-wave:" + settlement + ":" + wave + ":" + slot).getBytes(StandardCharsets.UTF_8)); }

    /** Spawnt die Hofzombies mit dem aktuellen Stand der Siedlung, sofern Budget vorhanden ist. */
    static int spawnIfDue(ServerLevel level, TraderSafezoneSavedData state, TraderSafezoneSavedData.View site, int budget) {
        if (budget <= 0) return 0;
        // The site is looked up again, so the phase and wave serial come from the current saved
        // state; the budget only has to be positive and does not limit the count.
        Optional<TraderSafezoneSavedData.View> current = state.state(site.settlementUuid());
        return current.isEmpty() ? 0 : yardZombies(level, state, current.get());
    }

    private static boolean admitted(Mob mob) {
        try {
            Class<?> rules = Class.forName("de.ixvenia.dtczombie.config.DtcRuntimeRules", false, TraderSafezoneWaves.class.getClassLoader());
            Method enabled = rules.getMethod("isEnabled", Mob.class), zombie = rules.getMethod("isAllowedZombie", Mob.class), block = rules.getMethod("shouldBlock", Mob.class, MobSpawnType.class);
            // A mob is admitted only if isEnabled and isAllowedZombie return TRUE and shouldBlock
            // returns FALSE for an EVENT spawn.
            return Boolean.TRUE.equals(enabled.invoke(null, mob)) && Boolean.TRUE.equals(zombie.invoke(null, mob)) && Boolean.FALSE.equals(block.invoke(null, mob, MobSpawnType.EVENT));
        } catch (ReflectiveOperationException | LinkageError | RuntimeException exception) {
            // Any failure to load or call the rules rejects the mob, so no zombies spawn.
            if (!bridgeWarning) { bridgeWarning = true; LOGGER.warn("Safezone waves unavailable: cannot confirm installed Zombie admission", exception); }
            return false;
        }
    }

    private static boolean positionReady(ServerLevel level, BlockPos feet) {
        // The blocks above and below the feet must be inside build height, and the chunk must be
        // loaded with its entities and ticking at this position.
        if (level.m_151570_(feet.m_7495_()) || level.m_151570_(feet.m_7494_())) return false;
        int chunkX = feet.m_123341_() >> 4, chunkZ = feet.m_123343_() >> 4;
        return level.m_7726_().m_7131_(chunkX, chunkZ) != null && level.m_143319_(new ChunkPos(chunkX, chunkZ).m_45588_()) && level.m_143340_(feet);
    }

    /** Spawnt fehlende Hofzombies rundenweise und reserviert danach in der Sicherungsphase die nächste Welle. */
    static int yardZombies(ServerLevel level, TraderSafezoneSavedData state, TraderSafezoneSavedData.View site) {
        try {
            // Secured sites, and sites that already have a wave serial, get no zombies and no
            // reservation.
            if (site.phase() == TraderSafezonePhase.SECURED || site.waveSerial() != 0L) return 0;
            UUID id = site.settlementUuid(); Round round = ROUNDS.computeIfAbsent(level.m_7654_(), ignored -> new HashMap<>()).computeIfAbsent(id, ignored -> new Round()); long now = level.m_46467_(); int spawned = 0;
            if (!round.done) {
                // Waits until round.next, but a time more than RETRY_TICKS earlier, such as after
                // the clock is set back, does not block; for example, next=1100 blocks ticks 1000
                // to 1099.
                if (round.next != Long.MIN_VALUE && now < round.next && now >= round.next - RETRY_TICKS) return 0;
                // The next attempt is scheduled before the readiness check, so an unready area
                // also waits the full gap.
                round.next = now + RETRY_TICKS;
                // Without the b7_zombies mod the yard is done at once, which still allows the
                // reservation below.
                if (!ModList.get().isLoaded("b7_zombies")) round.done = true;
                else {
                    if (!TraderSafezoneConditions.areaReady(level, site.geometry())) return 0;
                    spawned = spawnYard(level, site, round);
                }
            }
            // For example, now=5000 reserves 5001; an overflow in addExact is caught below and
            // returns 0.
            if (round.done && site.phase() == TraderSafezonePhase.SECURING) state.reserveWave(id, Math.max(YARD_WAVE, Math.addExact(now, YARD_WAVE)));
            return spawned;
        } catch (LinkageError | RuntimeException exception) {
            if (!failureWarning) { failureWarning = true; LOGGER.warn("Safezone yard zombies failed (reported once)", exception); }
            return 0;
        }
    }

    private static int spawnYard(ServerLevel level, TraderSafezoneSavedData.View site, Round round) {
        // The probe is never added to the world; if it cannot be created or is rejected, nothing
        // spawns but the round still counts.
        UUID id = site.settlementUuid(); Zombie probe = EntityType.f_20501_.m_20615_(level); boolean admitted = probe != null; if (probe != null) { probe.m_20049_(ADMISSION_TAG); admitted = admitted(probe); }
        int present = 0; int spawned = 0;
        if (admitted) {
            List<Integer> missing = new ArrayList<>();
            // Slots whose stable UUID already resolves to an entity count as present, and only the
            // other slots are refilled.
            for (int slot = 0; slot < YARD_ZOMBIES; slot++) if (level.m_8791_(entityId(id, YARD_WAVE, slot)) != null) present++; else missing.add(slot);
            List<BlockPos> positions = yardPositions(level, site, missing.size(), round.count);
            // There may be fewer positions than missing slots; index pairs each position with the
            // missing slot at the same place in the list.
            for (int index = 0; index < positions.size(); index++) {
                BlockPos feet = positions.get(index); UUID zombieId = entityId(id, YARD_WAVE, missing.get(index)); Zombie zombie = EntityType.f_20501_.m_20615_(level);
                if (zombie == null) continue; zombie.m_20084_(zombieId); zombie.m_19890_(feet.m_123341_() + 0.5D, feet.m_123342_(), feet.m_123343_() + 0.5D, level.m_213780_().m_188501_() * 360.0F, 0f);
                zombie.m_20049_(ADMISSION_TAG); zombie.m_20049_(siteTag(id)); zombie.m_20049_(waveTag(YARD_WAVE));
                if (!admitted(zombie) || !level.m_45786_(zombie)) continue;
                ForgeEventFactory.onFinalizeSpawn(zombie, level, level.m_6436_(feet), MobSpawnType.EVENT, new Zombie.ZombieGroupData(false, false), null); zombie.m_21530_();
                // Counts only if the zombie was added and the UUID lookup returns this same
                // instance.
                if (level.m_8860_(zombie) && zombie.isAddedToWorld() && level.m_8791_(zombieId) == zombie) spawned++;
            }
        }
        // Done rounds are skipped from then on in yardZombies.
        round.count++; if (present + spawned >= YARD_ZOMBIES || round.count >= MAX_ROUNDS) round.done = true;
        if (spawned > 0 || round.done) LOGGER.info("B7_HAENDLER_HOFZOMBIES site={} neu={} vorhanden={} runde={} fertig={}", id, spawned, present, round.count, round.done);
        return spawned;
    }

    private static List<BlockPos> yardPositions(ServerLevel level, TraderSafezoneSavedData.View site, int needed, int round) {
        List<BlockPos> result = new ArrayList<>(); if (needed <= 0) return result;
        TraderSafezoneGeometry geometry = site.geometry(); AABB yard = TraderSafezoneConditions.yard(geometry);
        // Keeps away from the yard edges: x from 10.0 to 30.0 gives columns 11 to 28, and a yard
        // too small for that yields nothing.
        int x0 = (int) yard.f_82288_ + 1, x1 = (int) yard.f_82291_ - 2, z0 = (int) yard.f_82290_ + 1, z1 = (int) yard.f_82293_ - 2; if (x1 < x0 || z1 < z0) return result;
        int groundY = geometry.gateMaster().m_123342_(); List<ServerPlayer> players = new ArrayList<>(); for (ServerPlayer player : level.m_6907_()) if (player.m_6084_() && !player.m_5833_()) players.add(player);
        // The seed repeats the same candidates within a round but varies them between rounds.
        UUID id = site.settlementUuid(); RandomSource random = RandomSource.m_216335_(id.getMostSignificantBits() ^ id.getLeastSignificantBits() ^ YARD_WAVE ^ ((long) round << 32));
        for (int tries = 0; tries < 192 && result.size() < needed; tries++) {
            // The first 128 tries demand more distance and open sky; later tries relax both.
            boolean outer = tries < 128; int x = x0 + random.m_188503_(x1 - x0 + 1), z = z0 + random.m_188503_(z1 - z0 + 1);
            // Rejects columns within 12 blocks of a player (6 in later tries), within 2 blocks of
            // the hatch or generator, or within 4 blocks of a chosen spot (1 in later tries).
            if (within(players, x, z, outer ? 12.0 : 6.0) || near(geometry.bunkerHatch(), x, z, 2) || near(geometry.generator(), x, z, 2) || result.stream().anyMatch(used -> near(used, x, z, outer ? 4 : 1))) continue;
            // Tries ground level, then one above, then one below; a position that is not ready
            // drops the whole column.
            for (int dy : new int[] { 0, 1, -1 }) { BlockPos feet = new BlockPos(x, groundY + dy, z); if (!positionReady(level, feet)) break;
                // Needs the spot inside the world border, air with no fluid at the feet and head,
                // a sturdy top face below, and open sky during the first 128 tries.
                if (!level.m_6857_().m_61937_(feet) || !level.m_8055_(feet).m_60795_() || !level.m_8055_(feet.m_7494_()).m_60795_() || !level.m_6425_(feet).m_76178_() || !level.m_6425_(feet.m_7494_()).m_76178_() || !level.m_8055_(feet.m_7495_()).m_60783_(level, feet.m_7495_(), Direction.UP) || (outer && !level.m_45527_(feet))) continue; result.add(feet); break; }
        }
        return result;
    }
    /**
     * For example, a player at x 10.5 and column 20 on the same z line gives a squared distance of
     * 100, which is inside radius 12 but not radius 6.
     */
    private static boolean within(List<ServerPlayer> players, int x, int z, double radius) { double limit = radius * radius; for (ServerPlayer player : players) { double dx = player.m_20185_() - (x + 0.5D), dz = player.m_20189_() - (z + 0.5D); if (dx * dx + dz * dz < limit) return true; } return false; }
    /**
     * A square test: a distance of 2 covers a 5 by 5 area, edges included.
     */
    private static boolean near(BlockPos pos, int x, int z, int distance) { return Math.abs(pos.m_123341_() - x) <= distance && Math.abs(pos.m_123343_() - z) <= distance; }
    private static final class Round { long next = Long.MIN_VALUE; int count; boolean done; }
}
