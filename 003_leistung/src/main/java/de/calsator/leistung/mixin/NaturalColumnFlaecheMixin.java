/*
 * Serves m_198256_ on the target chunk class from the Streifen attached through FlaecheTraeger,
 * before the original runs. With no Streifen or no stored entry, the original computes as usual,
 * and nothing is stored here.
 */
package de.calsator.leistung.mixin;

import de.calsator.leistung.FlaecheTraeger;
import de.calsator.leistung.Gelaende;
import de.calsator.leistung.Streifen;

import net.minecraft.core.QuartPos;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "de.quavero.dtc.biomes.worldgen.DtcV4ChunkGenerator$NaturalColumnNoiseChunk")
public abstract class NaturalColumnFlaecheMixin {

    @Inject(method = "m_198256_(II)I", at = @At("HEAD"), require = 0, cancellable = true)
    private void b7leistung$schnell(int x, int z, CallbackInfoReturnable<Integer> rueckgabe) {
        Streifen tuer = ((FlaecheTraeger) this).b7leistung$flaeche();
        if (tuer == null) {
            return;
        }
        long schluessel = Streifen.schluessel(QuartPos.m_175402_(QuartPos.m_175400_(x)), QuartPos.m_175402_(QuartPos.m_175400_(z)));
        long treffer = tuer.hole(schluessel);
        // Long.MIN_VALUE steht für „nichts gespeichert"
        if (treffer != Long.MIN_VALUE) {
            Gelaende.FLAECHE_TREFFER.increment();
            // Stored values come from int results, so the cast is exact: 63 is held as 63L and
            // returned as 63.
            rueckgabe.setReturnValue((int) treffer);
        }
    }
}
