/*
 * Fills in a missing boolean mask argument of the V5SewerWriter constructor, just before its first
 * Objects.requireNonNull call, with a mask computed by Kanal.maske from the plan held in
 * Kanal.PLAN; a mask that was passed in is returned untouched.
 */
package de.calsator.stadtbild.mixin;

import com.ixnovik.cities.city.v5.V5TownPlan;

import de.calsator.stadtbild.plan.Kanal;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(targets = "com.ixnovik.cities.city.v5.runtime.V5SewerWriter")
public abstract class KanalSchreiberMixin
{
	/** Fehlt die Kanalmaske, wird sie aus dem laufenden Plan berechnet; passt sie nicht, bleibt sie leer. */
	@ModifyVariable(method = "<init>(Ljava/lang/String;IIIIIJLjava/util/List;Lcom/ixnovik/cities/city/v5/V5Sewer$Network;[ZLjava/util/List;)V",
			at = @At(value = "INVOKE", target = "Ljava/util/Objects;requireNonNull(Ljava/lang/Object;Ljava/lang/String;)Ljava/lang/Object;", ordinal = 0),
			argsOnly = true, require = 0)
	private boolean[] b7stadtbild$maske(boolean[] maske)
	{
		if (maske != null)
			return maske;
		V5TownPlan plan = Kanal.PLAN.get();
		if (plan == null)
			return null;
		try
		{
			boolean[] neu = Kanal.maske(plan);
			// The length must equal width times height, so a 10 by 8 plan needs exactly 80
			// entries; anything else leaves the argument null.
			return neu != null && neu.length == plan.width() * plan.height() ? neu : null;
		}
		catch (RuntimeException e)
		{
			return null;
		}
	}
}
