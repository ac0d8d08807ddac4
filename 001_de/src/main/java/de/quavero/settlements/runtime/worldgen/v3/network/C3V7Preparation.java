/*
 * Models the result of preparing C3 places for a zone: either a ready catalog, or a lazy
 * preparation tagged with the trigger that forced it. ZoneCapacity holds checked capacity evidence
 * for one zone. LazyReady pairs a lazy preparation with that evidence and refuses to build unless
 * every shared field agrees. bindTarget then creates a BoundLazyObjective, which repeats those
 * checks, confirms the target lies inside the capacity range and only then passes it to the
 * preparation. A LazyReady and each objective bound from it hold the same preparation object, and
 * close on any of them closes it.
 */
package de.quavero.settlements.runtime.worldgen.v3.network;

import de.quavero.settlements.runtime.worldgen.zone.MacroZone;

import java.util.Objects;

/**
 * C3 preparation state: either an ordinary-ready catalog or a lazy preparation together with the
 * trigger that required it.
 */
sealed interface C3V7Preparation permits C3V7Preparation.OrdinaryReady, C3V7Preparation.LazyRequired {

    /** The only zone-capacity authority version accepted by {@link ZoneCapacity}. */
    int CURRENT_CAPACITY_AUTHORITY_VERSION = 2;

    /**
     * Capacity-only C3 evidence for one zone. The input fingerprint must be a lowercase SHA-256 hex string.
     */
    record ZoneCapacity(
            int authorityVersion,
            long worldSeed,
            MacroZone zone,
            String inputFingerprint,
            int requiredLocations,
            int minimumTargetLocations,
            int capacityLocations,
            long usableAreaBlocks) {
        public ZoneCapacity {
            // Evidence is accepted only at the current authority version; any other value throws
            // before the remaining fields are checked.
            if (authorityVersion != CURRENT_CAPACITY_AUTHORITY_VERSION) {
                throw new IllegalArgumentException("unsupported C3 zone-capacity authority version");
            }
            zone = Objects.requireNonNull(zone, "C3 zone-capacity macro zone");
            inputFingerprint = requireSha256(inputFingerprint, "C3 zone-capacity input fingerprint");
            // Exactly two required locations, the owner city and the primary-trader outpost,
            // matching the plan-5 minimum target of 2 in the role schedule.
            if (requiredLocations != 2) {
                throw new IllegalArgumentException("C3 zone-capacity requires owner city plus primary-trader outpost");
            }
            // The coverage floor must sit in required..capacity; e.g. required 2, floor 4 and
            // capacity 9 pass, while floor 10 with capacity 9 fails here.
            if (minimumTargetLocations < requiredLocations || minimumTargetLocations > capacityLocations) {
                throw new IllegalArgumentException("C3 zone-capacity coverage floor must remain inside required..capacity");
            }
            // The upper bound 15 matches the largest target count the role schedule accepts.
            if (capacityLocations < requiredLocations
                    || capacityLocations > 15) {
                throw new IllegalArgumentException("C3 zone capacity must cover its required prefix and remain in 2..15");
            }
            if (usableAreaBlocks <= 0L) {
                throw new IllegalArgumentException("C3 zone-capacity usable area is empty");
            }
        }

        private static String requireSha256(String value, String field) {
            // Accepts exactly 64 characters from 0-9 and a-f; uppercase hex fails the second
            // check, so the capacity side of the fingerprint comparison in LazyReady is always
            // lowercase.
            String sha = Objects.requireNonNull(value, field);
            if (sha.length() != 64) throw new IllegalArgumentException(field + " is not SHA-256");
            for (int i = 0; i < sha.length(); i++) {
                char c = sha.charAt(i);
                if (!((c >= '0' && c <= '9') || (c >= 'a' && c <= 'f'))) {
                    throw new IllegalArgumentException(field + " is not lowercase SHA-256");
                }
            }
            return sha;
        }
    }

    /** Reason a lazy preparation was required. */
    enum Trigger {
        /**
         * Only this value is accepted by LazyReady and BoundLazyObjective; the other triggers are
         * carried only through LazyRequired.
         */
        PRIMARY_COARSE_READY,
        BROAD_PREFIX_EXHAUSTED,
        TRADER_SURFACE_PREFIX_EXHAUSTED,
        ORDINARY_EXACT_EXHAUSTED
    }

    record OrdinaryReady(C3LocalPlaceCatalog catalog) implements C3V7Preparation {
        public OrdinaryReady {
            // Carries no trigger, since no lazy preparation was needed.
            catalog = Objects.requireNonNull(catalog, "ordinary-ready C3 catalog");
        }
    }

