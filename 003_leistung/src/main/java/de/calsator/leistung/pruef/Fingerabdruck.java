/*
 * Hashes the overworld chunks already loaded in a square around spawn without loading any of them.
 * It writes one line per chunk plus a summary header to fingerabdruck.txt and logs the summary.
 * Each chunk hash folds in every block state ID of every section and then an order-independent sum
 * over its block entities. Chunk hashes then go into a running total in dx-outer, dz-inner order.
 */
package de.calsator.leistung.pruef;

import de.calsator.leistung.B7Leistung;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;

/**
 * Fingerabdruck der schon geladenen Chunks im Radius um den Spawn.
 *
 * <p>Im Gegensatz zu {@link Abdruck} erzwingt dieser Fingerabdruck keine Chunk-Erzeugung;
 * nicht geladene Chunks werden als fehlend vermerkt.</p>
 */
public final class Fingerabdruck {
    /**
     * Only the static method is used; no instances.
     */
    private Fingerabdruck() {}

    public static void start(MinecraftServer server, int radius) {
        ServerLevel level = server.overworld();
        BlockPos spawn = level.m_220360_();
        int zcx = spawn.getX() >> 4;
        int zcz = spawn.getZ() >> 4;
        List<String> zeilen = new ArrayList<>();
        // Start of the running total. Each found chunk is folded in as gesamt * 31 + sum, so the
        // total depends on chunk order, and missing chunks leave it untouched.
        long gesamt = 0x9E3779B97F4A7C15L;
        int gefunden = 0;
        int fehlend = 0;
        long t0 = System.nanoTime();

        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                int cx = zcx + dx;
                int cz = zcz + dz;
                // A null from getChunkNow counts the chunk as missing and writes a "fehlt" line
                // for it.
                LevelChunk chunk = level.getChunkSource().getChunkNow(cx, cz);
                if (chunk == null) {
                    fehlend++;
                    zeilen.add(cx + " " + cz + " fehlt");
                    continue;
                }
                gefunden++;
                // Start value of the per-chunk hash. Each block ID is XORed in and the result
                // multiplied, wrapping on overflow, over 4096 blocks per section in y, z, x order.
                long sum = 1469598103934665603L;
                LevelChunkSection[] sections = chunk.getSections();
                for (LevelChunkSection sec : sections) {
                    for (int y = 0; y < 16; y++) {
                        for (int z = 0; z < 16; z++) {
                            for (int x = 0; x < 16; x++) {
                                sum = (sum ^ Block.getId(sec.getBlockState(x, y, z))) * 0x100000001b3L;
                            }
                        }
                    }
                }
                // Blockeinheiten gehen als reihenfolgeunabhängige Summe in den Abdruck ein.
                long be = 0;
                for (Map.Entry<BlockPos, BlockEntity> e : chunk.getBlockEntities().entrySet()) {
                    // Each entry adds its packed position times 31 plus the hash of its type key
                    // string. Addition does not depend on map iteration order, and overflow wraps.
                    be += e.getKey().asLong() * 31L + String.valueOf(BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(e.getValue().getType())).hashCode();
                }
                sum = (sum ^ be) * 0x100000001b3L;
                // Line format: cx cz, the hash in hex without leading zeros, and the block-entity
                // count.
                zeilen.add(cx + " " + cz + " " + Long.toHexString(sum) + " be=" + chunk.getBlockEntities().size());
                gesamt = gesamt * 31L + sum;
            }
        }

        // The elapsed time covers only hashing, not writing the file.
        String zeile = String.format(Locale.ROOT, "Chunks %d (fehlend %d), Gesamt %s, %.1f s",
            gefunden, fehlend, Long.toHexString(gesamt), (System.nanoTime() - t0) / 1e9);
        B7Leistung.LOGGER.info("B7LEISTUNG FINGERABDRUCK {}", zeile);
        try {
            String ziel = System.getProperty("b7.shots.out");
            Path datei = ziel != null
                ? Path.of(ziel).resolve("fingerabdruck.txt")
                : server.getServerDirectory().resolve("fingerabdruck.txt");
            // getParent is the output directory here, because resolve always adds a file name
            // under it.
            Files.createDirectories(datei.getParent());
            // The summary goes in as the first line, marked with '#'.
            zeilen.add(0, "# " + zeile);
            Files.write(datei, zeilen);
        } catch (Exception e) {
            // Only the exception text is logged, without a stack trace; the summary was already
            // logged above.
            B7Leistung.LOGGER.warn("B7LEISTUNG FINGERABDRUCK Datei: {}", e.toString());
        }
    }
}
