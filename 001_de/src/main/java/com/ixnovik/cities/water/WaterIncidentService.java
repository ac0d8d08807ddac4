/*
 * Schedules, opens and advances water-supply outages per region, and shows cues and stocks spare
 * parts for the open ones. The server tick handler counts active ticks for each region while a
 * qualifying player is online. Every 20 ticks it opens incidents for regions whose countdown has
 * elapsed, up to the maxOpen cap, and every 40 ticks it emits particles and sounds near faulty
 * components and fills spare-part containers. Region records are never changed in place: each
 * transition builds a new record that the caller stores back into WaterFacilityStates. noteUse
 * starts the countdown, open creates a BROKEN incident, and step walks it through inspect, repair
 * and restart, which schedules the next incident.
 */
package com.ixnovik.cities.water;

import com.ixnovik.cities.capital.model.CapitalAnchor;
import com.mojang.logging.LogUtils;

import de.calsator.world.port211.Port211;
import de.calsator.world.port211.SrvPort;
import de.quavero.settlements.runtime.mission.B7Auftrag;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraftforge.event.TickEvent;

import org.slf4j.Logger;

public final class WaterIncidentService {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Base unit for the delay constants below; the first outage lands 2 to 4 units after first use
     * and later ones 6 to 10 units after a restart, before B7Auftrag.inSpieltagen converts them.
     */
    static final long HOUR = 72_000L;
    static final long FIRST_MIN = 2 * HOUR;
    static final long FIRST_SPREAD = 2 * HOUR;
    static final long NEXT_MIN = 6 * HOUR;
    static final long NEXT_SPREAD = 4 * HOUR;
    /**
     * Radius in blocks used by playerNear, for both component cues and spare-store stocking.
     */
    static final double NEAR = 24;
    /**
     * Players whose dimension has this namespace are not counted by counts, so time spent there
     * never advances any region.
     */
    static final String PROLOGUE_NAMESPACE = "b7_prologue";
    /**
     * The order matters: cueCell tries the cell above first, then the four horizontal neighbours.
     */
    private static final Direction[] CUE_SIDES = {Direction.UP, Direction.NORTH, Direction.SOUTH, Direction.EAST, Direction.WEST};

    /**
     * Static-only holder.
     */
    private WaterIncidentService() {
    }

    /**
     * The spread is added through floorMod with FIRST_SPREAD + 1, so the offset lies in
     * 0..FIRST_SPREAD inclusive even when mix is negative. Salt 0 keeps this separate from the
     * salts used for later delays and fault picks.
     */
    static long firstDelay(String region) {
        return B7Auftrag.inSpieltagen(FIRST_MIN + Math.floorMod(mix(region, 0), FIRST_SPREAD + 1));
    }

    /**
     * Salted with the serial of the incident just restarted, so each cycle of a region gets its
     * own, but reproducible, gap of 6 to 10 HOUR units.
     */
    static long nextDelay(String region, int nextSerial) {
        return B7Auftrag.inSpieltagen(NEXT_MIN + Math.floorMod(mix(region, nextSerial), NEXT_SPREAD + 1));
    }

    /**
     * At most half the regions may have an open outage, but never fewer than one: 5 regions give
     * 2, and 1 region gives max(1, 0) = 1.
     */
    static int maxOpen(int regions) {
        return Math.max(1, regions / 2);
    }

    /**
     * Filters the enum in declaration order: the fault must be available, serial 1 only allows
     * on-site faults, and the previous fault is never repeated. Returns empty when nothing is
     * left, e.g. a region whose only available fault was the last one.
     */
    static Optional<WaterFault> chooseFault(String region, int serial, Optional<WaterFault> previous, Set<WaterFault> available) {
        List<WaterFault> choices = new ArrayList<>();
        for (WaterFault fault : WaterFault.values())
            if (available.contains(fault)
                    && (serial != 1 || fault.onSite())
                    && (previous.isEmpty() || previous.get() != fault))
                choices.add(fault);
        // Salt 1000 + serial keeps the pick independent of the delay salts for ordinary serials;
        // with 3 choices the index is floorMod(mix, 3), which is 0, 1 or 2.
        return choices.isEmpty()
                ? Optional.empty()
                : Optional.of(choices.get(Math.floorMod(mix(region, 1000 + serial), choices.size())));
    }

