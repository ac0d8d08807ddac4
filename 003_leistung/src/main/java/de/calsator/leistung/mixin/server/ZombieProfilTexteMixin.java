/*
 * Wraps the Identifier.toString() calls in the read method of the outdoor, population and
 * bloodmoon profile-state classes. This one mixin class is applied to all three targets. It reuses
 * the ZombieTyp text cache that the mission mixins fill and read, so a string computed in any of
 * these places is served from the cache in the others.
 */
package de.calsator.leistung.mixin.server;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import de.calsator.leistung.server.ZombieTyp;
import de.ixvenia.dtczombie.progression.BloodmoonZombieProfileState;
import de.ixvenia.dtczombie.progression.OutdoorZombieProfileState;
import de.ixvenia.dtczombie.progression.PopulationZombieProfileState;

import net.minecraft.resources.Identifier;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin({OutdoorZombieProfileState.class, PopulationZombieProfileState.class, BloodmoonZombieProfileState.class})
public abstract class ZombieProfilTexteMixin {
	@WrapOperation(
			method = "read",
			at = @At(
					value = "INVOKE",
					target = "Lnet/minecraft/resources/Identifier;toString()Ljava/lang/String;"
			),
			require = 0
	)
	private static String b7leistung$text(Identifier id, Operation<String> ursprung) {
		// Lookup happens before any toString work, so repeated identifiers cost only a cache read.
		String gemerkt = ZombieTyp.text(id);
		if (gemerkt != null) {
			// TEXT_AKTIV.einmal is called on every hit, and all the text mixins share this notice.
			ZombieTyp.TEXT_AKTIV.einmal();
			return gemerkt;
		}
		String wert = ursprung.call(id);
		// Cache misses store the freshly computed string under the identifier, and the real result
		// is still returned unchanged.
		ZombieTyp.merkeText(id, wert);
		return wert;
	}
}
