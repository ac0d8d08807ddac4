/*
 * Caches the decoration result of DtcV4TemplateDecorSanity.resolve per list of building parts.
 * Each slice becomes a Vorlagen.Teil holding its template resource, SHA-256 and local bounds.
 * These parts, together with the block getter and the two lookup functions, form a key, and
 * Vorlagen.merke returns the list stored for that key or computes it with the original call. If
 * Vorlagen is inactive, the input is incomplete, or a RuntimeException occurs, the uncached
 * original runs instead. In check mode the original is always recomputed and compared with the
 * cached list.
 */
package de.calsator.leistung.mixin.start;

import com.ixnovik.cities.city.catalog.CityBuildingMetadataAdapter;
import com.ixnovik.cities.city.materialization.v4.DtcV4CatalogTemplatePlan;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import de.calsator.leistung.start.Vorlagen;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.core.HolderGetter;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Merkt die Deko-Liste je Baukörper-Liste.
 */
@Mixin(targets = "com.ixnovik.cities.city.materialization.v4.DtcV4TemplateDecorSanity")
public abstract class VorlagenDekoMixin {

    @WrapMethod(
            method = "resolve(Ljava/util/List;Ljava/util/List;"
                    + "Lnet/minecraft/core/HolderGetter;"
                    + "Ljava/util/function/Function;"
                    + "Ljava/util/function/Function;)Ljava/util/List;",
            require = 0)
    private static List<Map<Long, BlockState>> b7leistung$jeBau(
            List<DtcV4CatalogTemplatePlan.PartSlice> slices,
            List<CompoundTag> nbtDocuments,
            HolderGetter<Block> blocks,
            Function<String, BlockState> blockStates,
            Function<String, ?> decorRotations,
            Operation<List<Map<Long, BlockState>>> original) {
        // The slice and NBT lists must be non-null and of equal length, and every lookup must be
        // present. For example, three slices with two documents bypass the cache and go straight
        // to the original.
        if (!Vorlagen.aktiv() || slices == null || nbtDocuments == null
                || slices.size() != nbtDocuments.size() || blocks == null
                || blockStates == null || decorRotations == null) {
            return original.call(slices, nbtDocuments, blocks, blockStates, decorRotations);
        }
        List<Map<Long, BlockState>> result;
        try {
            // The parts keep the order of the slices. nbtDocuments is not passed to the key, so
            // calls with equal parts and lookups map to the same cached list.
            List<Vorlagen.Teil> teile = new ArrayList<>(slices.size());
            for (DtcV4CatalogTemplatePlan.PartSlice slice : slices) {
                CityBuildingMetadataAdapter.LocalBounds bounds = slice.localBounds();
                teile.add(new Vorlagen.Teil(
                        String.valueOf(slice.template().resource()),
                        slice.template().sha256(),
                        bounds.minimum().x(), bounds.minimum().y(), bounds.minimum().z(),
                        bounds.maximum().x(), bounds.maximum().y(), bounds.maximum().z()));
            }
            Object schluessel = Vorlagen.dekoSchluessel(
                    teile, blocks, blockStates, decorRotations);
            // The cast relies on merke returning what the supplier produced for this key. The
            // supplier calls the original with the same five arguments.
            result = (List<Map<Long, BlockState>>) Vorlagen.merke(schluessel,
                    () -> original.call(slices, nbtDocuments, blocks, blockStates, decorRotations));
        } catch (RuntimeException e) {
            // This also catches a RuntimeException thrown by the original inside merke. In that
            // case the original runs a second time here after fehler is recorded.
            Vorlagen.fehler();
            return original.call(slices, nbtDocuments, blocks, blockStates, decorRotations);
        }
        // Im Prüfmodus frisch rechnen und mit dem gemerkten Ergebnis vergleichen
        if (Vorlagen.PRUEF) {
            // The original runs even after a cache hit, so check mode pays for a full
            // recomputation on every call.
            List<Map<Long, BlockState>> frisch = original.call(
                    slices, nbtDocuments, blocks, blockStates, decorRotations);
            // The label names the first slice's template resource, or "-" when there are no
            // slices.
            String bau = slices.isEmpty() ? "-" : String.valueOf(
                    slices.get(0).template().resource());
            Vorlagen.vergleiche("Deko " + bau, frisch, result);
            // The fresh list is returned, so any mismatch reported by vergleiche never reaches the
            // caller's result.
            return frisch;
        }
        return result;
    }
}
