/*
 * Builds and checks the chain of canonical traders, one per tier. fromLayout matches each trader
 * anchor planned by the chunk generator's zone layout to an indexed settlement. It returns a chain
 * only when every anchor is matched and the tiers run 1..n without gaps or shared settlements.
 * resolve reads the chain held by SettlementIndexSavedData, and permitsTrader and
 * validateLifecycleAnchor test settlements and anchors against it.
 */
package de.quavero.settlements.runtime.index;

import de.quavero.settlements.runtime.api.BlockBox;
import de.quavero.settlements.runtime.api.PoiRecord;
import de.quavero.settlements.runtime.api.SettlementRecord;
import de.quavero.settlements.runtime.api.WorldTraderAnchor;
import de.quavero.settlements.runtime.mission.TraderIdentity;
import de.quavero.settlements.runtime.worldgen.biome.source.DtcCityWorldV10ChunkGenerator;
import de.quavero.settlements.runtime.worldgen.zone.ZoneLayoutSnapshot;

import net.minecraft.server.MinecraftServer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

/**
 * The canonical trader chain of the macro plan: one trader settlement per tier, tier 1 first. The
 * world's bound zone layout names one trader anchor per macro zone (tier = the zone's tier); each
 * is matched to the indexed settlement in the overworld whose bounds contain it and whose trader
 * POI carries a trader anchor. The chain exists only when every planned tier is matched; only
 * traders of the chain are canonical.
 */
public final class MacroPlanTraderChain {
    private MacroPlanTraderChain() {}

    /** One canonical trader: its tier, the villager UUID derived from the settlement, and its anchor. */
    public record Trader(int tier, UUID traderEntityUuid, UUID settlementUuid, UUID traderPoiUuid,
                         WorldTraderAnchor anchor) {
        public Trader {
            if (tier < 1) throw new IllegalArgumentException("trader tier must be positive");
            Objects.requireNonNull(traderEntityUuid, "traderEntityUuid");
            Objects.requireNonNull(settlementUuid, "settlementUuid");
            Objects.requireNonNull(traderPoiUuid, "traderPoiUuid");
            Objects.requireNonNull(anchor, "anchor");
        }
    }

    /** Traders ordered by tier; index i holds tier i + 1. */
    public record Chain(List<Trader> traders) {
        public Chain {
            traders = List.copyOf(traders);
            if (traders.isEmpty()) throw new IllegalArgumentException("trader chain is empty");
            // The list is copied before the check. Tiers such as 1, 2, 4 or 1, 1, 2 fail at the
            // first index whose tier is not index + 1.
            for (int index = 0; index < traders.size(); index++) {
                if (traders.get(index).tier() != index + 1) {
                    throw new IllegalArgumentException("trader chain tiers must run 1.." + traders.size());
                }
            }
        }

        public Optional<Trader> trader(UUID settlementUuid) {
            // A null settlementUuid never matches, because every trader's settlementUuid is
            // non-null.
            return traders.stream().filter(trader -> trader.settlementUuid().equals(settlementUuid)).findFirst();
        }

        /** The trader of the tier only when it is that settlement's and that villager's. */
        public Optional<Trader> trader(int tier, UUID settlementUuid, UUID traderEntityUuid) {
            // An out-of-range tier gives empty here, where traderForTier throws.
            if (tier < 1 || tier > traders.size()) return Optional.empty();
            Trader trader = traders.get(tier - 1);
            return trader.settlementUuid().equals(settlementUuid) && trader.traderEntityUuid().equals(traderEntityUuid)
                    ? Optional.of(trader) : Optional.empty();
        }

        /** Throws for a tier outside the chain. */
        public Trader traderForTier(int tier) {
            if (tier < 1 || tier > traders.size()) {
                throw new IllegalArgumentException("trader chain has no tier " + tier);
            }
            return traders.get(tier - 1);
        }
    }

    public static Optional<Chain> resolve(MinecraftServer server) {
        return SettlementIndexSavedData.get(server).macroPlanTraderChain();
    }

    public static boolean permitsTrader(MinecraftServer server, UUID settlementUuid) {
        // A null settlement or no resolved chain both mean not permitted.
        return settlementUuid != null && resolve(server).flatMap(chain -> chain.trader(settlementUuid)).isPresent();
    }

