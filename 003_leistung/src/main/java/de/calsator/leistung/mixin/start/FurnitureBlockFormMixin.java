/*
 * Caches FurnitureBlock shapes by box list plus orientation. The wrapper on buildShape reduces the
 * state to either a quarter-turn count or a facing direction. It combines that with
 * boxesFor(state) into a Schluessel and looks it up in Formen.MOEBEL, building and storing the
 * original shape on a miss. Formen.umgehen or a null key bypasses the cache.
 */
package de.calsator.leistung.mixin.start;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import de.calsator.leistung.start.FormPruefling;
import de.calsator.leistung.start.Formen;
import de.calsator.leistung.start.Schluessel;
import de.ixvenia.dtcfurniture.block.FurnitureBlock;

import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.AttachFace;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

/**
 * Gemerkte Formen fuer DTC Furniture.
 */
@Mixin(FurnitureBlock.class)
public abstract class FurnitureBlockFormMixin implements FormPruefling {

    @Shadow protected abstract List<double[]> boxesFor(BlockState state);

    @Shadow protected abstract VoxelShape buildShape(BlockState state);

    @WrapMethod(method = "buildShape", require = 0)
    private VoxelShape b7leistung$gemerkt(BlockState state, Operation<VoxelShape> original) {
        if (Formen.umgehen) return original.call(state);
        // States without ATTACH_FACE are handled as floor-mounted.
        boolean haftend = state.hasProperty(BlockStateProperties.ATTACH_FACE);
        AttachFace seite = haftend ? state.getValue(BlockStateProperties.ATTACH_FACE) : AttachFace.FLOOR;
        int drehpunkt;
        Direction zieldrehung;
        // Wandformen sind um zwei Vierteldrehungen versetzt; mit FACING zaehlt
        // die Richtung statt der Drehung.
        if (haftend && seite == AttachFace.WALL) {
            // For example, turns 3 on a wall gives (3 + 2) % 4 = 1, and turns 0 gives 2.
            drehpunkt = (FurnitureBlock.turns(state) + 2) % 4;
            zieldrehung = null;
        } else if (state.hasProperty(BlockStateProperties.FACING)) {
            // A rotation of -1 marks keys that carry a direction instead, so they cannot equal any
            // key built from a non-negative turn count.
            drehpunkt = -1;
            zieldrehung = state.getValue(BlockStateProperties.FACING);
        } else {
            // This covers non-wall states without FACING, which use the plain turn count.
            drehpunkt = FurnitureBlock.turns(state);
            zieldrehung = null;
        }
        // In all three branches the third key argument stays 0; only the rotation or the direction
        // differs.
        Schluessel schluessel = Schluessel.aus(boxesFor(state), drehpunkt, 0, zieldrehung);
        if (schluessel == null) return original.call(state);
        VoxelShape treffer = Formen.MOEBEL.holen(schluessel);
        return treffer != null ? treffer : Formen.MOEBEL.merken(schluessel, original.call(state));
    }

    @Override
    public VoxelShape b7leistung$formOriginal(BlockState state) {
        // buildShape is the wrapped method, so this result also comes from the cache unless
        // umgehen is set.
        return buildShape(state);
    }

    @Override
    public boolean b7leistung$kollisionPruefen() {
        // Furniture answers false here, like decor and machines.
        return false;
    }
}
