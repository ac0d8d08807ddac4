package de.calsator.leistung.mixin.sicher;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** {@link StructureTemplate.Palette}: die Block-Zuordnung der Palette wird nach dem Erzeugen
 * in eine synchronisierte Map gehüllt, damit parallele Zugriffe sie nicht beschädigen.
 * Optional ({@code require = 0}).
 */
@Mixin(StructureTemplate.Palette.class)
public abstract class BauplanPaletteMixin {
    @Shadow @Final @Mutable
    private Map<Block, List<StructureTemplate.StructureBlockInfo>> f_74646_;

    /**
     * Runs when the constructor returns, so the map it built is the one that gets wrapped.
     */
    @Inject(method = "<init>", at = @At("RETURN"), require = 0)
    private void b7leistung$sicher(CallbackInfo info) {
        // Single calls are locked, but iterating the wrapped map still needs a lock on the map
        // itself.
        this.f_74646_ = Collections.synchronizedMap(this.f_74646_);
    }
}
