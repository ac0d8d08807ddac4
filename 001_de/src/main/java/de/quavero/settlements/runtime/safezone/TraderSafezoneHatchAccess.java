/*
 * Decides whether one specific hatch block inside a trader safezone may be toggled, and blocks it
 * otherwise. registerSurvivalGuard hands allowsToggle to an optional external guard API through
 * reflection. allowsToggle lets a toggle through when the current thread is inside an egressToggle
 * scope for the same level and position, or when lockedSite reports no locking settlement.
 * lockedSite reads the block, the saved hatch state and the settlement index to name the
 * settlement that holds the lock. Every entry point checks first that it is on the server thread.
 */
package de.quavero.settlements.runtime.safezone;

import com.mojang.logging.LogUtils;

import de.quavero.settlements.runtime.index.SettlementIndexSavedData;
import de.quavero.settlements.runtime.mission.TraderIdentity;

import java.util.Optional;
import java.util.UUID;
import java.util.function.BiPredicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.level.chunk.LevelChunk;

import org.slf4j.Logger;

/** Decides whether a classic bunker hatch inside a trader safezone may be toggled. */
public final class TraderSafezoneHatchAccess {
	private static final Logger LOGGER = LogUtils.getLogger();
	/**
	 * Compared against the registry key of the block at the queried position; any other block is
	 * never locked.
	 */
	static final String CLASSIC_HATCH = "b7_furniture:bunker_hatch_classic";
	/**
	 * Holds the level and position that egressToggle is toggling on this thread, or null outside
	 * any such call.
	 */
	private static final ThreadLocal<ToggleScope> EGRESS = new ThreadLocal<>();

	private TraderSafezoneHatchAccess() {}

	public static void registerSurvivalGuard() {
		try {
			// Resolved by name so the external API stays optional at runtime.
			Class<?> guardApi = Class.forName("de.calsator.deko.bunker.BunkerDoorAccess");
			BiPredicate<ServerLevel, BlockPos> predicate = TraderSafezoneHatchAccess::allowsToggle;
			guardApi.getMethod("registerToggleGuard", String.class, BiPredicate.class)
					.invoke(null, "b7_settlements:trader_hatch", predicate);
			LOGGER.info("Trader bunker hatch guard registered with Survival");
		} catch (ClassNotFoundException absentOptionalDependency) {
			LOGGER.info("Survival hatch guard API absent; player interaction lock only");
		} catch (LinkageError | ReflectiveOperationException currentIncompatibility) {
			// A present but incompatible Survival API is a hard failure.
			throw new IllegalStateException("Survival bunker hatch guard registration failed", currentIncompatibility);
		}
	}

	public static boolean allowsToggle(ServerLevel level, BlockPos pos) {
		requireThread(level);
		ToggleScope egress = EGRESS.get();
		// && binds tighter than ||, so this reads as (active scope matches this level by identity
		// and this position) || unlocked.
		return egress != null && egress.level == level && egress.position.equals(pos) || lockedSite(level, pos).isEmpty();
	}

	/**
	 * Returns the UUID of the settlement holding the lock, or empty when the hatch may toggle.
	 */
	static Optional<UUID> lockedSite(ServerLevel level, BlockPos pos) {
		requireThread(level);
		// Block x and z shifted right by 4 give chunk coordinates, e.g. x = 37 gives chunk 2; a
		// null chunk counts as unlocked.
		LevelChunk chunk = level.m_7726_().m_7131_(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
		if (chunk == null) return Optional.empty();
		if (!BuiltInRegistries.f_256975_.m_7981_(chunk.m_8055_(pos).m_60734_()).toString().equals(CLASSIC_HATCH)) return Optional.empty();
		Optional<TraderSafezoneSavedData.View> zone = TraderSafezoneService.hatchState(level, pos);
		if (zone.isEmpty()) {
			// With no hatch state saved, the hatch is locked by the first indexed settlement whose
			// bounds contain it and that lacks a required binding.
			return SettlementIndexSavedData.get(level.m_7654_()).findSettlements(level.m_46472_().m_135782_().toString(), pos, 0)
					.stream().filter(site -> site.worldBounds().contains(pos))
					.map(site -> site.settlementUuid()).filter(settlement -> TraderSafezoneService.missingRequiredBinding(level.m_7654_(), settlement)).findFirst();
		}
		TraderSafezoneSavedData.View record = zone.get();
		// The trader counts as present only if the entity under the settlement's derived UUID is a
		// live Villager that passes TraderIdentity.isExpected and stands exactly on the canonical
		// anchor block.
		boolean traderPresent = level.m_8791_(TraderIdentity.entityUuid(record.settlementUuid())) instanceof Villager villager
				&& villager.m_6084_() && !villager.m_213877_() && villager.isAddedToWorld()
				&& villager.m_21525_()
				&& TraderIdentity.isExpected(villager.m_20148_(), villager.m_19880_())
				&& villager.m_20183_().equals(record.canonicalTraderAnchor());
		return mayOpen(record.phase(), record.releasedTrader(),
				TraderSafezoneEgress.ownsHatch(level.m_7654_(), record.settlementUuid()), traderPresent)
				? Optional.empty() : Optional.of(record.settlementUuid());
	}

	static boolean mayOpen(TraderSafezonePhase phase, boolean releasedTrader, boolean ownsHatch, boolean traderPresent) {
		// All four must hold; any phase other than SECURED keeps the hatch locked.
		return phase == TraderSafezonePhase.SECURED && releasedTrader && !ownsHatch && traderPresent;
	}

	static boolean egressToggle(ServerLevel level, BlockPos pos, NativeToggle toggle)
			throws ReflectiveOperationException {
		requireThread(level);
		ToggleScope outer = EGRESS.get();
		// The previous scope is kept so that a nested call can put it back.
		EGRESS.set(new ToggleScope(level, pos.m_7949_()));
		try {
			return toggle.run();
		} finally {
			// Removing the entry instead of storing null leaves nothing behind on the thread.
			if (outer == null) {
				EGRESS.remove();
			} else {
				EGRESS.set(outer);
			}
		}
	}

	private static void requireThread(ServerLevel level) {
		if (!level.m_7654_().m_18695_()) throw new IllegalStateException("hatch access requires server thread");
	}

	@FunctionalInterface
	interface NativeToggle {
		boolean run() throws ReflectiveOperationException;
	}

	private record ToggleScope(ServerLevel level, BlockPos position) {}

}
