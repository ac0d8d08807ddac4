/*
 * Looks up the zone layout snapshot bound to a level's macro biome source.
 */
package de.quavero.settlements.runtime.worldgen.zone;

import de.quavero.settlements.runtime.worldgen.biome.source.DtcMacroBiomeSource;

import java.util.Optional;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;

/** Finds the macro zone layout a running level generates with. */
public final class ZoneLayoutRuntime {
    private ZoneLayoutRuntime() {
    }

    /**
     * The layout bound to the level's macro biome source, whether the level uses the V10 generator
     * or another generator over that source. Empty for levels without a macro source and before
     * the world seed was bound.
     */
    public static Optional<ZoneLayoutSnapshot> selectedLayout(ServerLevel level) {
        if (level == null) {
            return Optional.empty();
        }
        ChunkGenerator generator = level.m_7726_().m_8481_();
        // Only a generator whose m_62218_() is a DtcMacroBiomeSource counts; a null level, null
        // generator or other source yields empty.
        if (generator != null && generator.m_62218_() instanceof DtcMacroBiomeSource macro) {
            return macro.boundSnapshot();
        }
        return Optional.empty();
    }
}
