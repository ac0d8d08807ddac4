/*
 * Caches OutdoorZombieProfileState.supported in ZombieTyp.DRAUSSEN, keyed by entity type and
 * runtime class. A hit at HEAD returns the stored answer, and a miss is filled in at RETURN.
 */
package de.calsator.leistung.mixin.server;

import de.calsator.leistung.server.ZombieTyp;
import de.ixvenia.dtczombie.progression.OutdoorZombieProfileState;

import net.minecraft.world.entity.monster.zombie.Zombie;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(OutdoorZombieProfileState.class)
public abstract class ZombieDraussenMixin {
	@Inject(
			method = "supported(Lnet/minecraft/world/entity/monster/zombie/Zombie;)Z",
			at = @At("HEAD"),
			cancellable = true,
			require = 0
	)
	private static void b7leistung$gemerkt(Zombie zombie, CallbackInfoReturnable<Boolean> rueckgabe) {
		// A non-null value is a previously recorded answer for this exact type and class pair.
		Object wert = ZombieTyp.DRAUSSEN.hole(zombie.getType(), zombie.getClass());
		if (wert != null) {
			ZombieTyp.PROFIL_AKTIV.einmal();
			// The PROFIL_AKTIV notice is shared with the population and bloodmoon mixins.
			rueckgabe.setReturnValue((Boolean) wert);
		}
	}

	@Inject(
			method = "supported(Lnet/minecraft/world/entity/monster/zombie/Zombie;)Z",
			at = @At("RETURN"),
			require = 0
	)
	private static void b7leistung$merken(Zombie zombie, CallbackInfoReturnable<Boolean> rueckgabe) {
		// The boxed boolean result is stored, so later calls for the same key skip the original
		// method.
		ZombieTyp.DRAUSSEN.merke(zombie.getType(), zombie.getClass(), rueckgabe.getReturnValue());
	}
}
