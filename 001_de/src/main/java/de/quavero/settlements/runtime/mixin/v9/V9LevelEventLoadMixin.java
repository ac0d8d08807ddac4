/*
 * Injects into the constructor of Forge's LevelEvent.Load so that every new Load event first calls
 * V9RuntimeLoadGenerationLoaderHooks.beforeLevelLoadEvent with its level. The hook itself decides
 * from the call stack whether the event belongs to the server's initially created levels.
 */
package de.quavero.settlements.runtime.mixin.v9;

import de.quavero.settlements.runtime.worldgen.v9.facts.V9RuntimeLoadGenerationLoaderHooks;

import net.minecraft.world.level.LevelAccessor;
import net.minecraftforge.event.level.LevelEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * remap = false on both the mixin and the injection, because LevelEvent.Load belongs to Forge and
 * its constructor is named as written.
 */
@Mixin(value = LevelEvent.Load.class, remap = false)
abstract class V9LevelEventLoadMixin {
    /**
     * Runs at the end of the Load event's constructor, before the event is posted. The hook runs
     * inside the constructor, so the constructor frame, and MinecraftServer.createLevels below it
     * when the server constructs the event for its initially created levels, are on the stack the
     * hook checks; for every other Load event it does nothing.
     */
    @Inject(method = "<init>(Lnet/minecraft/world/level/LevelAccessor;)V",
            at = @At("RETURN"), require = 1, remap = false)
    private void dtcSettlements$beforeLevelLoadEvent(LevelAccessor level, CallbackInfo callback) {
        // The level is the same LevelAccessor the constructor received. Because the call runs
        // before the event is posted, listeners of the Load event see its effects.
        V9RuntimeLoadGenerationLoaderHooks.beforeLevelLoadEvent(level);
    }
}