    record LazyRequired(
            Trigger trigger,
            C3LocalPlaceCatalog.LazyPreparation preparation)
            implements C3V7Preparation {

        public LazyRequired {
            trigger = Objects.requireNonNull(trigger, "C3 lazy-preparation trigger");
            preparation = Objects.requireNonNull(preparation, "C3 lazy preparation");
            // The trigger is kept both here and inside the preparation; a mismatch is rejected, so
            // trigger() and preparation().trigger() always agree.
            if (preparation.trigger() != trigger) {
                throw new IllegalArgumentException("C3 lazy-preparation trigger drifted across its typed boundary");
            }
        }
    }

    /**
     * Lazy preparation checked against its zone capacity. Targets can only be bound inside that
     * capacity.
     */
    record LazyReady(
            Trigger trigger,
            C3LocalPlaceCatalog.LazyPreparation preparation,
            ZoneCapacity capacity) implements AutoCloseable {

        public LazyReady {
            trigger = Objects.requireNonNull(trigger, "C3 v8 lazy-ready trigger");
            preparation = Objects.requireNonNull(preparation, "C3 v8 lazy-ready preparation");
            capacity = Objects.requireNonNull(capacity, "C3 v8 lazy-ready capacity");
            // Every field the preparation shares with the capacity must match; the preparation's
            // minimumTargetCount is compared with requiredLocations, its minimumTargetLocations
            // with the floor, and the zone by identity through its grid.
            if (trigger != Trigger.PRIMARY_COARSE_READY
                    || preparation.trigger() != trigger
                    || preparation.worldSeed() != capacity.worldSeed()
                    || preparation.grid().zone() != capacity.zone()
                    || preparation.minimumTargetCount() != capacity.requiredLocations()
                    || preparation.minimumTargetLocations() != capacity.minimumTargetLocations()
                    || preparation.capacityTargetCount() != capacity.capacityLocations()
                    || !preparation.capacityInputFingerprint().equals(capacity.inputFingerprint())
                    || preparation.usableAreaBlocks() != capacity.usableAreaBlocks()) {
                throw new IllegalArgumentException("C3 v8 lazy-ready state drifted from its cheap capacity authority");
            }
        }

        BoundLazyObjective bindTarget(int targetLocations) {
            // Performs no range check itself; the BoundLazyObjective constructor throws for a
            // target outside minimumTargetLocations..capacityLocations, e.g. 10 when capacity is
            // 9.
            return new BoundLazyObjective(preparation, capacity, targetLocations);
        }

        @Override
        public void close() {
            preparation.close();
        }
    }

    /** Lazy preparation bound to a target count that lies inside its zone capacity. */
    record BoundLazyObjective(
            C3LocalPlaceCatalog.LazyPreparation preparation,
            ZoneCapacity capacity,
            int targetLocations) implements AutoCloseable {

        public BoundLazyObjective {
            preparation = Objects.requireNonNull(preparation, "C3 bound lazy preparation");
            capacity = Objects.requireNonNull(capacity, "C3 bound zone capacity");
            // Repeats LazyReady's checks because the record can also be built directly, then adds
            // the target bounds.
            if (preparation.trigger() != Trigger.PRIMARY_COARSE_READY
                    || preparation.worldSeed() != capacity.worldSeed()
                    || preparation.grid().zone() != capacity.zone()
                    || preparation.minimumTargetCount() != capacity.requiredLocations()
                    || preparation.minimumTargetLocations() != capacity.minimumTargetLocations()
                    || preparation.capacityTargetCount() != capacity.capacityLocations()
                    || !preparation.capacityInputFingerprint().equals(capacity.inputFingerprint())
                    || preparation.usableAreaBlocks() != capacity.usableAreaBlocks()
                    || targetLocations < capacity.minimumTargetLocations()
                    || targetLocations > capacity.capacityLocations()) {
                throw new IllegalArgumentException("C3 bound target escaped its immutable zone capacity");
            }
            // Reached only after every check passes, so a rejected target never reaches the
            // preparation; each new objective calls bindTargetCount again on the shared
            // preparation.
            preparation.bindTargetCount(targetLocations);
        }

        @Override
        public void close() {
            preparation.close();
        }
    }

    /** Signals that a zone cannot provide the required C3 capacity. */
    final class ZoneCapacityUnavailableException extends IllegalStateException {

        private static final long serialVersionUID = 1L;

        ZoneCapacityUnavailableException(MacroZone zone, int requiredLocations, String detail) {
            // Builds a message of the form
            // C3_ZONE_CAPACITY_UNAVAILABLE:zone=NAME;required=2;detail=TEXT, using the zone's
            // serialized name; a null zone or detail throws NullPointerException while the message
            // is built.
            super("C3_ZONE_CAPACITY_UNAVAILABLE:zone="
                    + Objects.requireNonNull(zone, "C3 capacity-failure zone").serializedName()
                    + ";required=" + requiredLocations
                    + ";detail=" + Objects.requireNonNull(detail, "C3 capacity-failure detail"));
        }
    }
}
