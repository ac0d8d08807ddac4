/*
 * Replaces SequenceRule.tryApply with a first-match loop. Each rule is asked in list order, and
 * the first non-null block state is returned. The result is null when no rule applies, which
 * includes an empty list.
 */
package de.calsator.leistung.mixin;

import java.util.List;
import java.util.RandomAccess;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.SurfaceRules;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;

/**
 * Prüft die Regeln der Sequenz der Reihe nach; der erste Treffer ist das Ergebnis.
 * Listen mit wahlfreiem Zugriff werden per Index durchlaufen.
 */
@Pseudo
@Mixin(targets = "net.minecraft.world.level.levelgen.SurfaceRules$SequenceRule")
public abstract class LastFlaechenMixin {

    @Shadow
    @Final
    private List<Object> rules;

    @Overwrite
    public BlockState tryApply(int blockX, int blockY, int blockZ) {
        List<?> rules = this.rules;
        // RandomAccess lists are walked by index, so no iterator is allocated. Other lists use the
        // for-each loop, because get(i) on a linked list costs time proportional to i, which would
        // make a 100-rule scan touch about 5,000 nodes.
        if (rules instanceof RandomAccess) {
            int size = rules.size();
            for (int i = 0; i < size; i++) {
                BlockState erg =
                        ((SurfaceRules.SurfaceRule) rules.get(i)).tryApply(blockX, blockY, blockZ);
                if (erg != null) {
                    return erg;
                }
            }
        } else {
            for (SurfaceRules.SurfaceRule rule :
                    (List<SurfaceRules.SurfaceRule>) rules) {
                BlockState erg = rule.tryApply(blockX, blockY, blockZ);
                if (erg != null) {
                    return erg;
                }
            }
        }
        return null;
    }
}
