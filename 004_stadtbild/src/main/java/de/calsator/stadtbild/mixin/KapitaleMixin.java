/*
 * Records side data while V5Capitals.planV6Town runs and returns every original result unchanged.
 * The seed passed to CapitalTerrainGeometryV6.of goes into StadtTyp.WELT. The plan origin from
 * planOriginX and planOriginZ goes into Planbild.URSPRUNG as an {x, z} pair. Each origin wrapper
 * replaces only its own coordinate and keeps the other from the array stored before, so the X and
 * Z calls may come in either order.
 */
package de.calsator.stadtbild.mixin;

import com.ixnovik.cities.city.terrain.v4.CapitalTerrainGeometryV6;
import com.ixnovik.cities.city.terrain.v4.MandatoryCapitalRegionsV4;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import de.calsator.stadtbild.plan.Planbild;
import de.calsator.stadtbild.plan.StadtTyp;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(targets = "com.ixnovik.cities.city.v5.runtime.V5Capitals")
public abstract class KapitaleMixin
{
	/** Merkt sich den Seed, mit dem die Geometrie dieses Plans erzeugt wird. */
	@WrapOperation(method = "planV6Town",
			at = @At(value = "INVOKE", target = "Lcom/ixnovik/cities/city/terrain/v4/CapitalTerrainGeometryV6;of(JLcom/ixnovik/cities/city/terrain/v4/MandatoryCapitalRegionsV4$BiomeRole;)Lcom/ixnovik/cities/city/terrain/v4/CapitalTerrainGeometryV6;"),
			require = 0)
	private static CapitalTerrainGeometryV6 b7stadtbild$welt(long seed,
			MandatoryCapitalRegionsV4.BiomeRole role, Operation<CapitalTerrainGeometryV6> original)
	{
		StadtTyp.WELT.set(seed);
		return original.call(seed, role);
	}

	/**
	 * Stores a fresh two-element array instead of writing into the stored one, and keeps Z from
	 * the previous array or 0 when none is stored yet; after X = 40 and then Z = -16 the holder
	 * contains {40, -16}.
	 */
	@WrapOperation(method = "planV6Town",
			at = @At(value = "INVOKE", target = "Lcom/ixnovik/cities/city/terrain/v4/CapitalTerrainGeometryV6;planOriginX(I)I"),
			require = 0)
	private static int b7stadtbild$ursprungX(CapitalTerrainGeometryV6 geometrie, int sector,
			Operation<Integer> original)
	{
		int x = original.call(geometrie, sector);
		int[] alt = Planbild.URSPRUNG.get();
		Planbild.URSPRUNG.set(new int[] { x, alt == null ? 0 : alt[1] });
		return x;
	}

	/**
	 * Mirror of the X wrapper: keeps the stored X, or 0 if nothing is stored, and replaces only Z.
	 */
	@WrapOperation(method = "planV6Town",
			at = @At(value = "INVOKE", target = "Lcom/ixnovik/cities/city/terrain/v4/CapitalTerrainGeometryV6;planOriginZ(I)I"),
			require = 0)
	private static int b7stadtbild$ursprungZ(CapitalTerrainGeometryV6 geometrie, int sector,
			Operation<Integer> original)
	{
		int z = original.call(geometrie, sector);
		int[] alt = Planbild.URSPRUNG.get();
		Planbild.URSPRUNG.set(new int[] { alt == null ? 0 : alt[0], z });
		return z;
	}
}
