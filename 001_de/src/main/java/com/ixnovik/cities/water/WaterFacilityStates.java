/*
 * Persists one water supply record per region id as saved data and validates it strictly on load.
 * Records live in a TreeMap keyed by ids matching REGION. FRESH records are never kept, so an
 * absent key reads as FRESH through region(). Changes go through put, which marks the data dirty
 * only on a real change, and accessors and encode synchronize on the instance. encode always
 * writes schema v2; decode also accepts the older switch-only v1 layout and turns any bad key set,
 * tag type or constructor check into a DataResult error. find loads the data, creating it only
 * when no file exists.
 */
package com.ixnovik.cities.water;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import de.calsator.world.port211.Port211;
import de.calsator.world.port211.SrvPort;

import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Pattern;

import net.minecraft.nbt.ByteTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.storage.DimensionDataStorage;

import org.jspecify.annotations.Nullable;

/**
 * Saved water supply state: one record per supply region holding the two facility switches, the incident schedule
 * and at most one open incident.
 */
public final class WaterFacilityStates extends Port211.CodecSavedData {

  /**
   * Written by encode; SCHEMA_V1 is accepted only when reading.
   */
  public static final String SCHEMA = "dtc-cities-water-supply-v2";
  static final String SCHEMA_V1 = "dtc-cities-water-supply-v1";
  public static final ResourceLocation ID =
      ResourceLocation.fromNamespaceAndPath("b7_cities", "water_supply");

  /**
   * Checked both by put, for new ids, and by decode before any record is parsed.
   */
  static final int MAX_REGIONS = 256;

  /**
   * Region ids are 1 to 128 characters drawn from lowercase letters, digits and _ . : / -;
   * requireRegion and decode both use it.
   */
  private static final Pattern REGION = Pattern.compile("[a-z0-9_.:/-]{1,128}");
  private static final Set<String> FIELDS = Set.of("schema", "regions");
  private static final Set<String> STATE_FIELDS_V1 = Set.of("waterworks", "treatment_plant");
  /**
   * decode requires the key set of a v2 record to equal this exactly, plus "incident" when one is
   * open, so any extra or missing key fails.
   */
  private static final Set<String> RECORD_FIELDS = Set.of("waterworks", "treatment_plant", "active_ticks", "used",
                                                         "next_incident", "serial", "last_fault");
  private static final Set<String> INCIDENT_FIELDS = Set.of("serial", "fault", "stage", "stocked");

  /**
   * Decoding can fail with an error result, while encoding always succeeds.
   */
  public static final Codec<WaterFacilityStates> CODEC =
      CompoundTag.f_128325_.flatXmap(WaterFacilityStates::decode, states -> DataResult.success(states.encode()));
  public static final Port211.SavedType<WaterFacilityStates> TYPE =
      new Port211.SavedType<>(ID, WaterFacilityStates::new, CODEC);

  public record State(boolean waterworks, boolean treatmentPlant) {
    public static final State RUNNING = new State(true, true);
  }

  public enum Stage {
    BROKEN, INSPECTED, REPAIRED;

    /**
     * The saved stage id is the lowercase constant name, for example INSPECTED becomes
     * "inspected"; stage() maps it back.
     */
    String id() {
      return name().toLowerCase(Locale.ROOT);
    }
  }

  /** An open outage of one facility component. */
  public record Incident(int serial, WaterFault fault, Stage stage, boolean stocked) {
    /**
     * A serial must be at least 1, so a region serial of 0 means no incident has been numbered
     * yet.
     */
    public Incident {
      Objects.requireNonNull(fault, "fault");
      Objects.requireNonNull(stage, "stage");
      if (serial < 1) {
        throw new IllegalArgumentException("incident serial");
      }
    }
  }

