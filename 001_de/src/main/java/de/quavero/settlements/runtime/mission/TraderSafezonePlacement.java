/*
 * Resolves where a registered trader anchor should stand and fails fast on any disagreement
 * between the anchor, the saved safezone view and the runtime destination, instead of falling back
 * silently. destination() checks the canonical area and the safezone binding, then requires the
 * runtime destination to equal the position implied by the saved phase. A released trader keeps
 * its canonical anchor; an unreleased one gets the replacement built by bunker(). bunker() copies
 * every anchor property except the position and area, which it takes from the bunker geometry.
 */
package de.quavero.settlements.runtime.mission;

import de.quavero.settlements.runtime.api.BlockBox;
import de.quavero.settlements.runtime.api.WorldPoint;
import de.quavero.settlements.runtime.api.WorldTraderAnchor;
import de.quavero.settlements.runtime.api.WorldTraderArea;
import de.quavero.settlements.runtime.safezone.TraderSafezoneSavedData;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;

/**
 * Resolves where a trader is placed: at its canonical anchor, or inside the safezone bunker
 * while the saved safezone phase has not released it.
 */
final class TraderSafezonePlacement {
    private TraderSafezonePlacement() {}

    /**
     * Preconditions: the anchor's intended area must exist and contain its position; without a
     * safezone view there must be no runtime destination; with a view, the dimension and canonical
     * anchor must match this trader.
     */
    static WorldTraderAnchor destination(
        WorldTraderAnchor anchor,
        Optional<TraderSafezoneSavedData.View> view,
        Optional<BlockPos> runtimeDestination
    ) {
        WorldTraderArea area = anchor.intendedArea();
        if (area == null || !area.contains(anchor.position())) {
            throw new IllegalArgumentException("invalid canonical trader area");
        }
        if (view.isEmpty()) {
            if (runtimeDestination.isPresent()) throw new IllegalStateException("unbound safezone destination");
            return anchor;
        }
        TraderSafezoneSavedData.View safezone = view.orElseThrow();
        if (
            !safezone.dimension().equals(anchor.position().dimension())
                || !safezone.canonicalTraderAnchor().equals(anchor.position().blockPos())
        ) {
            throw new IllegalStateException("safezone canonical anchor differs from registered trader");
        }
        BlockPos expected = safezone.releasedTrader()
            ? safezone.canonicalTraderAnchor()
            : safezone.geometry().bunkerHideAnchor();
        // An empty runtimeDestination also throws here, so a safezone-bound trader always needs a
        // runtime destination that matches the phase.
        if (runtimeDestination.filter(expected::equals).isEmpty()) {
            throw new IllegalStateException("runtime safezone destination differs from saved phase");
        }
        if (safezone.releasedTrader()) return anchor;
        return bunker(anchor, safezone);
    }

    static WorldTraderAnchor bunker(
        WorldTraderAnchor anchor,
        TraderSafezoneSavedData.View safezone
    ) {
        // The same binding check is repeated because bunker() is package-visible and can be called
        // without destination().
        if (
            !safezone.dimension().equals(anchor.position().dimension())
                || !safezone.canonicalTraderAnchor().equals(anchor.position().blockPos())
        ) {
            throw new IllegalStateException("safezone canonical anchor differs from registered trader");
        }
        BlockPos spot = safezone.geometry().bunkerHideAnchor();
        AABB protectedArea = safezone.geometry().bunkerInterior();
        // AABB max corners are exclusive, BlockBox max corners inclusive
        WorldTraderArea bunkerArea = new WorldTraderArea(
            "dtc_safezone_bunker",
            safezone.dimension(),
            new BlockBox(
                (int) protectedArea.f_82288_,
                (int) protectedArea.f_82289_,
                (int) protectedArea.f_82290_,
                (int) protectedArea.f_82291_ - 1,
                (int) protectedArea.f_82292_ - 1,
                (int) protectedArea.f_82293_ - 1
            ),
            "dtc_safezone_bunker"
        );
        // Only the position and area are replaced; the id, yaw values, role, building and
        // free-space requirements come from the canonical anchor.
        return new WorldTraderAnchor(
            anchor.anchorId(),
            new WorldPoint(safezone.dimension(), spot.m_123341_(), spot.m_123342_(), spot.m_123343_()),
            anchor.bodyYaw(),
            anchor.headYaw(),
            anchor.traderRole(),
            anchor.buildingId(),
            anchor.requiredFreeWidth(),
            anchor.requiredFreeHeight(),
            anchor.requiredFreeDepth(),
            bunkerArea
        );
    }
}
