package de.ixvenia.b7overgrowth.gen;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * b7_furniture-Garagentore: Block-Lookup, Zustandsentscheidung (offen, verklemmt, verbeult, zu)
 * und Hilfen zum Lesen und Setzen von Blockstate-Properties per Namen.
 */
public final class GarageDoors {
    private GarageDoors() {}

    private static final Logger LOG = LoggerFactory.getLogger("B7Overgrowth");

    /**
     * Read once at class load; any value other than "false", in any case, leaves this on.
     */
    public static final boolean ON = !"false".equalsIgnoreCase(
            System.getProperty("b7.overgrowth.garage", "true"));

    /** Rollform der Tore, per System-Property abschaltbar. */
    public static final boolean ROLL = !"false".equalsIgnoreCase(
            System.getProperty("b7.overgrowth.garageRoller", "true"));

    /** Alte Ausrichtung → neue (eine Vierteldrehung im Uhrzeigersinn). */
    public static final Map<String, String> LEGACY = Map.of(
            "north", "east", "east", "south", "south", "west", "west", "north");

    /**
     * Misses are cached as empty Optionals, so an unknown path is looked up only once.
     */
    private static final Map<String, Optional<Block>> CACHE = new ConcurrentHashMap<>();

    /**
     * Entscheidung für ein Garagentor.
     * open: offen. lifted > 0: verklemmt um so viele Stufen, optional mit Dellen.
     * dent > 0: Dellenstufe. Sonst glatt zu.
     */
    public record Decision(boolean open, int lifted, int dent) {
        public String name() {
            // Example: Decision(false, 2, 3) gives "jammed2d3".
            return open ? "open"
                    : lifted > 0 ? "jammed" + lifted + (dent > 0 ? "d" + dent : "")
                    : dent > 0 ? "dent" + dent : "closed";
        }
    }

    public static Block block(String path) {
        return CACHE.computeIfAbsent(path, p -> {
            try {
                // tryParse gives null for an invalid path, which is cached as a miss.
                Identifier id = Identifier.tryParse("b7_furniture:garage_door_" + p);
                return id == null ? Optional.<Block>empty() : BuiltInRegistries.BLOCK.getOptional(id);
            } catch (Throwable t) {
                return Optional.<Block>empty();
            }
        }).orElse(null);
    }

    /** Deterministischer [0,1)-Wurf aus den oberen 53 Hash-Bits. */
    public static double unit(long bits) {
        // The top 53 bits scaled by 2^-53. All-ones bits give (2^53-1)/2^53, just under 1.
        return (bits >>> 11) * (1.0 / (1L << 53));
    }

    public static Decision decide(int total, boolean copied, double r20, double rVal, double wear, double dmg) {
        // Also covers zero and negative totals.
        if (total <= 1) return new Decision(true, 0, 0); // zu klein → offen
        // Result lies in 1..total-2 for total ≥ 3, and is 1 for total = 2. Example: total 5, rVal
        // 0.9 gives 1 + min(2, floor(2.7)) = 3.
        int lifted = total == 2 ? 1 : 1 + (int) Math.min(total - 2 - 1, Math.floor(rVal * (total - 2)));
        // dmg 0.5 leaves wear unchanged. Example: wear 0.6, dmg 1.0 gives sev 0.75, so dent 3.
        double sev = wear + 0.3 * (dmg - 0.5);
        int dent = sev < 0.40 ? 1 : sev < 0.75 ? 2 : 3;
        if (copied) {
            // For a uniform r20, 78% of copied doors are open, the rest jammed. Dents appear only
            // when wear ≥ 0.70.
            if (r20 < 0.78) return new Decision(true, 0, 0);
            return new Decision(false, lifted, wear < 0.70 ? 0 : dent);
        }
        // Mit höherem Schaden steigen die Anteile verklemmter und verbeulter Tore.
        double open = 0.12 + 0.12 * dmg;
        // Example cut points for r20: with dmg 0, below 0.12 is jammed, below 0.32 dented, the
        // rest smooth. With dmg 1 they become 0.24 and 0.64.
        double bent = open + 0.20 + 0.20 * dmg;
        if (r20 < open) return new Decision(false, lifted, wear < 0.70 ? 0 : dent); // verklemmt
        if (r20 < bent) return new Decision(false, 0, dent); // zu + Dellen
        return new Decision(false, 0, 0); // zu + glatt
    }

    /** Setzt eine Property per Namen und Wert-Text; fehlt eines von beiden, bleibt der Zustand unverändert. */
    public static <T extends Comparable<T>> BlockState with(BlockState s, String prop, String value) {
        Property<?> p = s.getBlock().getStateDefinition().getProperty(prop);
        if (p == null) return s;
        java.util.Optional<?> v = p.getValue(value);
        return v.isPresent() ? setTyped(s, p, v.get()) : s;
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private static <T extends Comparable<T>> BlockState setTyped(BlockState s, Property p, Object v) {
        // v came from p's own parser, so it has p's value type.
        return s.setValue(p, (T) v);
    }

    public static String get(BlockState s, String prop) {
        Property<?> p = s.getBlock().getStateDefinition().getProperty(prop);
        // A missing property yields "".
        return p == null ? "" : get(s, p);
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private static <T extends Comparable<T>> String get(BlockState s, Property p) {
        // Returns the serialized value text, the form with() accepts.
        return p.getName(s.getValue(p));
    }
}
