/*
 * Redirects the single macroPlanTraderChain call inside TraderRadarService.snapshot. Settlements'
 * own chain is used whenever it is present; otherwise the chain planned by
 * CitiesNativeTraderProvider for the player's server is used. @Pseudo lets the target class be
 * absent, and require = 1 makes application fail if the call site is not found.
 */
package com.ixnovik.cities.compat.settlements.mixin;

import com.ixnovik.cities.compat.settlements.CitiesNativeTraderProvider;

import de.quavero.settlements.runtime.index.MacroPlanTraderChain;
import de.quavero.settlements.runtime.index.SettlementIndexSavedData;

import java.util.Optional;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Falls back to the cities' planned trader chain when Settlements has no chain of its own.
 * If Settlements' chain is present it remains authoritative.
 */
@Pseudo
@Mixin(targets = "de.quavero.settlements.runtime.mission.TraderRadarService", remap = false)
abstract class DtcSettlementsCapitalMissionRadarMixin {
    @Redirect(
            method = "snapshot(Lnet/minecraft/server/level/ServerPlayer;Lde/quavero/settlements/runtime/mission/MissionObjectiveSnapshot;)Lde/quavero/settlements/runtime/mission/TraderRadarService$SnapshotContent;",
            at = @At(
                    value = "INVOKE",
                    target = "Lde/quavero/settlements/runtime/index/SettlementIndexSavedData;macroPlanTraderChain()Ljava/util/Optional;"
            ),
            require = 1,
            remap = false
    )
    private Optional<MacroPlanTraderChain.Chain> dtcCities$activeMissionProvider(
            SettlementIndexSavedData data, ServerPlayer player, @Coerce Object snapshot) {
        // The original call still runs first, so an empty Optional is the only case in which the
        // fallback is consulted.
        Optional<MacroPlanTraderChain.Chain> siblingContinuation = data.macroPlanTraderChain();
        return siblingContinuation.isPresent()
                ? siblingContinuation
                : CitiesNativeTraderProvider.plannedChain(player.m_9236_().m_7654_());
    }
}
