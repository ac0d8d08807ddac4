/*
 * Persistent per-world store of bound trader safezone sites and per-player greeting credits, kept
 * in memory as two ordered maps plus a binding revision and saved as one JSON string. bind
 * validates a binding and, when the geometry, anchor or trader POI changed, resets the site to
 * UNSECURED. advance moves a site UNSECURED to SECURING to SECURED. reserveWave works only while
 * SECURING, and releaseTrader only once SECURED. Greetings are claimed once at a SECURED site,
 * then reduced by deliveries or flagged for recovery. Every mutator is synchronized and calls
 * m_77762_ after a real change.
 */
package de.quavero.settlements.runtime.safezone;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;

import de.calsator.world.port211.Port211;
import de.calsator.world.port211.SrvPort;
import de.quavero.settlements.common.codec.DtcJson;
import de.quavero.settlements.runtime.DtcSettlements;
import de.quavero.settlements.runtime.api.ExternalCapitalRegistration;
import de.quavero.settlements.runtime.api.PoiRecord;
import de.quavero.settlements.runtime.api.SettlementRecord;
import de.quavero.settlements.runtime.api.TraderSafezoneGeometry;
import de.quavero.settlements.runtime.api.WorldPoint;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.phys.AABB;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

/**
 * Bound trader safezones ("bunker yards") of external capitals: the geometry, the phase the yard
 * is in, whether the trader was released from the bunker, the reserved zombie wave and the
 * greeting credit each player has been paid. Stored in {@code data/b7_settlements/trader_safezones.dat}.
 */
public final class TraderSafezoneSavedData extends Port211.CodecSavedData {
    /** Dollars credited to a player on the first canonical contact with a secured trader. */
    public static final int GREETING_REWARD = 100;
    /**
     * decode refuses any stored schema_version other than this one.
     */
    private static final int SCHEMA_VERSION = 1;
    /**
     * The whole state is a single JSON string. decode runs on load and encode on save.
     */
    private static final Codec<TraderSafezoneSavedData> CODEC = Codec.STRING
            .xmap(TraderSafezoneSavedData::decode, TraderSafezoneSavedData::encode);
    /**
     * The no-argument constructor supplies the empty state used when nothing is stored yet.
     */
    public static final Port211.SavedType<TraderSafezoneSavedData> TYPE = new Port211.SavedType<>(
            DtcSettlements.id("trader_safezones"), TraderSafezoneSavedData::new, CODEC);

    /**
     * Sites are keyed by settlement UUID. Insertion order is kept, and decode re-inserts in file
     * order, so states() and the saved JSON list sites in the same order across reloads.
     */
    private final Map<UUID, View> sites = new LinkedHashMap<>();
    /**
     * Greetings are keyed by the settlement and player pair, independently of the site entries.
     * bind never removes them.
     */
    private final Map<GreetingKey, GreetingReward> greetings = new LinkedHashMap<>();
    /**
     * This value is saved and restored, so it keeps rising across restarts instead of starting
     * from 0.
     */
    private long bindingRevision;

    public TraderSafezoneSavedData() {
    }

    /** The stored data, or null when no safezone was ever bound in this world. */
    public static TraderSafezoneSavedData find(MinecraftServer server) {
        return TYPE.getIfPresent(SrvPort.storage(Objects.requireNonNull(server, "server")));
    }

    public static TraderSafezoneSavedData get(MinecraftServer server) {
        return TYPE.get(SrvPort.storage(Objects.requireNonNull(server, "server")));
    }

    /** One bound site: its settlement, canonical trader POI and anchor, geometry and state. */
    public record View(
            UUID settlementUuid,
            UUID traderPoiUuid,
            String occurrenceId,
            String dimension,
            TraderSafezoneGeometry geometry,
            TraderSafezonePhase phase,
            boolean releasedTrader,
            BlockPos canonicalTraderAnchor,
            long waveSerial) {
        /**
         * occurrenceId is not null-checked, and decode may pass null for it. The release rule here
         * also guards every copy made through with() and every decoded site.
         */
        public View {
            Objects.requireNonNull(settlementUuid, "settlementUuid");
            Objects.requireNonNull(traderPoiUuid, "traderPoiUuid");
            Objects.requireNonNull(dimension, "dimension");
            Objects.requireNonNull(geometry, "geometry");
            Objects.requireNonNull(phase, "phase");
            Objects.requireNonNull(canonicalTraderAnchor, "canonicalTraderAnchor");
            if (releasedTrader && phase != TraderSafezonePhase.SECURED) {
                throw new IllegalArgumentException("only a secured safezone can release its trader");
            }
        }

        /**
         * Keeps the identity, geometry and anchor, and replaces only the phase, release flag and
         * wave serial. The constructor check still applies, so with(SECURING, true, s) throws.
         */
        View with(TraderSafezonePhase nextPhase, boolean released, long serial) {
            return new View(settlementUuid, traderPoiUuid, occurrenceId, dimension, geometry, nextPhase, released,
                    canonicalTraderAnchor, serial);
        }
    }

