/*
 * Caches LampBlock shapes per state. Outline shapes use plate indexes 0..4 and the collision shape
 * uses index 5, all through Formen.lampeHolen and lampeMerken. Calls to shape(int, state) and
 * formCollision(state) anywhere in LampBlock are redirected. For collision, a second cache,
 * Formen.LAMPEN_KOLLISION, keyed by the collision boxes, lets lamp types with equal boxes share
 * one shape. Formen.umgehen bypasses both caches.
 */
package de.calsator.leistung.mixin.start;

import de.calsator.deko.light.LampBlock;
import de.calsator.deko.light.LampSpec;
import de.calsator.leistung.start.FormPruefling;
import de.calsator.leistung.start.Formen;
import de.calsator.leistung.start.Schluessel;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Gemerkte Formen aller Lampentypen: Umrissformen 0..4 und die Kollisionsform
 * unter Index 5.
 */
@Mixin(LampBlock.class)
public abstract class LampBlockFormMixin implements FormPruefling {

    @Shadow @Final public LampSpec spec;
    @Shadow @Final public boolean wired;
    @Shadow @Final private static VoxelShape NO_TABLE;

    @Shadow private VoxelShape shape(int plate, BlockState state) {
        throw new AssertionError();
    }

    @Shadow private VoxelShape formCollision(BlockState state) {
        throw new AssertionError();
    }

    @Shadow private static Map<String, Map<String, double[][]>> collTable() {
        throw new AssertionError();
    }

    @Shadow static String collKey(BlockState state) {
        throw new AssertionError();
    }

    @Redirect(method = "*", at = @At(value = "INVOKE", target = "Lde/calsator/deko/light/LampBlock;shape(ILnet/minecraft/world/level/block/state/BlockState;)Lnet/minecraft/world/phys/shapes/VoxelShape;"), require = 0)
    private VoxelShape b7leistung$form(LampBlock lampe, int platte, BlockState state) {
        // Plates below 0 or above 4 skip the cache, because index 5 in the same per-state cache
        // holds the collision shape.
        if (Formen.umgehen || platte < 0 || platte >= 5) return shape(platte, state);
        VoxelShape treffer = Formen.lampeHolen(state, platte);
        return treffer != null ? treffer : Formen.lampeMerken(state, platte, shape(platte, state));
    }

    @Redirect(method = "*", at = @At(value = "INVOKE", target = "Lde/calsator/deko/light/LampBlock;formCollision(Lnet/minecraft/world/level/block/state/BlockState;)Lnet/minecraft/world/phys/shapes/VoxelShape;"), require = 0)
    private VoxelShape b7leistung$kollision(LampBlock lampe, BlockState state) {
        if (Formen.umgehen) return formCollision(state);
        // The per-state entry is checked first; the box table is read only on a miss.
        VoxelShape treffer = Formen.lampeHolen(state, 5);
        if (treffer != null) return treffer;
        // Gleiche Kollisionsboxen teilen sich eine Form ueber alle Lampentypen.
        Map<String, double[][]> platten = collTable().get(spec.id() + (wired ? "_wired" : ""));
        Schluessel schluessel = Schluessel.aus(platten == null ? null : platten.get(collKey(state)), 0, 0, null);
        VoxelShape form;
        if (schluessel == null) {
            // Without a key, the collision shape is computed directly and not shared between
            // types.
            form = formCollision(state);
        } else {
            form = Formen.LAMPEN_KOLLISION.holen(schluessel);
            if (form == null) {
                form = formCollision(state);
                // NO_TABLE wird nicht unter dem Schluessel gemerkt.
                if (form != NO_TABLE) form = Formen.LAMPEN_KOLLISION.merken(schluessel, form);
            }
        }
        // Whatever was found or computed, including NO_TABLE, is stored for this state under index
        // 5, so the next call for the state returns from the per-state lookup.
        return Formen.lampeMerken(state, 5, form);
    }


    @Override
    public VoxelShape b7leistung$formOriginal(BlockState state) {
        // Taken through getShape, so the result passes the redirected outline lookup like any
        // other caller.
        return state.getShape(EmptyBlockGetter.INSTANCE, BlockPos.ZERO);
    }

    @Override
    public boolean b7leistung$kollisionPruefen() {
        // Lamps answer true here, as hedges do.
        return true;
    }
}
