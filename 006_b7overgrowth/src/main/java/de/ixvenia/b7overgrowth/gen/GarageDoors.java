package de.ixvenia.b7overgrowth.gen;

/**
 * Garage door helpers: resolves the door blocks, decides each opening's state and reads or
 * writes block-state properties by name.
 */
public final class GarageDoors {

    private static final org.slf4j.Logger LOG =
            org.slf4j.LoggerFactory.getLogger("B7Overgrowth");


    /** Enabled unless the system property is set to "false". */
    public static final boolean ON = !"false".equalsIgnoreCase(
            System.getProperty("b7.overgrowth.garage", "true"));

    /** Roller doors, enabled unless the system property is set to "false". */
    public static final boolean ROLL = !"false".equalsIgnoreCase(
            System.getProperty("b7.overgrowth.garageRoller", "true"));

    /** Maps each horizontal facing to the next one clockwise. */
    public static final java.util.Map<String, String> LEGACY =
            java.util.Map.of("north", "east", "east", "south", "south", "west", "west", "north");

    /** Resolved door blocks, cached per state name. */
    private static final java.util.Map<String, java.util.Optional<net.minecraft.world.level.block.Block>>
            CACHE = new java.util.concurrent.ConcurrentHashMap<>();

    private GarageDoors() {}

    /**
     * One opening's state: open, or shut with {@code lifted} stuck rows (0 = fully closed) and an
     * optional {@code dent} level. {@code name()} gives the variant key
     * ({@code closed/open/dentN/jammedM[dN]}).
     */
    public record Decision(boolean open, int lifted, int dent) {
        /**
         * Examples: lifted 2, dent 1 gives jammed2d1; lifted 0, dent 3 gives dent3; open ignores
         * lifted and dent.
         */
        public String name() {
            return open ? "open"
                    : lifted > 0 ? "jammed" + lifted + (dent > 0 ? "d" + dent : "")
                    : dent > 0 ? "dent" + dent : "closed";
        }
    }

    /** The garage-door block for a state name, or null if it is not registered. */
    public static net.minecraft.world.level.block.Block block(String state) {
        // Misses and failures are cached as empty too, so an unregistered or unparsable name is
        // looked up only once.
        return CACHE.computeIfAbsent(state, s -> {
            try {
                var rl = net.minecraft.resources.ResourceLocation.m_135820_("b7_furniture:garage_door_" + s);
                return rl == null ? java.util.Optional.empty() : net.minecraft.core.registries.BuiltInRegistries
                        .f_256975_.m_6612_(rl);
            } catch (Throwable t) { return java.util.Optional.<net.minecraft.world.level.block.Block>empty(); }
        }).orElse(null);
    }

    /** Top 53 bits of {@code h} as a double in [0,1). */
    public static double unit(long h) { return (h >>> 11) * 0x1.0P-53; }

    /**
     * Decides one opening's state from the given random values; pure, needs no world.
     *
     * @param count openings on the wall
     * @param roller a roller door (else a slide door)
     * @param roll random value for open/jam/dent
     * @param liftRoll random value for the stuck row
     * @param base dent fraction of this opening
     * @param wear random value shifting severity and chances
     */
    public static Decision decide(int count, boolean roller,
                                  double roll, double liftRoll,
                                  double base, double wear) {
        // A single opening is always open.
        if (count <= 1) return new Decision(true, 0, 0);
        // Stuck rows range over 1..count-2 for three or more openings. Example: count 5 and
        // liftRoll 0.99 give 1 + min(2, 2) = 3. With count 2 the result is 1.
        int lifted = count == 2 ? 1 : 1 + (int) Math.min(count - 2 - 1, Math.floor(liftRoll * (count - 2)));
        // Dent severity 1..3 from the dent fraction, shifted by wear.
        double severity = base + 0.3 * (wear - 0.5);
        int dent = severity < 0.40 ? 1 : severity < 0.75 ? 2 : 3;
        if (roller) {
            // Rollers are open 78% of the time, otherwise jammed, dented only when base >= 0.70.
            if (roll < 0.78) return new Decision(true, 0, 0);
            return new Decision(false, lifted, base < 0.70 ? 0 : dent);
        }
        // For wear 0..1, jam runs 0.12..0.24 and dentP 0.20..0.40. At wear 0.5 a slide door is
        // jammed 18%, dented 30% and closed 52% of the time.
        double jam = 0.12 + 0.12 * wear, dentP = 0.20 + 0.20 * wear;
        // Slide doors: jammed, else dented, else closed.
        if (roll < jam) return new Decision(false, lifted, base < 0.70 ? 0 : dent);
        if (roll < jam + dentP) return new Decision(false, 0, dent);
        return new Decision(false, 0, 0);
    }

    /** Sets a property by name from its string form; unchanged if missing or invalid. */
    public static <T extends Comparable<T>> net.minecraft.world.level.block.state.BlockState with(
            net.minecraft.world.level.block.state.BlockState s, String name, String value) {
        // An unknown property name or an unparsable value leaves the state as it is.
        var prop = s.m_60734_().m_49965_().m_61081_(name);
        if (prop == null) return s;
        var val = prop.m_6215_(value);
        return val.isPresent() ? s.m_61124_((net.minecraft.world.level.block.state.properties.Property<T>) prop,
                (T) val.get()) : s;
    }

    /** A property by name as its string form (empty when absent). */
    public static String get(net.minecraft.world.level.block.state.BlockState s, String name) {
        return nameOf(s, s.m_60734_().m_49965_().m_61081_(name));
    }

    private static <T extends Comparable<T>> String nameOf(
            net.minecraft.world.level.block.state.BlockState s,
            net.minecraft.world.level.block.state.properties.Property<?> prop) {
        if (prop == null) return "";
        @SuppressWarnings("unchecked") var castProp = (net.minecraft.world.level.block.state.properties.Property<T>) prop;
        // Uses the property's own string form of the value, the same form that with() parses.
        return castProp.m_6940_(s.m_61143_(castProp));
    }

}