    /** A player's greeting credit at one site: what is still owed and whether delivery needs recovery. */
    public record GreetingReward(int amount, int pending, boolean recoveryRequired) {
        public GreetingReward {
            // For example, (100, 40, false) is accepted, while (100, 140, false) or a negative
            // pending throws.
            if (amount < 0 || pending < 0 || pending > amount) throw new IllegalArgumentException("invalid greeting reward");
        }
    }

    private record GreetingKey(UUID settlementUuid, UUID playerUuid) {}

    /**
     * Checks that the records are the stable capital and trader of the occurrence and that the
     * trader anchor stands inside the yard, in the settlement's dimension. Throws otherwise.
     */
    public static void validateBinding(String occurrenceId, SettlementRecord settlement, PoiRecord traderPoi,
                                       TraderSafezoneGeometry geometry) {
        Objects.requireNonNull(settlement, "settlement");
        Objects.requireNonNull(traderPoi, "traderPoi");
        Objects.requireNonNull(geometry, "geometry");
        // The settlement and trader POI UUIDs must equal the stable ones derived from
        // occurrenceId, and the two records must name each other.
        if (!settlement.settlementUuid().equals(ExternalCapitalRegistration.stableSettlementUuid(occurrenceId))
                || !traderPoi.poiUuid().equals(ExternalCapitalRegistration.stableTraderPoiUuid(occurrenceId))
                || !traderPoi.poiUuid().equals(settlement.traderPoiUuid())
                || !settlement.settlementUuid().equals(traderPoi.settlementUuid())) {
            throw new IllegalArgumentException("safezone binding must use the stable capital records of " + occurrenceId);
        }
        if (traderPoi.traderAnchor() == null) throw new IllegalArgumentException("safezone capital has no trader anchor");
        WorldPoint anchor = traderPoi.traderAnchor().position();
        // Both the anchor's dimension and the POI's dimension must equal the settlement's
        // dimension.
        if (!anchor.dimension().equals(settlement.dimension()) || !traderPoi.dimension().equals(settlement.dimension())) {
            throw new IllegalArgumentException("safezone trader lies in another dimension");
        }
        // contains uses half-open bounds, so an anchor on the maximum face of the area counts as
        // outside.
        if (!contains(geometry.area(), anchor.x(), anchor.y(), anchor.z())) {
            throw new IllegalArgumentException("safezone trader anchor lies outside the yard");
        }
        BlockPos hide = geometry.bunkerHideAnchor();
        if (!contains(geometry.bunkerInterior(), hide.m_123341_(), hide.m_123342_(), hide.m_123343_())) {
            throw new IllegalArgumentException("bunker hide anchor lies outside the bunker interior");
        }
    }

    /** Binds (or rebinds with new geometry) a site; a new or changed binding starts UNSECURED. */
    public synchronized void bind(String occurrenceId, SettlementRecord settlement, PoiRecord canonicalTrader,
                                  TraderSafezoneGeometry geometry) {
        // Validation runs first, so an invalid binding leaves the stored state untouched.
        validateBinding(occurrenceId, settlement, canonicalTrader, geometry);
        UUID site = settlement.settlementUuid();
        View existing = sites.get(site);
        BlockPos anchor = canonicalTrader.traderAnchor().position().blockPos();
        // Rebinding with the same geometry, anchor and trader POI returns early. The phase,
        // release flag, wave serial and revision survive a repeated bind. Occurrence id and
        // dimension are not compared here.
        if (existing != null && existing.geometry().equals(geometry) && existing.canonicalTraderAnchor().equals(anchor)
                && existing.traderPoiUuid().equals(canonicalTrader.poiUuid())) {
            return;
        }
        // Any difference replaces the site as UNSECURED, not released, with serial 0. Greeting
        // entries for that settlement are kept, so players who already claimed cannot claim again.
        sites.put(site, new View(site, canonicalTrader.poiUuid(), occurrenceId, settlement.dimension(), geometry,
                TraderSafezonePhase.UNSECURED, false, anchor, 0L));
        // The revision rises only when a site was actually created or replaced.
        bindingRevision++;
        m_77762_();
    }

