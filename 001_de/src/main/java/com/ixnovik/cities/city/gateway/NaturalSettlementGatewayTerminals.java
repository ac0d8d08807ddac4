/*
 * Finds where a persisted natural settlement's streets run straight out of its chunk shape and
 * turns each crossing into a gateway terminal. A terminal is a 13-block-wide strip running 18
 * blocks outward from the street chunk's edge, split into 9 owned blocks and 9 road-terminal
 * blocks. derive scans street chunks and builds candidates with terminal(). It drops any candidate
 * whose strip touches a shape chunk, then keeps non-overlapping ones in direction and street
 * order. Terminal checks its own geometry and lists its block columns through point, columns and
 * roadTerminalColumns, all stepping outward with addStation.
 */
package com.ixnovik.cities.city.gateway;

import com.ixnovik.cities.city.model.CityChunk;
import com.ixnovik.cities.city.model.NaturalSettlementLayout;
import com.ixnovik.cities.city.model.PrimaryTraderSite;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/** Derives gateway terminals from a persisted natural-settlement street graph. */
public final class NaturalSettlementGatewayTerminals {
   /**
    * Lateral width of every terminal: the road centre plus HALF_WIDTH on each side, 6 + 1 + 6 =
    * 13.
    */
   public static final int USABLE_WIDTH_BLOCKS = 13;
   public static final int TERMINAL_DEPTH_BLOCKS = 9;
   public static final int ROAD_TERMINAL_DEPTH_BLOCKS = 9;
   public static final int PHYSICAL_APPROACH_DEPTH_BLOCKS = 16;
   /**
    * Owned depth plus road depth, 9 + 9. It is the largest depth columns accepts and the depth
    * used for the overlap and shape checks.
    */
   public static final int FULL_HANDOFF_DEPTH_BLOCKS = 18;
   private static final int CHUNK_SIZE = 16;
   /**
    * Within a 16-block chunk the road centre sits at local offset 7, so centre ± 6 spans local
    * 1..13.
    */
   private static final int ROAD_CENTER_LOCAL = 7;
   private static final int HALF_WIDTH = 6;

   private NaturalSettlementGatewayTerminals() {
   }

   /**
    * Derives every street exit that leaves the persisted shape, ordered by
    * direction then street, and keeps at most 64 whose full-depth columns do
    * not overlap an already kept terminal.
    */
   public static List<Terminal> derive(NaturalSettlementLayout layout) {
      NaturalSettlementLayout source = Objects.requireNonNull(layout, "persisted natural-city layout");
      Set<CityChunk> inside = source.shape().chunks();
      ArrayList<Terminal> terminals = new ArrayList<>();
      for (CityChunk local : source.streets().stream().sorted().toList()) {
         // outside is the neighbouring chunk in this direction and opposite the one behind. An
         // exit needs outside off the shape and the street continuing through opposite, so a
         // dead-end street chunk yields no exit away from its missing side.
         for (PrimaryTraderSite.Direction direction : PrimaryTraderSite.Direction.values()) {
            CityChunk outside = new CityChunk(
                  Math.addExact(local.x(), direction.chunkOffsetX()),
                  Math.addExact(local.z(), direction.chunkOffsetZ())
            );
            CityChunk opposite = new CityChunk(
                  Math.subtractExact(local.x(), direction.chunkOffsetX()),
                  Math.subtractExact(local.z(), direction.chunkOffsetZ())
            );
            if (!inside.contains(outside) && source.streets().contains(opposite)) {
               Terminal terminal = terminal(source, local, direction);
               // The 18-block strip reaches two blocks past the neighbouring chunk, so each of its
               // 234 columns is checked against the shape, not only the neighbour.
               if (outsidePersistedShape(source, inside, terminal)) {
                  terminals.add(terminal);
               }
            }
         }
      }
      // Candidates were gathered street by street. This re-sort makes the greedy pass below prefer
      // earlier-declared directions, then lower street chunks, when strips collide.
      terminals.sort(Comparator.comparing(Terminal::direction).thenComparing(Terminal::localStreet));
      if (terminals.isEmpty()) {
         throw new IllegalArgumentException("Persisted natural-city street graph has no physical boundary exit");
      }
      // A terminal is kept only if none of its 234 full-depth columns is already reserved. Once 64
      // are chosen, the loop stops at the next candidate that would have been kept.
      LinkedHashSet<Column> reserved = new LinkedHashSet<>();
      ArrayList<Terminal> selected = new ArrayList<>();
      for (Terminal terminal : terminals) {
         List<Column> columns = terminal.columns(FULL_HANDOFF_DEPTH_BLOCKS);
         if (columns.stream().anyMatch(reserved::contains)) {
            continue;
         }
         if (selected.size() == 64) {
            break;
         }
         selected.add(terminal);
         reserved.addAll(columns);
      }
      return List.copyOf(selected);
   }

