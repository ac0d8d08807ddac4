/*
 * Answers whether a server level needs a pinned worldgen context: true when the mod with id
 * dtc_lostcities is loaded, or when the level's m_7726_().m_8481_() result is a
 * DtcCityWorldV10ChunkGenerator.
 */
package de.quavero.settlements.runtime.worldgen.authority;

import de.quavero.settlements.runtime.worldgen.biome.source.DtcCityWorldV10ChunkGenerator;

import java.util.Objects;

import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.fml.ModList;

/**
 * Decides whether a level needs a pinned worldgen context.
 */
public final class DtcRuntimeContextActivation {
    public static final String CANDIDATE_MOD_ID = "dtc_lostcities";

    private DtcRuntimeContextActivation() {}

    public static boolean requiresPinnedContext(ServerLevel level) {
        Objects.requireNonNull(level, "server level");
        return requiresPinnedContext(
                ModList.get().isLoaded(CANDIDATE_MOD_ID),
                level.m_7726_().m_8481_() instanceof DtcCityWorldV10ChunkGenerator
        );
    }

    /**
     * Takes the two signals as plain booleans, so the rule needs no loaded mod list or live level;
     * either signal alone is enough, e.g. (false, true) yields true.
     */
    public static boolean requiresPinnedContext(boolean candidateInstalled, boolean dtcGeneratorDetected) {
        return candidateInstalled || dtcGeneratorDetected;
    }
}
