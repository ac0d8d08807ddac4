/*
 * Counts, for a fixed table of two namespaces, how many structure sets use a
 * CityReservationAwarePlacement, both in the loaded structure-set registry and in the generator's
 * structure state. It compares the registry counts with expected counts and logs the outcome
 * without changing any data. audit drives the flow: it detects which table namespaces occur in the
 * structure-set registry or in a second registry and turns them into effective expectations. It
 * then counts registry and state placements and hands everything to summarize, whose AuditResult
 * is logged per namespace and returned. The only shared state is the unmodifiable expectation
 * table.
 */
package de.quavero.settlements.runtime.worldgen.placement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.structure.StructureSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ForeignStructureSetCompatibilityAudit {
	private static final Logger LOGGER = LoggerFactory.getLogger(ForeignStructureSetCompatibilityAudit.class);
	/**
	 * Expected placement counts per namespace, in insertion order; that order fixes the order of
	 * every result map and log line, and only these namespaces are ever counted.
	 */
	private static final Map<String, Integer> EXPECTED_BY_NAMESPACE;

	static {
		final LinkedHashMap<String, Integer> expected = new LinkedHashMap<>();
		expected.put("horror_element_mod", 15);
		expected.put("survival_instinct", 12);
		EXPECTED_BY_NAMESPACE = Collections.unmodifiableMap(expected);
	}

	private ForeignStructureSetCompatibilityAudit() {
	}

	public static AuditResult audit(RegistryAccess registryAccess, ChunkGeneratorStructureState structureState) {
		final var registryAccessPresent = Objects.requireNonNull(registryAccess, "registryAccess");
		final var stateSource = Objects.requireNonNull(structureState, "structureState");
		// The lookup is optional: when the registry is absent, structureSets stays null and the
		// audit still reports, with zero counts, instead of failing.
		final var structureSets = registryAccessPresent.m_6632_(Registries.f_256998_).orElse(null);
		// Presence can still be detected through the second registry when structureSets is null,
		// so in the branch below a namespace found there keeps its full expectation against an
		// actual count of 0, e.g. expected 15, actual 0, and is logged as a mismatch.
		final var optionalNamespaces = detectPresentOptionalNamespaces(registryAccessPresent, structureSets);
		final var effectiveExpectations = effectiveExpectations(optionalNamespaces);
		if (structureSets == null) {
			final var result = summarize(effectiveExpectations, Map.of(), Map.of(), 0);
			LOGGER.warn(
				"DTC foreign structure compatibility audit could not read the structure-set registry; loaded registry data remains unchanged and server startup will continue"
			);
			logNamespaceResults(result);
			return result;
		}
		final var registryCounts = countRegistryPlacements(structureSets);
		// State counts come back as a per-namespace map plus a separate count of placements for
		// which no key could be found; that count is reported on its own and never attributed to a
		// namespace.
		final var stateCounts = countStatePlacements(structureSets, stateSource);
		final var result = summarize(effectiveExpectations, registryCounts, stateCounts.byNamespace(), stateCounts.unkeyed());
		logNamespaceResults(result);
		if (result.unkeyedStateCustomPlacements() > 0) {
			LOGGER.warn(
				"DTC foreign structure compatibility audit found {} active city-aware placement(s) without a registered structure-set key; registry data remains unchanged",
				result.unkeyedStateCustomPlacements()
			);
		}
		return result;
	}

	/**
	 * Walks every registry entry and counts those whose f_210004_() is a
	 * CityReservationAwarePlacement, grouped by the namespace of the entry key; namespaces outside
	 * the table are skipped, so the map holds exactly the table's keys.
	 */
	private static Map<String, Integer> countRegistryPlacements(Registry<StructureSet> structureSets) {
		final var counts = emptyCounts();
		for (final var entry : structureSets.m_6579_()) {
			final var id = entry.getKey().m_135782_();
			if (entry.getValue().f_210004_() instanceof CityReservationAwarePlacement
				&& counts.containsKey(id.m_135827_())) {
				// The containsKey guard means count is never null here, because emptyCounts seeded
				// every table namespace with 0.
				counts.compute(id.m_135827_(), (ignoredNamespace, count) -> count + 1);
			}
		}
		return counts;
	}

	/**
	 * Counts the city-aware placements the structure state actually holds. The id comes from the
	 * holder's own key or, failing that, from a reverse lookup of the set in the registry; only
	 * when both are empty is the placement counted as unkeyed. Sets that are not city-aware are
	 * skipped before any lookup.
	 */
	private static StateCounts countStatePlacements(
		Registry<StructureSet> structureSets,
		ChunkGeneratorStructureState structureState
	) {
		final var counts = emptyCounts();
		int unkeyed = 0;
		for (final var holder : structureState.m_255252_()) {
			final var structureSet = holder.m_203334_();
			if (!(structureSet.f_210004_() instanceof CityReservationAwarePlacement)) {
				continue;
			}
			final ResourceLocation id = holder.m_203543_()
				.map(ResourceKey::m_135782_)
				.orElseGet(() -> structureSets.m_7854_(structureSet)
					.map(ResourceKey::m_135782_)
					.orElse(null));
			if (id == null) {
				unkeyed++;
				continue;
			}
			if (counts.containsKey(id.m_135827_())) {
				counts.compute(id.m_135827_(), (ignoredNamespace, count) -> count + 1);
			}
		}
		return new StateCounts(counts, unkeyed);
	}

	/**
	 * Returns a fresh mutable map with each table namespace at 0, in table order; the counting
	 * loops rely on every key being present before compute.
	 */
	private static Map<String, Integer> emptyCounts() {
		final var counts = new LinkedHashMap<String, Integer>();
		EXPECTED_BY_NAMESPACE.keySet().forEach(namespace -> counts.put(namespace, 0));
		return counts;
	}

	/**
	 * Gathers the table namespaces that occur among the keys of the structure-set registry and of
	 * the registry named by f_256944_; either source alone is enough. Other namespaces are dropped
	 * and the returned set is immutable.
	 */
	private static Set<String> detectPresentOptionalNamespaces(
		RegistryAccess registryAccess,
		Registry<StructureSet> structureSets
	) {
		final var present = new HashSet<String>();
		if (structureSets != null) {
			structureSets.m_6566_().stream()
				.map(ResourceLocation::m_135827_)
				.filter(EXPECTED_BY_NAMESPACE::containsKey)
				.forEach(present::add);
		}
		registryAccess.m_6632_(Registries.f_256944_).ifPresent(namespaces ->
			namespaces.m_6566_().stream()
				.map(ResourceLocation::m_135827_)
				.filter(EXPECTED_BY_NAMESPACE::containsKey)
				.forEach(present::add)
		);
		return Set.copyOf(present);
	}

	/**
	 * A table namespace that was not detected expects 0 placements: with only the first detected,
	 * 15 and 12 become 15 and 0, so any placement found for an undetected namespace shows up as a
	 * mismatch.
	 */
	private static Map<String, Integer> effectiveExpectations(Set<String> optionalNamespaces) {
		final var expectations = new LinkedHashMap<String, Integer>();
		EXPECTED_BY_NAMESPACE.forEach((namespace, expected) ->
			expectations.put(namespace, optionalNamespaces.contains(namespace) ? expected : 0)
		);
		return expectations;
	}

	/**
	 * Uses the raw table as expectations, as if every namespace were detected.
	 */
	static AuditResult summarize(
		Map<String, Integer> registryCounts,
		Map<String, Integer> stateCounts,
		int unkeyedStateCustomPlacements
	) {
		return summarize(EXPECTED_BY_NAMESPACE, registryCounts, stateCounts, unkeyedStateCustomPlacements);
	}

	/**
	 * Visits only the table's namespaces: keys missing from a given map count as 0 and extra keys
	 * are ignored. Example with expectations 15 and 0, registry counts 15 and 0 and state counts
	 * 14 and 0: both namespaces match and the totals are 15, 15 and 14. Any negative count throws
	 * IllegalArgumentException.
	 */
	static AuditResult summarize(
		Map<String, Integer> expectedByNamespace,
		Map<String, Integer> registryCounts,
		Map<String, Integer> stateCounts,
		int unkeyedStateCustomPlacements
	) {
		final var expectations = Objects.requireNonNull(expectedByNamespace, "expectedCounts");
		final var registry = Objects.requireNonNull(registryCounts, "registryCounts");
		final var state = Objects.requireNonNull(stateCounts, "stateCounts");
		if (unkeyedStateCustomPlacements < 0) {
			throw new IllegalArgumentException("negative unkeyed placement count");
		}
		final var namespaces = new LinkedHashMap<String, NamespaceResult>();
		int expectedTotal = 0;
		int registryTotal = 0;
		int stateTotal = 0;
		for (final var namespace : EXPECTED_BY_NAMESPACE.keySet()) {
			final int expected = nonNegativeCount(expectations, namespace);
			final int registryCount = nonNegativeCount(registry, namespace);
			final int stateCount = nonNegativeCount(state, namespace);
			namespaces.put(namespace, new NamespaceResult(namespace, expected, registryCount, stateCount));
			expectedTotal += expected;
			registryTotal += registryCount;
			stateTotal += stateCount;
		}
		return new AuditResult(
			namespaces,
			expectedTotal,
			registryTotal,
			stateTotal,
			unkeyedStateCustomPlacements
		);
	}

	private static int nonNegativeCount(Map<String, Integer> counts, String namespace) {
		final int count = counts.getOrDefault(namespace, 0);
		if (count < 0) {
			throw new IllegalArgumentException("negative placement count for " + namespace);
		}
		return count;
	}

	/**
	 * Logs one line per namespace, at info when the registry count equals the expectation and at
	 * warn otherwise. optional_mod_present is derived from the expectation being above 0, so an
	 * undetected namespace always reads false; the active state count is reported but never
	 * changes the log level.
	 */
	private static void logNamespaceResults(AuditResult result) {
		for (final var namespace : result.namespaces().values()) {
			if (namespace.registryMatchesExpectation()) {
				LOGGER.info(
					"DTC foreign structure compatibility audit namespace={} optional_mod_present={} expected={} actual={} active_for_generator={}",
					namespace.namespace(),
					namespace.expectedCustomPlacements() > 0,
					namespace.expectedCustomPlacements(),
					namespace.registryCustomPlacements(),
					namespace.activeStateCustomPlacements()
				);
			} else {
				LOGGER.warn(
					"DTC foreign structure compatibility audit namespace={} optional_mod_present={} expected={} actual={} active_for_generator={}. A higher-priority user/world data pack may have replaced compatibility data; DTC preserves the loaded registry and does not overwrite it or abort startup",
					namespace.namespace(),
					namespace.expectedCustomPlacements() > 0,
					namespace.expectedCustomPlacements(),
					namespace.registryCustomPlacements(),
					namespace.activeStateCustomPlacements()
				);
			}
		}
	}

	/**
	 * Per-namespace outcome; only the registry count is compared with the expectation, while the
	 * active state count is informational.
	 */
	public record NamespaceResult(
		String namespace,
		int expectedCustomPlacements,
		int registryCustomPlacements,
		int activeStateCustomPlacements
	) {
		public NamespaceResult {
			Objects.requireNonNull(namespace, "namespace");
			if (expectedCustomPlacements < 0 || registryCustomPlacements < 0 || activeStateCustomPlacements < 0) {
				throw new IllegalArgumentException("negative placement count");
			}
		}

		public boolean registryMatchesExpectation() {
			return registryCustomPlacements == expectedCustomPlacements;
		}
	}

	public record AuditResult(
		Map<String, NamespaceResult> namespaces,
		int expectedCustomPlacements,
		int registryCustomPlacements,
		int activeStateCustomPlacements,
		int unkeyedStateCustomPlacements
	) {
		public AuditResult {
			Objects.requireNonNull(namespaces, "namespaces");
			// Copying into an unmodifiable LinkedHashMap keeps later changes to the caller's map
			// out of the result and keeps iteration in table order.
			namespaces = Collections.unmodifiableMap(new LinkedHashMap<>(namespaces));
			if (
				expectedCustomPlacements < 0
					|| registryCustomPlacements < 0
					|| activeStateCustomPlacements < 0
					|| unkeyedStateCustomPlacements < 0
			) {
				throw new IllegalArgumentException("negative audit total");
			}
		}

		/**
		 * True for an empty map, since allMatch holds vacuously; results built by summarize always
		 * hold every table namespace.
		 */
		public boolean registryMatchesAllExpectations() {
			return namespaces.values().stream().allMatch(NamespaceResult::registryMatchesExpectation);
		}

		/**
		 * Lists, in map order, the namespaces whose registry count differs from the expectation;
		 * the returned list is immutable.
		 */
		public List<String> mismatchedNamespaces() {
			final var result = new ArrayList<String>();
			namespaces.values().stream()
				.filter(namespace -> !namespace.registryMatchesExpectation())
				.map(NamespaceResult::namespace)
				.forEach(result::add);
			return List.copyOf(result);
		}
	}

	/**
	 * Pairs the per-namespace state counts with the unkeyed count so countStatePlacements can
	 * return both at once.
	 */
	private record StateCounts(Map<String, Integer> byNamespace, int unkeyed) {
	}
}
