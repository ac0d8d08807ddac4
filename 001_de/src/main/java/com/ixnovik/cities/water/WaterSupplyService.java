/*
 * Maps world positions to water supply regions and answers another mod through four IMC providers.
 * It also registers a dtcwater admin command. bind builds the regions from surface plans and keeps
 * them per server in SESSIONS, and clear drops them together with the incident state. Until bind
 * runs, the providers answer empty or invalid and the commands find no region. Position lookups in
 * answer, incidentAt and the commands go through regionAt, which tries owned planes first and road
 * settlements second. State is read from and written back to WaterFacilityStates, and transitions
 * are delegated to WaterIncidentService. Provider entry points catch runtime failures and answer
 * with a fixed string instead of throwing.
 */
package com.ixnovik.cities.water;

import com.ixnovik.cities.DtcCities;
import com.ixnovik.cities.capital.model.CapitalAnchor;
import com.ixnovik.cities.city.materialization.v4.DtcV4CatalogTemplatePlan;
import com.ixnovik.cities.city.v5.runtime.V5SurfacePlan;
import com.ixnovik.cities.roads.RoadCorridorContracts;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.logging.LogUtils;

import de.calsator.world.port211.Port211;
import de.calsator.world.port211.SrvPort;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;
import java.util.function.BiFunction;
import java.util.function.Function;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.fml.InterModComms;
import net.minecraftforge.fml.event.lifecycle.InterModEnqueueEvent;

import org.slf4j.Logger;

/**
 * Wires water supply to other mods via IMC. The supply answer is an opaque
 * token: {@code "clean|<regionId>"}, {@code "dirty|<regionId>"},
 * {@code "none|<regionId>"}, or {@code ""} outside any supply region.
 *
 * <p>Next to the supply state the service also exposes the open incident of a
 * region, the component descriptor of the faulty node, and an action channel
 * for player verbs. The incident state machine itself lives in
 * {@link WaterIncidentService}, the saved state in {@link WaterFacilityStates}.
 */
public final class WaterSupplyService {
    /**
     * Every sendTo in enqueueImc addresses this mod id; the method keys below tell the receiver
     * which of the four functions it is being handed.
     */
    public static final String IMC_TARGET = "b7_survival";
    public static final String IMC_METHOD = "water_supply_provider";
    /** {@code (level, pos) ->} incident descriptor or {@code ""}. */
    public static final String IMC_INCIDENT = "water_incident_provider";
    /** {@code (level, pos) ->} component descriptor or {@code ""}. */
    public static final String IMC_COMPONENT = "water_component_provider";
    /** {@code (level, intent) ->} result of the relayed player action. */
    public static final String IMC_ACTION = "water_incident_action";

    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Weak keys let an entry disappear once its server is otherwise unreachable, even when clear
     * is never called; the synchronized wrapper serializes single map operations between provider
     * calls and bind or clear.
     */
    private static final Map<MinecraftServer, List<WaterSupplyRegion>> SESSIONS =
            Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Set on the first failure in answer and never reset, not even by clear, so later failures in
     * any server of this JVM answer empty without logging.
     */
    private static volatile boolean warnedState;

    private WaterSupplyService() {
    }

    /**
     * Convenience overload: binds with an empty building-slice map.
     */
    public static List<WaterSupplyRegion> bind(
            MinecraftServer server, Collection<V5SurfacePlan> surfaces) {
        return bind(server, surfaces, Map.of());
    }

