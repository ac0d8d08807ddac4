package com.ixnovik.cities.leisure.seat;

import com.ixnovik.cities.compat.DecorStandIns;
import com.ixnovik.cities.leisure.LeisureTags;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.block.state.properties.StairsShape;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Which blocks the player can sit on, and where.
 *
 * A seat is a block-local spot in 16ths, turned toward a horizontal direction; `seats`
 * rotates it by the block's `facing`.
 *
 * Three seat sources:
 *
 * - our own `LeisureSeat` blocks, which declare their seats themselves
 * - plain bottom straight stairs, built below from the block state itself
 * - props tagged sittable, looked up in the table by `DecorStandIns.tableId`; untabled
 *   ones fall back to one generic seat
 */
public final class Sittables {
    /** Default seat height above the block base, in blocks. */
    public static final double DEFAULT_HEIGHT = 6.4 / 16.0;

    /** Blocks in our own namespace are only sittable through `LeisureSeat`. */
    private static final String OWN_NAMESPACE = "b7_cities";

    /**
     * Keys are DecorStandIns.tableId values. A duplicate put overwrites the earlier entry, so the
     * last one wins.
     */
    private static final Map<String, SeatSpec> TABLE = new HashMap<>();

    static {
        // Doomsday decoration props.
        put("doomsday_decoration:bench", SeatSpec.single(10, 0));
        put("doomsday_decoration:parkbenches", SeatSpec.row(9.2, 8, 0, -8, 8, 24));
        put("doomsday_decoration:chair", SeatSpec.single(12, 8, 7, 0));
        put("doomsday_decoration:sofa", SeatSpec.single(9, 8, 6, 0));
        put("doomsday_decoration:sofa_2", SeatSpec.row(9, 6, 0, -8, 8, 24));
        put("doomsday_decoration:plasticchair", SeatSpec.single(12, 8, 7, 0));
        put("doomsday_decoration:foldingchair", SeatSpec.single(12, 8, 8, 2));
        put("doomsday_decoration:office_chair", SeatSpec.single(12, 8, 8, 0));
        put("doomsday_decoration:classroomchairs", SeatSpec.single(12, 8, 7, 0));
        // Six spots in two rows of three, with z beyond both block edges. Rows with faceRot 2 are
        // turned two quarters from rows with 0, so the two rows look opposite ways.
        put("doomsday_decoration:picnic_bench", new SeatSpec(9,
                List.of(new SeatSpec.Point(-8, -12.5, 2), new SeatSpec.Point(8, -12.5, 2),
                        new SeatSpec.Point(24, -12.5, 2), new SeatSpec.Point(-8, 28.5, 0),
                        new SeatSpec.Point(8, 28.5, 0), new SeatSpec.Point(24, 28.5, 0))));
        put("doomsday_decoration:aircraftseat", SeatSpec.single(12, 8, 7, 0));
        put("doomsday_decoration:subwayseats", SeatSpec.single(8, 8, 6, 0));
        put("doomsday_decoration:wheelchair", SeatSpec.single(10, 8, 6, 0));
        put("doomsday_decoration:closestool", SeatSpec.single(11, 8, 7, 0));

        // ZCraft decoration props.
        put("zcraft_decorations:sfz_publicseats", SeatSpec.single(11, 8, 7, 0));
        put("zcraft_decorations:sfz_publicseats_1", SeatSpec.row(11, 7, 0, 7.5, 22.5));
        put("zcraft_decorations:folding_chair_1", SeatSpec.single(8, 8, 7, 2));
        put("zcraft_decorations:folding_chair_2", SeatSpec.single(10.4, 8, 11, 0));
        put("zcraft_decorations:sfz_dengzi", SeatSpec.single(12.9, 8, 8, 0));
        // Points outside 0..16 put spots into neighbouring blocks of a multi-block prop.
        put("zcraft_decorations:deng_zi_1", new SeatSpec(14, List.of(
                new SeatSpec.Point(-8.5, 4, 0), new SeatSpec.Point(7.5, 8, 0))));
        put("zcraft_decorations:deng_zi_2", new SeatSpec(14, List.of(
                new SeatSpec.Point(-8.5, 4, 0), new SeatSpec.Point(7.5, 15.5, 0),
                new SeatSpec.Point(23.5, 7, 0))));
        put("zcraft_decorations:ban_deng_1", SeatSpec.single(10.5, 8, 7, 0));
        put("zcraft_decorations:mu_deng_zi", SeatSpec.row(5, 9, 0, -8, 8, 24));
        put("zcraft_decorations:shi_deng_zi", SeatSpec.row(7, 8, 0, -3, 18.5));
        put("zcraft_decorations:sfz_changshafa", new SeatSpec(11.5, List.of(
                new SeatSpec.Point(7, -8, 3), new SeatSpec.Point(7, 8, 3),
                new SeatSpec.Point(7, 24, 3))));
        put("zcraft_decorations:toilet_1", SeatSpec.single(6, 8, 8, 0));
        put("zcraft_decorations:sfz_yingerdengzi", SeatSpec.single(7, 9, 8, 1));
        put("zcraft_decorations:sfz_hongsedengzi", SeatSpec.single(10.8, 8, 7, 0));
    }

    private Sittables() {}

    private static void put(String id, SeatSpec spec) {
        TABLE.put(id, spec);
    }

    /** True when the block offers at least one seat spot. */
    public static boolean isSittable(BlockState state) {
        return spec(state) != null;
    }

