/*
 * Turns a list of block boxes into one settings string and back for terrain-clearance markers.
 * withBoxes writes the encoding tag and a semicolon-joined box list into a copy of the settings.
 * parse, reached directly or through boxes, checks the tag and rebuilds the boxes in the same
 * coordinate order.
 */
package de.quavero.settlements.runtime.worldgen.terrain;

import de.quavero.settlements.runtime.api.BlockBox;
import de.quavero.settlements.runtime.api.WorldMissionMarker;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/** Versioned box encoding stored in the settings of terrain-clearance markers. */
public final class TerrainClearanceMetadata {
   public static final String MARKER_TYPE = "terrain_clearance";
   public static final String ENCODING = "inclusive-boxes-v1";
   /**
    * Enforced on both write and read, and checked before any box is parsed.
    */
   private static final int MAX_BOXES = 4096;

   private TerrainClearanceMetadata() {
   }

   public static boolean isTerrainClearance(String markerType) {
      // Case-insensitive; a null type gives false.
      return MARKER_TYPE.equalsIgnoreCase(markerType);
   }

   public static List<BlockBox> boxes(WorldMissionMarker marker) {
      // Markers of other types yield an empty list rather than an error.
      if (!isTerrainClearance(marker.markerType())) {
         return List.of();
      }
      return parse(marker.settings());
   }

   public static List<BlockBox> parse(Map<String, String> settings) {
      if (!ENCODING.equals(settings.get("encoding"))) {
         throw new IllegalArgumentException("unsupported terrain-clearance encoding");
      }
      String encoded = settings.get("boxes");
      if (encoded == null || encoded.isBlank()) {
         throw new IllegalArgumentException("terrain clearance has no boxes");
      }
      // The -1 limit keeps trailing empty pieces, so a string ending in ';' yields an empty box
      // that fails the six-coordinate check instead of being dropped.
      String[] rawBoxes = encoded.split(";", -1);
      if (rawBoxes.length > MAX_BOXES) {
         throw new IllegalArgumentException("terrain clearance has too many boxes");
      }
      List<BlockBox> result = new ArrayList<>(rawBoxes.length);
      for (String rawBox : rawBoxes) {
         String[] values = rawBox.split(",", -1);
         if (values.length != 6) {
            throw new IllegalArgumentException("terrain-clearance box needs six coordinates");
         }
         try {
            result.add(new BlockBox(
               Integer.parseInt(values[0]), Integer.parseInt(values[1]), Integer.parseInt(values[2]),
               Integer.parseInt(values[3]), Integer.parseInt(values[4]), Integer.parseInt(values[5])
            ));
         } catch (NumberFormatException exception) {
            throw new IllegalArgumentException("terrain-clearance coordinate is not an integer", exception);
         }
      }
      return List.copyOf(result);
   }

   public static Map<String, String> withBoxes(Map<String, String> baseSettings, List<BlockBox> boxes) {
      if (boxes.isEmpty() || boxes.size() > MAX_BOXES) {
         throw new IllegalArgumentException("terrain clearance needs a bounded non-empty box list");
      }
      // Copies the base settings so the caller's map is left untouched; encoding and boxes
      // overwrite any existing entries with those keys.
      Map<String, String> result = new LinkedHashMap<>(baseSettings);
      result.put("encoding", ENCODING);
      result.put("boxes", boxes.stream().map(TerrainClearanceMetadata::encode).collect(Collectors.joining(";")));
      return Map.copyOf(result);
   }

   private static String encode(BlockBox box) {
      // The order must match parse: a box with minimums 0,64,0 and maximums 15,70,15 becomes
      // "0,64,0,15,70,15".
      return box.minX() + "," + box.minY() + "," + box.minZ() + "," + box.maxX() + "," + box.maxY() + "," + box.maxZ();
   }
}
