package de.calsator.stadtbild.mixin;

import de.calsator.stadtbild.B7Stadtbild;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

@Mixin(targets = "de.quavero.dtc.biomes.worldgen.DtcV4ChunkGenerator")
public abstract class MeerMixin
{
	/** Senkt den Meeresspiegel um einen Block, wenn B7Stadtbild.meer() gilt. */
	@ModifyConstant(method = {"plannedBaseHeight", "plannedSurfaceSample", "plannedColumnSample",
							   "constructEnvironmentChunk"},
			constant = @Constant(intValue = 63), require = 0)
	private int b7stadtbild$meer(int wert)
	{
		// All four methods get the same swap, so the sea level agrees between height planning,
		// sampling and chunk building.
		return B7Stadtbild.meer() ? 62 : wert;
	}

	/** Senkt die zugehörige Höhe in plannedBaseHeight ebenfalls um einen Block. */
	@ModifyConstant(method = "plannedBaseHeight", constant = @Constant(intValue = 64), require = 0)
	private int b7stadtbild$meerHoehe(int wert)
	{
		// Keeps the gap of one block above the lowered level.
		return B7Stadtbild.meer() ? 63 : wert;
	}
}
