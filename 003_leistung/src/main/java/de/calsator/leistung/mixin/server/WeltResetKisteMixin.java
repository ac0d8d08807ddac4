/*
 * Redirects the setChanged() call that WorldReset.chunkLoaded makes on randomizable container
 * block entities. The handler calls Meldungen.KISTE_EINMAL.einmal() in place of that call.
 */
package de.calsator.leistung.mixin.server;

import com.ixnovik.immersiveloot.WorldReset;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import de.calsator.leistung.server.Meldungen;

import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(WorldReset.class)
public abstract class WeltResetKisteMixin {
	// The original setChanged() call is skipped on purpose; only a one-time notice is issued.
	@WrapOperation(
			method = "chunkLoaded",
			at = @At(
					value = "INVOKE",
					target = "Lnet/minecraft/world/level/block/entity/RandomizableContainerBlockEntity;setChanged()V"
			),
			require = 0
	)
	private static void b7leistung$schonGeaendert(RandomizableContainerBlockEntity entity, Operation<Void> operation) {
		// The wrapper's parameters must mirror the wrapped call, receiver first and then the
		// Operation. Because operation.call is never invoked, the block entity is not marked
		// changed at this point.
		Meldungen.KISTE_EINMAL.einmal();
	}
}
