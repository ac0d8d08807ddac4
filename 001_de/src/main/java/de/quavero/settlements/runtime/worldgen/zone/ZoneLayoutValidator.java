/*
 * Checks a zone layout's decoded fields against version and geometry rules and throws
 * IllegalArgumentException or NullPointerException at the first rule broken. validate unpacks a
 * snapshot into validateComponents, which first checks the fields every layout shares and then
 * branches on layout version. Version 3 must carry no legacy ring boundaries and must carry a
 * shared topology whose origin, anchors, hash, salt and amplitude equal the envelope's. Other
 * versions must carry no topology, and their ring boundaries must follow progression order with
 * strictly growing radii. Both branches finish in validateAnchors.
 */
package de.quavero.settlements.runtime.worldgen.zone;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/**
 * Defensive geometry validation for decoded zone-layout contracts.
 */
public final class ZoneLayoutValidator {

	private ZoneLayoutValidator() {
	}

	public static void validate(ZoneLayoutSnapshot snapshot) {
		Objects.requireNonNull(snapshot, "snapshot");
		validateComponents(snapshot.schemaVersion(), snapshot.layoutVersion(), snapshot.origin(),
				snapshot.ringBoundaries(), snapshot.noiseSalt(), snapshot.noiseAmplitudeBlocks(),
				snapshot.traderAnchors(), snapshot.progressionHash(), snapshot.sharedTopology());
	}

	static void validateComponents(
			int schemaVersion, int layoutVersion, ZoneLayoutSnapshot.Origin origin,
			List<ZoneLayoutSnapshot.RingBoundary> ringBoundaries, long noiseSalt, int noiseAmplitudeBlocks,
			List<ZoneLayoutSnapshot.TraderAnchor> traderAnchors, String progressionHash,
			Optional<ZoneTopologyV3> sharedTopology) {
		if (schemaVersion != 1) {
			throw new IllegalArgumentException("unsupported zone-layout schema version " + schemaVersion);
		}
		if (!ZoneLayoutSnapshotFactory.isSupportedLayoutVersion(layoutVersion)) {
			throw new IllegalArgumentException("unsupported zone-layout version " + layoutVersion);
		}
		Objects.requireNonNull(origin, "zone origin");
		Objects.requireNonNull(ringBoundaries, "ring boundaries");
		Objects.requireNonNull(traderAnchors, "trader anchors");
		// A null sharedTopology counts as empty instead of failing, unlike origin, boundaries and
		// anchors above.
		Optional<ZoneTopologyV3> presentSharedTopology = sharedTopology == null
				? Optional.empty()
				: sharedTopology;
		if (noiseSalt == 0L) {
			throw new IllegalArgumentException("zone noise salt must be non-zero");
		}
		if (noiseAmplitudeBlocks < 0) {
			throw new IllegalArgumentException("zone noise amplitude cannot be negative");
		}
		// This needs exactly 64 lowercase hex characters with no trimming, so an uppercase or
		// padded hash fails here even though ZoneTopologyV3 normalises its own copy.
		if (progressionHash == null || !progressionHash.matches("[0-9a-f]{64}")) {
			throw new IllegalArgumentException("progression hash must be a lowercase SHA-256 value");
		}

		List<MacroZone> progressionOrder = MacroZone.progressionOrder();
		// Layout version 3 uses the shared-ring topology instead of legacy ring boundaries.
		if (layoutVersion == 3) {
			if (!ringBoundaries.isEmpty()) {
				throw new IllegalArgumentException("shared-ring layouts cannot carry legacy ring boundaries");
			}
			ZoneTopologyV3 topology = presentSharedTopology.orElseThrow(
					() -> new IllegalArgumentException("layout v3 requires its shared topology"));
			// Anchors are compared by list equality, so the same anchors in a different order also
			// count as a mismatch.
			if (!topology.origin().equals(origin)
					|| !topology.progressionAnchors().equals(traderAnchors)
					|| !topology.progressionHash().equals(progressionHash)
					|| topology.boundarySalt() != noiseSalt
					|| topology.boundaryNoiseAmplitudeBlocks() != noiseAmplitudeBlocks) {
				throw new IllegalArgumentException("layout v3 envelope differs from its shared topology");
			}
			// The ring loop and the amplitude check are skipped, because any ZoneTopologyV3
			// instance has already passed its own quarter-band-width rule.
			validateAnchors(progressionOrder, traderAnchors);
			return;
		}
		if (presentSharedTopology.isPresent()) {
			throw new IllegalArgumentException("legacy layouts cannot carry v3 shared topology");
		}

		// The outermost zone has no inner boundary, so a progression order of five zones needs
		// four boundaries.
		int expectedBoundaries = progressionOrder.size() - 1;
		if (ringBoundaries.size() != expectedBoundaries) {
			throw new IllegalArgumentException(
					"zone layout must define exactly " + expectedBoundaries + " inner ring boundaries");
		}

		Set<MacroZone> seenZones = new HashSet<>();
		int previousOuterRadius = 0;
		int smallestMinimumWidth = Integer.MAX_VALUE;
		// Boundary i must bound progression zone i, and radii must rise strictly from 0; for
		// example, radii 500 and 1200 give nominal widths 500 and 700.
		for (int i = 0; i < ringBoundaries.size(); i++) {
			ZoneLayoutSnapshot.RingBoundary boundary = Objects.requireNonNull(ringBoundaries.get(i), "ring boundary " + i);
			MacroZone expectedZone = progressionOrder.get(i);
			if (boundary.zone() != expectedZone) {
				throw new IllegalArgumentException(
						"ring boundary " + i + " must bound " + expectedZone.serializedName());
			}
			if (!seenZones.add(boundary.zone())) {
				throw new IllegalArgumentException("duplicate ring zone " + boundary.zone().serializedName());
			}
			if (boundary.outerRadiusBlocks() <= previousOuterRadius) {
				throw new IllegalArgumentException("ring radii must increase strictly");
			}
			int nominalWidth = Math.subtractExact(boundary.outerRadiusBlocks(), previousOuterRadius);
			if (boundary.minimumWidthBlocks() > nominalWidth) {
				throw new IllegalArgumentException(
						"minimum width exceeds nominal width for " + boundary.zone().serializedName());
			}
			smallestMinimumWidth = Math.min(smallestMinimumWidth, boundary.minimumWidthBlocks());
			previousOuterRadius = boundary.outerRadiusBlocks();
		}
		// The amplitude must be strictly below the smallest minimum width, so with minimum widths
		// 400 and 600 an amplitude of 399 passes and 400 fails.
		if (noiseAmplitudeBlocks >= smallestMinimumWidth) {
			throw new IllegalArgumentException(
					"zone noise amplitude must be smaller than every minimum ring width");
		}
		validateAnchors(progressionOrder, traderAnchors);
	}

