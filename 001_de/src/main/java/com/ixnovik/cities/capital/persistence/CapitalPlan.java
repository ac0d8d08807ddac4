/*
 * Holds one deterministic capital layout as world saved data and converts it to and from a strict
 * NBT compound. CODEC runs decode when a saved plan is loaded and encode when it is saved; decode
 * rejects any compound whose key set, tag types or schema string differ from what encode writes,
 * so only a round-tripped plan loads. The layout is fixed at construction and drives equals,
 * hashCode and toString, which lets a plan read from disk be compared with the one held in server
 * storage.
 */
package com.ixnovik.cities.capital.persistence;

import com.ixnovik.cities.biome.DtcBiomeRole;
import com.ixnovik.cities.capital.model.CapitalAnchor;
import com.ixnovik.cities.capital.model.CapitalLayout;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import de.calsator.world.port211.Port211;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

public final class CapitalPlan extends Port211.CodecSavedData {
	public static final String SCHEMA = "dtc-cities-capital-plan-v1";
	public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("b7_cities", "capital_plan");
	/**
	 * Key set the top-level compound must match exactly, with no missing or extra keys; it mirrors
	 * the keys encode writes.
	 */
	private static final Set<String> FIELDS = Set.of("schema", "planner_revision", "world_seed", "catalog_root_sha256", "anchors");
	/**
	 * Key set each anchor compound must match exactly, again mirroring encode.
	 */
	private static final Set<String> ANCHOR_FIELDS = Set.of("id", "role", "dimension", "x", "y", "z");
	/**
	 * Wraps the compound tag codec so every parse passes through decode and every save through
	 * encode; a failure in either comes back as a DataResult error rather than an exception.
	 */
	public static final Codec<CapitalPlan> CODEC = CompoundTag.f_128325_.flatXmap(CapitalPlan::decode, CapitalPlan::encode);
	public static final Port211.SavedType<CapitalPlan> TYPE = new Port211.SavedType<>(
			ID,
			() -> {
				// The default factory always throws, so the storage type never yields an empty
				// plan; an instance exists only through from or a successful decode.
				throw new CapitalPlanBindingException("Capital plans may only be created from one validated deterministic layout");
			},
			CODEC);

	/**
	 * Never null, enforced by the constructor; the only state, so two plans with equal layouts are
	 * equal.
	 */
	private final CapitalLayout layout;

	private CapitalPlan(CapitalLayout layout) {
		this.layout = Objects.requireNonNull(layout, "layout");
	}

	public static CapitalPlan from(CapitalLayout layout) {
		return new CapitalPlan(layout);
	}

	public CapitalLayout layout() {
		return this.layout;
	}

	/**
	 * Returns the same instance as layout().
	 */
	public CapitalLayout toLayout() {
		return this.layout;
	}

	/**
	 * Checks run in order: exact key set, exact tag types, schema string, then each anchor in list
	 * order. The first failure ends decoding with a message, and the layout is built only after
	 * all of them pass.
	 */
	private static DataResult<CapitalPlan> decode(CompoundTag tag) {
		if (!tag.m_128431_().equals(FIELDS)) return DataResult.error(() -> "Capital plan fields differ; expected=" + FIELDS + ", actual=" + tag.m_128431_());
		if (!(tag.m_128423_("schema") instanceof StringTag)
				|| !(tag.m_128423_("planner_revision") instanceof IntTag)
				|| !(tag.m_128423_("world_seed") instanceof LongTag)
				|| !(tag.m_128423_("catalog_root_sha256") instanceof StringTag)
				|| !(tag.m_128423_("anchors") instanceof ListTag anchors))
			return DataResult.error(() -> "Capital plan fields do not use exact String/Int/Long/String/List NBT types");
		// The type check above guarantees the string is present, so the fallback is not reached on
		// a well-formed tag.
		var schema = Port211.getString(tag, "schema").orElse("");
		if (!SCHEMA.equals(schema)) return DataResult.error(() -> "Unsupported capital plan schema: " + schema);
		var decodedAnchors = new ArrayList<CapitalAnchor>(anchors.size());
		// Stops at the first bad anchor; for example, if index 2 is not a compound, the error
		// names anchor 2 and no later anchors are read.
		for (int index = 0; index < anchors.size(); index++) {
			if (!(anchors.get(index) instanceof CompoundTag anchorTag)) {
				int finalIndex = index;
				return DataResult.error(() -> "Capital anchor " + finalIndex + " is not a CompoundTag");
			}
			var decoded = decodeAnchor(anchorTag, index);
			if (decoded.error().isPresent()) {
				return DataResult.error(() -> decoded.error().orElseThrow().message());
			}
			decodedAnchors.add(decoded.result().orElseThrow());
		}
		// Any IllegalArgumentException or NullPointerException the layout constructor raises
		// becomes a decode error instead of escaping to the caller.
		try {
			return DataResult.success(from(new CapitalLayout(
					Port211.getInt(tag, "planner_revision").orElse(0),
					Port211.getLong(tag, "world_seed").orElse(0L),
					Port211.getString(tag, "catalog_root_sha256").orElse(""),
					decodedAnchors)));
		} catch (IllegalArgumentException | NullPointerException exception) {
			return DataResult.error(exception::getMessage);
		}
	}

