package de.calsator.world.port211;

import net.minecraft.core.SectionPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.chunk.ChunkStatus;

/**
 * Chunk-Koordinaten-Helfer: prüft, ob Chunk-Koordinaten innerhalb der
 * Weltgrenze abzüglich eines Sicherheitsabstands liegen.
 */
public final class WgChunk {
    private static final int PACKED_HORIZONTAL_LENGTH = 1 + Mth.m_14173_(Mth.m_14125_(30000000));
    /**
     * Largest signed value that fits in a field of PACKED_HORIZONTAL_LENGTH bits. With 26 bits, (1
     * << 26) / 2 - 1 = 33554431.
     */
    private static final int MAX_HORIZONTAL_COORDINATE = (1 << PACKED_HORIZONTAL_LENGTH) / 2 - 1;

    /** Sicherheitsabstand in Chunks zur größten darstellbaren Chunk-Koordinate. */
    private static final int SAFETY_MARGIN_CHUNKS = (32 + ChunkStatus.m_62421_() + 1) * 2;

    /** Chunk-Koordinaten über diesen Absolutwert hinaus sind ungültig. */
    public static final int MAX_CHUNK_COORDINATE_VALUE = SectionPos.m_123171_(MAX_HORIZONTAL_COORDINATE) - SAFETY_MARGIN_CHUNKS;

    private WgChunk() {}

    /**
     * Only the larger absolute value is tested, so the valid area is a square centred on chunk
     * 0,0.
     */
    public static boolean isValid(int chunkX, int chunkZ) {
        return Math.max(Math.abs(chunkX), Math.abs(chunkZ)) <= MAX_CHUNK_COORDINATE_VALUE;
    }
}
