package de.quavero.settlements.runtime.worldgen.placement;

/**
 * Marks structure placements that reject positions conflicting with city reservations.
 */
public interface CityReservationAwarePlacement {
}
