/*
 * Plays two short interface sounds through the client's sound manager: a quiet, high-pitched hover
 * tick and a louder open tick.
 */
package de.quavero.settlements.runtime.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;

/** Sound feedback for the trader client screen. */
final class TraderUiSounds {
    private TraderUiSounds() {
    }

    static void playHoverTick() {
        // This sound is obtained by a call on the constant and cast to SoundEvent, whereas the
        // open tick uses its constant directly.
        play((SoundEvent) SoundEvents.f_12490_.m_203334_(), 1.48F, 0.08F);
    }

    static void playOpenTick() {
        play(SoundEvents.f_184215_, 1.18F, 0.24F);
    }

    private static void play(SoundEvent sound, float pitch, float volume) {
        Minecraft minecraft = Minecraft.m_91087_();
        // Returns without sound when the client instance, its f_91074_ field or the manager from
        // m_91106_ is null.
        if (minecraft == null || minecraft.f_91074_ == null || minecraft.m_91106_() == null) return;
        minecraft.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(sound, pitch, volume));
    }
}
