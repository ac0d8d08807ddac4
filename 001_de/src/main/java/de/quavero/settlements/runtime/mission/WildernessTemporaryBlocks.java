/*
 * Restores a block from its stored snapshot only while the block placed there is still present,
 * and otherwise drops the snapshot. True means there was no snapshot, or the restore or removal
 * call reported success.
 */
package de.quavero.settlements.runtime.mission;

import de.quavero.settlements.runtime.index.SettlementIndexSavedData;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;

final class WildernessTemporaryBlocks {
    private static final TemporaryBlockStateService BLOCKS = new TemporaryBlockStateService();

    private WildernessTemporaryBlocks() {
    }

    /**
     * Returns false while the snapshot's dimension differs from this level or m_46805_ fails,
     * leaving the snapshot for a later call.
     */
    static boolean restore(ServerLevel level, String key, Block placedBlock) {
        SettlementIndexSavedData index = SettlementIndexSavedData.get(level.m_7654_());
        StoredBlockSnapshot snapshot = index.blockSnapshot(key).orElse(null);
        if (snapshot == null) {
            return true;
        }
        BlockPos pos = snapshot.position().blockPos();
        if (!snapshot.position().dimension().equals(
                level.m_46472_().m_135782_().toString()) || !level.m_46805_(pos)) {
            return false;
        }
        return level.m_8055_(pos).m_60713_(placedBlock) ? BLOCKS.restore(level, key)
                : index.removeBlockSnapshot(key);
    }
}
