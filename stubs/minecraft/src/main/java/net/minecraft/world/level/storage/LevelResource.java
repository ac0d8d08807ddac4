// Stand-in for net.minecraft.world.level.storage.LevelResource (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.storage;

/** A file or folder inside a world folder. */
public final class LevelResource {
    public static final LevelResource PLAYER_ADVANCEMENTS_DIR = new LevelResource("advancements");
    public static final LevelResource PLAYER_STATS_DIR = new LevelResource("stats");
    public static final LevelResource PLAYER_DATA_DIR = new LevelResource("playerdata");
    public static final LevelResource PLAYER_OLD_DATA_DIR = new LevelResource("players");
    public static final LevelResource LEVEL_DATA_FILE = new LevelResource("level.dat");
    public static final LevelResource OLD_LEVEL_DATA_FILE = new LevelResource("level.dat_old");
    public static final LevelResource ICON_FILE = new LevelResource("icon.png");
    public static final LevelResource LOCK_FILE = new LevelResource("session.lock");
    public static final LevelResource GENERATED_DIR = new LevelResource("generated");
    public static final LevelResource DATAPACK_DIR = new LevelResource("datapacks");
    public static final LevelResource MAP_RESOURCE_FILE = new LevelResource("resources.zip");
    public static final LevelResource ROOT = new LevelResource(".");
    public static final LevelResource DATA = new LevelResource("data");
    public static final LevelResource f_78182_ = ROOT;
    public static final LevelResource f_78180_ = DATAPACK_DIR;
    public static final LevelResource f_78176_ = LEVEL_DATA_FILE;

    private final String id;

    private LevelResource(String id) {
        this.id = id;
    }

    public String getId() { return id; }
    public String m_78187_() { return id; }

    @Override
    public String toString() { return "/" + id; }
}
