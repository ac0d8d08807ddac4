/*
 * Memoizes ZombieAnimationService.adapterFor, keyed by each zombie's entity type together with its
 * runtime class. The HEAD hook looks the key up and, on a hit, cancels the method and returns the
 * stored adapter. On a miss, the original lookup runs and the RETURN hook stores its result under
 * the same key.
 */
package de.calsator.leistung.mixin.server;

import de.calsator.leistung.server.ArtKlasse;
import de.calsator.leistung.server.ZombieTyp;
import de.ixvenia.dtczombie.animation.server.ZombieAnimationService;

import net.minecraft.world.entity.monster.zombie.Zombie;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ZombieAnimationService.class)
public abstract class ZombieAnimationAdapterMixin {
	@Inject(
			method = "adapterFor(Lnet/minecraft/world/entity/monster/zombie/Zombie;)Lde/ixvenia/dtczombie/animation/server/ZombieAnimationService$HumanoidAdapter;",
			at = @At("HEAD"),
			cancellable = true,
			require = 0
	)
	private static void b7leistung$gemerkt(Zombie zombie, CallbackInfoReturnable<Object> rueckgabe) {
		// A null from hole counts as a miss, so the callback is left untouched and adapterFor runs
		// normally.
		Object wert = ZombieTyp.ADAPTER.hole(zombie.getType(), zombie.getClass());
		if (wert != null) {
			ZombieTyp.ADAPTER_AKTIV.einmal();
			// ArtKlasse.wert turns the cached Object into the returned value. Setting a return
			// value on this cancellable callback ends adapterFor right here.
			rueckgabe.setReturnValue(ArtKlasse.wert(wert));
		}
	}

	@Inject(
			method = "adapterFor(Lnet/minecraft/world/entity/monster/zombie/Zombie;)Lde/ixvenia/dtczombie/animation/server/ZombieAnimationService$HumanoidAdapter;",
			at = @At("RETURN"),
			require = 0
	)
	private static void b7leistung$merken(Zombie zombie, CallbackInfoReturnable<Object> rueckgabe) {
		// This hook sits before the original body's returns, so it runs only after a real lookup
		// and never again after a cache hit.
		ZombieTyp.ADAPTER.merke(zombie.getType(), zombie.getClass(), rueckgabe.getReturnValue());
	}
}