   private static boolean outsidePersistedShape(NaturalSettlementLayout layout, Set<CityChunk> inside, Terminal terminal) {
      for (Column column : terminal.columns(FULL_HANDOFF_DEPTH_BLOCKS)) {
         // floorDiv rounds negative blocks down, so block -1 falls in chunk -1, not 0. The
         // layout's centre chunk is then subtracted before the shape lookup.
         int x = Math.subtractExact(Math.floorDiv(column.x(), CHUNK_SIZE), layout.centerChunkX());
         int z = Math.subtractExact(Math.floorDiv(column.z(), CHUNK_SIZE), layout.centerChunkZ());
         if (inside.contains(new CityChunk(x, z))) {
            return false;
         }
      }
      return true;
   }

   private static Terminal terminal(
         NaturalSettlementLayout layout,
         CityChunk local,
         PrimaryTraderSite.Direction direction
   ) {
      int chunkX = layout.absoluteChunkX(local);
      int chunkZ = layout.absoluteChunkZ(local);
      // For chunkX 2 the chunk spans x 32..47 and the road centre is 39, so the lateral span is
      // 33..45.
      int west = Math.multiplyExact(chunkX, CHUNK_SIZE);
      int north = Math.multiplyExact(chunkZ, CHUNK_SIZE);
      int east = Math.addExact(west, CHUNK_SIZE - 1);
      int south = Math.addExact(north, CHUNK_SIZE - 1);
      int centerX = Math.addExact(west, ROAD_CENTER_LOCAL);
      int centerZ = Math.addExact(north, ROAD_CENTER_LOCAL);
      // The boundary is the street chunk's last block on the exiting side; it stays inside the
      // city and is station 0 for every offset below.
      int boundary = switch (direction) {
         case NORTH -> north;
         case EAST -> east;
         case SOUTH -> south;
         case WEST -> west;
      };
      int lastCity = boundary;
      // For EAST with boundary 47, owned runs 48..56 and the road terminal 57..65. For WEST with
      // boundary 32, owned runs 31..23 and the road terminal 22..14.
      int firstOwned = addStation(boundary, direction, 1);
      int lastOwned = addStation(boundary, direction, TERMINAL_DEPTH_BLOCKS);
      int firstExternal = addStation(boundary, direction, TERMINAL_DEPTH_BLOCKS + 1);
      int lastExternal = addStation(boundary, direction, FULL_HANDOFF_DEPTH_BLOCKS);
      // min and max put the stations in ascending order, because NORTH and WEST count downward;
      // the cross axis is always centre ± 6.
      HorizontalBounds owned = switch (direction) {
         case NORTH, SOUTH -> new HorizontalBounds(
               Math.subtractExact(centerX, HALF_WIDTH),
               Math.min(firstOwned, lastOwned),
               Math.addExact(centerX, HALF_WIDTH),
               Math.max(firstOwned, lastOwned)
         );
         case EAST, WEST -> new HorizontalBounds(
               Math.min(firstOwned, lastOwned),
               Math.subtractExact(centerZ, HALF_WIDTH),
               Math.max(firstOwned, lastOwned),
               Math.addExact(centerZ, HALF_WIDTH)
         );
      };
      HorizontalBounds road = switch (direction) {
         case NORTH, SOUTH -> new HorizontalBounds(
               Math.subtractExact(centerX, HALF_WIDTH),
               Math.min(firstExternal, lastExternal),
               Math.addExact(centerX, HALF_WIDTH),
               Math.max(firstExternal, lastExternal)
         );
         case EAST, WEST -> new HorizontalBounds(
               Math.min(firstExternal, lastExternal),
               Math.subtractExact(centerZ, HALF_WIDTH),
               Math.max(firstExternal, lastExternal),
               Math.addExact(centerZ, HALF_WIDTH)
         );
      };
      return new Terminal(
            layout.cityId(),
            local,
            direction,
            layout.cityGroundY(),
            centerX,
            centerZ,
            lastCity,
            firstOwned,
            lastOwned,
            firstExternal,
            lastExternal,
            owned,
            road
      );
   }

