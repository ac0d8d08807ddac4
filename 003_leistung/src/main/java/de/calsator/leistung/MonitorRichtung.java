/*
 * Turns a newly placed block state that has a horizontal "facing" property toward a nearby seat,
 * or otherwise away from the direction of the template it replaces. A caller first stores region
 * and position with merke on the same thread; ausrichten reads and clears both, so each merke
 * serves exactly one ausrichten, and without it the state comes back unchanged. Seats are found by
 * block registry name, and two counters record turns toward seats and actual changes.
 */
package de.calsator.leistung;

import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

/** Richtet einen gesetzten Monitor zu einem nahen Sitz aus oder dreht ihn von einer Wand weg. */
public final class MonitorRichtung {
    /** Teile von Blocknamen, die als Sitz gelten. */
    private static final Pattern SITZ = Pattern.compile(
            "(chair|stool|sofa|seat|bench|couch|armchair|stuhl|hocker|sessel)");

    /** Region und Position des nächsten {@link #ausrichten} im selben Thread. */
    private static final ThreadLocal<WorldGenRegion> WELT = new ThreadLocal<>();
    private static final ThreadLocal<BlockPos> UNTEN = new ThreadLocal<>();

    public static final AtomicLong ZUM_STUHL = new AtomicLong();
    public static final AtomicLong GEDREHT = new AtomicLong();

    private MonitorRichtung() {}

    public static void merke(WorldGenRegion region, BlockPos pos) {
        WELT.set(region);
        // An immutable copy is kept so that later changes to a reused position object do not move
        // the stored position.
        UNTEN.set(pos == null ? null : pos.immutable());
    }

    private static Property<Direction> richtung(BlockState z) {
        for (Property<?> x : z.getProperties()) {
            if (x.getName().equals("facing") && x.getValueClass() == Direction.class) {
                //noinspection unchecked
                return (Property<Direction>) x;
            }
        }
        return null;
    }

    private static boolean sitz(BlockState z) {
        if (z == null || z.isAir()) return false;
        String p = String.valueOf(BuiltInRegistries.BLOCK.getKey(z.getBlock()));
        // Drops the namespace, e.g. "mod:oak_chair" becomes "oak_chair"; without a colon indexOf
        // gives -1, so the whole name is kept.
        p = p.substring(p.indexOf(':') + 1);
        return SITZ.matcher(p).find();
    }

    /**
     * Richtet {@code neu} zum nächsten Sitz in ein bis zwei Feldern Abstand aus; ohne Sitz blickt er
     * entgegen der Vorlage, ausser dahinter ist eine volle Wand und davor nicht.
     */
    public static BlockState ausrichten(BlockState vorlage, BlockState neu) {
        WorldGenRegion welt = WELT.get();
        BlockPos unten = UNTEN.get();
        // Cleared before any early return or exception, so stale values cannot leak into a later
        // call on this thread.
        WELT.remove();
        UNTEN.remove();
        try {
            Property<Direction> ziel = richtung(neu);
            Property<Direction> blick = richtung(vorlage);
            if (ziel == null || blick == null || welt == null || unten == null) return neu;
            Direction facing = vorlage.getValue(blick);
            // Templates facing up or down are left as they are.
            if (facing.getAxis() == Direction.Axis.Y) return neu;
            BlockPos sitzfeld = unten.above();
            Direction stuhlSeite = null;
            int besteNaehe = 0;
            for (Direction s : Direction.Plane.HORIZONTAL) {
                // näherer Sitz zählt mehr
                int naehe = 0;
                // Distance 1 scores 2 and distance 2 scores 1, and the loop stops at the first
                // distance with a seat; each distance checks the same level and one below.
                for (int n = 1; n <= 2 && naehe == 0; n++) {
                    for (int h = -1; h <= 0; h++) {
                        if (sitz(welt.getBlockState(sitzfeld.relative(s, n).offset(0, h, 0)))) {
                            naehe = 3 - n;
                            break;
                        }
                    }
                }
                // A closer seat wins outright; on a tie, the side opposite the template's facing
                // wins, e.g. seats 1 field north and south with the template facing north selects
                // south.
                if (naehe > besteNaehe || naehe == besteNaehe && naehe > 0
                        && s == facing.getOpposite()) {
                    besteNaehe = naehe;
                    stuhlSeite = s;
                }
            }
            Direction richt;
            if (stuhlSeite != null) {
                richt = stuhlSeite;
                ZUM_STUHL.incrementAndGet();
            } else {
                richt = facing.getOpposite();
                BlockPos dahinter = sitzfeld.relative(richt);
                BlockPos davor = sitzfeld.relative(facing);
                // Keeps the template's direction when the field behind the reversed direction is a
                // full block and the field in front is not.
                if (welt.getBlockState(dahinter).isCollisionShapeFullBlock(welt, dahinter)
                        && !welt.getBlockState(davor).isCollisionShapeFullBlock(welt, davor)) {
                    richt = facing;
                }
            }
            // If the target property does not allow this direction, the state is returned
            // unchanged.
            if (!ziel.getPossibleValues().contains(richt)) return neu;
            if (neu.getValue(ziel) != richt) GEDREHT.incrementAndGet();
            return neu.setValue(ziel, richt);
        } catch (Throwable ignored) {
            return neu;
        }
    }
}