    public synchronized Optional<View> state(UUID settlementUuid) {
        // A null UUID gives an empty result instead of a lookup.
        return Optional.ofNullable(settlementUuid == null ? null : sites.get(settlementUuid));
    }

    public synchronized List<View> states() {
        // The snapshot holds immutable records, so later changes to the store do not show up in
        // it.
        return List.copyOf(sites.values());
    }

    /** Rises with every binding change, so runtime caches know when to rebuild. */
    public synchronized long bindingRevision() {
        return bindingRevision;
    }

    /** UNSECURED to SECURING; true when the phase changed. */
    public synchronized boolean beginSecuring(UUID settlementUuid) {
        return advance(settlementUuid, TraderSafezonePhase.UNSECURED, TraderSafezonePhase.SECURING);
    }

    /** SECURING to SECURED; true when the phase changed. */
    public synchronized boolean markSecured(UUID settlementUuid) {
        return advance(settlementUuid, TraderSafezonePhase.SECURING, TraderSafezonePhase.SECURED);
    }

    /** Lets the trader of a secured site leave the bunker; true when this released it. */
    public synchronized boolean releaseTrader(UUID settlementUuid) {
        View view = sites.get(settlementUuid);
        // Returns false for an unknown site, a site that is not SECURED or a trader already
        // released, so repeated calls change nothing.
        if (view == null || view.phase() != TraderSafezonePhase.SECURED || view.releasedTrader()) return false;
        // The phase and wave serial are kept; only the release flag turns true.
        sites.put(settlementUuid, view.with(TraderSafezonePhase.SECURED, true, view.waveSerial()));
        m_77762_();
        return true;
    }

    /** Records the serial of the reserved yard wave while securing; true when stored. */
    public synchronized boolean reserveWave(UUID settlementUuid, long serial) {
        View view = sites.get(settlementUuid);
        // Accepted only while SECURING and only for a positive serial. For example, reserving 5
        // returns true, 5 again returns false, and 6 then replaces it.
        if (view == null || view.phase() != TraderSafezonePhase.SECURING || serial <= 0L || view.waveSerial() == serial) {
            return false;
        }
        sites.put(settlementUuid, view.with(view.phase(), view.releasedTrader(), serial));
        m_77762_();
        return true;
    }

    public synchronized Optional<GreetingReward> greetingReward(UUID settlementUuid, UUID playerUuid) {
        return Optional.ofNullable(greetings.get(new GreetingKey(settlementUuid, playerUuid)));
    }

    /** Credits the greeting once per player and site; true for the first claim. */
    public synchronized boolean claimGreetingReward(UUID settlementUuid, UUID playerUuid) {
        View view = sites.get(Objects.requireNonNull(settlementUuid, "settlementUuid"));
        // Unlike the phase methods, this throws instead of returning false when the site is
        // missing or not secured.
        if (view == null || view.phase() != TraderSafezonePhase.SECURED) {
            throw new IllegalStateException("greeting rewards are paid only at secured safezones");
        }
        GreetingKey key = new GreetingKey(settlementUuid, Objects.requireNonNull(playerUuid, "playerUuid"));
        // One claim per player and site, ever. Even a fully delivered credit, or a site rebound
        // and secured again, blocks a second claim.
        if (greetings.containsKey(key)) return false;
        // The full amount starts out pending, with no recovery flag.
        greetings.put(key, new GreetingReward(GREETING_REWARD, GREETING_REWARD, false));
        m_77762_();
        return true;
    }

    /** Books a delivered part of the pending credit. */
    public synchronized void recordGreetingDelivery(UUID settlementUuid, UUID playerUuid, int delivered) {
        GreetingKey key = new GreetingKey(settlementUuid, playerUuid);
        GreetingReward reward = greetings.get(key);
        // delivered must lie within 0..pending. For example, with pending 100, delivering 60
        // leaves 40, and a following delivery of 50 throws.
        if (reward == null || delivered < 0 || delivered > reward.pending()) {
            throw new IllegalStateException("greeting delivery does not match the pending credit");
        }
        // A zero delivery writes nothing and calls m_77762_ nowhere.
        if (delivered == 0) return;
        // amount stays at the original credit; only pending shrinks.
        greetings.put(key, new GreetingReward(reward.amount(), reward.pending() - delivered, reward.recoveryRequired()));
        m_77762_();
    }

