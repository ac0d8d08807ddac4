package de.calsator.leistung;

import com.google.common.base.Splitter;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.Property;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Index über die Stellungen einer Blockdefinition: je Eigenschaft und Wert ein
 * Bitsatz der passenden Stellungen. Damit wird ein Filter wie
 * "facing=north,half=top" durch Schnittmengen statt durch einen Durchlauf
 * aller Stellungen aufgelöst.
 */
public final class ModellIndex {

    /** Systemschalter {@code b7.leistung.modellindex.pruefen}. */
    public static final boolean PRUEFEN = Boolean.getBoolean("b7.leistung.modellindex.pruefen");

    /** Der Schalter; mit {@code b7.leistung.modellindex=false} abgeschaltet. */
    public static final boolean AKTIV = !"false".equals(System.getProperty("b7.leistung.modellindex"));

    private static final Logger LOG = LoggerFactory.getLogger("B7Leistung");
    /** Prüflauf: wie viele Ergebnisse insgesamt gegeneinander gestellt wurden. */
    private static long geprueft;
    /** Davon Abweichungen. */
    private static long abweichend;

    private static final Splitter COMMA_SPLITTER = Splitter.on(',');
    private static final Splitter EQUAL_SPLITTER = Splitter.on('=').limit(2);

    /**
     * Bit i in every set stands for states.get(i), so order matters.
     */
    private final List<BlockState> states;
    private final Map<Property<?>, Map<Comparable<?>, BitSet>> bits = new HashMap<>();

    /**
     * Built once per definition. Only values that occur in some state get a set.
     */
    private ModellIndex(StateDefinition<Block, BlockState> definition) {
        this.states = definition.m_61056_();
        int count = this.states.size();
        for (Property<?> property : definition.m_61092_()) {
            Map<Comparable<?>, BitSet> values = new HashMap<>();
            for (int i = 0; i < count; i++) {
                values.computeIfAbsent(this.states.get(i).m_61143_(property), ignored -> new BitSet(count)).set(i);
            }
            this.bits.put(property, values);
        }
    }

    /** Holt den Index einer Definition aus dem Verwahrer oder legt ihn dort an. */
    public static ModellIndex fuer(Map<StateDefinition<Block, BlockState>, ModellIndex> verwahrer,
            StateDefinition<Block, BlockState> definition) {
        // At most one index per definition in the given map.
        return verwahrer.computeIfAbsent(definition, ModellIndex::new);
    }

    /**
     * Vergleicht das Vanilla-Ergebnis mit dem des Index, meldet Abweichungen und
     * alle 20000 Vergleiche einen Zwischenstand.
     */
    public static synchronized void pruefe(List<BlockState> prueflauf, List<BlockState> traeger, String blck) {
        geprueft++;
        // A null index result counts as a deviation and is logged with size -1.
        if (!prueflauf.equals(traeger)) {
            abweichend++;
            LOG.warn("B7LEISTUNG ModellIndex ABWEICHUNG key='{}' vanilla={} index={} ({})", blck,
                    prueflauf.size(), traeger == null ? -1 : traeger.size(),
                    prueflauf.isEmpty() ? "-" : prueflauf.get(0).m_60734_());
        }
        // A summary is logged on every 20000th check.
        if (geprueft % 20000 == 0) {
            LOG.info("B7LEISTUNG ModellIndex gepr\u00fcft {} Varianten, abweichend {}", geprueft, abweichend);
        }
    }

    /**
     * Liefert nur die Stellungen mit passendem Wert. Gibt null zurück, wenn der
     * Filter hier nicht auswertbar ist, damit der Aufrufer auf den Vanilla-Weg
     * ausweichen kann.
     */
    public List<BlockState> treffer(StateDefinition<Block, BlockState> definition, String filter) {
        Map<Property<?>, Comparable<?>> selektor = new HashMap<>();
        // "facing=north,half=top" gives two entries; the split on '=' stops after the first, so
        // "a=b=c" has the name "a" and the value "b=c".
        for (String eintrag : COMMA_SPLITTER.split(filter)) {
            var teile = EQUAL_SPLITTER.split(eintrag).iterator();
            if (!teile.hasNext()) {
                continue;
            }
            String name = teile.next();
            Property<?> property = definition.m_61081_(name);
            // An empty name, as from an empty filter or a trailing comma, is skipped; an unknown
            // name or a missing value returns null.
            if (property == null || !teile.hasNext()) {
                // Unbekannter Name oder fehlender Wert: nur ein leerer Eintrag
                // wird übersprungen, sonst zurück zum Vanilla-Weg.
                if (name.isEmpty()) {
                    continue;
                }
                return null;
            }
            Optional<? extends Comparable<?>> wert = property.m_6215_(teile.next());
            if (wert.isEmpty()) {
                // A value the property cannot parse also returns null.
                return null;
            }
            // If a name repeats, the later value replaces the earlier one.
            selektor.put(property, wert.get());
        }
        int count = states.size();
        BitSet result = new BitSet(count);
        // Starts with all states set, so an empty filter returns every state in their original
        // order.
        result.set(0, count);
        for (Map.Entry<Property<?>, Comparable<?>> eintrag : selektor.entrySet()) {
            Map<Comparable<?>, BitSet> werte = bits.get(eintrag.getKey());
            if (werte == null) {
                // Returns null when the property is not in this index, i.e. the definition differs
                // from the one the index was built from.
                return null;
            }
            BitSet passende = werte.get(eintrag.getValue());
            if (passende == null) {
                // A valid value that no state carries gives an empty list, not null.
                return List.of();
            }
            result.and(passende);
        }
        List<BlockState> ergebnis = new ArrayList<>(result.cardinality());
        // Hits come back in the original state order.
        for (int i = result.nextSetBit(0); i >= 0; i = result.nextSetBit(i + 1)) {
            ergebnis.add(states.get(i));
        }
        return ergebnis;
    }

}
