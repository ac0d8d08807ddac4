/*
 * Looks up block entities without loading chunks. For a Level, Geladen.pos is checked first; any
 * other BlockGetter is asked directly; anything else yields null.
 */
package de.calsator.leistung;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Block-Entity-Abfrage nur aus fertig geladenen Chunks: eine Stelle in einem nicht geladenen
 * Chunk hat kein Block-Entity, statt den Chunk dafuer zu laden.
 */
public final class Fertig {

    private Fertig() {
    }

    /** Das Block-Entity an der Stelle, oder null, wenn ihr Chunk nicht geladen ist. */
    public static BlockEntity blockEntity(Object welt, BlockPos ort) {
        if (welt instanceof Level level) {
            // The load check comes first, so the lookup never runs for a position that Geladen.pos
            // reports as not loaded.
            return Geladen.pos(level, ort) ? level.m_7702_(ort) : null;
        }
        // Other block getters (a region snapshot, say) hold only what is already there.
        return welt instanceof BlockGetter getter ? getter.m_7702_(ort) : null;
    }
}
