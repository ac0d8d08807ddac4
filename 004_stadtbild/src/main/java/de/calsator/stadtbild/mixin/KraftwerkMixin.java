/*
 * Gives SitePlanner.planCapital a second, looser attempt when the first finds no power plant site,
 * and counts why the geometry check still rejects positions during that attempt. The retry only
 * starts when Versorgung.an() holds. A per-thread flag marks the second pass. While the flag is
 * set, the constant hooks widen distance limits, a lateral factor, a slope limit and one more
 * integer limit. The geometryOk hook then tallies rejection reasons into a per-thread counter
 * array, which the retry logs if it fails as well.
 */
package de.calsator.stadtbild.mixin;

import com.ixnovik.cities.roads.RoadCorridorContracts;
import com.ixnovik.roadnetwork.corridor.CorridorNetwork;

import de.calsator.stadtbild.B7Stadtbild;
import de.calsator.stadtbild.plan.Versorgung;
import de.ixvenia.b7power.site.SitePlanner;

import java.util.Arrays;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyConstant;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "de.ixvenia.b7power.site.SitePlanner")
public abstract class KraftwerkMixin
{
	/** Rand um die Reservierung, innerhalb dessen der zweite Durchgang sucht. */
	@Unique
	private static final int RESERVIERUNG_WEIT = 480;

	/**
	 * True only while the retry runs on this thread. The retry calls planCapital again and so
	 * re-enters its own RETURN hook; this flag stops that from recursing.
	 */
	@Unique
	private static final ThreadLocal<Boolean> B7STADTBILD$weit = ThreadLocal.withInitial(() -> Boolean.FALSE);

	/** Absagegründe der Lagefrage: 0 außerhalb, 1 unter 80 an der Stadt, 2 über 420, 3 Spawn-Abstand, 4 zu nah an einer Straße. */
	@Unique
	private static final ThreadLocal<int[]> B7STADTBILD$gruende = ThreadLocal.withInitial(() -> new int[5]);

	@Shadow @Final
	private CorridorNetwork network;

	/**
	 * Shadow of the target's one-argument planCapital, called directly to run the retry.
	 */
	@Shadow
	private SitePlanner.Planned planCapital(RoadCorridorContracts.Capital capital)
	{
		throw new AssertionError();
	}

	/**
	 * Findet der Planer kein Kraftwerk, folgt ein zweiter Durchgang mit weiteren Grenzen
	 * (weiter vom Tor, steileres Gelände). Schlägt auch der fehl, werden die Absagegründe geloggt.
	 */
	@Inject(method = "planCapital(Lcom/ixnovik/cities/roads/RoadCorridorContracts$Capital;)Lde/ixvenia/b7power/site/SitePlanner$Planned;",
			at = @At("RETURN"), cancellable = true, require = 0)
	private void b7stadtbild$zweiterDurchgang(RoadCorridorContracts.Capital capital,
			CallbackInfoReturnable<SitePlanner.Planned> callback)
	{
		// Leaves the result alone when the feature is off, when the first pass found a site, or
		// when this is the retry itself returning.
		if (!Versorgung.an() || callback.getReturnValue() != null || B7STADTBILD$weit.get())
			return;
		B7STADTBILD$weit.set(Boolean.TRUE);
		int[] gruende = B7STADTBILD$gruende.get();
		// Resets the counters for each retry, so the logged tallies cover only this second pass.
		Arrays.fill(gruende, 0);
		try
		{
			// Reruns the whole planner with the flag set, so every constant hook below applies to
			// this call.
			SitePlanner.Planned planned = planCapital(capital);
			if (planned != null)
			{
				Versorgung.KRAFTWERK_ZWEITER.increment();
				B7Stadtbild.LOGGER.info(
						"B7STADTBILD Kraftwerk für {} im zweiten Durchgang gefunden (weiter vom Tor, steileres Gelände)",
						capital.cityId());
				callback.setReturnValue(planned);
			}
			else
			{
				RoadCorridorContracts.Bounds reservierung = capital.reservation();
				B7Stadtbild.LOGGER.info(
						"B7STADTBILD Kraftwerk für {} auch im zweiten Durchgang nicht gefunden; Lage-Absagen: außerhalb Reservierung+480 {}, unter 80 an der Stadt {}, über 420 {}, Spawn-Abstand {}, zu nah an einer Straße {}; Reservierung x {}..{} z {}..{}, Ausfahrten {}",
						capital.cityId(),
						gruende[0], gruende[1], gruende[2], gruende[3], gruende[4],
						reservierung.minX(), reservierung.maxX(), reservierung.minZ(), reservierung.maxZ(),
						capital.exits().size());
			}
		}
		finally
		{
			// Clearing the flag in finally means an exception cannot leave later first passes on
			// this thread running with the widened limits.
			B7STADTBILD$weit.set(Boolean.FALSE);
		}
	}

