/*
 * Registers three BlockHpApi hooks for each of three door IDs: a damage-flags adapter, a master
 * resolver and a visual-state adapter. The master resolvers map any position of a multi-block door
 * to door.origin(pos, state), so damage is tracked against one position. The visual adapters
 * re-read the state at a position and pass the damage stage to the door's applyDamageStage. The
 * wood and metal cellar doors share CellarBilcoDoorBlock handling, and the sidelight door uses
 * ExteriorSidelightDoorBlock.
 */
package de.quavero.settlements.runtime.compat;

import de.ixvenia.dtccore.api.BlockHpApi;
import de.quavero.settlements.runtime.DtcSettlements;
import de.quavero.settlements.runtime.registry.CellarBilcoDoorBlock;
import de.quavero.settlements.runtime.registry.ExteriorSidelightDoorBlock;

/**
 * Registers the Block HP master resolvers, visual state adapters and damage
 * flags for the multi-block door structures.
 */
public final class BlockHpCompatibility {
    private BlockHpCompatibility() {}

    public static void register() {
        registerStructuralDamagePresentation("cellar_bilco_door_wood");
        registerStructuralDamagePresentation("cellar_bilco_door_metal");
        registerStructuralDamagePresentation("exterior_sidelight_door");
        // When the state's m_60734_() is not the expected door class, the position itself is
        // returned as its own master.
        BlockHpApi.registerMasterResolver(DtcSettlements.id("cellar_bilco_door_wood"),
                (level, pos, state) -> state.m_60734_() instanceof CellarBilcoDoorBlock door ? door.origin(pos, state) : pos);
        BlockHpApi.registerMasterResolver(DtcSettlements.id("cellar_bilco_door_metal"),
                (level, pos, state) -> state.m_60734_() instanceof CellarBilcoDoorBlock door ? door.origin(pos, state) : pos);
        BlockHpApi.registerMasterResolver(DtcSettlements.id("exterior_sidelight_door"),
                (level, pos, state) -> state.m_60734_() instanceof ExteriorSidelightDoorBlock door ? door.origin(pos, state) : pos);
        // A position whose current state no longer holds the matching door class gets no visual
        // update.
        BlockHpApi.registerVisualStateAdapter(DtcSettlements.id("cellar_bilco_door_wood"), (level, pos, stage) -> {
            if (level.m_8055_(pos).m_60734_() instanceof CellarBilcoDoorBlock door) door.applyDamageStage(level, pos, stage);
        });
        BlockHpApi.registerVisualStateAdapter(DtcSettlements.id("cellar_bilco_door_metal"), (level, pos, stage) -> {
            if (level.m_8055_(pos).m_60734_() instanceof CellarBilcoDoorBlock door) door.applyDamageStage(level, pos, stage);
        });
        BlockHpApi.registerVisualStateAdapter(DtcSettlements.id("exterior_sidelight_door"), (level, pos, stage) -> {
            if (level.m_8055_(pos).m_60734_() instanceof ExteriorSidelightDoorBlock door) door.applyDamageStage(level, pos, stage);
        });
    }

    /**
     * Every position and state of the given ID reports the same constant flag value.
     */
    private static void registerStructuralDamagePresentation(String id) {
        BlockHpApi.registerDamageFlagsAdapter(DtcSettlements.id(id),
                (level, pos, state) -> 1073741824);
    }
}
