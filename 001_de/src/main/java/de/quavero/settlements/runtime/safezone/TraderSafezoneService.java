/*
 * Runs the trader safezone state machine for each server and answers area-protection queries for
 * it. Saved zone data is indexed into a RuntimeState that maps chunks to zones, once for each
 * zone's area and once for a 32-block margin around it, and the index is rebuilt whenever the
 * data's binding revision changes. Lookups go through a guard that throws off the server thread.
 * Each server tick, a zone near eligible players moves from UNSECURED to SECURING when someone
 * enters its yard. It becomes SECURED once sampled conditions stay ready, which releases the
 * trader and starts egress.
 */
package de.quavero.settlements.runtime.safezone;

import com.mojang.logging.LogUtils;

import de.ixvenia.dtccore.api.AreaProtectionApi;
import de.quavero.settlements.runtime.api.TraderSafezoneGeometry;
import de.quavero.settlements.runtime.index.SettlementIndexSavedData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.AABB;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

public final class TraderSafezoneService {
	private static final Logger LOGGER = LogUtils.getLogger();
	/**
	 * Weak keys let a discarded server's state be collected even if clear is never called.
	 */
	private static final Map<MinecraftServer, RuntimeState> SERVERS =
		Collections.synchronizedMap(new WeakHashMap<>());
	private static final AreaProtectionApi.Provider PROTECTION = TraderSafezoneService::query;

	private TraderSafezoneService() {}

	public static void registerProtectionProvider() {
		AreaProtectionApi.registerProvider(ResourceLocation.fromNamespaceAndPath(
			"b7_settlements", "trader_safezones"), PROTECTION);
	}

	/**
	 * Rebuilds only when nothing is cached, the saved-data object is a different instance, or its
	 * binding revision moved. Otherwise the existing stable windows and timers survive.
	 */
	public static void onGeometryBound(MinecraftServer server) {
		requireThread(server);
		TraderSafezoneSavedData saved = TraderSafezoneSavedData.find(server);
		RuntimeState current = SERVERS.get(server);
		if (current == null || current.data != saved
			|| saved != null && current.revision != saved.bindingRevision()) {
			SERVERS.put(server, new RuntimeState(saved));
		}
	}

	/**
	 * Drops the runtime index and also the egress and hatch-interaction state held for the same
	 * server.
	 */
	public static void clear(MinecraftServer server) {
		SERVERS.remove(server);
		TraderSafezoneEgress.clear(server);
		TraderHatchInteractionService.clear(server);
	}

	/**
	 * An active egress blocks trading outright. After that, a bound site trades only when SECURED
	 * with its trader released, and an unbound site trades only if the index does not require a
	 * safezone.
	 */
	public static boolean allowsTrading(MinecraftServer server, UUID settlement) {
		return !TraderSafezoneEgress.isActive(server, settlement)
			&& allowsTrading(SettlementIndexSavedData.get(server).requiresTraderSafezone(settlement),
				state(server, settlement));
	}

	public static boolean missingRequiredBinding(MinecraftServer server, UUID settlement) {
		return missingRequiredBinding(SettlementIndexSavedData.get(server).requiresTraderSafezone(settlement),
			state(server, settlement));
	}

	/**
	 * With no state, the answer is the inverse of required: required=true gives false,
	 * required=false gives true.
	 */
	static boolean allowsTrading(boolean required, Optional<TraderSafezoneSavedData.View> state) {
		return state.map(value -> value.phase() == TraderSafezonePhase.SECURED
			&& value.releasedTrader()).orElse(!required);
	}

	static boolean missingRequiredBinding(boolean required, Optional<TraderSafezoneSavedData.View> state) {
		return required && state.isEmpty();
	}

	/**
	 * A released trader belongs at the canonical anchor and an unreleased one at the bunker hide
	 * anchor. The result is empty when the settlement has no safezone state.
	 */
	public static Optional<BlockPos> desiredTraderPosition(MinecraftServer server, UUID settlement) {
		return state(server, settlement).map(value -> value.releasedTrader()
			? value.canonicalTraderAnchor() : value.geometry().bunkerHideAnchor());
	}

	/**
	 * Reads the area index, not the margin index, so only zones whose area reaches into this chunk
	 * are returned.
	 */
	public static List<UUID> traderSitesInChunk(ServerLevel level, ChunkPos chunk) {
		RuntimeState runtime = runtime(level.m_7654_());
		ChunkKey key = new ChunkKey(level.m_46472_().m_135782_().toString(), chunk.f_45578_, chunk.f_45579_);
		return runtime.protectedChunks.getOrDefault(key, List.of()).stream().map(zone -> zone.site)
			.distinct().toList();
	}

