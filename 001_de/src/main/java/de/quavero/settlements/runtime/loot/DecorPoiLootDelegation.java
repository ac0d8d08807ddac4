/*
 * Decides whether one player's opening of a loot node at a position should defer to an audited
 * decor container block. defers runs its checks in order: node shape and catalog version, block
 * id, the catalog's object profile, block entity identity, the entity's tag data, then the
 * persisted loot-node ledger. Any failed check returns false, as does any RuntimeException or
 * LinkageError in the tag and ledger stage, so true needs every stage to agree.
 */
package de.quavero.settlements.runtime.loot;

import b7port.b7_world.B7Alt;

import de.calsator.world.port211.Port211;
import de.quavero.settlements.common.model.LootGroupingRule;
import de.quavero.settlements.common.model.LootNodeMode;
import de.quavero.settlements.runtime.api.WorldLootNode;
import de.quavero.settlements.runtime.reload.DtcRuntimeCatalogBundle;

import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.fml.ModList;

/** Fail-closed ownership proof for the audited Doomsday compatibility table. */
final class DecorPoiLootDelegation {
    /**
     * Only these block paths qualify; each is reused as the path of a doomsday_decoration
     * container id.
     */
    private static final Set<String> AUDITED = Set.of(
            "acrate_2", "carton", "carton_3", "plasticbox_4");
    private static final ResourceLocation FURNITURE_TYPE = ResourceLocation.fromNamespaceAndPath(
            "b7_decor", "furniture");
    private static final String FURNITURE_CLASS =
            "de.ixvenia.dtcdecor.furniture.FurnitureBlockEntity";

    private DecorPoiLootDelegation() {}

    static boolean defers(ServerPlayer opener, BlockPos origin, LootNodeAccess access,
            DtcRuntimeCatalogBundle catalog) {
        WorldLootNode node = access.node();
        ServerLevel level = opener.m_284548_();
        LootObjectProfileCatalog.Snapshot profile = catalog.lootObjectProfiles();
        // Requires a POI-sourced, single-block, free-loot wooden crate node whose only component
        // is its anchor, anchored at origin in the opener's dimension, a loaded catalog whose loot
        // generation version matches the node's, and the b7_loot mod loaded.
        if (access.source() != LootNodeAccess.Source.POI
                || node.groupingRule() != LootGroupingRule.SINGLE_BLOCK
                || node.mode() != LootNodeMode.FREE_LOOT
                || node.lootClass() != de.quavero.settlements.common.model.LootClass.WOODEN_CRATE
                || node.componentPositions().size() != 1
                || !B7Alt.getFirst(node.componentPositions()).equals(node.anchor())
                || !node.anchor().blockPos().equals(origin)
                || !node.anchor().dimension().equals(level.m_46472_().m_135782_().toString())
                || profile.generation() <= 0L
                || profile.lootGenerationVersion() != node.generationVersion()
                || !level.m_46805_(origin)
                || !ModList.get().isLoaded("b7_loot")) {
            return false;
        }

        BlockState state = level.m_8055_(origin);
        ResourceLocation block = BuiltInRegistries.f_256975_.m_7981_(state.m_60734_());
        // For example b7_decor:carton passes, while another namespace or an unlisted path such as
        // carton_2 returns false.
        if (!block.m_135827_().equals("b7_decor") || !AUDITED.contains(block.m_135815_())) {
            return false;
        }
        // For b7_decor:carton this is doomsday_decoration:carton; the node id must then start with
        // loot/doomsday_decoration_carton/, and the block registered under this id must be the
        // same block object found at origin.
        ResourceLocation containerId = ResourceLocation.fromNamespaceAndPath(
                "doomsday_decoration", block.m_135815_());
        LootObjectProfileCatalog.ObjectProfile object = profile.objects().get(containerId.toString());
        if (object == null
                || !object.registryId().equals(containerId.toString())
                || object.lootClass() != node.lootClass()
                || object.mode() != node.mode()
                || object.blockEntityRule() != LootObjectProfileCatalog.BlockEntityRule.REQUIRE_ABSENT
                || !node.localNodeId().startsWith("loot/doomsday_decoration_" + block.m_135815_() + "/")
                || BuiltInRegistries.f_256975_.m_6612_(containerId).orElse(null) != state.m_60734_()) {
            return false;
        }

        BlockEntity candidate = level.m_7702_(origin);
        // The candidate must exist, pass a status check, report by reference the level and state
        // read above, have exactly FURNITURE_CLASS as its runtime class, and map through the
        // registry to b7_decor:furniture.
        if (candidate == null || candidate.m_58901_() || candidate.m_58904_() != level
                || candidate.m_58900_() != state
                || !candidate.getClass().getName().equals(FURNITURE_CLASS)
                || !FURNITURE_TYPE.equals(BuiltInRegistries.f_257049_.m_7981_(candidate.m_58903_()))) {
            return false;
        }
        try {
            level.m_9598_();
            CompoundTag data = candidate.m_187482_();
            Optional<Boolean> placed = B7Alt.getBoolean(data, "Placed");
            // Placed must be present, Looted must equal 0 (missing reads as -1 and fails), and
            // Items must be present and empty.
            if (placed.isEmpty() || B7Alt.getIntOr(data, "Looted", -1) != 0
                    || Port211.getList(data, "Items").filter(ListTag::isEmpty).isEmpty()) {
                return false;
            }
            LootNodeSavedData ledger = LootNodeSavedData.get(level.m_7654_());
            if (ledger.requiresRecovery()) {
                return false;
            }
            Optional<LootNodeSavedData.LootNodeState> base = ledger.state(
                    node.stableKey(), LootNodeSavedData.BASE_CONTEXT_UUID);
            Optional<LootNodeSavedData.LootNodeState> stable = ledger.state(node);
            return canDefer(base.orElse(null), placed.orElseThrow())
                    && canDefer(stable.orElse(null), placed.orElseThrow());
        } catch (RuntimeException | LinkageError error) {
            return false;
        }
    }

    /**
     * A missing state allows deferral; a recorded state allows it only when tombstoned and Placed
     * is true.
     */
    private static boolean canDefer(LootNodeSavedData.LootNodeState state, boolean placed) {
        return state == null || placed && state.tombstone();
    }

}