   private static int addStation(int boundary, PrimaryTraderSite.Direction direction, int distance) {
      // EAST and SOUTH increase x or z, while NORTH and WEST decrease them, so distance 9 from
      // boundary 32 gives 41 going east and 23 going west.
      boolean increasing = direction == PrimaryTraderSite.Direction.EAST || direction == PrimaryTraderSite.Direction.SOUTH;
      return Math.addExact(boundary, Math.multiplyExact(increasing ? 1 : -1, distance));
   }

   public record Column(int x, int z) implements Comparable<Column> {
      @Override
      public int compareTo(Column other) {
         int depthOrder = Integer.compare(this.z, other.z);
         return depthOrder != 0 ? depthOrder : Integer.compare(this.x, other.x);
      }
   }

   /**
    * Bounds are inclusive: a single column has width 1, and centre 39 ± 6 gives width 13.
    */
   public record HorizontalBounds(int minX, int minZ, int maxX, int maxZ) {
      public HorizontalBounds {
         if (minX > maxX || minZ > maxZ) {
            throw new IllegalArgumentException("Natural-city terminal bounds are inverted");
         }
      }

      public int width() {
         return Math.addExact(Math.subtractExact(this.maxX, this.minX), 1);
      }

      public int height() {
         return Math.addExact(Math.subtractExact(this.maxZ, this.minZ), 1);
      }

      public boolean contains(int x, int z) {
         return x >= this.minX && x <= this.maxX && z >= this.minZ && z <= this.maxZ;
      }
   }

