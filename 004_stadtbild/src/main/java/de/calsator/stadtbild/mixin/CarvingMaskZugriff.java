package de.calsator.stadtbild.mixin;

import net.minecraft.world.level.chunk.CarvingMask;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Zugriff auf die interne Maske der {@link CarvingMask}. */
@Mixin(CarvingMask.class)
public interface CarvingMaskZugriff {
  /** Liest die interne Zusatzmaske der {@link CarvingMask}. */
  @Accessor("f_196706_")
  CarvingMask.Mask b7stadtbild$zusatz();
}