  /**
   * Current facts of one region.  Switches are manual intent; an open incident overrides only its facility.
   */
  public record Region(boolean waterworksSwitch, boolean treatmentSwitch, long activeTicks, boolean used,
                       long nextIncident, int serial, Optional<WaterFault> lastFault,
                       Optional<Incident> incident) {
    /**
     * Both switches on, all counters zero and nothing open. This is both the default for an
     * unknown region and the value put removes instead of storing.
     */
    public static final Region FRESH = new Region(true, true, 0, false, 0, 0,
                                                  Optional.empty(), Optional.empty());

    public Region {
      Objects.requireNonNull(lastFault, "last fault");
      Objects.requireNonNull(incident, "incident");
      if (activeTicks < 0 || nextIncident < 0 || serial < 0) {
        throw new IllegalArgumentException("negative water supply counter");
      }
      // An open incident must carry the region's current serial; for example, a region serial of 3
      // allows only an incident with serial 3.
      if (incident.isPresent() && incident.get().serial() != serial) {
        throw new IllegalArgumentException("open outage is not the region's latest");
      }
      // nextIncident must stay 0 until the region has been used.
      if (!used && nextIncident != 0) {
        throw new IllegalArgumentException("outage planned before first use");
      }
    }

    /**
     * An open incident turns off only the facility of its fault. A waterworks fault stops the
     * waterworks even with its switch on, while the treatment plant still follows its own switch.
     */
    public State state() {
      var stopped = incident.map(i -> i.fault().facility()).orElse(null);
      return new State(waterworksSwitch && stopped != WaterSupplyRegion.FacilityKind.WATERWORKS,
                       treatmentSwitch && stopped != WaterSupplyRegion.FacilityKind.TREATMENT_PLANT);
    }

    /**
     * Copies the record with one switch replaced; any kind other than WATERWORKS targets the
     * treatment switch.
     */
    Region withSwitch(WaterSupplyRegion.FacilityKind facility, boolean enabled) {
      return facility == WaterSupplyRegion.FacilityKind.WATERWORKS
                 ? new Region(enabled, treatmentSwitch, activeTicks, used, nextIncident, serial, lastFault, incident)
                 : new Region(waterworksSwitch, enabled, activeTicks, used, nextIncident, serial, lastFault, incident);
    }
  }

  public static WaterFacilityStates find(DimensionDataStorage storage, Path savedDataRoot) {
    var loaded = TYPE.getIfPresent(storage);
    if (loaded != null) {
      return loaded;
    }
    // An existing file that failed to load is kept instead of being silently replaced.
    var file = SrvPort.savedDataFile(savedDataRoot, TYPE);
    // Files.notExists is false both when the file exists and when its existence cannot be
    // determined, so a new instance is created only when the file is definitely absent.
    if (Files.notExists(file, LinkOption.NOFOLLOW_LINKS)) {
      return TYPE.get(storage);
    }
    throw new IllegalStateException(
        "water supply file exists or cannot be checked but could not be loaded; explicit recovery required: " + file);
  }

  /**
   * An invalid id throws IllegalArgumentException; a valid but unknown id returns FRESH.
   */
  public synchronized Region region(String regionId) {
    return regions.getOrDefault(requireRegion(regionId), Region.FRESH);
  }

  public synchronized State state(String regionId) {
    return region(regionId).state();
  }

  /**
   * Map.copyOf returns an unmodifiable copy, and the records are immutable, so the snapshot does
   * not change with later puts.
   */
  public synchronized Map<String, Region> snapshot() {
    return Map.copyOf(regions);
  }

  public synchronized int openIncidents() {
    int open = 0;
    for (var region : regions.values()) {
      if (region.incident().isPresent()) {
        open++;
      }
    }
    return open;
  }

  /**
   * Returns false when the switch already had that value.
   */
  public synchronized boolean set(String regionId, WaterSupplyRegion.FacilityKind facility, boolean enabled) {
    Objects.requireNonNull(facility, "facility");
    return put(regionId, region(regionId).withSwitch(facility, enabled));
  }

  /** Stores a region record and returns whether it changed; fresh records are removed instead of stored. */
  synchronized boolean put(String regionId, Region next) {
    Objects.requireNonNull(next, "region");
    // Comparing with region() validates the id and treats an absent entry as FRESH, so putting
    // FRESH for an unknown region returns false without touching the map.
    if (next.equals(region(regionId))) {
      return false;
    }
    // The limit blocks only new ids, so existing regions can still change at 256 entries.
    if (!regions.containsKey(regionId) && regions.size() >= MAX_REGIONS) {
      throw new IllegalStateException("too many water supply regions");
    }
    // Removing instead of storing keeps the rule that decode enforces: no saved record equals
    // FRESH.
    if (next.equals(Region.FRESH)) {
      regions.remove(regionId);
    } else {
      regions.put(regionId, next);
    }
    // Reached only after the map actually changed.
    m_77762_();
    return true;
  }

