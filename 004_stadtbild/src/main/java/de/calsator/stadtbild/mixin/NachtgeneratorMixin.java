/*
 * Widens NightGeneratorWorldEffects.isStationaryGeneratorId so that six listed block ids, and any
 * b7_power id containing "generator", answer true before the original check runs; all other ids,
 * including null, fall through to the original method.
 */
package de.calsator.stadtbild.mixin;

import java.util.Set;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "de.quavero.settlements.runtime.mission.NightGeneratorWorldEffects")
public abstract class NachtgeneratorMixin
{
	@Unique
	private static final Set<String> B7STADTBILD$GENERATOREN = Set.of(
			"b7_decor:fixedgenerator",
			"b7_decor:generator",
			"b7_decor:trailergenerator",
			"b7_ruins:generator",
			"b7_furniture:dark_electricity_generator",
			"b7_furniture:light_electricity_generator");

	/** Die bekannten Generatoren und alle b7_power-Generatoren gelten als stationär. */
	@Inject(method = "isStationaryGeneratorId", at = @At("HEAD"), cancellable = true, require = 0)
	private static void b7stadtbild$generator(String id, CallbackInfoReturnable<Boolean> rueckgabe)
	{
		// && binds tighter than ||, so the substring test applies only to b7_power ids:
		// "b7_power:small_generator" matches, while "b7_decor:small_generator" does not.
		if (id != null && (B7STADTBILD$GENERATOREN.contains(id)
				|| id.startsWith("b7_power:") && id.contains("generator")))
			rueckgabe.setReturnValue(true);
	}
}
