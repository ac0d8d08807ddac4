/*
 * Pairs a loot node with the UUID that scopes its seed, its source, and its tier, depletion and
 * honey-chance limits. It is built either from a settlement POI lookup or from a field-loot chunk
 * marker. The factory fixes the source, and the source decides later behaviour: stillIndexed
 * re-checks the node against the settlement index or against the field-loot data, and only field
 * nodes are removed by deplete or discardFieldMarker.
 */
package de.quavero.settlements.runtime.loot;

import de.quavero.settlements.common.model.LootNodeMode;
import de.quavero.settlements.runtime.api.LootNodeLookup;
import de.quavero.settlements.runtime.api.WorldLootNode;
import de.quavero.settlements.runtime.api.WorldPoint;
import de.quavero.settlements.runtime.index.SettlementIndexSavedData;
import de.quavero.settlements.runtime.reload.RuntimeCatalogContexts;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;

/** Access to a loot node together with the UUID used as its seed scope and its loot limits. */
public record LootNodeAccess(UUID seedScopeUuid, WorldLootNode node, Source source,
                             int maximumTier, PhaseFiveLootChunkData.DepletionPolicy depletionPolicy,
                             int honeyChancePercent) {
    public LootNodeAccess {
        Objects.requireNonNull(seedScopeUuid, "loot seed scope");
        Objects.requireNonNull(node, "loot node");
        Objects.requireNonNull(source, "loot source");
        Objects.requireNonNull(depletionPolicy, "depletion policy");
        // Tier must be 1 to 6 and honey chance 0 to 100, both inclusive. A tier of 7 or a chance
        // of 101 throws.
        if (maximumTier < 1 || maximumTier > 6 || honeyChancePercent < 0 || honeyChancePercent > 100)
            throw new IllegalArgumentException("invalid loot access limits");
    }

    public static LootNodeAccess poi(LootNodeLookup lookup) {
        // POI nodes take the settlement's UUID as seed scope and always get the top tier 6,
        // PERSIST_EMPTY and no honey chance.
        return new LootNodeAccess(lookup.settlementUuid(), lookup.node(), Source.POI, 6,
                PhaseFiveLootChunkData.DepletionPolicy.PERSIST_EMPTY, 0);
    }

    public static LootNodeAccess field(PhaseFiveFieldLoot.FieldLookup lookup) {
        PhaseFiveLootChunkData.Marker marker = lookup.marker();
        // Field nodes take every limit from the chunk marker, so a marker with out-of-range values
        // fails in the constructor.
        return new LootNodeAccess(marker.ownerUuid(), lookup.node(), Source.FIELD, marker.maximumTier(),
                marker.depletionPolicy(), marker.honeyChancePercent());
    }

    /** Checks that the same node is still registered at the given position. */
    public boolean stillIndexed(ServerLevel level, WorldPoint anchor) {
        BlockPos position = anchor.blockPos();
        if (source == Source.POI) {
            // A POI node counts as present only if the index still holds a node with the same
            // stable key at the position and that node is still in FREE_LOOT mode. Keys are
            // compared, not objects, so a reloaded node with the same key still matches.
            return SettlementIndexSavedData.get(level.m_7654_()).lootNodeAt(anchor.dimension(), position)
                    .filter(lookup -> lookup.node().stableKey().equals(node.stableKey()))
                    .filter(lookup -> lookup.node().mode() == LootNodeMode.FREE_LOOT)
                    .isPresent();
        }
        // Field nodes are matched on the stable key alone; mode is not checked.
        return PhaseFiveFieldLoot.find(level, position)
                .filter(lookup -> lookup.node().stableKey().equals(node.stableKey()))
                .isPresent();
    }

    /** Depletes the node using the level's current loot object profiles. */
    public void deplete(ServerLevel level) {
        // Looks up the profile catalog for this level at call time rather than storing it in the
        // record.
        deplete(level, RuntimeCatalogContexts.get().require(level).lootObjectProfiles());
    }

    /** Removes a field node whose policy is REMOVE_WHEN_EMPTY and clears its loaded blocks to air. */
    public void deplete(ServerLevel level, LootObjectProfileCatalog.Snapshot lootObjectProfiles) {
        // Returns early, doing nothing, for POI nodes, for PERSIST_EMPTY field nodes and for nodes
        // the catalog does not validate.
        if (source != Source.FIELD || depletionPolicy != PhaseFiveLootChunkData.DepletionPolicy.REMOVE_WHEN_EMPTY
                || !lootObjectProfiles.validates(level, node)) return;
        // Blocks are cleared only after the marker removal succeeds, so a node that was already
        // removed is left alone.
        if (!PhaseFiveFieldLoot.remove(level, node)) return;
        for (WorldPoint component : node.componentPositions()) {
            BlockPos position = component.blockPos();
            if (level.m_46805_(position)) level.m_7731_(position, Blocks.f_50016_.m_49966_(), 3);
        }
    }

    /** Removes the field marker without touching the node's blocks. */
    public void discardFieldMarker(ServerLevel level) {
        // A no-op for POI nodes. The result of the removal is ignored, so a missing marker goes
        // unnoticed.
        if (source == Source.FIELD) PhaseFiveFieldLoot.remove(level, node);
    }

    public enum Source { POI, FIELD }
}
