// Stand-in for net.minecraft.world.level.LevelSettings (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level;

import com.mojang.serialization.Lifecycle;

/** The settings a world was made with. */
public final class LevelSettings {
    private final String levelName;
    private final GameType gameType;
    private final boolean hardcore;
    private final boolean allowCommands;
    private final GameRules gameRules;
    private final WorldDataConfiguration dataConfiguration;
    private final Lifecycle lifecycle;

    /**
     * No Difficulty is taken or kept here, so there is no difficulty accessor; the game's
     * constructor takes a Difficulty between hardcore and allowCommands.
     */
    public LevelSettings(String levelName, GameType gameType, boolean hardcore, boolean allowCommands, GameRules gameRules,
            WorldDataConfiguration dataConfiguration, Lifecycle lifecycle) {
        this.levelName = levelName;
        this.gameType = gameType;
        this.hardcore = hardcore;
        this.allowCommands = allowCommands;
        this.gameRules = gameRules;
        this.dataConfiguration = dataConfiguration;
        this.lifecycle = lifecycle;
    }

    public LevelSettings(String levelName, GameType gameType, boolean hardcore, boolean allowCommands, GameRules gameRules,
            WorldDataConfiguration dataConfiguration) {
        this(levelName, gameType, hardcore, allowCommands, gameRules, dataConfiguration, Lifecycle.stable());
    }

    public String levelName() { return levelName; }
    public String m_46917_() { return levelName; }
    public GameType gameType() { return gameType; }
    public GameType m_46929_() { return gameType; }
    public boolean hardcore() { return hardcore; }
    public boolean m_46930_() { return hardcore; }
    public boolean allowCommands() { return allowCommands; }
    public boolean m_46932_() { return allowCommands; }
    public GameRules gameRules() { return gameRules; }
    public GameRules m_46933_() { return gameRules; }
    public WorldDataConfiguration getDataConfiguration() { return dataConfiguration; }
    public WorldDataConfiguration m_246291_() { return dataConfiguration; }
    /** Forge: how stable the world's settings are (experimental when a data pack adds to worldgen). */
    public Lifecycle getLifecycle() { return lifecycle; }
    public LevelSettings withLifecycle(Lifecycle l) {
        return new LevelSettings(levelName, gameType, hardcore, allowCommands, gameRules, dataConfiguration, l);
    }
}
