// Stand-in for net.minecraft.world.level.storage.LevelStorageSource (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;
import com.mojang.datafixers.DataFixer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import java.util.stream.Stream;

/** The saves folder: one world folder per save. */
public class LevelStorageSource {
    private final Path baseDir;

    public LevelStorageSource(Path baseDir) {
        this.baseDir = baseDir;
    }

    public Path getBaseDir() { return baseDir; }
    public Path m_247645_() { return baseDir; }

    /** Every sub-folder holding a level.dat. */
    public List<LevelDirectory> findLevelCandidates() {
        List<LevelDirectory> out = new ArrayList<>();
        if (!Files.isDirectory(baseDir)) return out;
        try (Stream<Path> s = Files.list(baseDir)) {
            s.filter(Files::isDirectory).map(LevelDirectory::new)
                    .filter(d -> Files.isRegularFile(d.dataFile()) || Files.isRegularFile(d.oldDataFile())).forEach(out::add);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out;
    }

    /**
     * levelSummaryReader: reads a level.dat (the file given) into what the world list shows of the save in the
     * folder: name, game mode, hardcore and commands switches, last played, icon. Null when the file cannot be read.
     * The stand-in's saves are current, so the data fixer has nothing to do.
     */
    public BiFunction<Path, DataFixer, LevelSummary> m_230820_(LevelDirectory levelDirectory, boolean locked) {
        return (file, fixer) -> {
            CompoundTag data;
            try {
                data = NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap()).m_128469_("Data");
            } catch (IOException | RuntimeException e) {
                return null;
            }
            LevelSettings settings = new LevelSettings(data.m_128461_("LevelName"), GameType.m_46393_(data.m_128451_("GameType")),
                    data.m_128471_("hardcore"), data.m_128471_("allowCommands"), new GameRules(), WorldDataConfiguration.DEFAULT);
            // Conversion and experimental flags are always false here, so no save listed by this
            // stub is disabled or experimental; the game's reader upgrades the tag with the fixer
            // and derives these flags from the save's version and settings.
            return new LevelSummary(settings, levelDirectory.directoryName(), data.m_128454_("LastPlayed"), false, locked, false,
                    levelDirectory.iconFile());
        };
    }

    /**
     * Only builds paths here: no folder is created, no lock is taken and nothing can fail; the
     * game's createAccess holds the folder's session lock and can throw IOException.
     */
    public LevelStorageAccess createAccess(String levelId) { return new LevelStorageAccess(new LevelDirectory(baseDir.resolve(levelId)), levelId); }
    public LevelStorageAccess m_78260_(String levelId) { return createAccess(levelId); }

    /** A world folder. */
    public record LevelDirectory(Path path) {
        public Path f_230850_() { return path; }
        public String directoryName() { return path.getFileName().toString(); }
        public Path dataFile() { return resourcePath(LevelResource.LEVEL_DATA_FILE); }
        public Path oldDataFile() { return resourcePath(LevelResource.OLD_LEVEL_DATA_FILE); }
        public Path iconFile() { return resourcePath(LevelResource.ICON_FILE); }
        public Path resourcePath(LevelResource resource) { return path.resolve(resource.getId()); }
        public Path m_230857_(LevelResource resource) { return resourcePath(resource); }
    }

    /** Open access to one world folder. */
    public class LevelStorageAccess implements AutoCloseable {
        private final LevelDirectory levelDirectory;
        private final String levelId;

        LevelStorageAccess(LevelDirectory levelDirectory, String levelId) {
            this.levelDirectory = levelDirectory;
            this.levelId = levelId;
        }

        public String getLevelId() { return levelId; }
        public String m_78277_() { return levelId; }
        public Path getLevelPath(LevelResource resource) { return levelDirectory.resourcePath(resource); }
        public Path m_78283_(LevelResource resource) { return getLevelPath(resource); }
        public LevelDirectory getLevelDirectory() { return levelDirectory; }

        /** The folder holding a dimension's region files and data (the world folder for the overworld). */
        public Path getDimensionPath(net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> dimension) {
            if (dimension == net.minecraft.world.level.Level.OVERWORLD) return levelDirectory.path();
            if (dimension == net.minecraft.world.level.Level.NETHER) return levelDirectory.path().resolve("DIM-1");
            if (dimension == net.minecraft.world.level.Level.END) return levelDirectory.path().resolve("DIM1");
            var id = dimension.location();
            return levelDirectory.path().resolve("dimensions").resolve(id.getNamespace()).resolve(id.getPath());
        }
        public Path m_197394_(net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> dimension) { return getDimensionPath(dimension); }

        /**
         * Empty in this stub; the game's close releases the folder's session lock.
         */
        @Override
        public void close() { }
    }
}
