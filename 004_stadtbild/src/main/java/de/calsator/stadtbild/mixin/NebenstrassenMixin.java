/*
 * Reshapes the street pattern of V6Streamlines by town type, but only when StadtTyp.an() holds and
 * the town is not RING. It replaces the field method with its own direction-field builder, scales
 * both streamline spacings and can skip deflecting major streets. The field is a four-fold
 * orientation stored as cosine and sine of four times the angle in f4c and f4s, on a cw by ch grid
 * of 4-block cells. The builder calls splat along streets and the outline, then adds radial,
 * per-tile and global terms to each cell's stored values and rotates them.
 */
package de.calsator.stadtbild.mixin;

import com.ixnovik.cities.city.v5.V5Geometry;
import com.ixnovik.cities.city.v5.V5Geometry.P;
import com.ixnovik.cities.city.v5.V5Street;
import com.ixnovik.cities.city.v6.V6Noise;
import com.ixnovik.cities.city.v6.V6Town;
import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import de.calsator.stadtbild.TypTraeger;
import de.calsator.stadtbild.plan.StadtTyp;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.BiPredicate;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "com.ixnovik.cities.city.v6.V6Streamlines")
public abstract class NebenstrassenMixin
{
	@Shadow @Final
	private V6Town t;
	@Shadow @Final
	private int cw;
	@Shadow @Final
	private int ch;
	@Shadow @Final
	private float[] f4c;
	@Shadow @Final
	private float[] f4s;

	@Shadow @Final
	static double[] TURN;

	@Shadow
	private void splat(double x, double z, double align, double power, double reach)
	{
		throw new AssertionError();
	}

	/**
	 * Null means the target keeps its own behaviour. The cast to TypTraeger requires V6Town to
	 * implement that interface at runtime; otherwise it throws ClassCastException.
	 */
	@Unique
	private StadtTyp b7stadtbild$typ()
	{
		if (!StadtTyp.an())
			return null;
		StadtTyp typ = ((TypTraeger) t).b7stadtbild$typ();
		return typ == StadtTyp.RING ? null : typ;
	}

