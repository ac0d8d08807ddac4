/*
 * Drives the visible machine state of water facility components and builds scan hits for open
 * incidents. sync walks every region's components and skips those with no player within NEAR
 * blocks of the block centre. For the rest it passes state 0 or 1 to apply, which writes it to a
 * MachineBlock at the position or else to the first one found in the surrounding cube. scanHits
 * reads the stored incidents and regions and, through add, turns the faulted component and, for
 * off-site faults, the spare store into hit arrays within 24 blocks of the origin. Both public
 * methods swallow runtime and linkage errors.
 */
package com.ixnovik.cities.water;

import de.calsator.deko.machine.MachineBlock;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Presentation of water supply incidents: sets the machine state of facility components near players and builds
 * scan hits for open incidents.
 */
public final class B7WaterVisuals {

  /**
   * Radius in blocks for sync; playerWithin compares it squared, so 48 becomes 2304.
   */
  private static final double NEAR = 48;
  private static final double SCAN = 24;

  private B7WaterVisuals() {}

  /** Updates the machine state of every component that has a player within range. */
  public static void sync(ServerLevel level, WaterFacilityStates states,
                          List<WaterSupplyRegion> regions, int periodTick) {
    try {
      for (WaterSupplyRegion region : regions) {
        var incident = states.region(region.regionId()).incident().orElse(null);
        for (var component : region.components().entrySet()) {
          var pos = component.getValue();
          // Components with no player nearby keep whatever state they had until a player comes
          // within range.
          if (!playerWithin(level, pos, NEAR)) {
            continue;
          }
          // 0 = faulted component of an unrepaired incident, 1 = running.
          apply(level, pos,
                incident != null && incident.fault() == component.getKey()
                    && incident.stage() != WaterFacilityStates.Stage.REPAIRED ? 0 : 1);
        }
      }
    } catch (RuntimeException | LinkageError ignored) {
      // Purely presentational.
    }
  }
  private static boolean playerWithin(ServerLevel level, WaterSupplyRegion.Pos pos, double radius) {
    for (ServerPlayer player : level.m_6907_()) {
      // The +.5 offsets measure from the block centre, and the result is compared with radius *
      // radius, so no square root is needed.
      if (player.m_20275_(pos.x() + .5, pos.y() + .5, pos.z() + .5) <= radius * radius) {
        return true;
      }
    }
    return false;
  }

  private static void apply(ServerLevel level, WaterSupplyRegion.Pos pos, int state) {
    var cursor = new BlockPos(pos.x(), pos.y(), pos.z());
    if (!level.m_46749_(cursor)) {
      return;
    }
    BlockState block = level.m_8055_(cursor);
    // Only blocks with at least two machine states qualify, so both 0 and 1 are valid; the
    // Math.min clamp keeps the value below spec.states.
    if (block.m_60734_() instanceof MachineBlock machine && machine.spec.states >= 2) {
      // The state is written only when it differs, so repeated syncs of an unchanged incident
      // cause no block updates.
      if (machine.machineState(block) != state) {
        machine.setMachineState(level, cursor, block, Math.min(state, machine.spec.states - 1));
      }
      return;
    }
    // Otherwise update the first machine block in the surrounding 3x3x3 cube; stop at an unloaded position.
    var scan = new BlockPos.MutableBlockPos();
    // The loops run y, then x, then z from -1 upward, so the lowest layer is searched first. The
    // centre position is visited again but has already been rejected above.
    for (int dy = -1; dy <= 1; dy++) {
      for (int dx = -1; dx <= 1; dx++) {
        for (int dz = -1; dz <= 1; dz++) {
          scan.m_122178_(pos.x() + dx, pos.y() + dy, pos.z() + dz);
          if (!level.m_46749_(scan)) {
            return;
          }
          var found = level.m_8055_(scan);
          if (found.m_60734_() instanceof MachineBlock machine && machine.spec.states >= 2) {
            if (machine.machineState(found) != state) {
              machine.setMachineState(level, scan.m_7949_(), found,
                                      Math.min(state, machine.spec.states - 1));
            }
            return;
          }
        }
      }
    }
  }

  /** Scan hits for the components and spare stores of open water incidents near {@code origin}. */
  public static List<Object[]> scanHits(ServerLevel level, Vec3 origin) {
    var hits = new ArrayList<Object[]>();
    try {
      var states = WaterIncidentService.states(level.m_7654_());
      for (var region : WaterSupplyService.regions(level.m_7654_())) {
        var incident = states.region(region.regionId()).incident().orElse(null);
        if (incident == null) {
          continue;
        }
        // A fault with no mapped component in this region yields no component hit, but can still
        // produce a spare store hit below.
        var component = region.components().get(incident.fault());
        if (component != null) {
          // The key follows the stage: REPAIRED gives the restart key and BROKEN the generic fault
          // key. INSPECTED gives a fault-specific key ending in the fault id lowercased with the
          // root locale.
          add(hits, level, origin, component, incident.stage() == WaterFacilityStates.Stage.REPAIRED
                                                ? "scan.b7_cities.water.restart"
                                                : incident.stage() == WaterFacilityStates.Stage.BROKEN
                                                    ? "scan.b7_cities.water.fault"
                                                    : "scan.b7_cities.water.fault."
                                                          + incident.fault().id().toLowerCase(Locale.ROOT),
              "b7_survival:mechanical_parts");
        }
        // Spares are pointed out only while a repair is still pending and the fault is not marked
        // as fixable on site.
        if (!incident.fault().onSite() && incident.stage() != WaterFacilityStates.Stage.REPAIRED
            && region.spareStore().isPresent()) {
          add(hits, level, origin, region.spareStore().get(), "scan.b7_cities.water.spares", "minecraft:barrel");
        }
      }
    } catch (RuntimeException | LinkageError ignored) {
      // Hits collected so far are still returned.
    }
    return hits;
  }

  private static void add(List<Object[]> hits, ServerLevel level, Vec3 origin, WaterSupplyRegion.Pos pos,
                          String key, String icon) {
    double x = pos.x() + .5;
    double y = pos.y() + .5;
    double z = pos.z() + .5;
    // 24 * 24 = 576 is the squared distance, so hits farther than 24 blocks from origin to the
    // block centre are dropped.
    if (origin.m_82531_(x, y, z) > 24 * 24) {
      return;
    }
    var state = level.m_8055_(new BlockPos(pos.x(), pos.y(), pos.z()));
    // If the block is a MachineBlock, its registry id is used as the icon; otherwise the caller's
    // fallback icon is used.
    var id = state.m_60734_() instanceof MachineBlock machine
        ? BuiltInRegistries.f_256975_.m_7981_(machine).toString()
        : icon;
    // Each hit is the block centre x, y, z, an icon id string, and an Optional holding a
    // translatable component for the key.
    hits.add(new Object[]{x, y, z, id, Optional.of(Component.m_237115_(key))});
  }
}
