// Stand-in for net.minecraft.world.level.storage.PrimaryLevelData (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Lifecycle;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.WorldDataConfiguration;

/** The overworld's level data, saved in level.dat. */
public class PrimaryLevelData implements ServerLevelData, WorldData {
    private final String levelName;
    private final Lifecycle worldGenSettingsLifecycle;
    private WorldDataConfiguration dataConfiguration;
    private int xSpawn;
    private int ySpawn;
    private int zSpawn;
    private float spawnAngle;
    private long gameTime;
    private long dayTime;
    private boolean raining;
    private boolean thundering;
    private int clearWeatherTime;
    private int rainTime;
    private int thunderTime;
    private boolean hardcore;
    private boolean initialized;
    private boolean confirmedExperimentalWarning;
    /**
     * Starts as seed 0 with structures on until setWorldOptions or parse replaces it; the game's
     * class takes its world options in its constructor.
     */
    private net.minecraft.world.level.levelgen.WorldOptions worldOptions = new net.minecraft.world.level.levelgen.WorldOptions(0L, true, false);

    public PrimaryLevelData(String levelName, boolean hardcore, WorldDataConfiguration dataConfiguration, Lifecycle lifecycle) {
        this.levelName = levelName;
        this.hardcore = hardcore;
        this.dataConfiguration = dataConfiguration;
        this.worldGenSettingsLifecycle = lifecycle;
    }

    @Override public int m_6789_() { return xSpawn; }
    @Override public int m_6527_() { return ySpawn; }
    @Override public int m_6526_() { return zSpawn; }
    @Override public float m_6790_() { return spawnAngle; }
    @Override public long m_6793_() { return gameTime; }
    @Override public long m_6792_() { return dayTime; }
    @Override public boolean m_6534_() { return thundering; }
    @Override public boolean m_6533_() { return raining; }
    @Override public void m_5565_(boolean r) { this.raining = r; }
    public void setThundering(boolean t) { this.thundering = t; }
    @Override public void m_5557_(boolean t) { setThundering(t); }
    @Override public int getClearWeatherTime() { return clearWeatherTime; }
    @Override public void setClearWeatherTime(int time) { this.clearWeatherTime = time; }
    @Override public int getRainTime() { return rainTime; }
    @Override public void setRainTime(int time) { this.rainTime = time; }
    @Override public int getThunderTime() { return thunderTime; }
    @Override public void setThunderTime(int time) { this.thunderTime = time; }
    @Override public boolean m_5466_() { return hardcore; }
    @Override public void m_6395_(int x) { this.xSpawn = x; }
    @Override public void m_6397_(int y) { this.ySpawn = y; }
    @Override public void m_6400_(int z) { this.zSpawn = z; }
    @Override public void m_7113_(float a) { this.spawnAngle = a; }
    @Override public String m_5462_() { return levelName; }
    @Override public void m_6253_(long t) { this.gameTime = t; }
    @Override public void m_6247_(long t) { this.dayTime = t; }
    @Override public boolean m_6535_() { return initialized; }
    @Override public void m_5555_(boolean i) { this.initialized = i; }

    @Override public WorldDataConfiguration m_7513_() { return dataConfiguration; }
    @Override public void m_247633_(WorldDataConfiguration c) { this.dataConfiguration = c; }
    @Override public Lifecycle m_5754_() { return worldGenSettingsLifecycle; }
    @Override public ServerLevelData m_5996_() { return this; }

    /** Forge: whether the player already confirmed the experimental-settings warning. */
    public boolean hasConfirmedExperimentalWarning() { return confirmedExperimentalWarning; }
    /** worldGenOptions: seed and structure switches of the world. */
    @Override
    public net.minecraft.world.level.levelgen.WorldOptions m_246337_() {
        return worldOptions;
    }

    public void setWorldOptions(net.minecraft.world.level.levelgen.WorldOptions options) {
        this.worldOptions = options;
    }

    public PrimaryLevelData withConfirmedWarning(boolean confirmed) {
        this.confirmedExperimentalWarning = confirmed;
        return this;
    }

    /** Writes the data as level.dat's "Data" compound holds it. */
    public CompoundTag createTag() {
        // Only these fields are written, with the seed and structure switch as top-level keys; the
        // game's tag also holds game rules, version data, world-gen settings (where the seed
        // lives), the border and more, so this tag is not what the game writes.
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("LevelName", levelName);
        tag.m_128405_("SpawnX", xSpawn);
        tag.m_128405_("SpawnY", ySpawn);
        tag.m_128405_("SpawnZ", zSpawn);
        tag.m_128350_("SpawnAngle", spawnAngle);
        tag.m_128356_("Time", gameTime);
        tag.m_128356_("DayTime", dayTime);
        tag.m_128379_("raining", raining);
        tag.m_128379_("thundering", thundering);
        tag.m_128405_("clearWeatherTime", clearWeatherTime);
        tag.m_128405_("rainTime", rainTime);
        tag.m_128405_("thunderTime", thunderTime);
        tag.m_128379_("hardcore", hardcore);
        tag.m_128379_("initialized", initialized);
        tag.m_128379_("confirmedExperimentalSettings", confirmedExperimentalWarning);
        tag.m_128356_("Seed", worldOptions.m_245499_());
        tag.m_128379_("GenerateStructures", worldOptions.generateStructures());
        return tag;
    }

    /** Reads what createTag wrote. */
    public static PrimaryLevelData parse(CompoundTag tag, WorldDataConfiguration config, Lifecycle lifecycle) {
        PrimaryLevelData d = new PrimaryLevelData(tag.m_128461_("LevelName"), tag.m_128471_("hardcore"), config, lifecycle);
        d.xSpawn = tag.m_128451_("SpawnX");
        d.ySpawn = tag.m_128451_("SpawnY");
        d.zSpawn = tag.m_128451_("SpawnZ");
        d.spawnAngle = tag.m_128457_("SpawnAngle");
        d.gameTime = tag.m_128454_("Time");
        d.dayTime = tag.m_128454_("DayTime");
        d.raining = tag.m_128471_("raining");
        d.thundering = tag.m_128471_("thundering");
        d.clearWeatherTime = tag.m_128451_("clearWeatherTime");
        d.rainTime = tag.m_128451_("rainTime");
        d.thunderTime = tag.m_128451_("thunderTime");
        d.initialized = tag.m_128471_("initialized");
        d.confirmedExperimentalWarning = tag.m_128471_("confirmedExperimentalSettings");
        d.worldOptions = new net.minecraft.world.level.levelgen.WorldOptions(tag.m_128454_("Seed"), tag.m_128471_("GenerateStructures"), false);
        return d;
    }
}