    /**
     * Idempotent: only the first use sets used and schedules the first incident relative to the
     * current active-tick count; later calls return the record unchanged.
     */
    static WaterFacilityStates.Region noteUse(WaterFacilityStates.Region state, String region) {
        return state.used()
                ? state
                : new WaterFacilityStates.Region(state.waterworksSwitch(), state.treatmentSwitch(), state.activeTicks(),
                true, state.activeTicks() + firstDelay(region), state.serial(), state.lastFault(), state.incident());
    }

    /**
     * Regions that were never used do not accumulate time, so their countdown cannot start early.
     */
    static WaterFacilityStates.Region activeTick(WaterFacilityStates.Region state) {
        return !state.used()
                ? state
                : new WaterFacilityStates.Region(state.waterworksSwitch(), state.treatmentSwitch(), state.activeTicks() + 1,
                true, state.nextIncident(), state.serial(), state.lastFault(), state.incident());
    }

    /**
     * True only when the countdown is running, no incident is open and the active ticks have
     * reached the scheduled value.
     */
    static boolean due(WaterFacilityStates.Region state) {
        return state.used()
                && state.incident().isEmpty()
                && state.activeTicks() >= state.nextIncident();
    }

    /**
     * Precondition: no open incident. addExact throws instead of wrapping the serial. The new
     * incident starts BROKEN and unstocked, and the region serial is bumped to match it.
     */
    static WaterFacilityStates.Region open(WaterFacilityStates.Region state, WaterFault fault) {
        if (state.incident().isPresent())
            throw new IllegalStateException("one outage per region");
        int serial = Math.addExact(state.serial(), 1);
        return new WaterFacilityStates.Region(state.waterworksSwitch(), state.treatmentSwitch(), state.activeTicks(),
                state.used(), state.nextIncident(), serial, state.lastFault(),
                Optional.of(new WaterFacilityStates.Incident(serial, fault,
                        WaterFacilityStates.Stage.BROKEN, false)));
    }

    static Optional<WaterFacilityStates.Region> step(
            WaterFacilityStates.Region state,
            String region,
            int serial,
            Action action
    ) {
        // Rejects stale requests: the open incident must carry the given serial and sit in the
        // stage the action starts from, otherwise empty is returned and nothing changes.
        WaterFacilityStates.Incident incident = state.incident().orElse(null);
        if (incident == null || incident.serial() != serial || incident.stage() != action.from)
            return Optional.empty();
        // Restart closes the incident, remembers its fault so chooseFault skips it next time, and
        // schedules the following outage from the current active ticks.
        if (action == Action.RESTART)
            return Optional.of(new WaterFacilityStates.Region(state.waterworksSwitch(), state.treatmentSwitch(),
                    state.activeTicks(), true, state.activeTicks() + nextDelay(region, serial), serial,
                    Optional.of(incident.fault()), Optional.empty()));
        // Inspect and repair only advance the stage; the stocked flag is carried over.
        WaterFacilityStates.Stage stage = action == Action.INSPECT
                ? WaterFacilityStates.Stage.INSPECTED
                : WaterFacilityStates.Stage.REPAIRED;
        return Optional.of(with(state,
                new WaterFacilityStates.Incident(serial, incident.fault(), stage, incident.stocked())));
    }