	/**
	 * Anchors may come in any order here, unlike the fixed order that ZoneTopologyV3 requires, but
	 * ids, zones and positions must each be distinct.
	 */
	private static void validateAnchors(List<MacroZone> progressionOrder, List<ZoneLayoutSnapshot.TraderAnchor> traderAnchors) {
			if (traderAnchors.size() != progressionOrder.size()) {
				throw new IllegalArgumentException("zone layout must define exactly one trader anchor per macro zone");
			}
			Set<String> seenAnchorIds = new HashSet<>();
			Set<MacroZone> seenAnchorZones = new HashSet<>();
			Set<Long> seenAnchorPositions = new HashSet<>();
			for (ZoneLayoutSnapshot.TraderAnchor anchor : traderAnchors) {
				Objects.requireNonNull(anchor, "trader anchor");
				if (!seenAnchorIds.add(anchor.anchorId())) {
					throw new IllegalArgumentException("duplicate trader anchor id " + anchor.anchorId());
				}
				if (!seenAnchorZones.add(anchor.zone())) {
					throw new IllegalArgumentException(
							"duplicate trader anchor zone " + anchor.zone().serializedName());
				}
				// Packs x into the high 32 bits and z, masked to unsigned, into the low 32 bits,
				// giving one key per (x,z) pair; without the mask a negative z would sign-extend
				// over x, so x=1, z=-1 packs to 0x00000001_FFFFFFFF.
				long position = (((long) anchor.x()) << 32) ^ (anchor.z() & 0xffff_ffffL);
				if (!seenAnchorPositions.add(position)) {
					throw new IllegalArgumentException(
							"duplicate trader anchor position " + anchor.x() + "," + anchor.z());
				}
			}
			// The anchor zones must be exactly the set of zones in the progression order.
			if (!seenAnchorZones.equals(Set.copyOf(progressionOrder))) {
				throw new IllegalArgumentException(
						"trader anchors must cover every macro zone exactly once");
			}
	}
}