    /**
     * The returned list is the same one stored in SESSIONS, so it is exactly what regions and
     * every provider see afterwards; each region is logged twice (bounds and gates, then fault
     * spots) before the total.
     */
    public static List<WaterSupplyRegion> bind(
            MinecraftServer server,
            Collection<V5SurfacePlan> surfaces,
            Map<String, DtcV4CatalogTemplatePlan.BuildingSlice> slices) {
        List<WaterSupplyRegion> regions = WaterSupplyRegions.of(surfaces, slices);
        // A second bind for the same server replaces the list but keeps the incident state; only
        // clear resets both.
        SESSIONS.put(server, regions);
        regions.forEach(region -> LOGGER.info(
                "DTC_WATER_SUPPLY_REGION id={} role={} plane={},{}..{},{} "
                        + "waterworks_gate={},{} plant_gate={},{}",
                region.regionId(), region.biomeRole(),
                region.minX(), region.minZ(), region.maxX(), region.maxZ(),
                region.waterworks().gateX(), region.waterworks().gateZ(),
                region.treatmentPlant().gateX(), region.treatmentPlant().gateZ()));
        regions.forEach(region -> LOGGER.info(
                "DTC_WATER_SUPPLY_FAULT_SPOTS id={} faults={} spare_store={}",
                region.regionId(), region.components().keySet(),
                region.spareStore().isPresent()));
        LOGGER.info("DTC_WATER_SUPPLY_BOUND regions={}", regions.size());
        return regions;
    }

    /**
     * After this, answer returns empty and act returns invalid for every key, because no region
     * matches any more.
     */
    public static void clear(MinecraftServer server) {
        SESSIONS.remove(server);
        WaterIncidentService.clear(server);
    }

    /**
     * An unbound or cleared server gets an empty immutable list, which every caller treats as no
     * region anywhere.
     */
    public static List<WaterSupplyRegion> regions(MinecraftServer server) {
        return SESSIONS.getOrDefault(server, List.of());
    }

    /**
     * The provider's answer: the supply word + {@code "|" + regionId}, or
     * {@code ""} when there is no region here. Never throws across the port:
     * an unreadable state answers nothing and is logged once.
     */
    public static String answer(ServerLevel level, BlockPos pos) {
        try {
            if (level == null || pos == null) {
                return "";
            }
            // Positions are answered only when the server passes the m_18695_ check and the
            // level's m_46472_ value equals CapitalAnchor.OVERWORLD; anything else gets empty
            // before any lookup.
            MinecraftServer server = level.m_7654_();
            if (!server.m_18695_()
                    || !CapitalAnchor.OVERWORLD.equals(level.m_46472_())) {
                return "";
            }
            List<WaterSupplyRegion> regions = regions(server);
            // Skips the settlement query entirely when nothing is bound.
            if (regions.isEmpty()) {
                return "";
            }
            // The road settlements are only queried when the position misses
            // every region plane.
            Optional<WaterSupplyRegion> region = regionAt(regions, pos.m_123341_(),
                    pos.m_123343_(), footprint ->
                            DtcCities.roadSettlementsIntersecting(
                                    level, footprint[0], footprint[1],
                                    footprint[0], footprint[1]));
            if (region.isEmpty()) {
                return "";
            }
            // State is looked up on every call from the server's storage and data path. For
            // example, a CLEAN supply in region r1 encodes to clean|r1.
            WaterFacilityStates states = WaterFacilityStates.find(
                    SrvPort.storage(server), Port211.dataPath(server));
            String regionId = region.get().regionId();
            return encode(WaterFacilityStates.supply(states.state(regionId)),
                    regionId);
        } catch (RuntimeException e) {
            // Only the first failure is logged; every later one answers empty without a message.
            if (!warnedState) {
                warnedState = true;
                LOGGER.error("DTC_WATER_SUPPLY_UNAVAILABLE: fixtures stay unconnected", e);
            }
            return "";
        }
    }

