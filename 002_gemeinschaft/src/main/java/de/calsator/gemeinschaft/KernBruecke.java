/*
 * Links the mod to the core mod's progression and area-protection APIs. an() sets Schutz.stufe to
 * a lookup that returns the character level, or -1 when there is no snapshot. On its first call it
 * also registers a protection provider. That provider denies placing in foreign claims and denies
 * other operations only where the claim's hardness is infinite.
 */
package de.calsator.gemeinschaft;

import de.ixvenia.dtccore.api.AreaProtectionApi;
import de.ixvenia.dtccore.api.CharacterProgressionApi;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

/**
 * Bruecke zu b7_core: liefert {@code Schutz.stufe} aus der {@link CharacterProgressionApi}
 * und meldet den Landschutz einmalig bei der {@link AreaProtectionApi} an.
 */
final class KernBruecke {

    /**
     * Set once in an() and never reset, so the provider is registered at most once.
     */
    private static boolean registriert;

    private KernBruecke() {}

    static void an() {
        // The level lookup is reassigned on every call, even after the provider has been
        // registered.
        Schutz.stufe = uuid -> (Integer) CharacterProgressionApi.snapshot(uuid)
                .map(CharacterProgressionApi.Snapshot::level).orElse(-1);
        if (registriert) {
            return;
        }
        // Marked before registration, so a later call skips it even if registerProvider throws.
        registriert = true;
        // Landschutz: richtet sich nach dem Anspruchs-Verzeichnis wie der Rest des Mods.
        AreaProtectionApi.registerProvider(
                new ResourceLocation(Gemeinschaft.ID, "land_claim"),
                (level, pos, operation, actor) -> {
                    // Non-players pass, as do players for whom m_7500_ or m_5833_ holds.
                    if (!(actor instanceof ServerPlayer player)
                            || player.m_7500_() || player.m_5833_()) {
                        return AreaProtectionApi.Decision.PASS;
                    }
                    Daten.Anspruch anspruch = Schutz.fremderAnspruch(level.m_7654_(), Mc.dim(level),
                            pos.m_123341_(), pos.m_123343_(), player.m_20149_());
                    if (anspruch == null) {
                        return AreaProtectionApi.Decision.PASS;
                    }
                    // Placing in a foreign claim is always denied, and the player sees a refusal
                    // message.
                    if (operation == AreaProtectionApi.Operation.PLACE) {
                        Anzeige.verweigert(player, anspruch);
                        return AreaProtectionApi.Decision.DENY;
                    }
                    // Other operations are denied only when hardness is infinite; finite hardness
                    // passes here, and abbautempo slows breaking instead.
                    return Schutz.haerte(level.m_7654_(), anspruch) == Double.POSITIVE_INFINITY
                            ? AreaProtectionApi.Decision.DENY : AreaProtectionApi.Decision.PASS;
                });
    }
}
