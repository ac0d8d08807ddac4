package de.quavero.settlements.runtime.mixin;

import de.quavero.settlements.runtime.worldgen.v9.facts.V9RuntimeLoadGenerationLoaderHooks;

import java.util.Collection;
import java.util.concurrent.CompletableFuture;

import net.minecraft.server.MinecraftServer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Hooks the runtime loader into resource reloads and level preparation. */
@Mixin(MinecraftServer.class)
abstract class MinecraftServerMixin {
    /** Replaces the resource reload with the hook's future when it returns one. */
    @Inject(method = "m_129861_(Ljava/util/Collection;)Ljava/util/concurrent/CompletableFuture;",
            at = @At("HEAD"), cancellable = true, require = 1)
    private void dtc$rejectLiveReloadForFrozenV10(Collection<String> selectedPacks,
                                                  CallbackInfoReturnable<CompletableFuture<Void>> cir) {
        // A null result lets the reload run as usual. Any other future is returned in its place,
        // and because the injection is cancellable, the original body is skipped.
        CompletableFuture reject = V9RuntimeLoadGenerationLoaderHooks.beforeServerReloadResources(
                (MinecraftServer) (Object) this);
        if (reject != null) cir.setReturnValue(reject);
    }

    /** Runs the loader hook before the server prepares its levels. */
    @Inject(method = "m_129940_", at = @At("HEAD"), require = 1)
    private void dtc$requireV10PublicationBeforePrepareLevels(CallbackInfo ci) {
        // This injection cannot cancel, so level preparation always continues once the hook
        // returns normally.
        V9RuntimeLoadGenerationLoaderHooks.beforePrepareLevels((MinecraftServer) (Object) this);
    }
}
