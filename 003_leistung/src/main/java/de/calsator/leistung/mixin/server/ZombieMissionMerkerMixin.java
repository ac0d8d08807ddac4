/*
 * Routes the Identifier.toString() calls inside the nested CachedFeral class's current method
 * through the text cache in ZombieTyp. A hit returns the cached string. A miss runs the real
 * toString and stores its result. This cache is shared with the other text mixins.
 */
package de.calsator.leistung.mixin.server;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import de.calsator.leistung.server.ZombieTyp;

import net.minecraft.resources.Identifier;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(targets = "de.ixvenia.dtczombie.progression.MissionFeralProfileService$CachedFeral")
public abstract class ZombieMissionMerkerMixin {
	@WrapOperation(
			method = "current",
			at = @At(
					value = "INVOKE",
					target = "Lnet/minecraft/resources/Identifier;toString()Ljava/lang/String;"
			),
			require = 0
	)
	private String b7leistung$text(Identifier id, Operation<String> ursprung) {
		// The handler is non-static because current is an instance method, and a null here means
		// the identifier has no cached text.
		String gemerkt = ZombieTyp.text(id);
		if (gemerkt != null) {
			ZombieTyp.TEXT_AKTIV.einmal();
			return gemerkt;
		}
		// On a miss the real toString runs once, and its string is stored for later calls.
		String wert = ursprung.call(id);
		ZombieTyp.merkeText(id, wert);
		return wert;
	}
}