    /** Flags a credit whose delivery could not be rolled back; it is not redelivered automatically. */
    public synchronized void requireGreetingRecovery(UUID settlementUuid, UUID playerUuid) {
        GreetingKey key = new GreetingKey(settlementUuid, playerUuid);
        GreetingReward reward = greetings.get(key);
        // An unknown key or an already flagged credit is ignored. pending is never changed here.
        if (reward == null || reward.recoveryRequired()) return;
        greetings.put(key, new GreetingReward(reward.amount(), reward.pending(), true));
        m_77762_();
    }

    private boolean advance(UUID settlementUuid, TraderSafezonePhase expected, TraderSafezonePhase next) {
        View view = settlementUuid == null ? null : sites.get(settlementUuid);
        if (view == null || view.phase() != expected) return false;
        // releasedTrader is always cleared. Entering SECURED zeroes the wave serial, while
        // entering SECURING keeps it. Trace: after bind the serial is 0, beginSecuring keeps 0,
        // reserveWave(7) sets 7, and markSecured resets it to 0.
        sites.put(settlementUuid, view.with(next, false, next == TraderSafezonePhase.SECURED ? 0L : view.waveSerial()));
        m_77762_();
        return true;
    }

    private static boolean contains(AABB box, int x, int y, int z) {
        // Each axis is half-open, pairing f_82288_ with f_82291_, f_82289_ with f_82292_ and
        // f_82290_ with f_82293_. With bounds 0 and 10 on an axis, 9 passes and 10 fails.
        return x >= box.f_82288_ && x < box.f_82291_ && y >= box.f_82289_ && y < box.f_82292_
                && z >= box.f_82290_ && z < box.f_82293_;
    }

    // ---------------------------------------------------------------- persistence

    private synchronized String encode() {
        // Synchronized, so the saved JSON is one consistent snapshot of both maps and the
        // revision.
        JsonObject root = new JsonObject();
        root.addProperty("schema_version", SCHEMA_VERSION);
        root.addProperty("binding_revision", bindingRevision);
        JsonArray siteArray = new JsonArray();
        for (View view : sites.values()) {
            JsonObject site = new JsonObject();
            site.addProperty("settlement_uuid", view.settlementUuid().toString());
            site.addProperty("trader_poi_uuid", view.traderPoiUuid().toString());
            // A null occurrence id is written as JSON null by Gson's addProperty, and decode
            // checks for that.
            site.addProperty("occurrence_id", view.occurrenceId());
            site.addProperty("dimension", view.dimension());
            site.add("geometry", geometry(view.geometry()));
            // Phases are stored by enum name and read back with valueOf, so renaming a constant
            // makes older saves fail to load.
            site.addProperty("phase", view.phase().name());
            site.addProperty("released_trader", view.releasedTrader());
            site.add("canonical_trader_anchor", pos(view.canonicalTraderAnchor()));
            site.addProperty("wave_serial", view.waveSerial());
            siteArray.add(site);
        }
        root.add("sites", siteArray);
        JsonArray greetingArray = new JsonArray();
        greetings.forEach((key, reward) -> {
            JsonObject greeting = new JsonObject();
            greeting.addProperty("settlement_uuid", key.settlementUuid().toString());
            greeting.addProperty("player_uuid", key.playerUuid().toString());
            greeting.addProperty("amount", reward.amount());
            greeting.addProperty("pending", reward.pending());
            greeting.addProperty("recovery_required", reward.recoveryRequired());
            greetingArray.add(greeting);
        });
        root.add("greetings", greetingArray);
        return DtcJson.toJson(root);
    }

