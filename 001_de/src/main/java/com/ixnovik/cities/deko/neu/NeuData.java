/*
 * Declares the static table of Neudeko definitions and derives the list of moving-part model paths
 * from it. Static initialisation runs in field order: MILITARY_CRATE is built first, ALL is formed
 * from it, and PART_MODELS is computed from ALL, so any new definition must be declared above ALL.
 * everyKindAndGrade adds one creative entry for each combination of NeuProps.Kind and
 * NeuProps.Loot before the rest of the builder chain runs.
 */
package com.ixnovik.cities.deko.neu;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Die Tabelle der Neudeko-Teile. Die Reihenfolge von {@link #ALL} bestimmt die Reihenfolge der
 * Bloecke, Items und Kreativ-Eintraege; {@link #PART_MODELS} sind die Standalone-Modelle der
 * beweglichen Container-Teile, abgeleitet aus den Teilen aller Definitionen.
 *
 * <p>Die {@code military_crate} ist Pflicht: sie ist das Symbol des Kreativ-Tabs.
 */
public final class NeuData {
    /**
     * Militaerkiste mit Klappdeckel; Art und Sicherheitsstufe waehlen die Loot-Tabelle. Der
     * Kreativ-Tab fuehrt jede Art in jeder Stufe.
     */
    static final NeuDef MILITARY_CRATE = everyKindAndGrade(NeuDef.builder("military_crate", NeuDef.Kind.CONTAINER))
            .material(NeuDef.Material.METAL)
            .props(NeuLogic.FACING, NeuProps.KIND, NeuProps.LOOT)
            .defaultValue("kind", "supplies")
            .defaultValue("loot", "military")
            .shapeProps("facing")
            // Der Deckel haengt an der hinteren Oberkante und klappt nach oben auf.
            .part(new NeuDef.Part("b7_cities:block/neudeko/military_crate_lid", "", 'x',
                    8, 16, 16, 0, 0, 0, 100))
            .rows(3)
            .lootVariant("kind")
            .build();

    public static final List<NeuDef> ALL = List.of(MILITARY_CRATE);

    /** Alle aufgeloesten Modellpfade der beweglichen Teile (die Teile hier haben keine Platzhalter). */
    public static final List<String> PART_MODELS = partModels(ALL);

    private NeuData() {
    }

    /** Ein Kreativ-Eintrag je Art und Stufe, Namenssuffix {@code <art>_<stufe>}. */
    private static NeuDef.Builder everyKindAndGrade(NeuDef.Builder builder) {
        for (NeuProps.Kind kind : NeuProps.Kind.values()) {
            for (NeuProps.Loot grade : NeuProps.Loot.values()) {
                // The suffix and both property values come from m_7912_ on each enum constant.
                // With K kinds and L grades, this adds K·L creative entries.
                builder.creative(kind.m_7912_() + "_" + grade.m_7912_(),
                        "kind", kind.m_7912_(), "loot", grade.m_7912_());
            }
        }
        return builder;
    }

    private static List<String> partModels(List<NeuDef> defs) {
        // A LinkedHashSet drops a model path that several definitions share while keeping the
        // order in which paths are first seen.
        Set<String> paths = new LinkedHashSet<>();
        for (NeuDef def : defs) {
            for (NeuDef.Part part : def.parts()) {
                paths.add(part.model());
            }
        }
        return List.copyOf(paths);
    }
}
