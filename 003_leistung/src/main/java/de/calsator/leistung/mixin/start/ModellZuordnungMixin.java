/*
 * Replaces the first Stream.filter call in ModelBakery's m_119279_, so that, while
 * ModellIndex.AKTIV is set, the block states matching a variant come from a ModellIndex built once
 * per state definition instead of from filtering every state. Indexes are shared across calls
 * through one weak-keyed map, read under that map's lock. A null result, or AKTIV being off, falls
 * back to the original filter. With ModellIndex.PRUEFEN, both results are computed and compared,
 * and the filtered one is returned.
 */
package de.calsator.leistung.mixin.start;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import de.calsator.leistung.ModellIndex;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.client.resources.model.ModelBakery;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

/** Modell-Zuordnung: ordnet die Blockzustände einer Modellvariante über einen
 * {@link ModellIndex} je Zustandsdefinition zu, statt alle Zustände zu filtern.
 * Mit {@code ModellIndex.PRUEFEN} wird das Ergebnis gegen den Filter geprüft.
 */
@Mixin(ModelBakery.class)
public abstract class ModellZuordnungMixin {
    /**
     * Weak keys let an index be dropped once its state definition is no longer reachable
     * elsewhere, and the synchronized wrapper allows locking on this map.
     */
    @Unique private static final Map<StateDefinition<Block, BlockState>, ModellIndex> b7leistung$modellIndex
        = Collections.synchronizedMap(new WeakHashMap<>());

    @WrapOperation(method = "m_119279_",
                   at = @At(value = "INVOKE",
                            target = "Ljava/util/stream/Stream;filter(Ljava/util/function/Predicate;)Ljava/util/stream/Stream;",
                            ordinal = 0))
    private static Stream<BlockState> b7leistung$varianteZuordnen(Stream<BlockState> zustaende,
                                                                  Predicate<? super BlockState> filter,
                                                                  Operation<Stream<BlockState>> operation,
                                                                  @Local(argsOnly = true) StateDefinition<Block, BlockState> staatsdefinition,
                                                                  @Local(argsOnly = true) String variante) {
        List<BlockState> indexTreffer;
        // Locking on the map keeps the lookup or creation in ModellIndex.fuer and the treffer
        // query atomic across threads.
        synchronized (b7leistung$modellIndex) {
            indexTreffer = ModellIndex.AKTIV
                ? ModellIndex.fuer(b7leistung$modellIndex, staatsdefinition).treffer(staatsdefinition, variante) : null;
        }
        if (indexTreffer == null || !ModellIndex.AKTIV) return operation.call(zustaende, filter);
        if (ModellIndex.PRUEFEN) {
            // toList collects the filtered stream once, so the same list can be compared and then
            // handed back as a new stream.
            List<BlockState> alt = operation.call(zustaende, filter).toList();
            ModellIndex.pruefe(alt, indexTreffer, variante);
            return alt.stream();
        }
        // der ungefilterte Strom wird nicht mehr gebraucht
        zustaende.close();
        return indexTreffer.stream();
    }
}