    /**
     * Copies every field of the region and replaces only the incident.
     */
    static WaterFacilityStates.Region with(
            WaterFacilityStates.Region region,
            WaterFacilityStates.Incident incident
    ) {
        return new WaterFacilityStates.Region(region.waterworksSwitch(), region.treatmentSwitch(),
                region.activeTicks(), region.used(), region.nextIncident(), region.serial(),
                region.lastFault(), Optional.of(incident));
    }

    /**
     * Deterministic mixing of the region id's hashCode and the serial, so the same region and
     * serial give the same delay and fault across restarts. The result may be negative, which is
     * why callers use floorMod.
     */
    private static long mix(String region, int serial) {
        long x = region.hashCode() * 0x9E3779B97F4A7C15L ^ ((long) serial + 1) * 0xC2B2AE3D27D4EB4FL;
        x = (x ^ (x >>> 29)) * 0xBF58476D1CE4E5B9L;
        return x ^ (x >>> 32);
    }

    /**
     * A fault is available only if the region has a component marker for it and every part item id
     * resolves in the item registry. Insertion follows enum order.
     */
    static Set<WaterFault> available(WaterSupplyRegion region) {
        Set<WaterFault> faults = new LinkedHashSet<>();
        for (WaterFault fault : WaterFault.values())
            if (region.components().containsKey(fault)
                    && fault.parts().stream().allMatch(part ->
                    BuiltInRegistries.f_257033_.m_6612_(ResourceLocation.parse(part.item())).isPresent()))
                faults.add(fault);
        return faults;
    }