    /**
     * The region containing the plane position, if any. Owned plane wins; road
     * settlements stay fallback only, and only by matching biome role. The
     * caller supplies the settlement query.
     */
    static Optional<WaterSupplyRegion> regionAt(
            List<WaterSupplyRegion> regions,
            int x, int z,
            Function<int[], List<RoadCorridorContracts.Settlement>> settlements) {
        // Planes are tried in list order, so when two planes overlap, the earlier region wins.
        for (WaterSupplyRegion region : regions) {
            if (region.contains(x, z)) {
                return Optional.of(region);
            }
        }
        // The query runs once with a two-element {x, z} array; both callers turn it into a
        // single-block footprint.
        for (RoadCorridorContracts.Settlement settlement
                : settlements.apply(new int[]{x, z})) {
            // An intersecting settlement may still not reserve this exact point, so only a
            // settlement whose reservation contains it can pick a region.
            if (!settlement.reservation().contains(x, z)) {
                continue;
            }
            // The first region with the same biome role wins, so several regions sharing a role
            // mean the earliest one serves every matching settlement.
            for (WaterSupplyRegion region : regions) {
                if (region.biomeRole().equals(settlement.biomeRole())) {
                    return Optional.of(region);
                }
            }
        }
        return Optional.empty();
    }

    /** The supply word and the region, joined. */
    static String encode(WaterFacilityStates.Supply base, String regionId) {
        // Locale.ROOT keeps the lowercase word independent of the default locale; for example,
        // DIRTY with region r1 gives dirty|r1.
        return base.name().toLowerCase(Locale.ROOT) + "|" + regionId;
    }

    /** Sends the four providers to the survival mod during the IMC enqueue phase. */
    public static void enqueueImc(InterModEnqueueEvent event) {
        // The method references are held as explicitly typed BiFunctions, so each supplier below
        // hands out exactly that functional type to the receiver.
        BiFunction<ServerLevel, BlockPos, String> supplyAnswer =
                WaterSupplyService::answer;
        BiFunction<ServerLevel, BlockPos, String> incidentAnswer =
                WaterSupplyService::incidentAt;
        BiFunction<ServerLevel, BlockPos, String> componentAnswer =
                WaterSupplyService::componentAt;
        BiFunction<ServerLevel, String, String> actionAnswer =
                WaterSupplyService::act;
        // InterModComms takes a supplier per message; the receiver gets the function itself, not
        // an answer.
        InterModComms.sendTo(IMC_TARGET, IMC_METHOD, () -> supplyAnswer);
        InterModComms.sendTo(IMC_TARGET, IMC_INCIDENT, () -> incidentAnswer);
        InterModComms.sendTo(IMC_TARGET, IMC_COMPONENT, () -> componentAnswer);
        InterModComms.sendTo(IMC_TARGET, IMC_ACTION, () -> actionAnswer);
    }

    /**
     * The incident descriptor of the region owning this position, or
     * {@code ""}: {@code "<regionId>#<serial>|<facilityId>|<gateX>|<y>|<gateZ>"}.
     * {@code ""} is also the answer when anything goes wrong.
     */
    public static String incidentAt(ServerLevel level, BlockPos pos) {
        try {
            // usable combines the null checks with the same server and overworld guards that
            // answer applies.
            if (!usable(level, pos)) {
                return "";
            }
            Optional<WaterSupplyRegion> region = regionAt(level, pos);
            if (region.isEmpty()) {
                return "";
            }
            Optional<WaterFacilityStates.Incident> incident =
                    WaterIncidentService.states(level.m_7654_())
                            .region(region.get().regionId()).incident();
            if (incident.isEmpty()) {
                return "";
            }
            // For example, serial 3 of region r1, opened at a waterworks whose gate is x 10, y 64,
            // z 20, gives r1#3|waterworks|10|64|20.
            return incidentDescriptor(region.get(), incident.get());
        } catch (RuntimeException e) {
            // Failures here answer empty without the one-time log that answer uses.
            return "";
        }
    }

