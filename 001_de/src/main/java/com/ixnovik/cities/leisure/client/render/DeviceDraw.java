/*
 * Builds each playground device from textured boxes emitted through Geo. It uses the ride
 * entities' own constants (chain length, pivot heights, seat radius and seat angles), so the drawn
 * seats line up with where riders sit. drawMoving dispatches on the Kind: swing, seesaw and spring
 * rider are first turned by toFacing, while the carousel keeps world axes. Each drawer layers
 * transforms by chaining Geo's translate and rotate calls, which return new emitters, so one
 * part's rotation never carries over to its siblings. The material swatches are fixed 16-pixel
 * cells, computed once when the class loads.
 */
package com.ixnovik.cities.leisure.client.render;

import com.ixnovik.cities.leisure.block.LeisureProperties;
import com.ixnovik.cities.leisure.ride.CarouselEntity;
import com.ixnovik.cities.leisure.ride.SeesawEntity;
import com.ixnovik.cities.leisure.ride.SpringRiderEntity;
import com.ixnovik.cities.leisure.ride.SwingEntity;

import net.minecraft.core.Direction;

/**
 * Draws the playground devices from boxes, in the same geometry the ride entities use for their
 * seats: the origin is the centre of the anchor block's floor, and "forward" is the block's facing.
 *
 * <p>The texture sheet {@code textures/entity/playground.png} (64x64) holds one 16x16 swatch per
 * material, first row: metal, wood, red paint, yellow paint; second row: blue paint, white paint,
 * rubber (black), brown paint. Each box face shows its whole swatch.
 */
public final class DeviceDraw {
    /** The four devices a ride entity can be. */
    public enum Kind { SWING, SEESAW, CAROUSEL, SPRING_RIDER }

    static final Geo.Region METAL = swatch(0, 0);
    static final Geo.Region WOOD = swatch(1, 0);
    static final Geo.Region RED = swatch(2, 0);
    static final Geo.Region YELLOW = swatch(3, 0);
    static final Geo.Region BLUE = swatch(0, 1);
    static final Geo.Region WHITE = swatch(1, 1);
    static final Geo.Region RUBBER = swatch(2, 1);
    static final Geo.Region BROWN = swatch(3, 1);

    private DeviceDraw() {
    }

    /**
     * Draws the moving part of a device at its current value (swing and seesaw angle and the
     * spring rider's rock in radians, the carousel turn in degrees). With {@code frame} the fixed
     * frame is drawn as well, for places where no block draws it (previews).
     */
    public static void drawMoving(Geo geo, Kind kind, Direction facing, double value, double pivot,
            LeisureProperties.RiderFigure figure, boolean frame) {
        switch (kind) {
            // The carousel's seats follow world axes, not the facing.
            case CAROUSEL -> carousel(geo, value, frame);
            case SEESAW -> seesaw(toFacing(geo, facing), value, frame);
            case SPRING_RIDER -> springRider(toFacing(geo, facing), value, figure, frame);
            // Any kind not matched above, SWING included, is drawn as a swing.
            default -> swing(toFacing(geo, facing), value, pivot, frame);
        }
    }

    /** Turns local +z onto the facing direction. */
    static Geo toFacing(Geo geo, Direction facing) {
        Direction horizontal = facing.m_122434_().m_122479_() ? facing : Direction.NORTH;
        // A facing whose m_122434_ fails m_122479_ is treated as NORTH. The turn angle is atan2 of
        // the chosen facing's m_122429_ and m_122431_.
        return geo.rotateY(Math.atan2(horizontal.m_122429_(), horizontal.m_122431_()));
    }

