/*
 * Adds shape caching to RuinwerkBlock. Calls to its static buildShape are wrapped, so that cuboid
 * arrays with an equal Schluessel and the same facing reuse one VoxelShape from the shared
 * Formen.RUINWERK cache. The class also implements FormPruefling: it reports that collision is not
 * checked, and formOriginal rebuilds a state's shape from the catalog entry's cuboids and turn
 * count.
 */
package de.calsator.leistung.mixin.start;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import de.calsator.leistung.start.FormPruefling;
import de.calsator.leistung.start.Formen;
import de.calsator.leistung.start.Schluessel;
import de.ixvenia.dtcruinwerk.Catalog;
import de.ixvenia.dtcruinwerk.RuinwerkBlock;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

/**
 * Merkt gleichförmige Formen; die Kollision wird nicht geprüft.
 */
@Mixin(RuinwerkBlock.class)
public abstract class RuinwerkBlockFormMixin implements FormPruefling {

    @Shadow
    @Final
    private Catalog.Entry entry;

    @Shadow
    static Direction turn(Direction original, int times) {
        throw new AssertionError();
    }

    @Shadow
    static VoxelShape buildShape(double[][] cuboids, Direction facing) {
        throw new AssertionError();
    }

    @Override
    public boolean b7leistung$kollisionPruefen() {
        // Always returns false, so callers going through FormPruefling are told to skip the
        // collision check for this block.
        return false;
    }

    @Override
    public VoxelShape b7leistung$formOriginal(BlockState state) {
        // The state's FACING is turned by the entry's turn count first. The buildShape call then
        // passes through the wrapper below, so it may return a cached shape unless Formen.umgehen
        // is set.
        Direction facing = turn(
                state.getValue(HorizontalDirectionalBlock.FACING), entry.turn());
        return buildShape(entry.shape(), facing);
    }

    @WrapMethod(method = "buildShape",
            require = 0)
    private static VoxelShape b7leistung$gemerkt(
            double[][] cuboids, Direction facing, Operation<VoxelShape> original) {
        // When Formen.umgehen is set, the cache is neither read nor filled.
        if (Formen.umgehen) {
            return original.call(cuboids, facing);
        }
        Schluessel schluessel = Schluessel.aus(cuboids, 0, 0, facing);
        // Without a key there is nothing to store the shape under, so it is built uncached.
        if (schluessel == null) {
            return original.call(cuboids, facing);
        }
        VoxelShape gefunden = Formen.RUINWERK.holen(schluessel);
        if (gefunden != null) {
            return gefunden;
        }
        // On a miss the freshly built shape is handed to merken. The caller receives whatever
        // merken returns.
        return Formen.RUINWERK.merken(schluessel, original.call(cuboids, facing));
    }
}
