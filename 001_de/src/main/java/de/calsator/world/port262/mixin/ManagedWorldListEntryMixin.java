/*
 * Hides the world-list entry's experimental warning for worlds that ManagedWorldPresentation
 * flags. It does this by cancelling renderExperimentalWarning before anything is drawn. The
 * summary it checks is the same object that the summary-load hook in this package marks.
 */
package de.calsator.world.port262.mixin;

import de.calsator.world.port262.client.ManagedWorldPresentation;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.level.storage.LevelSummary;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "net.minecraft.client.gui.screens.worldselection.WorldSelectionList$WorldListEntry")
abstract class ManagedWorldListEntryMixin {
    /**
     * The entry's own LevelSummary, shadowed so it can be read and passed to
     * hidePackLifecycleBadge.
     */
    @Shadow @Final LevelSummary f_101695_;

    @Inject(method = "renderExperimentalWarning", at = @At("HEAD"), cancellable = true)
    private void b7$hideManagedWorldBadge(GuiGraphics guiGraphics, int x, int y, int width, int height,
            CallbackInfo info) {
        // When the check is false the original method runs and draws as usual.
        if (ManagedWorldPresentation.hidePackLifecycleBadge(f_101695_)) {
            info.cancel();
        }
    }
}
