/*
 * Writes a two-part vehicle into a world abstraction so that both cells end up holding their
 * requested states or both are put back as they were. place checks its preconditions, snapshots
 * both cells, then writes and re-reads the front and then the rear. Any failed write or mismatched
 * read-back sends both cells through rollback.
 */
package de.quavero.settlements.runtime.worldgen.vehicle;

import java.util.Objects;

/** Fail-closed two-part placement. If any part cannot be verified, every successful write is reverted. */
public final class AtomicVehiclePlacer {
    private AtomicVehiclePlacer() {
    }

    /**
     * Returns PRECONDITION_FAILED without touching the world when both parts share a cell or
     * either cell may not be replaced. Returns ROLLED_BACK after undoing its writes, and throws
     * IllegalStateException when that undo cannot be verified.
     */
    public static <S> Result place(
        MutableWorld<S> world,
        RoadVehiclePlanner.Cell front,
        S frontState,
        RoadVehiclePlanner.Cell rear,
        S rearState
    ) {
        Objects.requireNonNull(world, "world");
        Objects.requireNonNull(front, "front");
        Objects.requireNonNull(rear, "rear");
        Objects.requireNonNull(frontState, "front state");
        Objects.requireNonNull(rearState, "rear state");

        if (front.equals(rear) || !world.canReplace(front) || !world.canReplace(rear)) {
            return Result.PRECONDITION_FAILED;
        }
        // Both snapshots are taken before any write so that rollback can restore the pre-placement
        // states.
        S frontSnapshot = world.read(front);
        S rearSnapshot = world.read(rear);
        if (!world.write(front, frontState) || !Objects.equals(world.read(front), frontState)) {
            rollback(world, front, frontSnapshot, rear, rearSnapshot);
            return Result.ROLLED_BACK;
        }
        S rearValue = world.read(rear);
        // If the rear already holds its requested state after the front write, no second write is
        // issued.
        if (Objects.equals(rearValue, rearState)) {
            return Result.PLACED;
        }
        // Writing the front part must not have changed the rear cell.
        if (!Objects.equals(rearValue, rearSnapshot)) {
            rollback(world, front, frontSnapshot, rear, rearSnapshot);
            return Result.ROLLED_BACK;
        }
        boolean rearPlaced = world.write(rear, rearState) && Objects.equals(world.read(rear), rearState);
        if (!rearPlaced) {
            rollback(world, front, frontSnapshot, rear, rearSnapshot);
            return Result.ROLLED_BACK;
        }
        return Result.PLACED;
    }

    private static <S> void rollback(
        MutableWorld<S> world,
        RoadVehiclePlanner.Cell front,
        S frontSnapshot,
        RoadVehiclePlanner.Cell rear,
        S rearSnapshot
    ) {
        // The rear is restored before the front. Both restores are attempted even when the first
        // fails, because both flags are computed before the check.
        boolean rearRestored = world.write(rear, rearSnapshot) && Objects.equals(world.read(rear), rearSnapshot);
        boolean frontRestored = world.write(front, frontSnapshot) && Objects.equals(world.read(front), frontSnapshot);
        if (!frontRestored || !rearRestored) {
            throw new IllegalStateException("atomic vehicle rollback failed");
        }
    }

    public interface MutableWorld<S> {
        S read(RoadVehiclePlanner.Cell position);

        boolean canReplace(RoadVehiclePlanner.Cell position);

        boolean write(RoadVehiclePlanner.Cell position, S state);
    }

    public enum Result {
        PLACED,
        PRECONDITION_FAILED,
        ROLLED_BACK
    }
}
