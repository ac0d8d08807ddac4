/*
 * Holds an immutable shared-ring zone topology: radial core bands split into angular zone arcs, an
 * outer cell field starting at the last band radius, boundary noise and warp limits, and one
 * progression anchor per macro zone. The compact constructor normalises its inputs and then runs
 * validate, so every instance, decoded or built in code, satisfies all the rules. CODEC decodes
 * into the unchecked Decoded record and then builds the topology, turning constructor exceptions
 * into DataResult errors, as guardedCodec does for the nested records. canonicalBytes encodes
 * through CODEC to JSON bytes, and canonicalHash digests those bytes with SHA-256. recentered and
 * withProgressionAnchors rebuild through the constructor, so the rules are checked again.
 */
package de.quavero.settlements.runtime.worldgen.zone;

import com.google.gson.JsonElement;
import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.calsator.world.port211.Port211;
import de.quavero.settlements.common.codec.DtcJson;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

/**
 * Canonical one-domain shared-ring zone topology.
 */
public record ZoneTopologyV3(
		int schemaVersion,
		int topologyVersion,
		ZoneLayoutSnapshot.Origin origin,
		List<RadialBand> coreBands,
		int boundaryNoiseAmplitudeBlocks,
		int angularWarpUnits,
		long boundarySalt,
		OuterField outerField,
		List<ZoneLayoutSnapshot.TraderAnchor> progressionAnchors,
		String progressionHash
) {
	public static final int CURRENT_SCHEMA_VERSION = 1;
	public static final int TOPOLOGY_VERSION = 3;
	/**
	 * Angles are measured in 1/65,536 of a full turn, and the arc spans of each band must add up
	 * to exactly this value.
	 */
	public static final int TURN_UNITS = 65_536;
	public static final int MAXIMUM_ZONES_PER_BAND = 3;

	/**
	 * Decoding calls the validating constructor through toTopology and returns its message as an
	 * error, while encoding always succeeds because an existing instance has already passed
	 * validation.
	 */
	public static final Codec<ZoneTopologyV3> CODEC = Decoded.CODEC.flatXmap(
			decoded -> {
				try {
					return DataResult.success(decoded.toTopology());
				} catch (IllegalArgumentException | NullPointerException exception) {
					return DataResult.error(exception::getMessage);
				}
			},
			topology -> DataResult.success(Decoded.from(topology)));

	public ZoneTopologyV3 {
		origin = Objects.requireNonNull(origin, "v3 zone origin");
		// Null lists become empty and then fail the size checks in validate with an
		// IllegalArgumentException, for example fewer than two bands.
		coreBands = coreBands == null ? List.of() : List.copyOf(coreBands);
		outerField = Objects.requireNonNull(outerField, "v3 outer field");
		progressionAnchors = progressionAnchors == null ? List.of() : List.copyOf(progressionAnchors);
		// Trimming and lowercasing lets padded or uppercase hex pass the regex, while a null hash
		// becomes an empty string that fails it.
		progressionHash = progressionHash == null ? "" : progressionHash.trim().toLowerCase(Locale.ROOT);
		validate(
				schemaVersion,
				topologyVersion,
				origin,
				coreBands,
				boundaryNoiseAmplitudeBlocks,
				angularWarpUnits,
				boundarySalt,
				outerField,
				progressionAnchors,
				progressionHash);
	}

	public byte[] canonicalBytes() {
		// The JSON uses the snake_case field names of Decoded.CODEC, so the bytes, and therefore
		// canonicalHash, change if those names or the field order change.
		JsonElement json = Port211.getOrThrow(CODEC.encodeStart(JsonOps.INSTANCE, this));
		return DtcJson.toJsonBytes(json);
	}

	public String canonicalHash() {
		try {
			// A new digest is made on each call, and the catch is not expected to run because
			// every Java platform must support SHA-256.
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			// HexFormat.of() writes lowercase, so the result has the same 64-character form as
			// progressionHash.
			return HexFormat.of().formatHex(digest.digest(canonicalBytes()));
		} catch (NoSuchAlgorithmException exception) {
			throw new IllegalStateException("SHA-256 is unavailable", exception);
		}
	}

	/**
	 * Returns this topology moved to a new origin; progression anchors are shifted
	 * by the same offset.
	 */
	public ZoneTopologyV3 recentered(ZoneLayoutSnapshot.Origin newOrigin) {
		Objects.requireNonNull(newOrigin, "new v3 zone origin");
		// Returns the same instance when the origin is unchanged.
		if (origin.equals(newOrigin)) {
			return this;
		}
		// The exact arithmetic throws ArithmeticException instead of wrapping; for example, moving
		// the origin from (100,-50) to (300,0) gives a delta of (200,50), so an anchor at
		// (120,-40) moves to (320,10).
		int deltaX = Math.subtractExact(newOrigin.x(), origin.x());
		int deltaZ = Math.subtractExact(newOrigin.z(), origin.z());
		List<ZoneLayoutSnapshot.TraderAnchor> shiftedAnchors = progressionAnchors.stream()
				.map(anchor -> new ZoneLayoutSnapshot.TraderAnchor(
						anchor.anchorId(),
						anchor.zone(),
						anchor.routeOrdinal(),
						Math.addExact(anchor.x(), deltaX),
						Math.addExact(anchor.z(), deltaZ)))
				.toList();
		// Bands, outer field and progressionHash are carried over unchanged, and the constructor
		// validates the shifted anchors again.
		return new ZoneTopologyV3(
				schemaVersion,
				topologyVersion,
				newOrigin,
				coreBands,
				boundaryNoiseAmplitudeBlocks,
				angularWarpUnits,
				boundarySalt,
				outerField,
				shiftedAnchors,
				progressionHash);
	}

	/** Replaces anchor geometry while preserving the canonical topology envelope. */
	public ZoneTopologyV3 withProgressionAnchors(List<ZoneLayoutSnapshot.TraderAnchor> anchors) {
		// The new anchors must still meet the count, order, ordinal and uniqueness rules of
		// validate, or the constructor throws.
		return new ZoneTopologyV3(
				schemaVersion,
				topologyVersion,
				origin,
				coreBands,
				boundaryNoiseAmplitudeBlocks,
				angularWarpUnits,
				boundarySalt,
				outerField,
				anchors,
				progressionHash);
	}

	/** Turns constructor exceptions thrown while decoding into DataResult errors. */
	private static <A> Codec<A> guardedCodec(Codec<A> codec) {
		// Only decode is wrapped, because RecordCodecBuilder calls the record constructors, which
		// throw on invalid input, while encode just delegates.
		return new Codec<A>() {
			@Override
			public <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) {
				try {
					return codec.decode(ops, input);
				} catch (IllegalArgumentException | NullPointerException exception) {
					return DataResult.error(exception::getMessage);
				}
			}

			@Override
			public <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix) {
				return codec.encode(input, ops, prefix);
			}
		};
	}

	private static void validate(
			int schemaVersion,
			int topologyVersion,
			ZoneLayoutSnapshot.Origin origin,
			List<RadialBand> coreBands,
			int boundaryNoiseAmplitudeBlocks,
			int angularWarpUnits,
			long boundarySalt,
			OuterField outerField,
			List<ZoneLayoutSnapshot.TraderAnchor> progressionAnchors,
			String progressionHash) {
		if (schemaVersion != CURRENT_SCHEMA_VERSION) {
			throw new IllegalArgumentException("unsupported v3 topology schema " + schemaVersion);
		}
		if (topologyVersion != TOPOLOGY_VERSION) {
			throw new IllegalArgumentException("unsupported shared-ring topology " + topologyVersion);
		}
		Objects.requireNonNull(origin, "v3 zone origin");
		// Two bands at least; the upper bound is the number of macro zones.
		if (coreBands.size() < 2 || coreBands.size() > MacroZone.values().length) {
			throw new IllegalArgumentException("v3 core requires two to five radial bands");
		}
		int previousRadius = 0;
		int minimumBandWidth = Integer.MAX_VALUE;
		EnumSet<MacroZone> covered = EnumSet.noneOf(MacroZone.class);
		// Example: radii 800, 2000 and 3500 give band widths 800, 1200 and 1500, so
		// minimumBandWidth is 800 and the outer field must start at 3500.
		for (int i = 0; i < coreBands.size(); i++) {
			RadialBand band = Objects.requireNonNull(coreBands.get(i), "v3 band " + i);
			if (band.outerRadiusBlocks() <= previousRadius) {
				throw new IllegalArgumentException("v3 band radii must increase strictly");
			}
			// This cannot overflow, because band radii are limited to 1..29,999,984 by RadialBand.
			minimumBandWidth = Math.min(minimumBandWidth, band.outerRadiusBlocks() - previousRadius);
			previousRadius = band.outerRadiusBlocks();
			covered.addAll(band.arcs().stream().map(ZoneArc::zone).toList());
		}
		RadialBand starterBand = coreBands.get(0);
		// A single arc must span the whole turn under RadialBand's sum rule, so the first band is
		// entirely START_FOREST.
		if (starterBand.arcs().size() != 1
				|| starterBand.arcs().get(0).zone() != MacroZone.START_FOREST) {
			throw new IllegalArgumentException("v3 core must begin with a pure start-forest band");
		}
		if (!covered.equals(EnumSet.allOf(MacroZone.class))) {
			throw new IllegalArgumentException("v3 core must contain every macro zone");
		}
		if (outerField.startRadiusBlocks() != previousRadius) {
			throw new IllegalArgumentException("v3 outer field must begin at the final core radius");
		}
		if (boundaryNoiseAmplitudeBlocks < 0
				|| boundaryNoiseAmplitudeBlocks * 4L >= minimumBandWidth) {
			throw new IllegalArgumentException("v3 boundary noise must stay below one quarter of every band width");
		}
		// 2,048 units is 1/32 of a turn.
		if (angularWarpUnits < 0 || angularWarpUnits > 2_048) {
			throw new IllegalArgumentException("v3 angular warp exceeds the bounded contract");
		}
		if (boundarySalt == 0L) {
			throw new IllegalArgumentException("v3 boundary salt must be non-zero");
		}
		if (progressionAnchors.size() != MacroZone.values().length) {
			throw new IllegalArgumentException("v3 requires exactly five progression anchors");
		}
		Set<String> anchorIds = new HashSet<>();
		Set<Long> anchorPositions = new HashSet<>();
		for (int i = 0; i < progressionAnchors.size(); i++) {
			ZoneLayoutSnapshot.TraderAnchor anchor = Objects.requireNonNull(progressionAnchors.get(i), "v3 progression anchor " + i);
			// Anchor i must have progression zone i and routeOrdinal i, which also makes the zones
			// distinct and in fixed order.
			if (anchor.zone() != MacroZone.progressionOrder().get(i) || anchor.routeOrdinal() != i) {
				throw new IllegalArgumentException(
						"v3 progression anchors must remain in the fixed five-zone order");
			}
			if (!anchorIds.add(anchor.anchorId())) {
				throw new IllegalArgumentException("duplicate v3 progression anchor id");
			}
			// Uses the same x/z packing as ZoneLayoutValidator, with z masked so that negative
			// values cannot collide.
			long position = (((long) anchor.x()) << 32) ^ (anchor.z() & 0xffff_ffffL);
			if (!anchorPositions.add(position)) {
				throw new IllegalArgumentException("duplicate v3 progression anchor position");
			}
		}
		if (progressionHash == null || !progressionHash.matches("[0-9a-f]{64}")) {
			throw new IllegalArgumentException("progression hash must be a lowercase SHA-256 value");
		}
	}

	/** One radial band whose distinct zone arcs together cover exactly one turn. */
	public record RadialBand(int outerRadiusBlocks, int rotationUnits, List<ZoneArc> arcs) {
		/**
		 * The codec range checks reject bad fields before the constructor runs, and guardedCodec
		 * catches what they cannot express, such as a bad span total, including exceptions thrown
		 * while decoding the nested arcs.
		 */
		public static final Codec<RadialBand> CODEC = guardedCodec(RecordCodecBuilder.<RadialBand>create(instance -> instance.group(
				Codec.intRange(1, 29_999_984)
						.fieldOf("outer_radius_blocks").forGetter(RadialBand::outerRadiusBlocks),
				Codec.intRange(0, TURN_UNITS - 1)
						.fieldOf("rotation_units").forGetter(RadialBand::rotationUnits),
				ZoneArc.CODEC.listOf().fieldOf("arcs").forGetter(RadialBand::arcs)
		).apply(instance, RadialBand::new)));

		public RadialBand {
			if (outerRadiusBlocks < 1 || outerRadiusBlocks > 29_999_984) {
				throw new IllegalArgumentException("v3 band radius is outside the world border");
			}
			if (rotationUnits < 0 || rotationUnits >= TURN_UNITS) {
				throw new IllegalArgumentException("v3 band rotation is outside one turn");
			}
			arcs = arcs == null ? List.of() : List.copyOf(arcs);
			// One to three arcs with distinct zones whose spans add up to TURN_UNITS exactly, for
			// example 32,768 + 16,384 + 16,384 = 65,536.
			if (arcs.isEmpty() || arcs.size() > MAXIMUM_ZONES_PER_BAND) {
				throw new IllegalArgumentException("v3 bands require one to three zone arcs");
			}
			EnumSet<MacroZone> zones = EnumSet.noneOf(MacroZone.class);
			int spanTotal = 0;
			for (ZoneArc arc : arcs) {
				Objects.requireNonNull(arc, "v3 zone arc");
				if (!zones.add(arc.zone())) {
					throw new IllegalArgumentException("a v3 band cannot repeat the same zone");
				}
				spanTotal = Math.addExact(spanTotal, arc.spanUnits());
			}
			if (spanTotal != TURN_UNITS) {
				throw new IllegalArgumentException("v3 zone arcs must cover exactly one turn");
			}
		}
	}

	/** A zone's angular span within a band, in turn units. */
	public record ZoneArc(MacroZone zone, int spanUnits) {
		/**
		 * This codec is not guarded itself, but it is only used inside RadialBand.CODEC, whose
		 * guarded decode catches its constructor exceptions.
		 */
		public static final Codec<ZoneArc> CODEC = RecordCodecBuilder.create(instance -> instance.group(
				MacroZone.CODEC.fieldOf("zone").forGetter(ZoneArc::zone),
				Codec.intRange(1, TURN_UNITS).fieldOf("span_units").forGetter(ZoneArc::spanUnits)
		).apply(instance, ZoneArc::new));

		public ZoneArc {
			Objects.requireNonNull(zone, "v3 arc zone");
			if (spanUnits < 1 || spanUnits > TURN_UNITS) {
				throw new IllegalArgumentException("v3 arc span is outside one turn");
			}
		}
	}

	/** Large deterministic cells beginning at the final core radius. */
	public record OuterField(int startRadiusBlocks, int cellSizeBlocks, long salt) {
		/**
		 * validate also requires startRadiusBlocks to equal the last core band radius.
		 */
		public static final Codec<OuterField> CODEC = guardedCodec(RecordCodecBuilder.<OuterField>create(instance -> instance.group(
				Codec.intRange(1, 29_999_984)
						.fieldOf("start_radius_blocks").forGetter(OuterField::startRadiusBlocks),
				Codec.intRange(4_096, 16_384).fieldOf("cell_size_blocks").forGetter(OuterField::cellSizeBlocks),
				Codec.LONG.fieldOf("salt").forGetter(OuterField::salt)
		).apply(instance, OuterField::new)));

		public OuterField {
			if (startRadiusBlocks < 1 || startRadiusBlocks > 29_999_984) {
				throw new IllegalArgumentException("v3 outer-field radius is invalid");
			}
			// Cell size must lie between 4,096 and 16,384 blocks inclusive.
			if (cellSizeBlocks < 4_096 || cellSizeBlocks > 16_384) {
				throw new IllegalArgumentException("v3 outer cells must remain large regions");
			}
			if (salt == 0L) {
				throw new IllegalArgumentException("v3 outer salt must be non-zero");
			}
		}
	}

	/**
	 * An unchecked carrier that lets the codec gather all fields before the validating constructor
	 * runs in toTopology.
	 */
	private record Decoded(
			int schemaVersion,
			int topologyVersion,
			ZoneLayoutSnapshot.Origin origin,
			List<RadialBand> coreBands,
			int boundaryNoiseAmplitudeBlocks,
			int angularWarpUnits,
			long boundarySalt,
			OuterField outerField,
			List<ZoneLayoutSnapshot.TraderAnchor> progressionAnchors,
			String progressionHash
	) {
		private static final Codec<Decoded> CODEC = RecordCodecBuilder.create(instance -> instance.group(
				Codec.INT.fieldOf("schema_version").forGetter(Decoded::schemaVersion),
				Codec.INT.fieldOf("topology_version").forGetter(Decoded::topologyVersion),
				ZoneLayoutSnapshot.Origin.CODEC.fieldOf("origin").forGetter(Decoded::origin),
				RadialBand.CODEC.listOf().fieldOf("core_bands").forGetter(Decoded::coreBands),
				Codec.INT.fieldOf("boundary_noise_amplitude_blocks").forGetter(Decoded::boundaryNoiseAmplitudeBlocks),
				Codec.INT.fieldOf("angular_warp_units").forGetter(Decoded::angularWarpUnits),
				Codec.LONG.fieldOf("boundary_salt").forGetter(Decoded::boundarySalt),
				OuterField.CODEC.fieldOf("outer_field").forGetter(Decoded::outerField),
				ZoneLayoutSnapshot.TraderAnchor.CODEC.listOf().fieldOf("progression_anchors").forGetter(Decoded::progressionAnchors),
				Codec.STRING.fieldOf("progression_hash").forGetter(Decoded::progressionHash)
		).apply(instance, Decoded::new));

		private ZoneTopologyV3 toTopology() {
			return new ZoneTopologyV3(
					schemaVersion,
					topologyVersion,
					origin,
					coreBands,
					boundaryNoiseAmplitudeBlocks,
					angularWarpUnits,
					boundarySalt,
					outerField,
					progressionAnchors,
					progressionHash);
		}

		/**
		 * Copies the accessor values back for encoding; the hash is already trimmed and lowercased
		 * at this point.
		 */
		private static Decoded from(ZoneTopologyV3 topology) {
			return new Decoded(
					topology.schemaVersion(),
					topology.topologyVersion(),
					topology.origin(),
					topology.coreBands(),
					topology.boundaryNoiseAmplitudeBlocks(),
					topology.angularWarpUnits(),
					topology.boundarySalt(),
					topology.outerField(),
					topology.progressionAnchors(),
					topology.progressionHash());
		}
	}
}
