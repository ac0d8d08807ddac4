/*
 * Lowers the result of MaterialRuleContext.getMinSurfaceLevel toward a per-chunk height array that
 * is bound through b7stadtbild$bindGround; the array stays attached to this context until it is
 * rebound.
 */
package de.calsator.stadtbild.mixin;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import de.calsator.world.port263.PortSurfaceMark;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(targets = "net.minecraft.world.level.levelgen.material.MaterialRuleContext")
public abstract class OberflaecheMixin implements PortSurfaceMark
{
	@Shadow private int blockX;
	@Shadow private int blockZ;
	@Shadow private int surfaceDepth;
	@Unique
	private int[] b7stadtbild$boden;

	@Override
	public void b7stadtbild$bindGround(int[] rechnerHoehen)
	{
		// Stores the reference itself, so later writes by the caller into the array are seen here.
		b7stadtbild$boden = rechnerHoehen;
	}

	/** Senkt die Mindest-Oberfläche auf den gebundenen Boden der Spalte, sofern einer gesetzt ist. */
	@ModifyReturnValue(method = "getMinSurfaceLevel()I", at = @At("RETURN"), require = 1)
	private int b7stadtbild$minimum(int basis)
	{
		if (b7stadtbild$boden == null)
			return basis;
		// Indexed as 16 by 16 within the chunk, z row first and then x: block x 17, z 35 reads
		// entry 3 * 16 + 1 = 49. Integer.MIN_VALUE marks a column without ground; in every other
		// case the result is never above the original.
		int spitze = b7stadtbild$boden[(blockZ & 15) << 4 | blockX & 15];
		return spitze == Integer.MIN_VALUE ? basis : Math.min(basis, spitze + surfaceDepth - 8);
	}
}
