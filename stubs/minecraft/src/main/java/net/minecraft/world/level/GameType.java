// Stand-in for net.minecraft.world.level.GameType (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level;

/** The game modes. */
public enum GameType implements net.minecraft.util.StringRepresentable {
    SURVIVAL(0, "survival"), CREATIVE(1, "creative"), ADVENTURE(2, "adventure"), SPECTATOR(3, "spectator");

    public static final GameType DEFAULT_MODE = SURVIVAL;

    private final int id;
    private final String name;

    GameType(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() { return id; }
    public int m_46392_() { return id; }
    public String getName() { return name; }
    public String m_46405_() { return name; }
    public String getSerializedName() { return name; }
    public String m_7912_() { return name; }
    public boolean isBlockPlacingRestricted() { return this == ADVENTURE || this == SPECTATOR; }
    public boolean m_46407_() { return isBlockPlacingRestricted(); }
    public boolean isCreative() { return this == CREATIVE; }
    public boolean m_46408_() { return isCreative(); }
    public boolean isSurvival() { return this == SURVIVAL || this == ADVENTURE; }
    public boolean m_46409_() { return isSurvival(); }

    public static GameType byId(int id) {
        for (GameType t : values()) {
            if (t.id == id) return t;
        }
        return DEFAULT_MODE;
    }
    public static GameType m_46393_(int id) { return byId(id); }
    public static GameType byName(String name) { return byName(name, SURVIVAL); }
    public static GameType byName(String name, GameType fallback) {
        for (GameType t : values()) {
            if (t.name.equals(name)) return t;
        }
        return fallback;
    }
}
