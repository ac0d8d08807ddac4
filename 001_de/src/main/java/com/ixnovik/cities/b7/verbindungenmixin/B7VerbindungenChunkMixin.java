/*
 * Injects a callback at the tail of LevelChunk's m_62812_ and, only when the chunk's m_62953_
 * value is a ServerLevel, passes the chunk and that level to B7Verbindungen.onPostProcess; chunks
 * on any other level are ignored.
 */
package com.ixnovik.cities.b7.verbindungenmixin;

import com.ixnovik.cities.b7.verbindungen.B7Verbindungen;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.LevelChunk;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Notifies {@link B7Verbindungen} once a server-side chunk has finished post-processing.
 */
@Mixin(LevelChunk.class)
abstract class B7VerbindungenChunkMixin {
    /**
     * require = 1 makes mixin application fail if this injection finds no target, instead of the
     * hook silently going missing.
     */
    @Inject(method = "m_62812_()V", at = @At("TAIL"), require = 1)
    private void b7verbindungen$afterPostProcess(CallbackInfo callbackInfo) {
        LevelChunk chunk = (LevelChunk) (Object) this;
        if (chunk.m_62953_() instanceof ServerLevel level) {
            B7Verbindungen.onPostProcess(chunk, level);
        }
    }
}
