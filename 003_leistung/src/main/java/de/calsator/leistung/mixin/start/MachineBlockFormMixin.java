/*
 * Caches MachineBlock shapes by box list and facing. The static buildShape(boxes, direction) is
 * wrapped so that, unless Formen.umgehen is set, the boxes and direction form a Schluessel looked
 * up in Formen.MASCHINE. On a miss the original shape is built and stored. b7leistung$formOriginal
 * re-derives a state's box list the way the block does and calls buildShape, so it also passes
 * through the cache.
 */
package de.calsator.leistung.mixin.start;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import de.calsator.deko.machine.MachineBlock;
import de.calsator.deko.machine.MachineSpec;
import de.calsator.leistung.start.FormPruefling;
import de.calsator.leistung.start.Formen;
import de.calsator.leistung.start.Schluessel;

import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

/**
 * Gemerkte Formen für Engine Room Machine/Maschinen.
 */

@Mixin(MachineBlock.class)
public abstract class MachineBlockFormMixin implements FormPruefling {

    @Shadow @Final public MachineSpec spec;

    @Shadow @Final public IntegerProperty part;

    /**
     * Can be null, in which case b7leistung$formOriginal uses state index 0.
     */
    @Shadow @Final public IntegerProperty state;

    @WrapMethod(method = "buildShape", require = 0)
    private static VoxelShape b7leistung$gemerkt(List<double[]> boxen, Direction drehung, Operation<VoxelShape> original) {
        if (Formen.umgehen) return original.call(boxen, drehung);
        Schluessel schluessel = Schluessel.aus(boxen, 0, 0, drehung);
        // A null key means these boxes are built every time and never stored.
        if (schluessel == null) return original.call(boxen, drehung);
        VoxelShape treffer = Formen.MASCHINE.holen(schluessel);
        return treffer != null ? treffer : Formen.MASCHINE.merken(schluessel, original.call(boxen, drehung));
    }

    @Shadow
    private static VoxelShape buildShape(List<double[]> boxen, Direction drehung) {
        throw new AssertionError();
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    @Override
    public VoxelShape b7leistung$formOriginal(BlockState zustand) {
        // Gleiche Herleitung wie der Block selbst: Boxen je Zustand, dann je Teil.
        int index = state == null ? 0 : zustand.getValue(state);
        List boxen = (List) spec.boxesByState.get(index);
        // The comparison is by identity. If the list for a non-zero state is the spec.boxes object
        // itself, state 0's list is used; for example, index 2 mapped to spec.boxes falls back to
        // entry 0.
        if (index > 0 && boxen == spec.boxes) boxen = (List) spec.boxesByState.get(0);
        // The part value is capped at parts() - 1; with 3 parts, a part value of 5 selects index
        // 2.
        List<double[]> teil = (List<double[]>) boxen.get(Math.min(zustand.getValue(part), spec.parts() - 1));
        // The facing comes from MachineBlock.FACING, so the cache key pairs these boxes with that
        // direction.
        return buildShape(teil, zustand.getValue(MachineBlock.FACING));
    }

    @Override
    public boolean b7leistung$kollisionPruefen() {
        // Machines answer false here, like decor and furniture.
        return false;
    }
}
