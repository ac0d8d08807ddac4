package de.calsator.leistung.start;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Ein Block, dessen Formen die Selbstprüfung ({@link FormPruefung}) gegen die ursprüngliche
 * Berechnung vergleichen kann.
 */
public interface FormPruefling {

    /** Die ursprünglich berechnete Form dieses Zustands. */
    VoxelShape b7leistung$formOriginal(BlockState zustand);

    /** Ob die Selbstprüfung auch die Kollisionsform vergleichen soll. */
    boolean b7leistung$kollisionPruefen();
}