	/** Ersetzt das Richtungsfeld durch ein eigenes, nach Stadttyp gewichtetes Feld. */
	@Inject(method = "field", at = @At("HEAD"), cancellable = true, require = 0)
	private void b7stadtbild$feld(CallbackInfo callback)
	{
		StadtTyp typ = b7stadtbild$typ();
		if (typ == null)
			return;
		// Cancelling at HEAD skips the target's own field body, so for these types this method is
		// the only field construction.
		callback.cancel();

		// Entlang der Straßen (ohne Kreisverkehre) alle 12 Punkte in Straßenrichtung ausrichten.
		for (V5Street st : t.streets)
		{
			if (st.kind() == V5Street.Kind.ROUNDABOUT)
				continue;
			for (int j = 0; j < st.size(); j += 12)
			{
				P q = st.tangent(j);
				splat(st.x(j), st.z(j), Math.atan2(q.z(), q.x()), typ.strasse, 58.0);
			}
		}
		// Entlang des geschlossenen Umrisses; die Richtung kommt aus den Punkten vier davor und vier dahinter.
		List<P> ring = new ArrayList<>(t.shape.outline());
		// Repeating the first point closes the loop before resampling at 6-block spacing;
		// polycount then leaves out the final resampled point.
		ring.add(ring.get(0));
		List<P> random = V5Geometry.resample(ring, 6.0);
		int polycount = random.size() - 1;
		for (int i = 0; i < polycount; i++)
		{
			// floorMod wraps the neighbour indices around the ring: with 100 points, point 2 takes
			// its direction from points 98 and 6.
			P vor = random.get(Math.floorMod(i - 4, polycount));
			P nach = random.get(Math.floorMod(i + 4, polycount));
			double align = Math.atan2(nach.z() - vor.z(), nach.x() - vor.x());
			splat(random.get(i).x(), random.get(i).z(), align, typ.umriss, 46.0);
		}

		// Je Kachel ein zufälliger Winkel innerhalb der Streuung des Typs.
		double[] tile = new double[t.shape.tiles().size()];
		// Draws from the town's rng in tile order, so the number of draws here affects any later
		// use of t.rng. A spread of 30 degrees gives angles within plus or minus 15 degrees.
		for (int tk = 0; tk < tile.length; tk++)
			tile[tk] = Math.toRadians((t.rng.nextDouble() - 0.5) * typ.kachelStreuungGrad);

		// Globale Richtung: BAND längs der längeren Achse, sonst 0.
		double winkel = 0.0;
		// RASTER keeps 0, like every other non-BAND type; BAND uses 0 when W >= H and 90 degrees
		// otherwise.
		if (typ == StadtTyp.RASTER)
			winkel = 0.0;
		else if (typ == StadtTyp.BAND)
			winkel = t.W >= t.H ? 0.0 : Math.PI / 2.0;
		V6Noise fld = t.noise.fork(4242);

		for (int zz = 0; zz < ch; zz++)
		{
			for (int xx = 0; xx < cw; xx++)
			{
				int q = xx + zz * cw;
				// Cell centres sit 2 blocks into each 4-block cell, so cell (3, 1) samples x 14, z
				// 6. The district lookup clamps these to the last town column and row.
				double x = xx * 4 + 2, z = zz * 4 + 2;
				int ti = Math.min(t.W - 1, (int) x), tj = Math.min(t.H - 1, (int) z);
				// Bezirk der Zelle, 0 ohne Bezirkskarte.
				byte di = t.district == null ? 0 : t.district[ti + tj * t.W];
				double fc = f4c[q], fs = f4s[q];

				// [B] Radialanteil um den Knoten: innen fest, außen glockenförmig abfallend.
				double rr = Math.hypot(x - t.node.x(), z - t.node.z());
				// Inside ringRadius the radial weight is constant. Outside it falls off as a
				// Gaussian, so one sigma beyond the ring it is about 0.37 times radialAussen.
				double amp = rr < t.ringRadius ? typ.radialInnen
					: Math.exp(-Math.pow((rr - t.ringRadius) / typ.radialSigma, 2)) * typ.radialAussen;
				double da = Math.atan2(z - t.node.z(), x - t.node.x());
				// Angles enter multiplied by four, so directions 90 degrees apart add up instead
				// of cancelling.
				fc += amp * Math.cos(4.0 * da);
				fs += amp * Math.sin(4.0 * da);

				// [G] Ausrichtung je Kachel.
				if (typ.kachelGewicht > 0.0)
				{
					// A negative tileAt result falls back to the angle of tile 0.
					double ta = tile[Math.max(0, t.shape.tileAt(x, z))];
					fc += typ.kachelGewicht * Math.cos(4.0 * ta);
					fs += typ.kachelGewicht * Math.sin(4.0 * ta);
				}

				// [R] eine Richtung über die ganze Karte.
				if (typ.globalGewicht > 0.0)
				{
					fc += typ.globalGewicht * Math.cos(4.0 * winkel);
					fs += typ.globalGewicht * Math.sin(4.0 * winkel);
				}

				// Winkel aus dem gemittelten Feld, je Bezirk mit Rauschen gedreht.
				double a = 0.25 * Math.atan2(fs, fc)
						 + Math.toRadians(TURN[di]) * fld.fbm(x, z, 220, 2) * typ.rausch;
				// Stärke des Feldes bleibt erhalten.
				double s = Math.hypot(fc, fs);
				// A quarter of atan2 recovers one representative angle. The noise turn is added to
				// it, and multiplying by four again re-encodes the result.
				f4c[q] = (float) (Math.cos(4.0 * a) * s);
				f4s[q] = (float) (Math.sin(4.0 * a) * s);
			}
		}
	}

	/** Skaliert die Abstände der Stromlinien nach Stadttyp. */
	@ModifyReturnValue(method = "dsepMajor", at = @At("RETURN"), require = 0)
	private double b7stadtbild$blockLang(double wert)
	{
		// Both spacing hooks multiply the target's result; a dsepMajor factor of 1.5 turns 40 into
		// 60.
		StadtTyp typ = b7stadtbild$typ();
		return typ == null ? wert : wert * typ.dsepMajor;
	}

	@ModifyReturnValue(method = "dsepMinor", at = @At("RETURN"), require = 0)
	private double b7stadtbild$blockKurz(double wert)
	{
		StadtTyp typ = b7stadtbild$typ();
		return typ == null ? wert : wert * typ.dsepMinor;
	}

	/** Typen mit gerade lassen die Hauptstraßen unabgelenkt. */
	@WrapOperation(method = "majors",
			at = @At(value = "INVOKE",
					 target = "Lcom/ixnovik/cities/city/v6/V6Town;deflect(Ljava/util/List;DLjava/util/Random;DDLjava/util/function/BiPredicate;)Ljava/util/List;"),
			require = 0)
	private List<P> b7stadtbild$gerade(List<P> pts, double step, Random rng, double maxTurn, double reach,
									   BiPredicate<Double, Double> lock, Operation<List<P>> original)
	{
		// With gerade set, the points are returned as given and deflect is not called at all.
		StadtTyp typ = b7stadtbild$typ();
		if (typ != null && typ.gerade)
			return pts;
		return original.call(pts, step, rng, maxTurn, reach, lock);
	}

}
