// Stand-in for net.minecraft.world.level.storage.ServerLevelData (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.storage;

/** Level data a server keeps and changes: name, clocks, weather, initialisation. */
public interface ServerLevelData extends WritableLevelData {
    String m_5462_();
    void m_6253_(long time);
    void m_6247_(long time);
    boolean m_6535_();
    void m_5555_(boolean initialized);
    /** setThundering */
    void m_5557_(boolean thundering);

    /** The weather's countdowns: a clear spell set by a command, and the ticks to the next change of rain and of thunder. */
    int getClearWeatherTime();
    void setClearWeatherTime(int time);
    int getRainTime();
    void setRainTime(int time);
    int getThunderTime();
    void setThunderTime(int time);

    default String getLevelName() { return m_5462_(); }
    default void setGameTime(long time) { m_6253_(time); }
    default void setDayTime(long time) { m_6247_(time); }
    default boolean isInitialized() { return m_6535_(); }
    default void setInitialized(boolean initialized) { m_5555_(initialized); }
}
