package de.calsator.leistung;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

/**
 * Nur sehen, ob ein Bereich wirklich geladen ist, ohne ihn zu laden.
 * Auf dem Server-Thread wird direkt die Chunk-Quelle gefragt.
 */
public final class Geladen {

    private Geladen() {
    }

    /** Ist der Chunk geladen? Auf dem Server-Thread ohne Erzeugen,
     *  sonst ueber die Welt. */
    public static boolean chunk(Level level, int cx, int cz) {
        // On the server thread, a non-null m_7131_ result counts as loaded. Off that thread, the
        // Level's own check decides.
        if (((Object) level) instanceof ServerLevel sl
                && sl.m_7654_().m_18695_()) {
            return sl.m_7726_().m_7131_(cx, cz) != null;
        }
        return level.m_7232_(cx, cz);
    }

    /** Ist die Stelle des Blocks geladen? */
    public static boolean pos(Level level, BlockPos pos) {
        if (((Object) level) instanceof ServerLevel sl
                && sl.m_7654_().m_18695_()) {
            // >> 4 turns block into chunk coordinates, rounding down: x = 17 gives 1, x = -1 gives
            // -1.
            return sl.m_7726_().m_7131_(
                    pos.m_123341_() >> 4, pos.m_123343_() >> 4) != null;
        }
        return level.m_46805_(pos);
    }
}