    /** Every seat spot of the block, nearest to `from` (horizontally) first. */
    public static List<Seat> seats(BlockPos pos, BlockState state, Vec3 from) {
        List<Seat> seats = new ArrayList<>();
        SeatSpec spec = spec(state);
        if (spec == null) {
            return seats;
        }
        // Stairs get their spot from the block state, not from the spec points. Any stair that is
        // not bottom and straight yields an empty list.
        if (state.m_60734_() instanceof StairBlock) {
            if (state.m_61143_(StairBlock.f_56842_) == Half.BOTTOM
                    && state.m_61143_(StairBlock.f_56843_) == StairsShape.STRAIGHT) {
                Direction player = state.m_61143_(StairBlock.f_56841_).m_122424_();
                // Example: a stair facing north gives a player direction of south. The spot is
                // then x+0.5, y+0.5, z+0.68, which is 0.18 blocks off centre.
                Vec3 spot = new Vec3(pos.m_123341_() + 0.5 + player.m_122429_() * 0.18, pos.m_123342_() + 0.5,
                        pos.m_123343_() + 0.5 + player.m_122431_() * 0.18);
                seats.add(new Seat(pos.m_7949_(), spot, player));
            }
            return seats;
        }
        Direction facing = facing(state);
        int quarters = quarter(facing);
        for (SeatSpec.Point point : spec.points()) {
            // Example: for an east-facing block, point (8, -12.5) rotates to (28.5, 8). The spot
            // then lands about 1.78 blocks east of the block's x.
            double[] xz = rotate(quarters, point.xPx(), point.zPx());
            Vec3 spot = new Vec3(pos.m_123341_() + xz[0] / 16.0, pos.m_123342_() + spec.heightPx() / 16.0,
                    pos.m_123343_() + xz[1] / 16.0);
            Direction player = facing;
            // The mask keeps the turn count in 0..3, so 5 counts as 1 and -1 as 3.
            for (int i = 0; i < (point.faceRot() & 3); i++) {
                player = player.m_122427_();
            }
            seats.add(new Seat(pos.m_7949_(), spot, player));
        }
        // Using the seat's own y here means only horizontal distance decides the order.
        seats.sort(Comparator.comparingDouble(seat -> seat.position().m_82531_(from.f_82479_, seat.position().f_82480_, from.f_82481_)));
        return seats;
    }

    /** First unoccupied seat of the block; `from` chooses which spot is tried first. */
    public static Optional<Seat> freeSeat(Level level, BlockPos pos, BlockState state, Vec3 from) {
        for (Seat seat : seats(pos, state, from)) {
            // A spot is taken when an occupied seat entity sits within 0.3 blocks of it.
            AABB slot = new AABB(seat.position(), seat.position()).m_82400_(0.3);
            boolean taken = !level.m_6443_(SeatEntity.class, slot,
                    seatEntity -> !seatEntity.m_20197_().isEmpty()).isEmpty();
            if (!taken) {
                return Optional.of(seat);
            }
        }
        return Optional.empty();
    }

    /** Still a sittable block: a seat entity riding it dies with the block. */
    public static boolean stillSittable(Level level, BlockPos pos) {
        return isSittable(level.m_8055_(pos));
    }

    private static SeatSpec spec(BlockState state) {
        // Our own seat blocks declare their seats themselves.
        if (state.m_60734_() instanceof LeisureSeat seatBlock) {
            return seatBlock.seatSpec(state);
        }
        ResourceLocation id = BuiltInRegistries.f_256975_.m_7981_(state.m_60734_());
        // This check comes before the stair check, so stairs in our own namespace are not sittable
        // either.
        if (OWN_NAMESPACE.equals(id.m_135827_())) {
            return null;
        }
        if (state.m_60734_() instanceof StairBlock) {
            // This condition must match the one in seats(). Otherwise isSittable would be true
            // while seats() returns an empty list.
            return state.m_61143_(StairBlock.f_56842_) == Half.BOTTOM
                    && state.m_61143_(StairBlock.f_56843_) == StairsShape.STRAIGHT
                    ? SeatSpec.single(8, 2) : null;
        }
        if (!state.m_204336_(LeisureTags.SITTABLE)) {
            return null;
        }
        SeatSpec tabled = TABLE.get(DecorStandIns.tableId(state));
        // A tagged prop with no table entry still gets one generic seat.
        return tabled != null ? tabled : SeatSpec.single(6.4, 0);
    }

    /** The block's horizontal `facing`, or north for props without one. */
    static Direction facing(BlockState state) {
        for (Property<?> property : state.m_61147_()) {
            // Only a property named "facing" with Direction values counts. A vertical value is
            // skipped and ends in north.
            if ("facing".equals(property.m_61708_()) && property.m_61709_() == Direction.class) {
                Direction value = (Direction) state.m_61143_(property);
                if (value.m_122434_().m_122479_()) {
                    return value;
                }
            }
        }
        return Direction.NORTH;
    }

    private static int quarter(Direction facing) {
        return switch (facing) {
            case EAST -> 1;
            case SOUTH -> 2;
            case WEST -> 3;
            default -> 0;
        };
    }

    /** Rotate a model point (x east, z south) clockwise by quarters (0..3). */
    private static double[] rotate(int quarter, double x, double z) {
        return switch (quarter) {
            // Example: quarter 1 turns point (8, 2) into (14, 8).
            case 1 -> new double[]{16 - z, x};
            case 2 -> new double[]{16 - x, 16 - z};
            case 3 -> new double[]{z, 16 - x};
            default -> new double[]{x, z};
        };
    }

    /** A seat spot: sit here, look that way. */
    public record Seat(BlockPos block, Vec3 position, Direction looking) {
        /** The rider's yaw while seated. */
        public float yaw() {
            return looking.m_122435_();
        }
    }
}
