/*
 * Cuts the block damage that a player deals inside someone else's land claim by that claim's
 * hardness, and leaves zombie damage as it is. A HEAD inject on apply records the level, the
 * position and the acting player in a thread-local. The first store to the int parameter voll in
 * that same call then reads and clears the record and divides the value. The two handlers share
 * only this thread-local, so they rely on running in that order on the same thread.
 */
package de.calsator.gemeinschaft.mixin;

import de.calsator.gemeinschaft.Daten;
import de.calsator.gemeinschaft.Mc;
import de.calsator.gemeinschaft.Schutz;
import de.ixvenia.dtccore.api.BlockHpApi;
import de.ixvenia.dtccore.api.DamageAssemblyDefinition;
import de.ixvenia.dtccore.blockhp.BlockHpProfile;
import de.ixvenia.dtccore.blockhp.HeldBlockSkill;
import de.ixvenia.dtccore.blockhp.NormalTeamBlockHit;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Verringert den Blockschaden, den ein Spieler (ausser im Kreativmodus) im
 * fremden Landanspruch anrichtet, um die Haerte dieses Anspruchs.
 * Zombieschaden bleibt unberuehrt.
 *
 * Am Anfang von {@code apply} wird gemerkt, wer wo schlaegt; beim ersten
 * Speichern des Schadenswerts wird dieser dann geteilt.
 */
@Mixin(targets = "de.ixvenia.dtccore.blockhp.BlockHpService", remap = false)
public abstract class BlockHpSchadenMixin {

    /** { ServerLevel, BlockPos, ServerPlayer } des laufenden Treffers, sonst null. */
    @Unique private static final ThreadLocal<Object[]> b7g$ort = new ThreadLocal<>();

    @Inject(method = "apply(Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/core/BlockPos;Lde/ixvenia/dtccore/api/DamageAssemblyDefinition;Lnet/minecraft/world/level/block/state/BlockState;Lde/ixvenia/dtccore/blockhp/BlockHpProfile;IDLde/ixvenia/dtccore/api/BlockHpApi$DamageKind;Lnet/minecraft/server/level/ServerPlayer;Lnet/minecraft/world/entity/Entity;ZLde/ixvenia/dtccore/blockhp/HeldBlockSkill;Lde/ixvenia/dtccore/blockhp/NormalTeamBlockHit;)Lde/ixvenia/dtccore/api/BlockHpApi$DamageResult;", at = @At("HEAD"))
    private static void b7g$merke(ServerLevel level, BlockPos pos,
                                  DamageAssemblyDefinition definition, BlockState state,
                                  BlockHpProfile profile, int voll, double qualitaet,
                                  BlockHpApi.DamageKind kind, ServerPlayer spieler,
                                  Entity ausloeser, boolean nurZerstoeren,
                                  HeldBlockSkill werkzeug, NormalTeamBlockHit fremd,
                                  CallbackInfoReturnable<BlockHpApi.DamageResult> cir) {
        // The explicit player argument comes first; otherwise the triggering entity counts if it
        // is a ServerPlayer, else there is no actor.
        ServerPlayer akteur = spieler != null ? spieler
                : ausloeser instanceof ServerPlayer sp ? sp : null;
        // Null is stored when there is no player or the kind is ZOMBIE, so a record left from an
        // earlier hit on this thread is overwritten, not reused.
        b7g$ort.set(akteur != null && kind != BlockHpApi.DamageKind.ZOMBIE
                ? new Object[] { level, pos, akteur } : null);
    }

    @ModifyVariable(method = "apply(Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/core/BlockPos;Lde/ixvenia/dtccore/api/DamageAssemblyDefinition;Lnet/minecraft/world/level/block/state/BlockState;Lde/ixvenia/dtccore/blockhp/BlockHpProfile;IDLde/ixvenia/dtccore/api/BlockHpApi$DamageKind;Lnet/minecraft/server/level/ServerPlayer;Lnet/minecraft/world/entity/Entity;ZLde/ixvenia/dtccore/blockhp/HeldBlockSkill;Lde/ixvenia/dtccore/blockhp/NormalTeamBlockHit;)Lde/ixvenia/dtccore/api/BlockHpApi$DamageResult;", at = @At(value = "STORE", ordinal = 0), argsOnly = true)
    private static int b7g$haerte(int schaden) {
        Object[] gemerkt = b7g$ort.get();
        // The record is removed before any check, so only the first store after HEAD sees it;
        // later stores in the same call pass through unchanged.
        b7g$ort.remove();
        // Zero or negative damage is returned as is, which also keeps the minimum of 1 below from
        // turning a no-damage hit into damage.
        if (gemerkt == null || schaden <= 0) {
            return schaden;
        }
        ServerLevel level = (ServerLevel) gemerkt[0];
        BlockPos pos = (BlockPos) gemerkt[1];
        ServerPlayer spieler = (ServerPlayer) gemerkt[2];
        // Players for whom m_7500_ is true keep full damage, matching the creative-mode exception.
        if (spieler.m_7500_()) {
            return schaden;
        }
        MinecraftServer server = level.m_7654_();
        // Schutz looks up a claim at this block position in the level's dimension that is foreign
        // to the player; null means full damage.
        Daten.Anspruch anspruch = Schutz.fremderAnspruch(server, Mc.dim(level),
                pos.m_123341_(), pos.m_123343_(), spieler.m_20149_());
        if (anspruch == null) {
            return schaden;
        }
        double haerte = Schutz.haerte(server, anspruch);
        // A hardness of 1 or less would not reduce anything, and infinite hardness is passed
        // through unchanged instead of being divided.
        if (haerte <= 1.0 || haerte == Double.POSITIVE_INFINITY) {
            return schaden;
        }
        // Example: damage 10 with hardness 4 gives round(2.5) = 3; damage 1 with hardness 3 gives
        // round(0.33) = 0, which is raised to 1, so a hit never drops to zero.
        return (int) Math.max(1L, Math.round(schaden / haerte));
    }
}
