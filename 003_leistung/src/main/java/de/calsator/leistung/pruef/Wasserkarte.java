/*
 * Writes a gzip-compressed binary map of a square of chunks around a centre. For each column it
 * records the ground height, the ground block, the biome and every fluid block from sea level
 * minus 8 upward. The header comes first, then the column records in chunk order (x outer, z
 * inner), and finally a string table. The block and biome fields in the records are indexes into
 * that table, assigned by nummer in first-seen order, so a reader must read all records before it
 * can resolve names. Results and failures are logged rather than returned.
 */
package de.calsator.leistung.pruef;

import de.calsator.leistung.B7Leistung;
import de.calsator.world.port262.PortBlocks;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

/**
 * Wasserkarte: je Säule Bodenhöhe, Host-Baustein, Biom und alle Flüssigkeitsbausteine ab
 * Meeresspiegel−8 aufwärts (Höhe, Art 1=Wasser 2=Lava 3=Sonstiges, Quelle 0/1, Füllstand,
 * eingeschlossen 0/1 = kein Flüssigkeitsblock). Ort per {@code -Db7.shots.out}, sonst im
 * Server-Verzeichnis.
 */
public final class Wasserkarte {

    private Wasserkarte() {}

    public static void schreiben(MinecraftServer server, int mitteX, int mitteZ,
            int radiusChunks, String name) {
        long t0 = System.nanoTime();
        ServerLevel level = server.overworld();
        // >> 4 is floor division by 16, so mitteX=-1 maps to chunk -1, not 0. With radiusChunks=2
        // the square spans 5×5 chunks, which is 80 blocks per side.
        int cxMin = (mitteX >> 4) - radiusChunks;
        int czMin = (mitteZ >> 4) - radiusChunks;
        int seite = radiusChunks * 2 + 1;
        int meer = level.getSeaLevel();
        int minY = level.getMinY();
        int maxY = level.getMaxY();

        String zielRaw = System.getProperty("b7.shots.out");
        // Without the property, the file is placed in the server directory.
        Path zieldir = zielRaw != null ? Path.of(zielRaw) : server.getServerDirectory();

        // gemeinsame Namenstabelle für Bausteine und Biome.
        Map<String, Integer> bausteine = new HashMap<>();
        // Blocks and biomes share one table, so one index space serves both fields.
        List<String> bausteinListe = new ArrayList<>();

        long fluessig = 0;
        Path ziel = null;
        try {
            Files.createDirectories(zieldir);
            ziel = zieldir.resolve(name + ".wasser.gz");
            // Both the gzip and the buffered stream use 64 KiB buffers. Try-with-resources closes
            // and flushes the gzip trailer even when writing fails partway.
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                    new GZIPOutputStream(Files.newOutputStream(ziel), 1 << 16), 1 << 16))) {
                // Header is magic, origin block x, origin block z, side length in blocks, and sea
                // level, five ints in that order.
                out.writeInt(0xB7AC0001);
                out.writeInt(cxMin << 4);
                out.writeInt(czMin << 4);
                out.writeInt(seite * 16);
                out.writeInt(meer);

                BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
                for (int cxr = 0; cxr < seite; cxr++) {
                    for (int czr = 0; czr < seite; czr++) {
                        // Requests FULL status with loading enabled, so missing chunks are loaded
                        // or generated before they are read.
                        ChunkAccess chunk = level.getChunk(cxMin + cxr, czMin + czr,
                            ChunkStatus.FULL, true);
                        for (int lx = 0; lx < 16; lx++) {
                            for (int lz = 0; lz < 16; lz++) {
                                int x = (cxMin + cxr << 4) + lx;
                                int z = (czMin + czr << 4) + lz;
                                // If no block qualifies, the column keeps minY-1 as ground height
                                // and "-" as block name.
                                int boden = minY - 1;
                                BlockState host = null;
                                // Scans from the top down and stops at the first non-air block
                                // that has no fluid, blocks motion, and is neither leaves nor
                                // logs, so canopy and trunks do not count as ground.
                                for (int y = maxY - 1; y >= minY; y--) {
                                    BlockState s = chunk.getBlockState(pos.set(x, y, z));
                                    if (!s.isAir() && s.getFluidState().isEmpty()
                                            && PortBlocks.blocksMotion(s)
                                            && !s.is(BlockTags.LEAVES)
                                            && !s.is(BlockTags.LOGS)) {
                                        boden = y;
                                        host = s;
                                        break;
                                    }
                                }
                                out.writeInt(x);
                                out.writeInt(z);
                                out.writeShort(boden);
                                out.writeShort(nummer(bausteine, bausteinListe,
                                    host == null ? "-"
                                        : BuiltInRegistries.BLOCK.getKey(host.getBlock()).toString()));
                                // The biome is sampled at max(boden, meer), so columns whose
                                // ground lies below sea level take the biome at sea level.
                                out.writeShort(nummer(bausteine, bausteinListe, level.getBiome(pos.set(x,
                                    Math.max(boden, meer), z)).unwrapKey()
                                    .map(k -> k.identifier().toString()).orElse("?")));

                                List<int[]> stapel = new ArrayList<>();
                                // Fluid blocks are collected bottom-up starting at meer-8, so
                                // fluid lower down is not recorded.
                                for (int y = meer - 8; y < maxY; y++) {
                                    BlockState s = chunk.getBlockState(pos.set(x, y, z));
                                    FluidState fs = s.getFluidState();
                                    if (fs.isEmpty()) {
                                        continue;
                                    }
                                    int art = fs.getType().isSame(Fluids.WATER) ? 1
                                        : fs.getType().isSame(Fluids.LAVA) ? 2 : 3;
                                    // 1 marks a fluid held in a block that is not a LiquidBlock,
                                    // and 0 marks a LiquidBlock.
                                    int eingeschlossen = s.getBlock() instanceof LiquidBlock ? 0 : 1;
                                    stapel.add(new int[] {y, art, fs.isSource() ? 1 : 0,
                                        fs.getAmount(), eingeschlossen});
                                }
                                // The count precedes the entries; each entry takes 6 bytes: a
                                // short for y, then four bytes for kind, source, amount and the
                                // enclosed flag.
                                out.writeShort(stapel.size());
                                for (int[] e : stapel) {
                                    out.writeShort(e[0]);
                                    out.writeByte(e[1]);
                                    out.writeByte(e[2]);
                                    out.writeByte(e[3]);
                                    out.writeByte(e[4]);
                                }
                                fluessig += stapel.size();
                            }
                        }
                    }
                }
                // The name table is written last, as a count followed by modified-UTF-8 strings in
                // index order.
                out.writeInt(bausteinListe.size());
                for (String s : bausteinListe) {
                    out.writeUTF(s);
                }
            }
            // Reports chunk square, centre, total fluid entries, the lowest scanned y and elapsed
            // seconds with one decimal.
            B7Leistung.LOGGER.info("B7LEISTUNG WASSERKARTE {}: {}×{} Chunks um {} {}, {}"
                    + " Flüssigkeitsblöcke ab y={}, {} s",
                name, seite, seite, mitteX, mitteZ, fluessig, meer - 8,
                String.format(Locale.ROOT, "%.1f", (System.nanoTime() - t0) / 1e9));
        } catch (Exception e) {
            // Any exception, including a failure to create the directory, is only logged; a file
            // already opened may be left truncated.
            B7Leistung.LOGGER.warn("B7LEISTUNG WASSERKARTE {} fehlgeschlagen: {}", name, e.toString());
        }
    }

    /**
     * Returns the existing index, or appends the value and returns its new position; for example,
     * the first name gets 0 and a repeat of it returns 0 again.
     */
    private static int nummer(Map<String, Integer> tabelle, List<String> liste, String wert) {
        Integer gefunden = tabelle.get(wert);
        if (gefunden != null) {
            return gefunden;
        }
        tabelle.put(wert, liste.size());
        liste.add(wert);
        return liste.size() - 1;
    }

    /** kompakte Kennung eines Bausteinzustands. */
    static int id(BlockState s) {
        return Block.getId(s);
    }
}