    /** Chains from the pivot down to the seat; the seat hangs forward by L·sin(angle). */
    static void swing(Geo geo, double angle, double pivot, boolean frame) {
        // The chain length comes from SwingEntity, so the drawn seat matches the rider's position
        // for the same pivot height.
        double length = SwingEntity.chainLength(pivot);
        if (frame) {
            geo.box(-0.9, 0, -0.06, -0.78, pivot + 0.1, 0.06, METAL);
            geo.box(0.78, 0, -0.06, 0.9, pivot + 0.1, 0.06, METAL);
            // The frame is two posts 1.8 apart, reaching just above the pivot, joined by a
            // crossbar at pivot height.
            geo.box(-0.9, pivot, -0.06, 0.9, pivot + 0.12, 0.06, METAL);
        }
        // Rotating about the pivot by −angle swings the hanging chains. Under Geo.rotateX, a chain
        // end at y = −length then moves toward +z by length·sin(angle).
        Geo arm = geo.translate(0, pivot, 0).rotateX(-angle);
        arm.box(-0.37, -length, -0.015, -0.34, 0, 0.015, METAL);
        arm.box(0.34, -length, -0.015, 0.37, 0, 0.015, METAL);
        // The seat is a rubber board 0.8 wide that hangs 0.05 below the chain ends.
        arm.box(-0.4, -length - 0.05, -0.15, 0.4, -length, 0.15, RUBBER);
    }

    /** A plank on its pivot; a positive tilt lifts the forward end (seat 0). */
    static void seesaw(Geo geo, double tilt, boolean frame) {
        double arm = SeesawEntity.ARM;
        if (frame) {
            geo.box(-0.25, 0, -0.15, 0.25, SeesawEntity.PIVOT_Y - 0.06, 0.15, METAL);
        }
        // Turning by −tilt means a point at z = arm rises by arm·sin(tilt), so a positive tilt
        // lifts the +z end.
        Geo plank = geo.translate(0, SeesawEntity.PIVOT_Y, 0).rotateX(-tilt);
        plank.box(-0.18, -0.06, -arm - 0.3, 0.18, 0.05, arm + 0.3, WOOD);
        for (double end : new double[] {arm, -arm}) {
            plank.box(-0.2, 0.05, end - 0.15, 0.2, SeesawEntity.SEAT_UP, end + 0.15, RED);
            // The handle stands on the inner side of each seat.
            double handle = end - Math.signum(end) * 0.35;
            plank.box(-0.03, 0.05, handle - 0.03, 0.03, 0.4, handle + 0.03, METAL);
            plank.box(-0.15, 0.37, handle - 0.03, 0.15, 0.42, handle + 0.03, METAL);
        }
    }

    /** A turning platform with four seats and hand bars at the seat angles. */
    static void carousel(Geo geo, double degrees, boolean frame) {
        if (frame) {
            geo.box(-0.2, 0, -0.2, 0.2, 0.15, 0.2, METAL);
        }
        Geo turning = geo.rotateY(-Math.toRadians(degrees));
        // The platform reaches 0.25 beyond the seat centres.
        double radius = CarouselEntity.SEAT_RADIUS + 0.25;
        // Two crossed squares give an octagonal platform.
        turning.box(-radius, 0.15, -radius * 0.41, radius, 0.27, radius * 0.41, BLUE);
        turning.box(-radius * 0.41, 0.15, -radius, radius * 0.41, 0.27, radius, BLUE);
        Geo diagonal = turning.rotateY(Math.PI / 4);
        // The 45° copies sit 0.001 inside the first pair's top and bottom, so their coplanar faces
        // do not overlap exactly.
        diagonal.box(-radius, 0.151, -radius * 0.41, radius, 0.269, radius * 0.41, BLUE);
        diagonal.box(-radius * 0.41, 0.151, -radius, radius * 0.41, 0.269, radius, BLUE);
        turning.box(-0.08, 0.27, -0.08, 0.08, 1.4, 0.08, METAL);
        for (int seat = 0; seat < 4; seat++) {
            // Seat angles match CarouselEntity.seatAngle at turn 0: 45, 135, 225, 315 degrees.
            Geo spoke = turning.rotateY(-Math.toRadians(CarouselEntity.seatAngle(seat, 0)));
            double r = CarouselEntity.SEAT_RADIUS;
            spoke.box(r - 0.18, 0.27, -0.18, r + 0.18, CarouselEntity.SEAT_Y, 0.18, YELLOW);
            spoke.box(r - 0.5, 0.27, -0.03, r - 0.44, 1.0, 0.03, METAL);
            // Each spoke carries an upright bar between 0.44 and 0.5 inside the seat centre, plus
            // a horizontal bar at height 1 running from the centre post to that upright.
            spoke.box(0.08, 0.97, -0.03, r - 0.44, 1.03, 0.03, METAL);
        }
    }