	private static Optional<TraderSafezoneSavedData.View> state(MinecraftServer server, UUID settlement) {
		RuntimeState runtime = runtime(server);
		return runtime.data == null ? Optional.empty() : runtime.data.state(settlement);
	}

	/**
	 * Finds the zone covering the hatch's chunk whose bunker hatch is exactly this position.
	 * Shifting each coordinate right by 4 gives the chunk coordinate, and for negative values it
	 * rounds down, so x=-1 maps to chunk -1.
	 */
	static Optional<TraderSafezoneSavedData.View> hatchState(ServerLevel level, BlockPos hatch) {
		RuntimeState runtime = runtime(level.m_7654_());
		if (runtime.data == null) return Optional.empty();
		ChunkKey key = new ChunkKey(level.m_46472_().m_135782_().toString(), hatch.m_123341_() >> 4,
			hatch.m_123343_() >> 4);
		for (Zone zone : runtime.protectedChunks.getOrDefault(key, List.of())) {
			if (zone.geometry.bunkerHatch().equals(hatch)) return runtime.data.state(zone.site);
		}
		return Optional.empty();
	}

	/**
	 * Returns PASS when no saved data is bound. It returns DENY as soon as any zone indexed for
	 * the position's chunk denies it.
	 */
	private static AreaProtectionApi.Decision query(ServerLevel level, BlockPos pos,
			AreaProtectionApi.Operation operation, @Nullable Entity actor) {
		RuntimeState runtime = runtime(level.m_7654_());
		if (runtime.data == null) return AreaProtectionApi.Decision.PASS;
		ChunkKey key = new ChunkKey(level.m_46472_().m_135782_().toString(), pos.m_123341_() >> 4,
			pos.m_123343_() >> 4);
		for (Zone zone : runtime.protectedChunks.getOrDefault(key, List.of())) {
			// Zones are built from this same data's states, so a state is expected here; a missing
			// one throws.
			TraderSafezoneSavedData.View state = runtime.data.state(zone.site).orElseThrow();
			if (deniedAt(zone.assets, zone.geometry.area(), state.phase(), pos)) {
				return AreaProtectionApi.Decision.DENY;
			}
		}
		return AreaProtectionApi.Decision.PASS;
	}

	/**
	 * Asset cells such as a lamp or the generator are denied in every phase. Any other cell of the
	 * area is denied only while SECURED.
	 */
	static boolean deniedAt(Set<BlockPos> assets, AABB area, TraderSafezonePhase phase, BlockPos pos) {
		return assets.contains(pos) || phase == TraderSafezonePhase.SECURED
			&& TraderSafezoneGeometry.containsCell(area, pos);
	}

	public static List<UUID> tick(MinecraftServer server) {
		// Runs on every call, before the once-per-tick guard below.
		B7Haendler.serverTick(server);
		RuntimeState runtime = runtime(server);
		// Comparing with the server tick counter makes a second call in the same tick return an
		// empty list without advancing anything.
		if (runtime.data == null || runtime.lastServerTick == server.m_129921_()) return List.of();
		runtime.lastServerTick = server.m_129921_();
		Set<UUID> changed = new LinkedHashSet<>();
		changed.addAll(TraderSafezoneEgress.tick(server));
		Set<UUID> liveSites = new HashSet<>();
		for (ServerLevel level : server.m_129785_()) {
			Set<Zone> zones = new LinkedHashSet<>();
			String dimension = level.m_46472_().m_135782_().toString();
			for (ServerPlayer player : level.m_6907_()) {
				if (!eligiblePlayer(player)) continue;
				BlockPos feet = player.m_20183_();
				// Only the chunk under each player's feet is looked up in the margin index, which
				// narrows the candidate zones cheaply.
				zones.addAll(runtime.nearbyChunks.getOrDefault(
					new ChunkKey(dimension, feet.m_123341_() >> 4, feet.m_123343_() >> 4), List.of()));
			}
			for (Zone zone : zones) {
				// The exact test against the inflated box follows, since a chunk-level match only
				// approximates it.
				List<ServerPlayer> nearby = level.m_6907_().stream()
					.filter(TraderSafezoneService::eligiblePlayer)
					.filter(player -> zone.nearby.m_82390_(player.m_20182_())).toList();
				if (nearby.isEmpty()) continue;
				liveSites.add(zone.site);
				try {
					tickSite(level, runtime, zone, nearby, changed);
				} catch (RuntimeException | LinkageError ex) {
					// Dropping the window makes a failed site start its stable-time count over on
					// the next successful tick.
					runtime.windows.remove(zone.site);
					long gameTime = level.m_46467_();
					long last = runtime.lastFailureLog.getOrDefault(zone.site, Long.MIN_VALUE);
					// Log a failing site at most once per 1200 game ticks
					if (last == Long.MIN_VALUE || gameTime < last || gameTime - last >= 1_200L) {
						runtime.lastFailureLog.put(zone.site, gameTime);
						LOGGER.error("Safezone {} runtime stopped this tick; no success assumed",
							zone.site, ex);
					}
				}
			}
		}
		// Sites with no nearby players lose their stable window and wave timer, so securing
		// progress restarts when players come back.
		runtime.windows.keySet().retainAll(liveSites);
		runtime.nextWaveAttempt.keySet().retainAll(liveSites);
		return List.copyOf(changed);
	}