    /**
     * The component descriptor of an open fault whose node is next to the
     * position: {@code "<regionId>#<serial>|<componentId>|<stage>|<encodedParts>|<stocked>"},
     * or {@code ""}.
     */
    public static String componentAt(ServerLevel level, BlockPos pos) {
        try {
            if (!usable(level, pos)) {
                return "";
            }
            // Unlike incidentAt, this does not resolve a region by position: it scans every bound
            // region's open fault, so a node just outside its own plane still matches, and the
            // first region in list order wins.
            WaterFacilityStates states = WaterIncidentService.states(level.m_7654_());
            for (WaterSupplyRegion region : regions(level.m_7654_())) {
                WaterFacilityStates.Incident incident =
                        states.region(region.regionId()).incident().orElse(null);
                if (incident == null) {
                    continue;
                }
                // Components are keyed by fault; an open fault without a node entry never matches
                // any position.
                WaterSupplyRegion.Pos component =
                        region.components().get(incident.fault());
                if (component != null && component.near(pos.m_123341_(), pos.m_123342_(),
                        pos.m_123343_(), 1)) {
                    return componentDescriptor(region.regionId(), incident);
                }
            }
            return "";
        } catch (RuntimeException e) {
            return "";
        }
    }

    /**
     * For example, region r1, serial 2, fault id pump, stage BROKEN and stocked true give
     * r1#2|pump|broken|<encodedParts>|1.
     */
    static String componentDescriptor(String regionId, WaterFacilityStates.Incident incident) {
        return key(regionId, incident.serial()) + '|' + incident.fault().id() + '|'
                + incident.stage().name().toLowerCase(Locale.ROOT) + '|'
                + incident.fault().encodedParts() + '|' + (incident.stocked() ? 1 : 0);
    }

    /**
     * Survival's player verbs, relayed: {@code "inspect|<key>"},
     * {@code "repair|<key>"}, {@code "restart|<key>"}, {@code "use|<regionId>"},
     * plus {@code "state|<key>"}, which only reads the stage and the part back.
     * The answer is {@code "ok|<stage>"}, {@code "stale|<stage>"} when the step
     * moved nothing, {@code "ok|used"} for a confirmed use, or {@code "invalid"}.
     */
    public static String act(ServerLevel level, String descriptor) {
        try {
            if (level == null || descriptor == null
                    || !level.m_7654_().m_18695_()) {
                return "invalid";
            }
            // The limit -1 keeps trailing empty fields, so repair| gives two parts with an empty
            // key and fails the '#' check below; an extra '|' anywhere gives three parts and is
            // invalid.
            String[] parts = descriptor.split("\\|", -1);
            if (parts.length != 2) {
                return "invalid";
            }
            // use carries a bare region id rather than a key, so it branches off before the '#'
            // parse.
            if (parts[0].equals("use")) {
                return confirmUse(level, parts[1]);
            }
            // lastIndexOf lets region ids contain '#', and separator < 1 rejects both a missing
            // '#' and an empty region id; for example, a#b#5 names region a#b and serial 5.
            int separator = parts[1].lastIndexOf('#');
            if (separator < 1) {
                return "invalid";
            }
            String regionId = parts[1].substring(0, separator);
            // A non-numeric serial throws NumberFormatException, which the catch below turns into
            // invalid.
            int serial = Integer.parseInt(parts[1].substring(separator + 1));
            // A relayed key must name a region this world actually owns.
            if (regions(level.m_7654_()).stream()
                    .noneMatch(region -> region.regionId().equals(regionId))) {
                return "invalid";
            }
            WaterFacilityStates states = WaterIncidentService.states(level.m_7654_());
            WaterFacilityStates.Region state = states.region(regionId);
            // The state verb only reads and stores nothing; its answer can carry more than two
            // pipe fields (see stateOf).
            if (parts[0].equals("state")) {
                return "ok|" + stateOf(state, serial);
            }
            // Any other verb, including an empty one, maps to null and answers invalid.
            WaterIncidentService.Action action = switch (parts[0]) {
                case "inspect" -> WaterIncidentService.Action.INSPECT;
                case "repair" -> WaterIncidentService.Action.REPAIR;
                case "restart" -> WaterIncidentService.Action.RESTART;
                default -> null;
            };
            if (action == null) {
                return "invalid";
            }
            Optional<WaterFacilityStates.Region> next =
                    WaterIncidentService.step(state, regionId, serial, action);
            // An empty step means the action did not apply to this serial and stage, and nothing
            // is stored.
            if (next.isEmpty()) {
                // A press that moved nothing still answers the current stage.
                return "stale|" + stageOf(state, serial);
            }
            // The stepped region only takes effect once it is put back into states.
            states.put(regionId, next.get());
            // The stage is read from the new region, so a step that closes the fault reports done
            // rather than its last stage.
            String stage = stageOf(next.get(), serial);
            if (action == WaterIncidentService.Action.RESTART) {
                LOGGER.info("DTC_WATER_OUTAGE_REPAIRED region={} serial={} "
                                + "next_due_active_ticks={}",
                        regionId, serial, next.get().nextIncident());
            }
            return "ok|" + stage;
        } catch (RuntimeException e) {
            return "invalid";
        }
    }