	/**
	 * Turns one anchor compound into a CapitalAnchor; the index is used only in error messages.
	 */
	private static DataResult<CapitalAnchor> decodeAnchor(CompoundTag tag, int index) {
		if (!tag.m_128431_().equals(ANCHOR_FIELDS)) return DataResult.error(() -> "Capital anchor " + index + " fields differ; expected=" + ANCHOR_FIELDS + ", actual=" + tag.m_128431_());
		if (!(tag.m_128423_("id") instanceof StringTag)
				|| !(tag.m_128423_("role") instanceof StringTag)
				|| !(tag.m_128423_("dimension") instanceof StringTag)
				|| !(tag.m_128423_("x") instanceof IntTag)
				|| !(tag.m_128423_("y") instanceof IntTag)
				|| !(tag.m_128423_("z") instanceof IntTag))
			return DataResult.error(() -> "Capital anchor " + index + " fields do not use exact String/String/String/Int/Int/Int NBT types");
		String id = Port211.getString(tag, "id").orElse("");
		String role = Port211.getString(tag, "role").orElse("");
		String dimension = Port211.getString(tag, "dimension").orElse("");
		try {
			ResourceLocation anchorId = ResourceLocation.parse(id);
			// Matches the stored role by comparing its string form with each role's identifier in
			// ordered() order, taking the first match; a role with no match throws and becomes a
			// decode error.
			DtcBiomeRole anchorRole = DtcBiomeRole.ordered().stream()
					.filter(candidate -> candidate.identifier().toString().equals(role))
					.findFirst()
					.orElseThrow(() -> new IllegalArgumentException("Unknown DTC capital biome role: " + role));
			// Rebuilds the level key from the stored dimension string in the dimension registry,
			// the inverse of the write in encode.
			ResourceKey<Level> anchorDimension = ResourceKey.m_135785_(Registries.f_256858_, ResourceLocation.parse(dimension));
			BlockPos position = new BlockPos(
					Port211.getInt(tag, "x").orElseThrow(),
					Port211.getInt(tag, "y").orElseThrow(),
					Port211.getInt(tag, "z").orElseThrow());
			return DataResult.success(new CapitalAnchor(anchorId, anchorRole, anchorDimension, position));
		} catch (IllegalArgumentException | NullPointerException exception) {
			return DataResult.error(exception::getMessage);
		}
	}

	/**
	 * Writes every key in FIELDS and ANCHOR_FIELDS with the exact tag types decode demands,
	 * keeping anchor order, so a plan encoded here passes decode; a layout with two anchors yields
	 * a list of two six-key compounds.
	 */
	private static DataResult<CompoundTag> encode(CapitalPlan value) {
		CompoundTag tag = new CompoundTag();
		tag.m_128359_("schema", SCHEMA);
		tag.m_128405_("planner_revision", value.layout.plannerRevision());
		tag.m_128356_("world_seed", value.layout.worldSeed());
		tag.m_128359_("catalog_root_sha256", value.layout.catalogRootSha256());
		ListTag anchors = new ListTag();
		for (CapitalAnchor anchor : value.layout.anchors()) {
			CompoundTag encoded = new CompoundTag();
			encoded.m_128359_("id", anchor.id().toString());
			encoded.m_128359_("role", anchor.role().identifier().toString());
			encoded.m_128359_("dimension", anchor.dimension().m_135782_().toString());
			encoded.m_128405_("x", anchor.position().m_123341_());
			encoded.m_128405_("y", anchor.position().m_123342_());
			encoded.m_128405_("z", anchor.position().m_123343_());
			anchors.add(encoded);
		}
		tag.m_128365_("anchors", anchors);
		return DataResult.success(tag);
	}

	/**
	 * Equality rests on the layout alone; storage uses it to accept a file-read plan only when it
	 * matches the plan held in memory.
	 */
	@Override
	public boolean equals(Object value) {
		return value instanceof CapitalPlan plan && this.layout.equals(plan.layout);
	}

	@Override
	public int hashCode() {
		return this.layout.hashCode();
	}

	@Override
	public String toString() {
		// For revision 3, root hash "abc" and seed 42 this gives "capital-plan@3/abc/seed=42".
		return "capital-plan@" + this.layout.plannerRevision() + "/" + this.layout.catalogRootSha256() + "/seed=" + this.layout.worldSeed();
	}
}
