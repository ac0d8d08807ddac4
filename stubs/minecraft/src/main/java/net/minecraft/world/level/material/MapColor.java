// Stand-in for net.minecraft.world.level.material.MapColor (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.material;

/** The colour a block shows on a map: an id (0..63) and an RGB value. */
public class MapColor {
    private static final MapColor[] MATERIAL_COLORS = new MapColor[64];

    /**
     * Ids 38 to 47 and 52 to 58 have no colour in this stub, so byId gives NONE for them, while
     * Minecraft defines a colour for each of those ids.
     */
    public static final MapColor NONE = new MapColor(0, 0);
    public static final MapColor GRASS = new MapColor(1, 8368696);
    public static final MapColor SAND = new MapColor(2, 16247203);
    public static final MapColor WOOL = new MapColor(3, 13092807);
    public static final MapColor FIRE = new MapColor(4, 16711680);
    public static final MapColor ICE = new MapColor(5, 10526975);
    public static final MapColor METAL = new MapColor(6, 10987431);
    public static final MapColor PLANT = new MapColor(7, 31744);
    public static final MapColor SNOW = new MapColor(8, 16777215);
    public static final MapColor CLAY = new MapColor(9, 10791096);
    public static final MapColor DIRT = new MapColor(10, 9923917);
    public static final MapColor STONE = new MapColor(11, 7368816);
    public static final MapColor WATER = new MapColor(12, 4210943);
    public static final MapColor WOOD = new MapColor(13, 9402184);
    public static final MapColor QUARTZ = new MapColor(14, 16776437);
    public static final MapColor COLOR_ORANGE = new MapColor(15, 14188339);
    public static final MapColor COLOR_MAGENTA = new MapColor(16, 11685080);
    public static final MapColor COLOR_LIGHT_BLUE = new MapColor(17, 6724056);
    public static final MapColor COLOR_YELLOW = new MapColor(18, 15066419);
    public static final MapColor COLOR_LIGHT_GREEN = new MapColor(19, 8375321);
    public static final MapColor COLOR_PINK = new MapColor(20, 15892389);
    public static final MapColor COLOR_GRAY = new MapColor(21, 5000268);
    public static final MapColor COLOR_LIGHT_GRAY = new MapColor(22, 10066329);
    public static final MapColor COLOR_CYAN = new MapColor(23, 5013401);
    public static final MapColor COLOR_PURPLE = new MapColor(24, 8339378);
    public static final MapColor COLOR_BLUE = new MapColor(25, 3361970);
    public static final MapColor COLOR_BROWN = new MapColor(26, 6704179);
    public static final MapColor COLOR_GREEN = new MapColor(27, 6717235);
    public static final MapColor COLOR_RED = new MapColor(28, 10040115);
    public static final MapColor COLOR_BLACK = new MapColor(29, 1644825);
    public static final MapColor GOLD = new MapColor(30, 16445005);
    public static final MapColor DIAMOND = new MapColor(31, 6085589);
    public static final MapColor LAPIS = new MapColor(32, 4882687);
    public static final MapColor EMERALD = new MapColor(33, 55610);
    public static final MapColor PODZOL = new MapColor(34, 8476209);
    public static final MapColor NETHER = new MapColor(35, 7340544);
    public static final MapColor TERRACOTTA_WHITE = new MapColor(36, 13742497);
    public static final MapColor TERRACOTTA_ORANGE = new MapColor(37, 10441252);
    public static final MapColor TERRACOTTA_BROWN = new MapColor(48, 5125166);
    public static final MapColor TERRACOTTA_GREEN = new MapColor(49, 5001770);
    public static final MapColor TERRACOTTA_RED = new MapColor(50, 9321518);
    public static final MapColor TERRACOTTA_BLACK = new MapColor(51, 2430480);
    public static final MapColor DEEPSLATE = new MapColor(59, 6579300);
    public static final MapColor RAW_IRON = new MapColor(60, 14200723);
    public static final MapColor GLOW_LICHEN = new MapColor(61, 8365974);

    // Names as the pack's Forge code calls them.
    public static final MapColor f_283808_ = NONE;
    public static final MapColor f_283824_ = GRASS;
    public static final MapColor f_283761_ = SAND;
    public static final MapColor f_283930_ = WOOL;
    public static final MapColor f_283816_ = FIRE;
    public static final MapColor f_283828_ = ICE;
    public static final MapColor f_283906_ = METAL;
    public static final MapColor f_283915_ = PLANT;
    public static final MapColor f_283811_ = SNOW;
    public static final MapColor f_283744_ = CLAY;
    public static final MapColor f_283762_ = DIRT;
    public static final MapColor f_283947_ = STONE;
    public static final MapColor f_283864_ = WATER;
    public static final MapColor f_283825_ = WOOD;
    public static final MapColor f_283942_ = QUARTZ;
    public static final MapColor f_283750_ = COLOR_ORANGE;
    public static final MapColor f_283869_ = COLOR_LIGHT_BLUE;
    public static final MapColor f_283832_ = COLOR_YELLOW;
    public static final MapColor f_283818_ = COLOR_GRAY;
    public static final MapColor f_283779_ = COLOR_LIGHT_GRAY;
    public static final MapColor f_283743_ = COLOR_BLUE;
    public static final MapColor f_283748_ = COLOR_BROWN;
    public static final MapColor f_283784_ = COLOR_GREEN;
    public static final MapColor f_283913_ = COLOR_RED;
    public static final MapColor f_283927_ = COLOR_BLACK;
    public static final MapColor f_283819_ = PODZOL;
    public static final MapColor f_283856_ = TERRACOTTA_WHITE;
    public static final MapColor f_283791_ = TERRACOTTA_GREEN;
    public static final MapColor f_283895_ = TERRACOTTA_ORANGE;

    public final int id;
    public final int col;
    public final int f_283805_;
    public final int f_283871_;

    private MapColor(int id, int col) {
        if (id < 0 || id > 63) throw new IndexOutOfBoundsException("Map colour ID must be between 0 and 63 (inclusive)");
        this.id = id;
        this.col = col;
        this.f_283805_ = id;
        this.f_283871_ = col;
        MATERIAL_COLORS[id] = this;
    }

    public static MapColor byId(int id) {
        MapColor c = id >= 0 && id < MATERIAL_COLORS.length ? MATERIAL_COLORS[id] : null;
        return c != null ? c : NONE;
    }
    public static MapColor m_284175_(int id) { return byId(id); }
}