    /**
     * Only the END phase is handled, so the work runs once per server tick.
     */
    public static void tick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END)
            return;
        MinecraftServer server = event.getServer();
        List<WaterSupplyRegion> regions = WaterSupplyService.regions(server);
        if (regions.isEmpty())
            return;
        ServerLevel overworld = server.m_129880_(CapitalAnchor.OVERWORLD);
        // Without the overworld or at least one counting player, no region ages and nothing is
        // planned or shown.
        if (overworld == null || !activePlay(server))
            return;
        WaterFacilityStates states;
        // If the state lookup throws, the whole tick is skipped without advancing any region.
        try {
            states = states(server);
        } catch (RuntimeException error) {
            return;
        }
        int ticks = server.m_129921_();
        // Every region ages on every tick; used checks inside activeTick decide whether time
        // actually accrues.
        for (WaterSupplyRegion region : regions)
            states.put(region.regionId(), activeTick(states.region(region.regionId())));
        if (ticks % 20 == 0)
            planDue(states, regions);
        // The sound check in cuesAndParts uses ticks % 200, and since 200 is a multiple of 40 the
        // sound plays on every fifth cue pass.
        if (ticks % 40 == 0)
            cuesAndParts(overworld, states, regions, ticks);
    }

    static boolean activePlay(MinecraftServer server) {
        for (ServerPlayer player : server.m_6846_().m_11314_())
            if (counts(player.m_6084_(), player.m_5833_(),
                    player.m_9236_().m_46472_().m_135782_().m_135827_()))
                return true;
        return false;
    }

    /**
     * A player counts only if alive, not a spectator and outside the prologue namespace.
     */
    static boolean counts(boolean alive, boolean spectator, String dimensionNamespace) {
        return alive && !spectator && !PROLOGUE_NAMESPACE.equals(dimensionNamespace);
    }

    private static void planDue(
            WaterFacilityStates states,
            List<WaterSupplyRegion> regions
    ) {
        for (WaterSupplyRegion region : regions) {
            WaterFacilityStates.Region record = states.region(region.regionId());
            // The cap is computed from the total region count and checked against the current
            // open-incident count before each region is considered.
            if (!due(record) || states.openIncidents() >= maxOpen(regions.size()))
                continue;
            // Matches the serial that open will assign, so chooseFault and the log see the
            // incident's real serial.
            int serial = record.serial() + 1;
            chooseFault(region.regionId(), serial, record.lastFault(), available(region))
                    .ifPresent(fault -> {
                        states.put(region.regionId(), open(record, fault));
                        LOGGER.info("DTC_WATER_OUTAGE_STARTED region={} serial={} fault={} active_ticks={}",
                                region.regionId(), serial, fault.id(), record.activeTicks());
                    });
        }
    }

    private static void cuesAndParts(
            ServerLevel level,
            WaterFacilityStates states,
            List<WaterSupplyRegion> regions,
            int ticks
    ) {
        // Visuals are synced first, before parts are stocked in this pass.
        B7WaterVisuals.sync(level, states, regions, ticks);
        for (WaterSupplyRegion region : regions) {
            WaterFacilityStates.Region record = states.region(region.regionId());
            WaterFacilityStates.Incident incident = record.incident().orElse(null);
            if (incident == null)
                continue;
            WaterSupplyRegion.Pos component = region.components().get(incident.fault());
            // Cues are shown only for incidents whose component marker exists, that are not yet
            // repaired, and that have a player within NEAR of the marker.
            if (component != null && incident.stage() != WaterFacilityStates.Stage.REPAIRED
                    && playerNear(level, component)) {
                // Picks the power-style cue when a part is electrical parts or the fault is a
                // waterworks stop; every other fault gets the other particle and sound.
                boolean power = incident.fault().parts().stream()
                        .anyMatch(part -> part.item().equals("b7_survival:electrical_parts"))
                        || incident.fault() == WaterFault.WATERWORKS_STOP;
                BlockPos fx = cueCell(level, new BlockPos(component.x(), component.y(), component.z()));
                level.m_8767_(power ? ParticleTypes.f_175830_ : ParticleTypes.f_123762_,
                        fx.m_123341_() + 0.5, fx.m_123342_() + 0.4, fx.m_123343_() + 0.5,
                        4, 0.25, 0.2, 0.25, 0.01);
                if (ticks % 200 == 0)
                    level.m_5594_(null, BlockPos.m_274561_(component.x() + 0.5,
                            component.y(), component.z() + 0.5), power
                                    ? SoundEvents.f_12374_
                                    : SoundEvents.f_11937_,
                            SoundSource.BLOCKS, 0.5f, 0.7f);
            }
            // Stocking happens once per incident and only for faults that are not on-site, when
            // the region has a spare store with a player nearby and the insert succeeds. Only then
            // is stocked set and logged.
            if (!incident.stocked() && !incident.fault().onSite()
                    && region.spareStore().isPresent()
                    && playerNear(level, region.spareStore().get())
                    && stock(level, region.spareStore().get(), incident.fault())) {
                states.put(region.regionId(),
                        with(record, new WaterFacilityStates.Incident(incident.serial(),
                                incident.fault(), incident.stage(), true)));
                LOGGER.info("DTC_WATER_SPARES_STOCKED region={} serial={} fault={}",
                        region.regionId(), incident.serial(), incident.fault().id());
            }
        }
    }

    /**
     * Picks the cell for the fault cue: the marker itself unless it is solid, otherwise the first
     * air cell beside it, falling back to the cell above. Unloaded chunks are never loaded.
     */
    static BlockPos cueCell(ServerLevel level, BlockPos marker) {
        return cueCell(marker, cell -> cellNow(level, cell));
    }

    /**
     * Block coordinates shifted right by 4 give the chunk indices. A null chunk is reported as
     * UNAVAILABLE rather than loaded.
     */
    static Cell cellNow(ServerLevel level, BlockPos cell) {
        LevelChunk chunk = level.m_7726_().m_7131_(
                cell.m_123341_() >> 4,
                cell.m_123343_() >> 4);
        if (chunk == null)
            return Cell.UNAVAILABLE;
        return chunk.m_8055_(cell).m_60795_() ? Cell.AIR : Cell.SOLID;
    }

    /**
     * Example: a solid marker with air to its north but not above returns the north cell. An
     * unavailable marker is returned as is, and if no neighbour is air the cell above is returned
     * even if it is solid.
     */
    static BlockPos cueCell(BlockPos marker, Function<BlockPos, Cell> state) {
        if (state.apply(marker) != Cell.SOLID) {
            return marker;
        }
        for (Direction side : CUE_SIDES) {
            BlockPos cell = marker.m_121945_(side);
            if (state.apply(cell) == Cell.AIR) {
                return cell;
            }
        }
        return marker.m_7494_();
    }

    /**
     * All-or-nothing: fails without changing anything if the chunk is not present, the block is
     * not a Container, any part item fails to resolve or there are too few empty slots. Otherwise
     * each part stack goes into its own empty slot.
     */
    static boolean stock(
            ServerLevel level,
            WaterSupplyRegion.Pos position,
            WaterFault fault
    ) {
        BlockPos pos = new BlockPos(position.x(), position.y(), position.z());
        if (level.m_7726_().m_7131_(pos.m_123341_() >> 4, pos.m_123343_() >> 4) == null)
            return false;
        if (!(level.m_7702_(pos) instanceof Container container))
            return false;
        List<ItemStack> stacks = new ArrayList<>();
        for (WaterFault.Part part : fault.parts()) {
            Optional<net.minecraft.world.item.Item> item = BuiltInRegistries.f_257033_
                    .m_6612_(ResourceLocation.parse(part.item()));
            if (item.isEmpty())
                return false;
            stacks.add(new ItemStack(item.get(), part.count()));
        }
        // Each empty slot is marked free; occupied slots are never overwritten.
        boolean[] free = new boolean[container.m_6643_()];
        for (int slot = 0; slot < free.length; slot++)
            free[slot] = container.m_8020_(slot).m_41619_();
        List<Integer> slots = freeSlots(free, stacks.size());
        if (slots.isEmpty())
            return false;
        for (int item = 0; item < stacks.size(); item++)
            container.m_6836_(slots.get(item), stacks.get(item));
        container.m_6596_();
        return true;
    }

    /**
     * Takes the first wanted free slots in index order, or nothing: free {false, true, false,
     * true, true} with wanted 2 gives [1, 3], and with wanted 4 gives an empty list.
     */
    static List<Integer> freeSlots(boolean[] free, int wanted) {
        List<Integer> slots = new ArrayList<>();
        for (int slot = 0; slot < free.length && slots.size() < wanted; slot++)
            if (free[slot])
                slots.add(slot);
        return slots.size() < wanted ? List.of() : List.copyOf(slots);
    }

    /**
     * The chunk check comes first, so a marker in a chunk that is not present counts as having no
     * player near.
     */
    private static boolean playerNear(ServerLevel level, WaterSupplyRegion.Pos position) {
        return level.m_7726_().m_7131_(position.x() >> 4, position.z() >> 4) != null
                && level.m_45924_(position.x() + 0.5, position.y() + 0.5, position.z() + 0.5,
                NEAR, false) != null;
    }

    static WaterFacilityStates states(MinecraftServer server) {
        return WaterFacilityStates.find(SrvPort.storage(server), Port211.dataPath(server));
    }

    public static void clear(MinecraftServer server) {
    }

    /**
     * Each action is accepted only from its from stage, giving the order BROKEN, INSPECT,
     * INSPECTED, REPAIR, REPAIRED, RESTART, no incident.
     */
    public enum Action {
        INSPECT(WaterFacilityStates.Stage.BROKEN),
        REPAIR(WaterFacilityStates.Stage.INSPECTED),
        RESTART(WaterFacilityStates.Stage.REPAIRED);

        final WaterFacilityStates.Stage from;

        Action(WaterFacilityStates.Stage from) {
            this.from = from;
        }
    }
    /**
     * UNAVAILABLE marks a cell whose chunk lookup returned null; cueCell treats it as usable for
     * the marker but never picks it as a neighbour.
     */
    enum Cell { AIR, SOLID, UNAVAILABLE }
}