  /** An active waterworks supplies water; only an active treatment plant makes it clean. */
  public static Supply supply(State state) {
    // Waterworks off gives NONE whatever the plant does; waterworks on gives CLEAN with the plant
    // on and DIRTY with it off.
    if (!state.waterworks()) {
      return Supply.NONE;
    }
    return state.treatmentPlant() ? Supply.CLEAN : Supply.DIRTY;
  }

  public enum Supply {
    CLEAN, DIRTY, NONE
  }

  /**
   * Builds a separate instance holding a FRESH record, which put would never store, to expose the
   * NBT encode writes for one record.
   */
  CompoundTag encodeFreshForTest() {
    var fresh = new WaterFacilityStates();
    fresh.regions.put("b7_cities:fresh", Region.FRESH);
    return Port211.getCompound((CompoundTag) fresh.encode().m_128423_("regions"), "b7_cities:fresh").orElseThrow();
  }

  CompoundTag encode() {
    var root = new CompoundTag();
    root.m_128359_("schema", SCHEMA);
    var entries = new CompoundTag();
    // Only the map walk is synchronized; the root and its schema tag belong to this call alone.
    synchronized (this) {
      regions.forEach((id, region) -> {
        var saved = new CompoundTag();
        saved.m_128379_("waterworks", region.waterworksSwitch());
        saved.m_128379_("treatment_plant", region.treatmentSwitch());
        saved.m_128356_("active_ticks", region.activeTicks());
        saved.m_128379_("used", region.used());
        saved.m_128356_("next_incident", region.nextIncident());
        saved.m_128405_("serial", region.serial());
        // An absent last fault is written as an empty string, which region() reads back as
        // Optional.empty().
        saved.m_128359_("last_fault", region.lastFault().map(WaterFault::id).orElse(""));
        // The "incident" key is written only for an open incident; region() chooses the expected
        // key set from its presence.
        region.incident().ifPresent(incident -> {
          var record = new CompoundTag();
          record.m_128405_("serial", incident.serial());
          record.m_128359_("fault", incident.fault().id());
          record.m_128359_("stage", incident.stage().id());
          record.m_128379_("stocked", incident.stocked());
          saved.m_128365_("incident", record);
        });
        entries.m_128365_(id, saved);
      });
    }
    root.m_128365_("regions", entries);
    return root;
  }

  static DataResult<WaterFacilityStates> decode(CompoundTag root) {
    // The root must hold exactly "schema" and "regions", as a string tag and a compound tag.
    if (!root.m_128431_().equals(FIELDS)
        || !(root.m_128423_("schema") instanceof StringTag schema)
        || !(root.m_128423_("regions") instanceof CompoundTag entries)) {
      return DataResult.error(() -> "water supply fields differ: " + root.m_128431_());
    }
    boolean v1 = SCHEMA_V1.equals(schema.m_7916_());
    if (!v1 && !SCHEMA.equals(schema.m_7916_())) {
      return DataResult.error(() -> "unsupported water supply schema " + schema.m_7916_());
    }
    // The region count is checked before any record is parsed.
    if (entries.m_128440_() > MAX_REGIONS) {
      return DataResult.error(() -> "too many water supply regions");
    }
    var states = new WaterFacilityStates();
    for (var key : entries.m_128431_()) {
      if (!REGION.matcher(key).matches()) {
        return DataResult.error(() -> "invalid water supply region");
      }
      try {
        // v1 records hold only the two switches; every other field starts at zero or empty.
        var region = v1 ? regionV1(entries.m_128423_(key)) : region(entries.m_128423_(key));
        // A v1 record with both switches on also equals FRESH and is rejected here.
        if (region.equals(Region.FRESH)) {
          // Fresh records are never stored, so a saved one is rejected.
          return DataResult.error(() -> "redundant water supply record " + key);
        }
        states.regions.put(key, region);
      } catch (IllegalArgumentException e) {
        return DataResult.error(() -> "invalid water supply record " + key + ": " + e.getMessage());
      }
    }
    return DataResult.success(states);
  }

