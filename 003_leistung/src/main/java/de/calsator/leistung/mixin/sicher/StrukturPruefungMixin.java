/*
 * Makes StructureCheck's internal maps usable from several threads at once. Right after the
 * constructor returns, the chunk map is replaced by a synchronized view and the per-structure map
 * by a ConcurrentHashMap copy. Later, when checkStart creates an inner table through
 * Map.computeIfAbsent, a synchronized long-to-boolean map is built in place of the original
 * factory's result. The constructor hook has to run before any checkStart call, since that call
 * reads the replaced fields.
 */
package de.calsator.leistung.mixin.sicher;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import it.unimi.dsi.fastutil.longs.Long2BooleanMap;
import it.unimi.dsi.fastutil.longs.Long2BooleanMaps;
import it.unimi.dsi.fastutil.longs.Long2BooleanOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMaps;
import it.unimi.dsi.fastutil.objects.Object2IntMap;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureCheck;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Strukturpruefung thread-sicher: die internen Karten werden gegen
 * gleichzeitige Zugriffe abgesichert.
 */
@Mixin(StructureCheck.class)
public abstract class StrukturPruefungMixin {

    @Shadow
    @Final
    @Mutable
    private Long2ObjectMap<Object2IntMap<Structure>> loadedChunks;

    @Shadow
    @Final
    @Mutable
    private Map<Structure, Long2BooleanMap> featureChecks;

    @Inject(method = "<init>", at = @At("RETURN"), require = 0)
    private void b7leistung$sicher(CallbackInfo info) {
        // The synchronized view wraps the existing map, so entries already loaded stay visible,
        // and each single call on the view runs under its lock.
        loadedChunks = Long2ObjectMaps.synchronize(loadedChunks);
        // Copying keeps any entries that existed at construction. It also makes computeIfAbsent
        // atomic per key, so two threads checking the same structure receive the same inner table.
        featureChecks = new ConcurrentHashMap<>(featureChecks);
    }

    /**
     * Die Pruefkarte je Struktur als synchronisierte Tabelle anlegen statt
     * mit der urspruenglichen Fabrik.
     */
    @WrapOperation(method = "checkStart",
            at = @At(value = "INVOKE",
                    target = "Ljava/util/Map;computeIfAbsent(Ljava/lang/Object;Ljava/util/function/Function;)Ljava/lang/Object;"),
            require = 0)
    private Object b7leistung$innen(Map<Object, Object> karte, Object struktur, Function<Object, Object> neu,
                                    Operation<Object> original) {
        // The original factory neu is ignored: every inner table created here starts as an empty
        // open-hash map behind a synchronized view. The target matches every Map.computeIfAbsent
        // call inside checkStart.
        return original.call(karte, struktur, (Function<Object, Object>)
                k -> Long2BooleanMaps.synchronize(new Long2BooleanOpenHashMap()));
    }
}
