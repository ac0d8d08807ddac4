/*
 * Shares monster kill XP with a community by wrapping awardConfirmedDeath. HEAD stores the dead
 * entity in a thread-local, and RETURN clears it. Each complete call inside the method is
 * redirected: it runs unchanged, and on an awarded or at_cap result the stored entity and the XP
 * amount go to GruppenXp.teilen.
 */
package de.calsator.gemeinschaft.mixin;

import de.calsator.gemeinschaft.GruppenXp;
import de.ixvenia.dtccore.api.CharacterProgressionApi;
import de.ixvenia.pathweaver.progression.kill.CharacterKillXpAttempt;

import java.util.UUID;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Monster-XP unter Gemeinschaften: Der {@code complete}-Aufruf in
 * {@code awardConfirmedDeath} wird ersetzt. Er laeuft unveraendert, und wurde
 * XP vergeben (oder ist der Cap erreicht), wird sie zusaetzlich ueber
 * {@code GruppenXp} mit der Gemeinschaft geteilt.
 */
@Mixin(targets = "de.ixvenia.pathweaver.progression.kill.CharacterKillXpService", remap = false)
public abstract class KillXpMixin {

    /** Das gestorbene Wesen während {@code awardConfirmedDeath} – null sonst. */
    @Unique private static final ThreadLocal<LivingEntity> b7g$opfer = new ThreadLocal<>();

    @Inject(method = "awardConfirmedDeath", at = @At("HEAD"))
    private static void b7g$start(LivingEntity wesen, DamageSource quelle, CallbackInfo ci) {
        b7g$opfer.set(wesen);
    }

    @Inject(method = "awardConfirmedDeath", at = @At("RETURN"))
    private static void b7g$ende(LivingEntity wesen, DamageSource quelle, CallbackInfo ci) {
        b7g$opfer.remove();
    }

    @Redirect(method = "awardConfirmedDeath",
            at = @At(value = "INVOKE",
                    target = "Lde/ixvenia/pathweaver/progression/kill/CharacterKillXpAttempt;complete"
                            + "(Lde/ixvenia/pathweaver/progression/kill/CharacterKillXpAttempt$Owner;Ljava/util/UUID;I)Lde/ixvenia/dtccore/api/CharacterProgressionApi$AwardResult;"))
    private static CharacterProgressionApi.AwardResult b7g$teilen(
            CharacterKillXpAttempt attempt, CharacterKillXpAttempt.Owner besitzer,
            UUID tokenUuid, int xp) {
        // The original award runs first and its result is returned unchanged, so the caller sees
        // the same outcome with or without sharing.
        CharacterProgressionApi.AwardResult ergebnis = attempt.complete(besitzer, tokenUuid, xp);
        // Any other result code skips sharing. The amount shared is the xp argument as it was
        // passed to complete.
        if ("awarded".equals(ergebnis.code()) || "at_cap".equals(ergebnis.code())) {
            // This is the entity set at HEAD of the same awardConfirmedDeath call on this thread.
            GruppenXp.teilen(b7g$opfer.get(), xp);
        }
        return ergebnis;
    }
}
