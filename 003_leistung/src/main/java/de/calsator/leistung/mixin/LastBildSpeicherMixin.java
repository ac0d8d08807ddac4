/*
 * Routes every FileChannel.force call in the run-state IO class through Lastregler.bildSpeicher,
 * passing along the original channel and the metadata flag.
 */
package de.calsator.leistung.mixin;

import de.calsator.leistung.Lastregler;

import java.io.IOException;
import java.nio.channels.FileChannel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Überlässt dem Lastregler, ob beim Speichern des Laufstands ein Schreiben auf die
 * Platte erzwungen wird.
 */
@Pseudo
@Mixin(targets = "de.ixvenia.blockframe.core.state.NioRunStateIo", remap = false)
public abstract class LastBildSpeicherMixin {

    @Redirect(method = "*", at = @At(value = "INVOKE", target = "Ljava/nio/channels/FileChannel;force(Z)V"), require = 0)
    private void b7leistung$ohneErzwingen(FileChannel kanal, boolean erzwingen) throws IOException {
        // IOException is declared, matching force itself, so errors from Lastregler.bildSpeicher
        // reach the caller's existing handling.
        Lastregler.bildSpeicher(kanal, erzwingen);
    }
}