    private static TraderSafezoneSavedData decode(String json) {
        // A missing field fails with an exception instead of taking a default, because get returns
        // null and the getAs call then throws.
        JsonObject root = JsonParser.parseString(json).getAsJsonObject();
        if (root.get("schema_version").getAsInt() != SCHEMA_VERSION) {
            throw new IllegalStateException("unsupported trader safezone schema");
        }
        TraderSafezoneSavedData data = new TraderSafezoneSavedData();
        // The revision is restored as stored, not incremented.
        data.bindingRevision = root.get("binding_revision").getAsLong();
        for (JsonElement element : root.getAsJsonArray("sites")) {
            JsonObject site = element.getAsJsonObject();
            // The View constructor re-checks the null and release rules on load, but
            // validateBinding is not run again.
            View view = new View(
                    UUID.fromString(site.get("settlement_uuid").getAsString()),
                    UUID.fromString(site.get("trader_poi_uuid").getAsString()),
                    site.get("occurrence_id").isJsonNull() ? null : site.get("occurrence_id").getAsString(),
                    site.get("dimension").getAsString(),
                    geometry(site.getAsJsonObject("geometry")),
                    TraderSafezonePhase.valueOf(site.get("phase").getAsString()),
                    site.get("released_trader").getAsBoolean(),
                    pos(site.getAsJsonArray("canonical_trader_anchor")),
                    site.get("wave_serial").getAsLong());
            // A repeated settlement UUID fails the load. Repeated greeting keys below are not
            // rejected; the last one read wins.
            if (data.sites.putIfAbsent(view.settlementUuid(), view) != null) {
                throw new IllegalStateException("duplicate trader safezone site");
            }
        }
        for (JsonElement element : root.getAsJsonArray("greetings")) {
            JsonObject greeting = element.getAsJsonObject();
            // The GreetingReward constructor re-checks the amount and pending ranges for each
            // stored entry.
            data.greetings.put(new GreetingKey(UUID.fromString(greeting.get("settlement_uuid").getAsString()),
                            UUID.fromString(greeting.get("player_uuid").getAsString())),
                    new GreetingReward(greeting.get("amount").getAsInt(), greeting.get("pending").getAsInt(),
                            greeting.get("recovery_required").getAsBoolean()));
        }
        return data;
    }

    /**
     * The reader passes these keys to the TraderSafezoneGeometry constructor by position, so both
     * sides must change together.
     */
    private static JsonObject geometry(TraderSafezoneGeometry geometry) {
        JsonObject object = new JsonObject();
        object.addProperty("version", geometry.version());
        object.add("area", box(geometry.area()));
        object.add("gate_master", pos(geometry.gateMaster()));
        object.addProperty("gate_facing", geometry.gateFacing().name());
        JsonArray lamps = new JsonArray();
        // Lamps keep their list order through save and load.
        geometry.lamps().forEach(lamp -> lamps.add(pos(lamp)));
        object.add("lamps", lamps);
        object.add("generator", pos(geometry.generator()));
        object.add("bunker_hatch", pos(geometry.bunkerHatch()));
        object.add("bunker_hide_anchor", pos(geometry.bunkerHideAnchor()));
        object.add("bunker_interior", box(geometry.bunkerInterior()));
        return object;
    }

    private static TraderSafezoneGeometry geometry(JsonObject object) {
        List<BlockPos> lamps = new ArrayList<>();
        object.getAsJsonArray("lamps").forEach(lamp -> lamps.add(pos(lamp.getAsJsonArray())));
        return new TraderSafezoneGeometry(object.get("version").getAsInt(), box(object.getAsJsonArray("area")),
                pos(object.getAsJsonArray("gate_master")), Direction.valueOf(object.get("gate_facing").getAsString()),
                lamps, pos(object.getAsJsonArray("generator")), pos(object.getAsJsonArray("bunker_hatch")),
                pos(object.getAsJsonArray("bunker_hide_anchor")), box(object.getAsJsonArray("bunker_interior")));
    }

    /**
     * The three coordinates are written in the order the reader passes them to the BlockPos
     * constructor.
     */
    private static JsonArray pos(BlockPos pos) {
        JsonArray array = new JsonArray();
        array.add(pos.m_123341_());
        array.add(pos.m_123342_());
        array.add(pos.m_123343_());
        return array;
    }

    private static BlockPos pos(JsonArray array) {
        return new BlockPos(array.get(0).getAsInt(), array.get(1).getAsInt(), array.get(2).getAsInt());
    }

    /**
     * The six fields are written in the order that box(JsonArray) passes them to the AABB
     * constructor. They are stored as doubles, unlike the integer block positions.
     */
    private static JsonArray box(AABB box) {
        JsonArray array = new JsonArray();
        array.add(box.f_82288_);
        array.add(box.f_82289_);
        array.add(box.f_82290_);
        array.add(box.f_82291_);
        array.add(box.f_82292_);
        array.add(box.f_82293_);
        return array;
    }

    private static AABB box(JsonArray array) {
        return new AABB(array.get(0).getAsDouble(), array.get(1).getAsDouble(), array.get(2).getAsDouble(),
                array.get(3).getAsDouble(), array.get(4).getAsDouble(), array.get(5).getAsDouble());
    }
}