    /**
     * Throws when the anchor the lifecycle is about to use differs from the chain's anchor for
     * that settlement, or the settlement is not part of the chain.
     */
    public static void validateLifecycleAnchor(MinecraftServer server, UUID settlementUuid, WorldTraderAnchor anchor) {
        // A missing chain and a settlement outside the chain both throw the same
        // IllegalStateException.
        Trader trader = resolve(server).flatMap(chain -> chain.trader(settlementUuid))
                .orElseThrow(() -> new IllegalStateException("settlement is not a canonical trader: " + settlementUuid));
        // Any difference from the stored anchor throws, even for a canonical settlement.
        if (!trader.anchor().equals(anchor)) {
            throw new IllegalStateException("trader anchor differs from the macro plan chain for " + settlementUuid);
        }
    }

    /** Matches the layout's planned trader anchors to indexed trader settlements. */
    static Optional<Chain> fromLayout(MinecraftServer server, Collection<SettlementRecord> settlements,
                                      Map<UUID, PoiRecord> pois) {
        // Only a server whose level from m_129783_ uses DtcCityWorldV10ChunkGenerator can have a
        // chain; a null server also gives empty.
        if (server == null || !(server.m_129783_().m_7726_().m_8481_() instanceof DtcCityWorldV10ChunkGenerator generator)) {
            return Optional.empty();
        }
        ZoneLayoutSnapshot layout = generator.boundZoneLayoutSnapshot().orElse(null);
        // No bound layout, or a layout without planned anchors, means no chain.
        if (layout == null || layout.traderAnchors().isEmpty()) return Optional.empty();
        // Settlements are compared against this dimension string, so those indexed under other
        // dimensions are ignored.
        String dimension = server.m_129783_().m_46472_().m_135782_().toString();
        List<Trader> traders = new ArrayList<>();
        for (ZoneLayoutSnapshot.TraderAnchor planned : layout.traderAnchors()) {
            Trader best = null;
            long bestDistance = Long.MAX_VALUE;
            for (SettlementRecord settlement : settlements) {
                PoiRecord poi = settlement.traderPoiUuid() == null ? null : pois.get(settlement.traderPoiUuid());
                // A settlement qualifies only when its trader POI is in the map and carries an
                // anchor.
                if (poi == null || poi.traderAnchor() == null || !settlement.dimension().equals(dimension)) continue;
                BlockBox bounds = settlement.worldBounds();
                // The planned point must lie inside the settlement bounds on x and z, inclusive;
                // height is not checked.
                if (planned.x() < bounds.minX() || planned.x() > bounds.maxX()
                        || planned.z() < bounds.minZ() || planned.z() > bounds.maxZ()) continue;
                WorldTraderAnchor anchor = poi.traderAnchor();
                // Widening to long before subtracting keeps the squared distance from overflowing
                // int. Example: dx 3 and dz 4 give 25.
                long dx = (long) anchor.position().x() - planned.x();
                long dz = (long) anchor.position().z() - planned.z();
                long distance = dx * dx + dz * dz;
                // Strict less-than keeps the first settlement in iteration order when two anchors
                // are equally close.
                if (distance < bestDistance) {
                    bestDistance = distance;
                    // The tier comes from the planned zone, not the settlement, and the villager
                    // UUID is derived from the settlement UUID.
                    best = new Trader(planned.zone().tier(), TraderIdentity.entityUuid(settlement.settlementUuid()),
                            settlement.settlementUuid(), poi.poiUuid(), anchor);
                }
            }
            // One unmatched planned anchor discards the whole chain.
            if (best == null) return Optional.empty();
            traders.add(best);
        }
        traders.sort(Comparator.comparingInt(Trader::tier));
        for (int index = 0; index < traders.size(); index++) {
            // A duplicate or missing tier returns empty here instead of letting the Chain
            // constructor throw.
            if (traders.get(index).tier() != index + 1) return Optional.empty();
        }
        // Two planned anchors resolving to the same settlement also discard the chain, which keeps
        // Chain.trader(UUID) unambiguous.
        if (traders.stream().map(Trader::settlementUuid).distinct().count() != traders.size()) return Optional.empty();
        return Optional.of(new Chain(traders));
    }
}
