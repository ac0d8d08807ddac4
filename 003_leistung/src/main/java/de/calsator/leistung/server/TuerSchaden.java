/*
 * Decides whether a block position can be treated as undamaged without creating the chunk's damage
 * attachment, and answers false whenever it cannot be sure. resolver must first supply the
 * block-health map and its lock; until then every call returns false.
 */
package de.calsator.leistung.server;

import de.ixvenia.dtccore.blockhp.ChunkDamageData;
import de.ixvenia.dtccore.registry.ModAttachments;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DoorBlock;

/**
 * Vorabprüfung für Blockschaden, ohne den Schadensspeicher des Chunks
 * anzulegen.
 */
public final class TuerSchaden {
    public static final Meldung AKTIV =
            new Meldung("Block-HP: Vorabprüfung ohne Schaden (snapshot)");

    private static volatile Map<?, ?> resolver;
    private static volatile Object sperre;

    private TuerSchaden() {
    }

    public static void resolver(final Map<?, ?> blockhealth, final Object lock) {
        sperre = lock;
        resolver = blockhealth;
    }

    /**
     * true: Block nicht konfiguriert und im Chunk kein Schaden; geprüft,
     * ohne den Speicher zu erzeugen
     */
    public static boolean sicherLeer(final ServerLevel level, final BlockPos pos) {
        final Map<?, ?> r = resolver;
        final Object s = sperre;
        if (r == null || s == null) return false;
        // Unloaded chunks give false, so the later chunk access does not load one; x >> 4 and z >>
        // 4 give the chunk coordinates.
        if (!level.hasChunk(pos.getX() >> 4, pos.getZ() >> 4)) return false;
        final Block block = level.getBlockState(pos).getBlock();
        // Resolver-Karte nur unter ihrer Sperre lesen
        final boolean konfiguriert;
        synchronized (s) {
            konfiguriert = r.containsKey(BuiltInRegistries.BLOCK.getKey(block));
        }
        if (konfiguriert) return false;
        // Türen am Chunkrand nicht vorab freigeben
        if (block instanceof DoorBlock) {
            final int x = pos.getX() & 15;
            final int z = pos.getZ() & 15;
            // & 15 gives the local coordinate even for negative positions; for example x = -1
            // gives 15, which counts as an edge.
            if (x == 0 || x == 15 || z == 0 || z == 15) return false;
        }
        @SuppressWarnings("deprecation") final ChunkDamageData daten =
                level.getChunkAt(pos).getExistingDataOrNull(ModAttachments.BLOCK_DAMAGE.get());
        // Any recorded damage in the chunk means the position cannot be cleared in advance.
        if (daten != null && daten.size() != 0) return false;
        AKTIV.einmal();
        return true;
    }
}