	private static void tickSite(ServerLevel level, RuntimeState runtime, Zone zone,
			List<ServerPlayer> nearby, Set<UUID> changed) {
		B7Haendler.tick(level, zone.site, zone.geometry, nearby);
		TraderSafezoneSavedData saved = runtime.data;
		TraderSafezoneSavedData.View state = saved.state(zone.site).orElseThrow();
		// An unsecured site waits until a nearby player stands inside the yard area.
		if (state.phase() == TraderSafezonePhase.UNSECURED) {
			boolean active = nearby.stream().anyMatch(player -> B7Haendler.imHof(
				zone.geometry.area(), player.m_20182_()));
			if (!active) return;
			if (saved.beginSecuring(zone.site)) changed.add(zone.site);
			// Re-read after the transition so the SECURING branch can run in the same tick.
			state = saved.state(zone.site).orElseThrow();
		}
		long now = level.m_46467_();
		if (state.phase() == TraderSafezonePhase.SECURING) {
			TraderSafezoneConditions.Sample sample =
				TraderSafezoneConditions.sample(level, zone.geometry);
			TraderSafezoneConditions.StableWindow window = runtime.windows.computeIfAbsent(zone.site,
				ignored -> new TraderSafezoneConditions.StableWindow());
			// The window decides when readiness has held long enough, based on the game time and
			// the current sample.
			if (window.update(now, sample.ready())) {
				// Release, celebration and egress happen only when markSecured reports a change,
				// but the window is cleared in either case.
				if (saved.markSecured(zone.site)) {
					changed.add(zone.site);
					saved.releaseTrader(zone.site);
					TraderSafezoneCelebration.send(level, zone.nearby);
					TraderSafezoneEgress.start(level, saved.state(zone.site).orElseThrow());
				}
				runtime.windows.remove(zone.site);
				state = saved.state(zone.site).orElseThrow();
			} else {
				if (!sample.ready() && sample.loaded()
					&& now >= runtime.nextWaveAttempt.getOrDefault(zone.site, 0L)) {
					runtime.nextWaveAttempt.put(zone.site, Math.addExact(now, 100L));
					TraderSafezoneWaves.spawnIfDue(level, saved, state, nearby.size());
				}
				// The status line is refreshed only on game times divisible by 20, and only for
				// players inside the yard.
				if (now % 20L == 0L) {
					Component message = Component.m_264568_(
						"message.b7_settlements.safezone_securing",
						"Gate shut \u00b7 12 UV on \u00b7 Clear the yard.");
					for (ServerPlayer player : nearby) {
						if (B7Haendler.imHof(zone.geometry.area(), player.m_20182_())) {
							B7Haendler.statuszeile(player, message, true);
						}
					}
				}
			}
		}
		// Releases the trader for a site that is already SECURED but unreleased, including one
		// whose markSecured call above reported no change.
		if (state.phase() == TraderSafezonePhase.SECURED && !state.releasedTrader()
			&& saved.releaseTrader(zone.site)) changed.add(zone.site);
	}

	private static boolean eligiblePlayer(ServerPlayer player) {
		return player.m_6084_() && !player.m_5833_();
	}

