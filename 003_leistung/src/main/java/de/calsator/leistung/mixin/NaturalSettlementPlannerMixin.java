/*
 * Replaces the planner's rank and worldRank outright. With B7Leistung.rangCache off, they call
 * Rang's original routines; with it on, they call Rang's cached ones. Both paths get the same
 * DOMAIN bytes, world seed, catalog and policy hashes, and kind. The cached variants additionally
 * receive the whole Inputs object.
 */
package de.calsator.leistung.mixin;

import com.ixnovik.cities.city.planning.NaturalSettlementPlanner;

import de.calsator.leistung.B7Leistung;
import de.calsator.leistung.Rang;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;
import org.spongepowered.asm.mixin.Shadow;

/**
 * Rangberechnung wahlweise ueber den Rang-Zwischenspeicher oder die
 * Originalberechnung, beide mit denselben Feldwerten.
 */
@Mixin(NaturalSettlementPlanner.class)
public abstract class NaturalSettlementPlannerMixin {
    /**
     * Shadow of the planner's DOMAIN byte array, read from the target class so both paths hash
     * with the same value.
     */
    @Shadow
    @Final
    private static byte[] DOMAIN;

    @Overwrite
    private static int rank(NaturalSettlementPlanner.Inputs inputs, String kind, int salt, int index) {
        if (!B7Leistung.rangCache()) {
            return Rang.rankOriginal(
                    DOMAIN, inputs.worldSeed(), inputs.catalogRootSha256(),
                    inputs.policy().rootSha256(), inputs.city().id(), kind, salt, index);
        }
        return Rang.rank(
                inputs, DOMAIN, inputs.worldSeed(), inputs.catalogRootSha256(),
                inputs.policy().rootSha256(), inputs.city().id(), kind, salt, index);
    }

    /**
     * Unlike rank, this passes no city, salt or index to Rang, only the world-level values and the
     * kind.
     */
    @Overwrite
    private static int worldRank(NaturalSettlementPlanner.Inputs inputs, String kind) {
        if (!B7Leistung.rangCache()) {
            return Rang.worldRankOriginal(
                    DOMAIN, inputs.worldSeed(), inputs.catalogRootSha256(),
                    inputs.policy().rootSha256(), kind);
        }
        return Rang.worldRank(
                inputs, DOMAIN, inputs.worldSeed(), inputs.catalogRootSha256(),
                inputs.policy().rootSha256(), kind);
    }
}