   public record Terminal(
         String cityId,
         CityChunk localStreet,
         PrimaryTraderSite.Direction direction,
         int groundY,
         int centerX,
         int centerZ,
         int lastCityStation,
         int firstOwnedStation,
         int lastOwnedStation,
         int firstExternalStation,
         int lastExternalTerminalStation,
         HorizontalBounds ownedBounds,
         HorizontalBounds roadTerminalBounds
   ) {
      public Terminal {
         Objects.requireNonNull(cityId, "natural-city ID");
         Objects.requireNonNull(localStreet, "natural-city terminal street");
         Objects.requireNonNull(direction, "natural-city terminal direction");
         Objects.requireNonNull(ownedBounds, "natural-city terminal bounds");
         Objects.requireNonNull(roadTerminalBounds, "natural-city Road terminal bounds");
         if (groundY < -63 || groundY > 318) {
            throw new IllegalArgumentException("Natural-city terminal Y is out of bounds");
         }
         // For NORTH and SOUTH, height is the z extent, which is the outward axis. Whichever way
         // the exit faces, these checks therefore demand 9 blocks outward by 13 across.
         int ownedWidth = direction == PrimaryTraderSite.Direction.NORTH || direction == PrimaryTraderSite.Direction.SOUTH
               ? ownedBounds.height()
               : ownedBounds.width();
         int ownedDepth = direction == PrimaryTraderSite.Direction.NORTH || direction == PrimaryTraderSite.Direction.SOUTH
               ? ownedBounds.width()
               : ownedBounds.height();
         if (ownedWidth != TERMINAL_DEPTH_BLOCKS || ownedDepth != USABLE_WIDTH_BLOCKS) {
            throw new IllegalArgumentException("Natural-city terminal is not exact 9 by 13");
         }
         int roadWidth = direction == PrimaryTraderSite.Direction.NORTH || direction == PrimaryTraderSite.Direction.SOUTH
               ? roadTerminalBounds.height()
               : roadTerminalBounds.width();
         int roadDepth = direction == PrimaryTraderSite.Direction.NORTH || direction == PrimaryTraderSite.Direction.SOUTH
               ? roadTerminalBounds.width()
               : roadTerminalBounds.height();
         // The road strip must also start one station past the owned strip and end eight stations
         // later: for EAST, a lastOwnedStation of 56 requires 57 and 65.
         if (roadWidth != ROAD_TERMINAL_DEPTH_BLOCKS
               || roadDepth != USABLE_WIDTH_BLOCKS
               || addStation(lastOwnedStation, direction, 1) != firstExternalStation
               || addStation(firstExternalStation, direction, ROAD_TERMINAL_DEPTH_BLOCKS - 1)
                     != lastExternalTerminalStation) {
            throw new IllegalArgumentException("Natural-city Road terminal is not the exact external 9 by 13");
         }
      }

      /**
       * along is the outward coordinate, z for NORTH and SOUTH and x for EAST and WEST. Lateral 0
       * lies on the west side for NORTH, east for SOUTH, north for EAST and south for WEST. With
       * centre x 39, NORTH maps lateral 0 to x 33 and SOUTH maps it to 45.
       */
      public Column point(int along, int lateral) {
         if (lateral < 0 || lateral >= USABLE_WIDTH_BLOCKS) {
            throw new IllegalArgumentException("Terminal lateral index is outside 0..12");
         }
         int left = Math.subtractExact(this.centerX, HALF_WIDTH);
         int right = Math.addExact(this.centerX, HALF_WIDTH);
         int min = Math.subtractExact(this.centerZ, HALF_WIDTH);
         int max = Math.addExact(this.centerZ, HALF_WIDTH);
         return switch (this.direction) {
            case NORTH -> new Column(Math.addExact(left, lateral), along);
            case EAST -> new Column(along, Math.addExact(min, lateral));
            case SOUTH -> new Column(Math.subtractExact(right, lateral), along);
            case WEST -> new Column(along, Math.subtractExact(max, lateral));
         };
      }

      /**
       * Steps 1..depth outward from the boundary, 13 columns per step. Depth 9 gives exactly the
       * owned strip; depth 18 gives 234 columns covering both strips.
       */
      public List<Column> columns(int depth) {
         if (depth < 1 || depth > FULL_HANDOFF_DEPTH_BLOCKS) {
            throw new IllegalArgumentException("Natural-city approach depth is outside 1..18");
         }
         ArrayList<Column> columns = new ArrayList<>(Math.multiplyExact(depth, USABLE_WIDTH_BLOCKS));
         for (int step = 1; step <= depth; step++) {
            int along = addStation(this.lastCityStation, this.direction, step);
            for (int lateral = 0; lateral < USABLE_WIDTH_BLOCKS; lateral++) {
               columns.add(this.point(along, lateral));
            }
         }
         return List.copyOf(columns);
      }

      /**
       * Produces the same nine rows as steps 10..18 of columns(18), starting at
       * firstExternalStation: 117 columns.
       */
      public List<Column> roadTerminalColumns() {
         ArrayList<Column> columns = new ArrayList<>(Math.multiplyExact(
               ROAD_TERMINAL_DEPTH_BLOCKS, USABLE_WIDTH_BLOCKS
         ));
         boolean increasing = this.direction == PrimaryTraderSite.Direction.EAST || this.direction == PrimaryTraderSite.Direction.SOUTH;
         int sign = increasing ? 1 : -1;
         for (int step = 0; step < ROAD_TERMINAL_DEPTH_BLOCKS; step++) {
            int station = Math.addExact(this.firstExternalStation, Math.multiplyExact(sign, step));
            for (int lateral = 0; lateral < USABLE_WIDTH_BLOCKS; lateral++) {
               columns.add(this.point(station, lateral));
            }
         }
         return List.copyOf(columns);
      }
   }
}
