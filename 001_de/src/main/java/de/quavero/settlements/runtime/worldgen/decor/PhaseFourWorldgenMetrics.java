/*
 * Keeps process-wide counters for decor and vehicle passes in lock-free `LongAdder`s, so worker
 * threads can add without contention. Each call adds one pass's totals, and `snapshot` sums each
 * counter into a record.
 */
package de.quavero.settlements.runtime.worldgen.decor;

import java.util.concurrent.atomic.LongAdder;

/** Cheap aggregate worldgen metrics. */
public final class PhaseFourWorldgenMetrics {
	private static final LongAdder DECOR_ATTEMPTS = new LongAdder();
	private static final LongAdder DECOR_PLACED = new LongAdder();
	private static final LongAdder DECOR_NANOS = new LongAdder();
	private static final LongAdder VEHICLE_CANDIDATES = new LongAdder();
	private static final LongAdder VEHICLES_PLACED = new LongAdder();
	private static final LongAdder VEHICLE_NANOS = new LongAdder();

	private PhaseFourWorldgenMetrics() {}

	public static void decor(long attempts, long placed, long nanos) {
		DECOR_ATTEMPTS.add(attempts);
		DECOR_PLACED.add(placed);
		DECOR_NANOS.add(nanos);
	}

	public static void vehicles(long candidates, long placed, long nanos) {
		VEHICLE_CANDIDATES.add(candidates);
		VEHICLES_PLACED.add(placed);
		VEHICLE_NANOS.add(nanos);
	}

	/**
	 * Each counter is summed separately, so a snapshot taken during concurrent updates may mix
	 * values from different moments.
	 */
	public static Snapshot snapshot() {
		return new Snapshot(DECOR_ATTEMPTS.sum(), DECOR_PLACED.sum(), DECOR_NANOS.sum(),
				VEHICLE_CANDIDATES.sum(), VEHICLES_PLACED.sum(), VEHICLE_NANOS.sum());
	}

	public record Snapshot(long decorAttempts, long decorPlaced, long decorNanos,
			long vehicleCandidates, long vehiclesPlaced, long vehicleNanos) {}
}