    /** A use press: verify the region is real, then note the use in its state. */
    static String confirmUse(ServerLevel level, String regionId) {
        // Same membership check as act: only a region bound to this server may be used.
        if (regions(level.m_7654_()).stream()
                .noneMatch(region -> region.regionId().equals(regionId))) {
            return "invalid";
        }
        WaterFacilityStates states = WaterIncidentService.states(level.m_7654_());
        Optional<WaterFacilityStates.Region> grown =
                useConfirmed(states.region(regionId), regionId);
        // A use while the region supplies no water answers invalid rather than stale, and stores
        // nothing.
        if (grown.isEmpty()) {
            return "invalid";
        }
        states.put(regionId, grown.get());
        return "ok|used";
    }

    /** The region with the use noted, or empty while the region supplies no water. */
    static Optional<WaterFacilityStates.Region> useConfirmed(
            WaterFacilityStates.Region region, String regionId) {
        // The supply is derived from the region's current state, so a region with an open outage
        // that cuts supply to NONE refuses the use.
        if (WaterFacilityStates.supply(region.state()) == WaterFacilityStates.Supply.NONE) {
            return Optional.empty();
        }
        return Optional.of(WaterIncidentService.noteUse(region, regionId));
    }

    /** Where the fault stands: its stage while open, {@code "done"} once that
     *  serial closed, {@code "unknown"} otherwise. */
    static String stageOf(WaterFacilityStates.Region region, int serial) {
        // For example, with region serial 4 and no open fault, serial 3 gives done, while 0 and 5
        // give unknown; with serial 4 open in BROKEN, serial 4 gives broken.
        WaterFacilityStates.Incident open = region.incident().orElse(null);
        if (open != null && open.serial() == serial) {
            return open.stage().name().toLowerCase(Locale.ROOT);
        }
        return serial >= 1 && serial <= region.serial()
                ? "done" : "unknown";
    }

    /** The stage, plus the component id and encoded parts while the fault is
     *  open and not in the {@code BROKEN} stage. */
    static String stateOf(WaterFacilityStates.Region region, int serial) {
        String stage = stageOf(region, serial);
        WaterFacilityStates.Incident open = region.incident().orElse(null);
        // In the BROKEN stage, or for any serial that is not the open one, only the stage is
        // returned; otherwise the component id and its encoded parts follow it.
        if (open == null || open.serial() != serial
                || open.stage() == WaterFacilityStates.Stage.BROKEN) {
            return stage;
        }
        return stage + "|" + open.fault().id() + "|" + open.fault().encodedParts();
    }

    /**
     * The inverse of the parse in act, which splits the key at its last '#'.
     */
    static String key(String regionId, int serial) {
        return regionId + "#" + serial;
    }

    static String facilityId(WaterSupplyRegion.FacilityKind kind) {
        // Every kind other than WATERWORKS maps to treatment_plant.
        return kind == WaterSupplyRegion.FacilityKind.WATERWORKS
                ? "waterworks" : "treatment_plant";
    }