	/**
	 * The offset is turned into forward and side steps from the facing, then checked against a box
	 * 13 forward, 9 sideways and 3 high. With the anchor at (0,64,0) and pos (9,64,5), SOUTH gives
	 * forward 9 and side 5, which is inside. NORTH gives forward -9, which is outside. Vertical
	 * facings always return false.
	 */
	static boolean insidePlinth(BlockPos anchor, Direction facing, BlockPos protectedPos) {
		int dx = protectedPos.m_123341_() - anchor.m_123341_();
		int dz = protectedPos.m_123343_() - anchor.m_123343_();
		// Rotate the offset into the plinth's local frame
		int forward;
		int side;
		switch (facing) {
			case SOUTH -> { forward = dx; side = dz; }
			case WEST -> { forward = dz; side = -dx; }
			case NORTH -> { forward = -dx; side = -dz; }
			case EAST -> { forward = -dz; side = dx; }
			default -> { return false; }
		}
		int dy = protectedPos.m_123342_() - anchor.m_123342_();
		return forward >= -3 && forward <= 9 && side >= -3 && side <= 5 && dy >= -1 && dy <= 1;
	}

	private static void requireThread(MinecraftServer server) {
		if (!server.m_18695_()) throw new IllegalStateException("safezone runtime requires server thread");
	}

	/**
	 * Builds the state lazily on first use. When the bound data's revision changes, it reindexes
	 * the same data object, which also resets windows, wave timers, failure logs and the tick
	 * guard.
	 */
	private static RuntimeState runtime(MinecraftServer server) {
		requireThread(server);
		RuntimeState runtime = SERVERS.get(server);
		if (runtime == null) {
			runtime = new RuntimeState(TraderSafezoneSavedData.find(server));
			SERVERS.put(server, runtime);
		} else if (runtime.data != null && runtime.revision != runtime.data.bindingRevision()) {
			runtime = new RuntimeState(runtime.data);
			SERVERS.put(server, runtime);
		}
		return runtime;
	}

	/**
	 * Combines the dimension id with chunk coordinates, so zones in different dimensions never
	 * share a bucket.
	 */
	private record ChunkKey(String dimension, int x, int z) {}

	private static final class Zone {
		final UUID site;
		final TraderSafezoneGeometry geometry;
		final Set<BlockPos> assets;
		final AABB nearby;

		Zone(TraderSafezoneSavedData.View state) {
			site = state.settlementUuid();
			geometry = state.geometry();
			// The margin extends 32 blocks beyond the area on every side. It decides both which
			// players count as nearby and who receives the celebration.
			nearby = geometry.area().m_82400_(32.0);
			Set<BlockPos> values = new HashSet<>(geometry.gateCells());
			values.addAll(geometry.lamps());
			values.add(geometry.generator());
			values.add(geometry.bunkerHatch());
			// The asset set holds the gate cells, the lamps, the generator and the bunker hatch.
			assets = Set.copyOf(values);
		}
	}

	private static final class RuntimeState {
		@Nullable final TraderSafezoneSavedData data;
		final long revision;
		final Map<ChunkKey, List<Zone>> protectedChunks = new HashMap<>();
		final Map<ChunkKey, List<Zone>> nearbyChunks = new HashMap<>();
		final Map<UUID, TraderSafezoneConditions.StableWindow> windows = new HashMap<>();
		final Map<UUID, Long> nextWaveAttempt = new HashMap<>();
		final Map<UUID, Long> lastFailureLog = new HashMap<>();
		/**
		 * Starting at the minimum value means the first real tick count never matches the guard.
		 */
		int lastServerTick = Integer.MIN_VALUE;

		RuntimeState(@Nullable TraderSafezoneSavedData data) {
			this.data = data;
			this.revision = data == null ? 0L : data.bindingRevision();
			if (data == null) return;
			for (TraderSafezoneSavedData.View state : data.states()) {
				Zone zone = new Zone(state);
				index(protectedChunks, state.dimension(), zone.geometry.area(), zone);
				index(nearbyChunks, state.dimension(), zone.nearby, zone);
			}
		}

		private static void index(Map<ChunkKey, List<Zone>> index, String dimension, AABB area,
				Zone zone) {
			// The maximum coordinate is treated as exclusive. For example, minX 0 and maxX 32
			// index chunks 0 and 1, and minX -16 and maxX 16 index chunks -1 and 0.
			for (int x = (int) area.f_82288_ >> 4; x <= ((int) area.f_82291_ - 1) >> 4; x++) {
				for (int z = (int) area.f_82290_ >> 4; z <= ((int) area.f_82293_ - 1) >> 4; z++) {
					index.computeIfAbsent(new ChunkKey(dimension, x, z), ignored -> new ArrayList<>()).add(zone);
				}
			}
		}
	}
}
