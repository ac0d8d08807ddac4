/*
 * Keeps one frozen stock Period per player-and-trader Key, holding the settlement, the epoch, the
 * skill-rank snapshot it was priced from and six tiers of validated offers. select() returns the
 * stored period while the epoch is unchanged. For any other epoch it reads the paid basis,
 * generates tiers at the CONTRACT_SENSE rank and stores the result, rechecking admission around
 * every external call and refusing a nested select for the same key. The constructor and entries()
 * turn the map into and out of a key-sorted list.
 */
package de.quavero.settlements.runtime.economy;

import de.ixvenia.dtccore.api.skill.CharacterSkillRanks;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.IntFunction;
import java.util.function.Supplier;

final class TraderStockPeriods {
    private final Map<Key, Period> periods = new HashMap<>();
    /**
     * Attempts in progress per key; an entry here is what detects a nested select for that key.
     */
    private final Map<Key, Attempt> preparing = new HashMap<>();

    TraderStockPeriods(List<Entry> entries) {
        // Two entries for the same key are rejected rather than one silently winning.
        for (Entry entry : List.copyOf(entries)) {
            if (periods.putIfAbsent(entry.key(), entry.period()) != null) {
                throw new IllegalArgumentException("Duplicate stock period owner");
            }
        }
    }

    Period select(Key key, UUID settlement, long epoch, BooleanSupplier current,
            Supplier<Optional<CharacterSkillRanks.Snapshot>> paid,
            IntFunction<List<Tier>> generate) {
        if (epoch < 0L) {
            throw new IllegalArgumentException("Negative stock epoch");
        }
        Attempt active = preparing.get(key);
        if (active != null) {
            // Marks the outer attempt invalid, so it fails at its next check instead of storing a
            // period.
            active.invalid = true;
            throw new IllegalStateException("Nested stock period");
        }
        Period previous = periods.get(key);
        // A stored period is bound to its settlement; a different settlement id throws rather than
        // replacing it.
        if (previous != null && !previous.settlementUuid().equals(settlement)) {
            throw new IllegalStateException("Trader settlement changed");
        }
        if (previous != null && epoch < previous.epoch()) {
            // An earlier epoch falls through and replaces the stored period.
        }
        if (previous != null && epoch == previous.epoch()) {
            if (!current.getAsBoolean()) {
                throw new IllegalStateException("Stock context changed");
            }
            return previous;
        }
        Attempt attempt = new Attempt();
        preparing.put(key, attempt);
        try {
            requireCurrent(key, previous, current, attempt);
            // The first period for a key is built from an empty basis, meaning rank 0, without
            // calling paid. Later periods use the paid snapshot, so a CONTRACT_SENSE rank of 3
            // passes 3 to generate.
            Optional<CharacterSkillRanks.Snapshot> basis = previous == null
                    ? Optional.empty() : paid.get();
            requireCurrent(key, previous, current, attempt);
            int rank = basis.map(snapshot -> snapshot.rank(CharacterSkillRanks.Role.CONTRACT_SENSE)).orElse(0);
            Period next = new Period(settlement, epoch, basis.stream().toList(),
                    generate.apply(rank));
            requireCurrent(key, previous, current, attempt);
            // The period is stored only after the third check, so a change during generate leaves
            // the previous period in place.
            periods.put(key, next);
            return next;
        } finally {
            // The two-argument remove drops only this attempt's own marker.
            preparing.remove(key, attempt);
        }
    }

    private void requireCurrent(Key key, Period period,
            BooleanSupplier supplier, Attempt attempt) {
        // Comparing by reference with the period seen at entry catches any replacement by another
        // select. The invalid flag and the map are tested again after the supplier, because the
        // supplier may have run one.
        if (attempt.invalid || periods.get(key) != period || !supplier.getAsBoolean()
                || attempt.invalid || periods.get(key) != period) {
            throw new IllegalStateException("Stock period admission changed");
        }
    }

    Period current(Key key) {
        return periods.get(key);
    }

    List<Entry> entries() {
        ArrayList<Entry> entries = new ArrayList<>();
        periods.forEach((key, period) -> entries.add(new Entry(key, period)));
        // Sorted by player and then trader, so the list order does not depend on HashMap
        // iteration.
        entries.sort(Comparator.comparing((Entry entry) -> entry.key().playerUuid())
                .thenComparing(entry -> entry.key().traderUuid()));
        return List.copyOf(entries);
    }

    record Key(UUID playerUuid, UUID traderUuid) {
        Key {
            Objects.requireNonNull(playerUuid);
            Objects.requireNonNull(traderUuid);
        }
    }

    record Entry(Key key, Period period) {
        Entry {
            Objects.requireNonNull(key);
            Objects.requireNonNull(period);
        }
    }

    record Period(UUID settlementUuid, long epoch,
            List<CharacterSkillRanks.Snapshot> paidBasis, List<Tier> tiers) {
        Period(UUID settlementUuid, long epoch,
                List<CharacterSkillRanks.Snapshot> paidBasis, List<Tier> tiers) {
            Objects.requireNonNull(settlementUuid);
            if (epoch < 0L) {
                throw new IllegalArgumentException("Negative stock epoch");
            }
            paidBasis = List.copyOf(paidBasis);
            // The basis comes from an Optional, so it holds at most one snapshot; an empty list
            // corresponds to rank 0.
            if (paidBasis.size() > 1) {
                throw new IllegalArgumentException("Ambiguous stock rank basis");
            }
            tiers = List.copyOf(tiers);
            // Exactly tiers 1 to 6 in order, so offers(n) can index n - 1.
            if (tiers.size() != 6) {
                throw new IllegalArgumentException("Six stock tiers required");
            }
            for (int tier = 0; tier < 6; tier++) {
                if (tiers.get(tier).tier() != tier + 1) {
                    throw new IllegalArgumentException("Stock tier order");
                }
            }
            this.settlementUuid = settlementUuid;
            this.epoch = epoch;
            this.paidBasis = paidBasis;
            this.tiers = tiers;
        }

        List<TraderStockService.StockOffer> offers(int tier) {
            if (tier < 1 || tier > 6) {
                throw new IllegalArgumentException("Stock tier range");
            }
            return tiers.get(tier - 1).offers();
        }
    }

    record Tier(int tier, List<TraderStockService.StockOffer> offers) {
        Tier(int tier, List<TraderStockService.StockOffer> offers) {
            if (tier < 1 || tier > 6) {
                throw new IllegalArgumentException("Stock tier range");
            }
            offers = List.copyOf(offers);
            if (offers.size() > 512) {
                throw new IllegalArgumentException("Stock exceeds catalog budget");
            }
            // Each offer needs a lowercase namespace:path item id of at most 256 characters that
            // is unique within the tier, a category, a minimum tier from 1 to this tier, and a
            // positive quantity and price. A tier holds at most 512 offers.
            HashSet<String> items = new HashSet<>();
            for (TraderStockService.StockOffer offer : offers) {
                if (offer == null || offer.item() == null || offer.item().length() > 256
                        || !offer.item().matches("[a-z0-9_.-]+:[a-z0-9/._-]+")
                        || !items.add(offer.item()) || offer.category() == null
                        || offer.minimumTier() < 1 || offer.minimumTier() > tier
                        || offer.quantity() < 1 || offer.unitBuyPrice() < 1) {
                    throw new IllegalArgumentException("Invalid frozen stock offer");
                }
            }
            this.tier = tier;
            this.offers = offers;
        }
    }

    private static final class Attempt {
        boolean invalid;
    }
}