  private static Region regionV1(@Nullable Tag tag) {
    if (!(tag instanceof CompoundTag state) || !state.m_128431_().equals(STATE_FIELDS_V1)) {
      throw new IllegalArgumentException("schema 1 fields");
    }
    return new Region(flag(state.m_128423_("waterworks")), flag(state.m_128423_("treatment_plant")),
                      0, false, 0, 0, Optional.empty(), Optional.empty());
  }

  private static Region region(@Nullable Tag tag) {
    if (!(tag instanceof CompoundTag state)) {
      throw new IllegalArgumentException("not a record");
    }
    var keys = state.m_128431_();
    boolean hasIncident = keys.contains("incident");
    // With an incident the keys must be RECORD_FIELDS plus "incident"; without one, exactly
    // RECORD_FIELDS.
    if ((hasIncident ? !withIncidentKeys().equals(keys) : !RECORD_FIELDS.equals(keys))) {
      throw new IllegalArgumentException("record fields " + keys);
    }
    var fault = text(state.m_128423_("last_fault"));
    // A non-empty id that WaterFault.byId does not resolve fails the record.
    Optional<WaterFault> lastFault = fault.isEmpty()
                                         ? Optional.empty()
                                         : Optional.of(WaterFault.byId(fault).orElseThrow(
                                             () -> new IllegalArgumentException("last fault")));
    Optional<Incident> incident = Optional.empty();
    if (hasIncident) {
      if (!(state.m_128423_("incident") instanceof CompoundTag open)
          || !open.m_128431_().equals(INCIDENT_FIELDS)) {
        throw new IllegalArgumentException("incident fields");
      }
      var openFault = WaterFault.byId(text(open.m_128423_("fault")))
                          .orElseThrow(() -> new IllegalArgumentException("incident fault"));
      var stage = stage(text(open.m_128423_("stage")));
      incident = Optional.of(new Incident(integer(open.m_128423_("serial")), openFault, stage,
                                          flag(open.m_128423_("stocked"))));
    }
    return new Region(flag(state.m_128423_("waterworks")), flag(state.m_128423_("treatment_plant")),
                      longValue(state.m_128423_("active_ticks")), flag(state.m_128423_("used")),
                      longValue(state.m_128423_("next_incident")), integer(state.m_128423_("serial")),
                      lastFault, incident);
  }

  /**
   * Builds a new set on each call so RECORD_FIELDS itself stays unchanged.
   */
  private static Set<String> withIncidentKeys() {
    var keys = new HashSet<>(RECORD_FIELDS);
    keys.add("incident");
    return keys;
  }

  private static Stage stage(String id) {
    for (var candidate : Stage.values()) {
      if (candidate.id().equals(id)) {
        return candidate;
      }
    }
    throw new IllegalArgumentException("incident stage");
  }

  private static boolean flag(@Nullable Tag tag) {
    // Only byte tags holding 0 or 1 are accepted; a byte of 2 or any other tag type fails.
    if (tag instanceof ByteTag value && (value.m_7063_() == 0 || value.m_7063_() == 1)) {
      return value.m_7063_() == 1;
    }
    throw new IllegalArgumentException("flag");
  }

  private static long longValue(@Nullable Tag tag) {
    // Tag types must match exactly; an IntTag in a long field fails.
    if (tag instanceof LongTag value) {
      return value.m_7046_();
    }
    throw new IllegalArgumentException("long");
  }

  private static int integer(@Nullable Tag tag) {
    if (tag instanceof IntTag value) {
      return value.m_7047_();
    }
    throw new IllegalArgumentException("int");
  }

  private static String text(@Nullable Tag tag) {
    if (tag instanceof StringTag value) {
      return value.m_7916_();
    }
    throw new IllegalArgumentException("text");
  }

  /**
   * A null id is rejected before the pattern is applied.
   */
  private static String requireRegion(String regionId) {
    if (regionId == null || !REGION.matcher(regionId).matches()) {
      throw new IllegalArgumentException("invalid water supply region " + regionId);
    }
    return regionId;
  }

  /**
   * A TreeMap keeps ids sorted, so encode writes regions in a stable order.
   */
  private final Map<String, Region> regions = new TreeMap<>();
}
