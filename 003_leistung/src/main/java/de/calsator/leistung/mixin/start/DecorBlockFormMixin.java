/*
 * Lets DecorBlock shapes with equal box lists share one VoxelShape. The wrapper on bakeShape turns
 * the spec's boxes for the shape key into a Schluessel and asks Formen.DEKO for a stored shape. On
 * a miss it bakes the original shape and stores it. Formen.umgehen or a null key skips the cache.
 */
package de.calsator.leistung.mixin.start;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import de.calsator.leistung.start.FormPruefling;
import de.calsator.leistung.start.Formen;
import de.calsator.leistung.start.Schluessel;
import de.ixvenia.dtcdecor.block.DecorBlock;
import de.ixvenia.dtcdecor.spec.BlockSpec;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

/**
 * Gemerkte Formen fuer DTC Decor.
 */

@Mixin(DecorBlock.class)
public abstract class DecorBlockFormMixin implements FormPruefling {

    /**
     * Supplies the box list for each shape key; that list is all the cache key is built from.
     */
    @Shadow @Final protected BlockSpec spec;

    // Die urspruengliche Herleitung der Form.
    @Shadow private VoxelShape bakeShape(String shapeKey) {
        throw new AssertionError();
    }

    @Shadow private static String shapeKey(BlockState state) {
        throw new AssertionError();
    }

    @WrapMethod(method = "bakeShape", require = 0)
    private VoxelShape b7leistung$gemerkt(String shapeKey, Operation<VoxelShape> original) {
        // Because b7leistung$formOriginal also goes through bakeShape, it returns an uncached
        // shape only while umgehen is set.
        if (Formen.umgehen) return original.call(shapeKey);
        Schluessel schluessel = Schluessel.aus(spec.boxesFor(shapeKey), 0, 0, null);
        // Boxes that yield no key are baked every time without being stored.
        if (schluessel == null) return original.call(shapeKey);
        VoxelShape treffer = Formen.DEKO.holen(schluessel);
        // On a miss, the caller receives whatever merken returns for the freshly baked shape.
        return treffer != null ? treffer : Formen.DEKO.merken(schluessel, original.call(shapeKey));
    }

    @Override
    public VoxelShape b7leistung$formOriginal(BlockState zustand) {
        // Derives the key from the state first, then bakes, matching the block's own two-step
        // path.
        return bakeShape(shapeKey(zustand));
    }

    @Override
    public boolean b7leistung$kollisionPruefen() {
        // Decor shapes answer false here, as furniture and machines do, whereas hedges and lamps
        // answer true.
        return false;
    }
}