    /** A figure on a coil spring, rocking about the spring's top by the angle. */
    static void springRider(Geo geo, double angle, LeisureProperties.RiderFigure figure, boolean frame) {
        double pivot = SpringRiderEntity.PIVOT_Y;
        if (frame) {
            geo.box(-0.3, 0, -0.3, 0.3, 0.04, 0.3, METAL);
        }
        // The coil leans half as far as the figure.
        Geo coil = geo.rotateX(angle * 0.5);
        for (int turn = 0; turn < 4; turn++) {
            // The four rings are spaced evenly above the base plate top. Ring k starts at 0.04 +
            // k·(PIVOT_Y − 0.04)/4 for k from 0 to 3, so the top ring stays below the pivot.
            double y = 0.04 + turn * (pivot - 0.04) / 4;
            coil.box(-0.1, y, -0.1, 0.1, y + 0.035, 0.1, METAL);
        }
        // A thin core joins the rings, running from the base plate up to the pivot.
        coil.box(-0.04, 0.04, -0.04, 0.04, pivot, 0.04, METAL);
        // The body turns about the spring's top by the full angle, twice the coil's lean.
        Geo body = geo.translate(0, pivot, 0).rotateX(angle);
        switch (figure) {
            case DUCK -> {
                body.box(-0.16, 0.05, -0.35, 0.16, 0.45, 0.3, YELLOW);
                body.box(-0.12, 0.45, 0.12, 0.12, 0.75, 0.38, YELLOW);
                body.box(-0.06, 0.56, 0.38, 0.06, 0.62, 0.5, RED);
                body.box(-0.18, 0.4, 0.3, 0.18, 0.44, 0.34, METAL);
            }
            case MOTORBIKE -> {
                body.box(-0.12, 0.1, -0.4, 0.12, 0.42, 0.4, RED);
                body.box(-0.05, -0.05, 0.28, 0.05, 0.2, 0.48, RUBBER);
                body.box(-0.05, -0.05, -0.48, 0.05, 0.2, -0.28, RUBBER);
                body.box(-0.02, 0.42, 0.3, 0.02, 0.7, 0.34, METAL);
                body.box(-0.22, 0.68, 0.3, 0.22, 0.72, 0.34, RUBBER);
            }
            // Every figure other than DUCK and MOTORBIKE gets this brown shape, with a white box
            // at its −z end.
            default -> {
                body.box(-0.14, 0.1, -0.38, 0.14, 0.45, 0.3, BROWN);
                body.box(-0.1, 0.35, 0.2, 0.1, 0.8, 0.42, BROWN);
                body.box(-0.08, 0.62, 0.42, 0.08, 0.78, 0.55, BROWN);
                body.box(-0.18, 0.6, 0.3, 0.18, 0.64, 0.34, METAL);
                body.box(-0.04, 0.2, -0.46, 0.04, 0.45, -0.38, WHITE);
            }
        }
    }

    private static Geo.Region swatch(int column, int row) {
        // For example, column 3, row 1 gives the region 48,16 to 64,32 in sheet pixels.
        return new Geo.Region(column * 16, row * 16, column * 16 + 16, row * 16 + 16);
    }
}
