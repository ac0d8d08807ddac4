package de.quavero.dtc.biomes.compat;

import java.util.Map;
import java.util.regex.Pattern;

import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Builds the collision shape of a vehicle block from its list of boxes.
 *
 * <p>Returns {@code null} for anything that is not one of these vehicles or one
 * whose shape data is unavailable, so the caller keeps its own collision.
 */
public final class DtcVehicleShapes {

    /**
     * Bounds in sixteenths on the clipped axis, so a box may reach 12/16 of a block past either
     * face. Example: x from -20 to 40 becomes -12 to 28.
     */
    static final double SIDE_MIN = -12.0;
    static final double SIDE_MAX = 28.0;

    /**
     * Used with matches(), so the whole name must fit one branch. Example: "taxi_2" matches,
     * "taxi_3" and "my_taxi_1" do not.
     */
    static final Pattern VEHICLE = Pattern.compile(
            "(front|rear)_?[a-z]+_sedan|"
                    + "(front|rear)[a-z]+sedan|"
                    + "(discard_?)?[a-z]+_?jeep_[12]|"
                    + "(discard_?)?[a-z]+van_[12]|"
                    + "(discard)?[a-z]+(stationwagon|pickuptruck)|"
                    + "discard[a-z]+car_[12]|"
                    + "(discard)?policecar_[1-4]|"
                    + "taxi_[12]|"
                    + "greentravelcar|"
                    + "greywagon");

    private DtcVehicleShapes() {
    }

    /**
     * A null name counts as no vehicle.
     */
    static boolean vehicle(String name) {
        return name != null && VEHICLE.matcher(name).matches();
    }

    /**
     * Collision for {@code name} on {@code side}, or {@code null} when it has no shape.
     *
     * @param side   {@code east}/{@code west} clip along z, anything else along x.
     * @param shapes boxes keyed by side (or {@code all}), each as
     *               {@code x0,y0,z0,x1,y1,z1} in sixteenths of a block.
     */
    public static VoxelShape aligned(String name, String side, Map<String, double[][]> shapes) {
        if (!vehicle(name) || shapes == null || shapes.isEmpty()) {
            return null;
        }
        // A side's own boxes take precedence over "all". An empty array for the side returns null
        // and does not fall back to "all".
        double[][] boxes = shapes.get(side);
        if (boxes == null) {
            boxes = shapes.get("all");
        }
        if (boxes == null || boxes.length == 0) {
            return null;
        }

        // Only the horizontal axis across the block is clipped to the allowed range.
        int axis = "east".equals(side) || "west".equals(side) ? 2 : 0;
        VoxelShape shape = Shapes.m_83040_();
        for (double[] box : boxes) {
            // All six values, or none.
            if (box == null || box.length < 6) {
                // One null or short box drops the whole shape, including boxes already merged.
                return null;
            }
            // Work on a copy so the caller's arrays stay unchanged.
            double[] clipped = box.clone();
            // Index axis is the lower bound and axis + 3 the upper bound on that axis.
            clipped[axis] = Math.max(clipped[axis], SIDE_MIN);
            clipped[axis + 3] = Math.min(clipped[axis + 3], SIDE_MAX);
            // A box lying wholly outside the range, or clipped to zero width, is skipped rather
            // than failing the shape.
            if (clipped[axis] >= clipped[axis + 3]) {
                continue;
            }
            // Dividing by 16 turns sixteenths into block units. Example: 8 becomes 0.5.
            shape = Shapes.m_83110_(shape, Shapes.m_83048_(clipped[0] / 16.0, clipped[1] / 16.0,
                    clipped[2] / 16.0, clipped[3] / 16.0, clipped[4] / 16.0, clipped[5] / 16.0));
        }
        return shape.m_83296_();
    }
}
