// Stand-in for net.minecraft.world.level.storage.LevelSummary (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.storage;

import java.nio.file.Path;
import net.minecraft.world.level.LevelSettings;

/** What the world list shows of a save. */
public class LevelSummary implements Comparable<LevelSummary> {
    private final LevelSettings settings;
    private final String levelId;
    private final long lastPlayed;
    private final boolean requiresManualConversion;
    private final boolean locked;
    private final boolean experimental;
    private final Path icon;

    public LevelSummary(LevelSettings settings, String levelId, long lastPlayed, boolean requiresManualConversion, boolean locked,
            boolean experimental, Path icon) {
        this.settings = settings;
        this.levelId = levelId;
        this.lastPlayed = lastPlayed;
        this.requiresManualConversion = requiresManualConversion;
        this.locked = locked;
        this.experimental = experimental;
        this.icon = icon;
    }

    public String getLevelId() { return levelId; }
    public String m_78358_() { return levelId; }
    public String getLevelName() { return settings == null ? levelId : settings.levelName(); }
    public String m_78361_() { return getLevelName(); }
    public Path getIcon() { return icon; }
    public long getLastPlayed() { return lastPlayed; }
    public long m_78366_() { return lastPlayed; }
    public LevelSettings getSettings() { return settings; }
    public LevelSettings m_164913_() { return settings; }
    public boolean requiresManualConversion() { return requiresManualConversion; }
    public boolean m_78375_() { return isLocked(); }
    public boolean isLocked() { return locked; }
    public boolean isExperimental() { return experimental; }
    public boolean m_246454_() { return isExperimental(); }
    /** A save this version can't open (newer format, or one that must be converted first). */
    public boolean isDisabled() { return requiresManualConversion; }
    /**
     * Like isDisabled, this looks only at requiresManualConversion, so a locked save counts as
     * enabled here; the game's isDisabled also treats a locked or incompatible save as disabled.
     */
    public boolean m_193020_() { return isDisabled(); }

    @Override
    public int compareTo(LevelSummary o) {
        return lastPlayed != o.lastPlayed ? Long.compare(o.lastPlayed, lastPlayed) : levelId.compareTo(o.levelId);
    }
}
