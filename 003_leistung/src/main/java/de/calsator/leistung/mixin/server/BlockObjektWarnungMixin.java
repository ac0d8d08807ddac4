/*
 * Limits a two-argument Logger.warn call inside LevelChunk: every call raises the shared
 * Meldungen.BLOCKOBJEKT counter, only the first five are passed on to the original call, and the
 * fifth also logs a single info notice.
 */
package de.calsator.leistung.mixin.server;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import de.calsator.leistung.B7Leistung;

import net.minecraft.world.level.chunk.LevelChunk;

import org.slf4j.Logger;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Modul Meldungen (BlockObjektWarnung): die Block-Objekt-Ladewarnung aus
 * {@code LevelChunk} wird nur für die ersten fünf Fälle ausgegeben; danach
 * wird sie nur noch gezählt.
 */
@Mixin(LevelChunk.class)
public abstract class BlockObjektWarnungMixin {

    @WrapOperation(
            method = "m_62870_",
            at = @At(
                    value = "INVOKE",
                    target = "Lorg/slf4j/Logger;warn(Ljava/lang/String;"
                            + "Ljava/lang/Object;Ljava/lang/Object;)V"),
            require = 0)
    private void b7leistung$begrenzt(Logger logger, String format,
            Object block, Object stelle,
            Operation<Void> original) {
        long zaehler = de.calsator.leistung.Meldungen.BLOCKOBJEKT
                .incrementAndGet();
        // Calls 1 to 5 are forwarded. From call 6 on, the warning is dropped and only the counter
        // grows.
        if (zaehler <= 5L) {
            original.call(logger, format, block, stelle);
            // Testing for exactly five prints the notice once, right after the last forwarded
            // warning.
            if (zaehler == 5L) {
                B7Leistung.LOGGER.info("B7LEISTUNG weitere "
                        + "Block-Objekt-Ladewarnungen werden nur noch "
                        + "gezählt (Summe beim Serverende)");
            }
        }
    }
}
