/*
 * Lets a runtime hook veto the server's reload command before it runs. A true result from
 * beforeServerReloadCommand turns the command into a no-op that returns 0.
 */
package de.quavero.settlements.runtime.mixin.v9;

import com.mojang.brigadier.context.CommandContext;

import de.quavero.settlements.runtime.worldgen.v9.facts.V9RuntimeLoadGenerationLoaderHooks;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.commands.ReloadCommand;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ReloadCommand.class)
abstract class V10ReloadCommandMixin {
    /**
     * require = 1 makes mixin application fail if this HEAD injection finds no target, so the veto
     * cannot be dropped without notice.
     */
    @Inject(method = "m_287964_(Lcom/mojang/brigadier/context/CommandContext;)I",
            at = @At("HEAD"), cancellable = true, require = 1)
    private static void dtcSettlements$rejectFrozenV10ReloadCommand(
            CommandContext<CommandSourceStack> context,
            CallbackInfoReturnable<Integer> callback
    ) {
        if (V9RuntimeLoadGenerationLoaderHooks.beforeServerReloadCommand(context)) {
            // Setting a return value on a cancellable callback cancels the original body, and 0
            // becomes the command's result.
            callback.setReturnValue(0);
        }
    }
}
