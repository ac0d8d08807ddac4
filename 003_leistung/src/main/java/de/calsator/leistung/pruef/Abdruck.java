/*
 * Forces every chunk in a square of the given radius around the overworld spawn to full status and
 * streams a header plus the raw state ID of every block in every section into a gzip file. It then
 * writes a palette sorted by ID and a sorted list of block entities as text files, and logs the
 * counts and elapsed time. Any exception only becomes a warning, so a partly written output can
 * remain.
 */
package de.calsator.leistung.pruef;

import de.calsator.leistung.B7Leistung;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.GZIPOutputStream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.status.ChunkStatus;

/**
 * Welt-Abdruck für Paritätsprüfungen: schreibt die Blockzustands-IDs aller Chunks im Radius um den
 * Spawn gepackt in eine Datei, dazu die Palette (Zustands-ID → Zustand als Zeichenfolge) und die
 * Blockeinheiten. Das Zielverzeichnis kommt aus {@code b7.shots.out}, sonst das Serververzeichnis.
 */
public final class Abdruck {
    /**
     * Only the static method is used; no instances.
     */
    private Abdruck() {}

    /**
     * Writes <etikett>.bin.gz, <etikett>_palette.txt and <etikett>_einheiten.txt into the chosen
     * directory, overwriting existing files with those names.
     */
    public static void schreiben(MinecraftServer server, int radius, String etikett) {
        long t0 = System.nanoTime();
        ServerLevel level = server.overworld();
        BlockPos spawn = level.m_220360_();
        // A shift by 4 floors to the chunk coordinate for negative values too: block x = -1 gives
        // chunk -1, not 0.
        int zcx = spawn.getX() >> 4;
        int zcz = spawn.getZ() >> 4;
        String ziel = System.getProperty("b7.shots.out");
        Path dir = ziel != null ? Path.of(ziel) : server.getServerDirectory();
        // A TreeMap keeps the palette lines in ascending ID order, whatever order the states are
        // first met in.
        Map<Integer, String> zustaende = new TreeMap<>();
        List<String> einheiten = new ArrayList<>();
        int chunks = 0;
        try {
            Files.createDirectories(dir);
            Path datei = dir.resolve(etikett + ".bin.gz");
            // Kompressionsstufe 1.
            try (DataOutputStream aus = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(Files.newOutputStream(datei), 64 * 1024) {{ def.setLevel(1); }}, 64 * 1024))) {
                // Header of six 4-byte big-endian ints: a fixed marker, radius, spawn chunk x and
                // z, min Y and height.
                aus.writeInt(0xB7AB0001);
                aus.writeInt(radius);
                aus.writeInt(zcx);
                aus.writeInt(zcz);
                aus.writeInt(level.getMinY());
                aus.writeInt(level.getHeight());
                // Chunks go out with dx outer and dz inner; radius 2 gives 5 × 5 = 25 chunk
                // records.
                for (int dx = -radius; dx <= radius; dx++) {
                    for (int dz = -radius; dz <= radius; dz++) {
                        int cx = zcx + dx, cz = zcz + dz;
                        // Passing true loads or generates the chunk synchronously on the calling
                        // thread, which can take long for a large radius.
                        ChunkAccess chunk = level.getChunk(cx, cz, ChunkStatus.FULL, true);
                        LevelChunkSection[] sections = chunk.getSections();
                        aus.writeInt(cx);
                        aus.writeInt(cz);
                        // Each chunk record is cx, cz and the section count, followed by 16 × 16 ×
                        // 16 = 4096 ints per section in y, z, x order with x changing fastest.
                        aus.writeInt(sections.length);
                        for (LevelChunkSection sec : sections) {
                            for (int y = 0; y < 16; y++) {
                                for (int z = 0; z < 16; z++) {
                                    for (int x = 0; x < 16; x++) {
                                        BlockState st = sec.getBlockState(x, y, z);
                                        int id = Block.getId(st);
                                        // Only the first string seen for an ID is kept; repeats of
                                        // that ID are not converted again.
                                        zustaende.computeIfAbsent(id, k -> st.toString());
                                        aus.writeInt(id);
                                    }
                                }
                            }
                        }
                        // Positions are world coordinates; an entity that cannot be fetched is
                        // listed with type "?".
                        for (BlockPos pos : chunk.getBlockEntitiesPos()) {
                            BlockEntity be = chunk.getBlockEntity(pos);
                            String typ = be == null ? "?" : String.valueOf(BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(be.getType()));
                            einheiten.add(pos.getX() + " " + pos.getY() + " " + pos.getZ() + " " + typ);
                        }
                        chunks++;
                    }
                }
            }
            List<String> palette = new ArrayList<>(zustaende.size());
            zustaende.forEach((id, s) -> palette.add(id + "\t" + s));
            Files.write(dir.resolve(etikett + "_palette.txt"), palette);
            // Natural string order, not numeric: a line starting "-10" sorts before one starting
            // "-2".
            einheiten.sort(null);
            Files.write(dir.resolve(etikett + "_einheiten.txt"), einheiten);
            // The elapsed time covers chunk loading, the binary stream and both text files.
            B7Leistung.LOGGER.info("B7LEISTUNG ABDRUCK {}: {} Chunks (Radius {} um {} {}), {} Zustände, {} Blockeinheiten, {} s",
                etikett, chunks, radius, zcx, zcz, zustaende.size(), einheiten.size(),
                String.format(Locale.ROOT, "%.1f", (System.nanoTime() - t0) / 1e9));
        } catch (Exception e) {
            B7Leistung.LOGGER.warn("B7LEISTUNG ABDRUCK Fehler", e);
        }
    }
}