    static String incidentDescriptor(
            WaterSupplyRegion region, WaterFacilityStates.Incident incident) {
        // The facility is chosen by the fault's kind, and its gate x and z plus its y become the
        // last three fields.
        WaterSupplyRegion.Facility facility = region.facility(incident.fault().facility());
        return key(region.regionId(), incident.serial()) + '|'
                + facilityId(incident.fault().facility()) + '|' + facility.gateX()
                + '|' + facility.y() + '|' + facility.gateZ();
    }

    private static boolean usable(ServerLevel level, BlockPos pos) {
        // Short-circuit order matters: level is only dereferenced after the null checks pass.
        return level != null && pos != null
                && level.m_7654_().m_18695_()
                && CapitalAnchor.OVERWORLD.equals(level.m_46472_());
    }

    public static void registerCommands(RegisterCommandsEvent event) {
        register(event.getDispatcher());
    }

    static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // The bare command reports status at the source's position; every node below inherits the
        // m_6761_(2) requirement through root.
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.m_82127_("dtcwater")
                .requires(stack -> stack.m_6761_(2))
                .executes(context -> status(context.getSource()))
                .then(Commands.m_82127_("list")
                        .executes(context -> list(context.getSource())))
                .then(Commands.m_82127_("timer").executes(c -> timer(c.getSource())))
                .then(Commands.m_82127_("clear").executes(c -> clearOutage(c.getSource())));
        // Each kind gets on and off switches under the literal waterworks for WATERWORKS and
        // treatment for any other kind.
        for (WaterSupplyRegion.FacilityKind kind : WaterSupplyRegion.FacilityKind.values()) {
            root.then(Commands.m_82127_(kind == WaterSupplyRegion.FacilityKind.WATERWORKS
                            ? "waterworks" : "treatment")
                    .then(Commands.m_82127_("on").executes(
                            context -> set(context.getSource(), kind, true)))
                    .then(Commands.m_82127_("off").executes(
                            context -> set(context.getSource(), kind, false))));
        }
        // Starts an outage at the chosen facility of the current region.
        root.then(Commands.m_82127_("incident")
                        .then(Commands.m_82127_("waterworks")
                                .executes(c -> startOutage(c.getSource(),
                                        WaterSupplyRegion.FacilityKind.WATERWORKS)))
                        .then(Commands.m_82127_("treatment")
                                .executes(c -> startOutage(c.getSource(),
                                        WaterSupplyRegion.FacilityKind.TREATMENT_PLANT))));
        // Registered only after every child is attached, because the dispatcher takes the finished
        // tree.
        dispatcher.register(root);
    }

    private static int status(CommandSourceStack stack) {
        // The command result is 1 when a region is found and reported, 0 otherwise.
        Optional<WaterSupplyRegion> region = regionAt(
                stack.m_81372_(), BlockPos.m_274446_(stack.m_81371_()));
        if (region.isEmpty()) {
            stack.m_288197_(() -> Component.m_237113_(
                    "[DTC Wasser] Hier gibt es kein Leitungswasser "
                            + "(keine Versorgungsregion; " + regions(stack.m_81377_()).size()
                            + " Regionen in dieser Welt)."), false);
            return 0;
        }
        WaterSupplyRegion found = region.get();
        // Reads the per-facility booleans of the region, and the supply label is derived from the
        // same state.
        WaterFacilityStates.State state = states(stack.m_81377_()).state(found.regionId());
        stack.m_288197_(() -> Component.m_237113_("[DTC Wasser] Region "
                + found.regionId() + " · Wasserwerk "
                + (state.waterworks() ? "läuft" : "AUS") + " (Tor "
                + found.waterworks().gateX() + " " + found.waterworks().gateZ()
                + ") · Klärwerk " + (state.treatmentPlant() ? "läuft" : "AUS") + " (Tor "
                + found.treatmentPlant().gateX() + " " + found.treatmentPlant().gateZ()
                + ") · Leitung: " + label(WaterFacilityStates.supply(state))), false);
        return 1;
    }

    private static int list(CommandSourceStack stack) {
        List<WaterSupplyRegion> regions = regions(stack.m_81377_());
        WaterFacilityStates states = states(stack.m_81377_());
        stack.m_288197_(() -> Component.m_237113_("[DTC Wasser] " + regions.size()
                + " Versorgungsregionen"), false);
        for (WaterSupplyRegion region : regions) {
            WaterFacilityStates.State state = states.state(region.regionId());
            stack.m_288197_(() -> Component.m_237113_(" - " + region.regionId()
                    + " (" + region.biomeRole() + "): "
                    + label(WaterFacilityStates.supply(state))), false);
        }
        // The region count is the command result, so a world without regions returns 0.
        return regions.size();
    }

    private static int set(CommandSourceStack stack,
            WaterSupplyRegion.FacilityKind kind, boolean running) {
        Optional<WaterSupplyRegion> region = regionAt(
                stack.m_81372_(), BlockPos.m_274446_(stack.m_81371_()));
        if (region.isEmpty()) {
            stack.m_81352_(Component.m_237113_(
                    "[DTC Wasser] Du stehst in keiner Versorgungsregion."));
            return 0;
        }
        // set reports whether anything changed, and the command result is 1 only in that case.
        boolean changed = states(stack.m_81377_())
                .set(region.get().regionId(), kind, running);
        String facility = kind == WaterSupplyRegion.FacilityKind.WATERWORKS
                ? "Wasserwerk" : "Klärwerk";
        stack.m_288197_(() -> Component.m_237113_("[DTC Wasser] " + facility
                + " von " + region.get().regionId()
                + (running ? " läuft" : " ist aus") + (changed ? "." : " (unverändert).")), true);
        return changed ? 1 : 0;
    }

    private static int timer(CommandSourceStack stack) {
        Optional<WaterSupplyRegion> region = regionAt(
                stack.m_81372_(), BlockPos.m_274446_(stack.m_81371_()));
        if (region.isEmpty()) {
            stack.m_81352_(Component.m_237113_(
                    "[DTC Wasser] Du stehst in keiner Versorgungsregion."));
            return 0;
        }
        WaterFacilityStates.Region state =
                states(stack.m_81377_()).region(region.get().regionId());
        // An open fault is shown with its id and enum stage name, otherwise as keine.
        String fault = state.incident()
                .map(i -> "offen: " + i.fault().id() + " (" + i.stage() + ")")
                .orElse("keine");
        stack.m_288197_(() -> Component.m_237113_("[DTC Wasser] " + region.get().regionId()
                + " · aktive Zeit " + minutes(state.activeTicks()) + " min · "
                + (state.used() ? "nächste Störung bei " + minutes(state.nextIncident())
                + " min" : "noch nicht benutzt") + " · Störung " + fault), false);
        return 1;
    }

    private static int startOutage(CommandSourceStack stack,
            WaterSupplyRegion.FacilityKind kind) {
        Optional<WaterSupplyRegion> region = regionAt(
                stack.m_81372_(), BlockPos.m_274446_(stack.m_81371_()));
        if (region.isEmpty()) {
            stack.m_81352_(Component.m_237113_(
                    "[DTC Wasser] Du stehst in keiner Versorgungsregion."));
            return 0;
        }
        WaterFacilityStates states = states(stack.m_81377_());
        WaterFacilityStates.Region before = states.region(region.get().regionId());
        // The command counts as a use of the region.
        WaterFacilityStates.Region current = WaterIncidentService
                .noteUse(before, region.get().regionId());
        if (current.incident().isPresent()) {
            stack.m_81352_(Component.m_237113_(
                    "[DTC Wasser] Hier ist schon eine Störung offen."));
            return 0;
        }
        // Only faults of the chosen facility are candidates.
        LinkedHashSet<WaterFault> faults = new LinkedHashSet<>(
                WaterIncidentService.available(region.get()));
        faults.removeIf(fault -> fault.facility() != kind);
        Optional<WaterFault> fault = WaterIncidentService.chooseFault(
                region.get().regionId(), current.serial() + 1, current.lastFault(), faults);
        if (fault.isEmpty()) {
            stack.m_81352_(Component.m_237113_(
                    "[DTC Wasser] Für diese Anlage ist keine Störung möglich."));
            return 0;
        }
        // open builds the region carrying the new incident, and only this put stores it, including
        // the use noted above.
        states.put(region.get().regionId(), WaterIncidentService.open(current, fault.get()));
        LOGGER.info("DTC_WATER_OUTAGE_STARTED region={} serial={} fault={} by=command",
                region.get().regionId(), current.serial() + 1, fault.get().id());
        stack.m_288197_(() -> Component.m_237113_(
                "[DTC Wasser] Störung gestartet: " + fault.get().id()), true);
        return 1;
    }

    private static int clearOutage(CommandSourceStack stack) {
        Optional<WaterSupplyRegion> region = regionAt(
                stack.m_81372_(), BlockPos.m_274446_(stack.m_81371_()));
        if (region.isEmpty()) {
            stack.m_81352_(Component.m_237113_(
                    "[DTC Wasser] Du stehst in keiner Versorgungsregion."));
            return 0;
        }
        WaterFacilityStates states = states(stack.m_81377_());
        WaterFacilityStates.Region state =
                states.region(region.get().regionId());
        WaterFacilityStates.Incident incident = state.incident().orElse(null);
        if (incident == null) {
            stack.m_81352_(Component.m_237113_(
                    "[DTC Wasser] Hier ist keine Störung offen."));
            return 0;
        }
        // Closes the fault directly, without WaterIncidentService.step: switches, active ticks and
        // serial are kept, true is passed in the used position, the next fault falls due at active
        // ticks plus nextDelay for this serial, the closed fault is carried over, and the incident
        // is emptied; no repaired line is logged.
        WaterFacilityStates.Region cleared = new WaterFacilityStates.Region(
                state.waterworksSwitch(), state.treatmentSwitch(), state.activeTicks(),
                true,
                state.activeTicks() + WaterIncidentService.nextDelay(
                        region.get().regionId(), incident.serial()),
                incident.serial(), Optional.of(incident.fault()), Optional.empty());
        states.put(region.get().regionId(), cleared);
        stack.m_288197_(() -> Component.m_237113_(
                "[DTC Wasser] Störung beendet."), true);
        return 1;
    }

    private static long minutes(long ticks) {
        // 1200 ticks are one minute at 20 ticks per second, and integer division truncates, so
        // 3599 ticks shows as 2 min.
        return ticks / 1200L;
    }

    /**
     * Unlike answer, this checks neither nulls nor m_18695_; incidentAt guards it with usable, and
     * the commands pass the source's own level and position.
     */
    static Optional<WaterSupplyRegion> regionAt(ServerLevel level, BlockPos pos) {
        if (!CapitalAnchor.OVERWORLD.equals(level.m_46472_())) {
            return Optional.empty();
        }
        return regionAt(regions(level.m_7654_()), pos.m_123341_(),
                pos.m_123343_(), footprint -> DtcCities.roadSettlementsIntersecting(
                        level, footprint[0], footprint[1],
                        footprint[0], footprint[1]));
    }

    /**
     * The same lookup that answer performs inline.
     */
    private static WaterFacilityStates states(MinecraftServer server) {
        return WaterFacilityStates.find(SrvPort.storage(server), Port211.dataPath(server));
    }

    private static String label(WaterFacilityStates.Supply supply) {
        // The switch covers all three supplies, so it compiles without a default branch.
        return switch (supply) {
            case CLEAN -> "sauberes Wasser";
            case DIRTY -> "dreckiges Wasser";
            case NONE -> "kein Wasser";
        };
    }

}