	/** Zählt im zweiten Durchgang, warum geometryOk abgesagt hat. */
	@Inject(method = "geometryOk", at = @At("RETURN"), require = 0)
	private void b7stadtbild$grund(RoadCorridorContracts.Capital capital, int[] footprint, int[] lage, @Coerce Object platz,
			CallbackInfoReturnable<Boolean> callback)
	{
		// Counts only rejections, meaning false returns, that happen during the retry.
		if (!B7STADTBILD$weit.get() || callback.getReturnValueZ())
			return;
		int[] gruende = B7STADTBILD$gruende.get();
		RoadCorridorContracts.Bounds reservierung = capital.reservation();
		int rand = RESERVIERUNG_WEIT;
		// lage is read as {minX, minZ, maxX, maxZ}. A box that reaches past the reservation grown
		// by 480 on any side counts as reason 0; for example, reservation minX 100 gives a lower
		// limit of -380.
		if (lage[0] < reservierung.minX() - rand || lage[2] > reservierung.maxX() + rand
				|| lage[1] < reservierung.minZ() - rand || lage[3] > reservierung.maxZ() + rand)
		{
			gruende[0]++;
			return;
		}
		// Gaps between the footprint box and the site box on each axis, zero where they overlap.
		// With footprint maxX 200 and site minX 290 the X gap is 90; gaps of 90 and 0 give a
		// distance of 90, which lies inside the 80 to 420 band.
		int luecke = Math.max(0, Math.max(footprint[0] - lage[2], lage[0] - footprint[2]));
		int luecke2 = Math.max(0, Math.max(footprint[1] - lage[3], lage[1] - footprint[3]));
		double abstand = Math.sqrt((double) luecke * luecke + (double) luecke2 * luecke2);
		if (abstand < 80.0)
			gruende[1]++;
		else if (abstand > 420.0)
			gruende[2]++;
		else
		{
			// Abstand der Lage zum Weltursprung
			double legLuecke = Math.max(0.0, Math.max(lage[0] - 0.0, 0.0 - (lage[2] + 1)));
			// Applies the same gap test against the block at the origin. Below 360 counts as
			// reason 3. Anything left over is tallied as reason 4 by elimination, since no road is
			// measured here.
			double legLuecke2 = Math.max(0.0, Math.max(lage[1] - 0.0, 0.0 - (lage[3] + 1)));
			if (Math.sqrt(legLuecke * legLuecke + legLuecke2 * legLuecke2) < 360.0)
				gruende[3]++;
			else
				gruende[4]++;
		}
	}

	/**
	 * Outside the retry every constant hook returns the original value, so the first pass keeps
	 * its original limits; during the retry legFor's 320 becomes 440.
	 */
	@ModifyConstant(method = "legFor", constant = @Constant(doubleValue = 320.0), require = 0)
	private double b7stadtbild$legLaenge(double wert)
	{
		return B7STADTBILD$weit.get() ? 440.0 : wert;
	}

	/**
	 * geometryOk's 72 becomes the same 480 margin that the reason counter uses for reason 0.
	 */
	@ModifyConstant(method = "geometryOk", constant = @Constant(intValue = 72), require = 0)
	private int b7stadtbild$reservierung(int wert)
	{
		return B7STADTBILD$weit.get() ? RESERVIERUNG_WEIT : wert;
	}

	/**
	 * pointAt's 1.5 becomes 60 during the retry.
	 */
	@ModifyConstant(method = "pointAt", constant = @Constant(doubleValue = 1.5), require = 0)
	private static double b7stadtbild$seitlich(double wert)
	{
		return B7STADTBILD$weit.get() ? 60.0 : wert;
	}

	/**
	 * 250 becomes 420, which matches the upper bound that is counted as reason 2.
	 */
	@ModifyConstant(method = "geometryOk", constant = @Constant(doubleValue = 250.0), require = 0)
	private double b7stadtbild$stadtAbstand(double wert)
	{
		return B7STADTBILD$weit.get() ? 420.0 : wert;
	}

	/**
	 * In the two-argument planCapital, 112 and 240 become 60 and 420 during the retry.
	 */
	@ModifyConstant(method = "planCapital(Lcom/ixnovik/cities/roads/RoadCorridorContracts$Capital;Ljava/lang/String;)Lde/ixvenia/b7power/site/SitePlanner$Planned;",
			constant = @Constant(doubleValue = 112.0), require = 0)
	private double b7stadtbild$von(double wert)
	{
		return B7STADTBILD$weit.get() ? 60.0 : wert;
	}

	@ModifyConstant(method = "planCapital(Lcom/ixnovik/cities/roads/RoadCorridorContracts$Capital;Ljava/lang/String;)Lde/ixvenia/b7power/site/SitePlanner$Planned;",
			constant = @Constant(doubleValue = 240.0), require = 0)
	private double b7stadtbild$bis(double wert)
	{
		return B7STADTBILD$weit.get() ? 420.0 : wert;
	}

	/**
	 * 16 becomes 26, and the second int constant 7 (ordinal 1) becomes 11.
	 */
	@ModifyConstant(method = "planCapital(Lcom/ixnovik/cities/roads/RoadCorridorContracts$Capital;Ljava/lang/String;)Lde/ixvenia/b7power/site/SitePlanner$Planned;",
			constant = @Constant(intValue = 16), require = 0)
	private int b7stadtbild$hang(int wert)
	{
		return B7STADTBILD$weit.get() ? 26 : wert;
	}

	@ModifyConstant(method = "planCapital(Lcom/ixnovik/cities/roads/RoadCorridorContracts$Capital;Ljava/lang/String;)Lde/ixvenia/b7power/site/SitePlanner$Planned;",
			constant = @Constant(intValue = 7, ordinal = 1), require = 0)
	private int b7stadtbild$unterbau(int wert)
	{
		return B7STADTBILD$weit.get() ? 11 : wert;
	}
}
