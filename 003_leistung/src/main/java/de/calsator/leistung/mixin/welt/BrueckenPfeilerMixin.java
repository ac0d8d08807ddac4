/*
 * Wraps two calls inside the road feature's pier building. A tree-part block state is reported as
 * not solid, so the pier does not rest on trees. Each placement that replaces a tree part with the
 * requested state records its packed position in the shared per-thread CUT list. Both wrappers use
 * require = 0, so a missing target is skipped instead of failing the load.
 */
package de.calsator.leistung.mixin.welt;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import it.unimi.dsi.fastutil.longs.LongArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Brückenpfeiler: beim Bau des Pfeilers zählen Baumteile nicht als fester Boden
 * ({@link BlockState#isSolid}). Vom Pfeiler überschriebene Baumteile werden in {@code CUT} gemeldet.
 */
@Mixin(targets = "com.ixnovik.roadnetwork.corridor.CorridorRoadFeature")
public abstract class BrueckenPfeilerMixin {
    /**
     * Thread-local list of packed positions held by the target class; these wrappers only append
     * to it and never clear it.
     */
    @Shadow @Final private static ThreadLocal<LongArrayList> CUT;
    @Shadow private static boolean treePart(BlockState state) { throw new AssertionError(); }

    @WrapOperation(method = "buildPier",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/block/state/BlockState;m_280296_()Z"),
        require = 0)
    private static boolean b7leistung$baumIstKeinBoden(BlockState state, Operation<Boolean> original) {
        // Tree parts short-circuit to false; every other state goes through the wrapped check
        // unchanged.
        if (treePart(state)) return false;
        return original.call(state);
    }

    @WrapOperation(method = "buildPier",
        at = @At(value = "INVOKE", target = "Lcom/ixnovik/roadnetwork/corridor/CorridorRoadFeature;setState(Lnet/minecraft/world/level/WorldGenLevel;Lnet/minecraft/core/BlockPos$MutableBlockPos;IIILnet/minecraft/world/level/block/state/BlockState;)V"),
        require = 0)
    private static void b7leistung$baumMelden(WorldGenLevel level, BlockPos.MutableBlockPos m,
                                              int x, int y, int z, BlockState state, Operation<Void> original) {
        // The state is read before the write because afterwards the tree part would already be
        // gone; m is a shared mutable cursor, so it is set again for the second read.
        BlockState vor = level.getBlockState(m.set(x, y, z));
        boolean baum = treePart(vor);
        original.call(level, m, x, y, z, state);
        // Nur melden, wenn der Baumblock tatsächlich überschrieben wurde.
        if (baum && level.getBlockState(m.set(x, y, z)) == state) {
            // BlockPos.asLong packs x, y, z into one long so the list can stay primitive.
            CUT.get().add(BlockPos.asLong(x, y, z));
        }
    }
}
