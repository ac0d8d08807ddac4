/*
 * Gives Regalsicht.vorSenden the level and chunk at the head of PlayerChunkSender.sendChunk.
 * Anything it changes in the chunk is therefore in place before the chunk is sent over that
 * player's connection.
 */
package de.calsator.leistung.mixin;

import de.calsator.leistung.Regalsicht;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.network.PlayerChunkSender;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.level.chunk.LevelChunk;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Ruft {@link Regalsicht#vorSenden} auf, bevor ein Abschnitt an den Klienten geschickt wird.
 */
@Mixin(PlayerChunkSender.class)
public abstract class LastRegalSendenMixin {

    @Inject(method = "sendChunk", at = @At("HEAD"), require = 0)
    private static void b7leistung$regale(
            ServerGamePacketListenerImpl spielpaket, ServerLevel welt, LevelChunk abschnitt, CallbackInfo ci) {
        // Nothing is cancelled here. The chunk is sent afterwards as usual, and the packet
        // listener itself is not passed on.
        Regalsicht.vorSenden(welt, abschnitt);
    }
}
