/*
 * Adds a head check to ProfileRegistry.forState that can end the lookup before the registry
 * searches anything. The decision rests only on what MoebelSchnell knows about profile candidates
 * for the block.
 */
package de.calsator.leistung.mixin.server;

import com.ixnovik.immersiveloot.FurnitureProfile;
import com.ixnovik.immersiveloot.ProfileRegistry;

import de.calsator.leistung.server.MoebelSchnell;

import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * « Immersive Loot » — {@code ProfileRegistry.forState(Snapshot, BlockState)} liefert sofort
 * {@code null}, wenn {@link MoebelSchnell} fuer den Block keine Profil-Kandidaten kennt.
 */
@Mixin(ProfileRegistry.class)
public abstract class MoebelProfilMixin {

    @Inject(method="forState(Lcom/ixnovik/immersiveloot/ProfileRegistry$Snapshot;"
                  + "Lnet/minecraft/world/level/block/state/BlockState;)Lcom/ixnovik/immersiveloot/FurnitureProfile;",
            at=@At("HEAD"), cancellable=true, require=0)
    private static void b7leistung$keinMoebel(
        final ProfileRegistry.Snapshot snapshot, final BlockState state,
        final CallbackInfoReturnable<FurnitureProfile> verlasse
    ) {
        // With a null snapshot or state the check is skipped and the original forState runs, so
        // neither hatKandidaten nor getBlock is given null.
        if (snapshot == null || state == null) return;
        // Only the Block is passed, so every state of one block gets the same answer here.
        if (!MoebelSchnell.hatKandidaten(snapshot, state.getBlock())) verlasse.setReturnValue(null);
    }
}
