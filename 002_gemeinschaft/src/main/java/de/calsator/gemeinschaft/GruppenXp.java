package de.calsator.gemeinschaft;

import de.ixvenia.dtccore.api.CharacterProgressionApi;

import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/**
 * Gruppen-Erfahrung: beim Toeten bekommen die Gruppenmitglieder des Toetenden, die in
 * derselben Welt und im Radius {@code partySharedKillRange} sind, 80% des Ertrags
 * (gerundet, mindestens 1) ueber die {@link CharacterProgressionApi}.
 */
public final class GruppenXp {

    private GruppenXp() {}

    /**
     * Verteilt den Anteil von {@code base} auf die Gruppe des Toetenden. Die Vorgangs-ID ergibt
     * sich aus Opfer und Mitglied, so dass ein Kill je Mitglied nur einmal zaehlt.
     */
    public static void teilen(LivingEntity opfer, int base) {
        if (opfer == null || base <= 0 || !(opfer.m_21232_() instanceof ServerPlayer toetender)) {
            return;
        }
        MinecraftServer server = Mc.server(toetender);
        int reichweite = Regeln.wert(server, "partySharedKillRange");
        // A range of 0 or below turns sharing off.
        if (reichweite <= 0) {
            return;
        }
        Daten.Gruppe gruppe = Daten.gruppeVon(toetender.m_20149_());
        if (gruppe == null) {
            return;
        }
        // Examples: base 5 gives 4, base 3 gives round(2.4) = 2, and base 1 gives round(0.8) = 1;
        // the floor keeps it at least 1.
        long anteil = Math.max(1L, Math.round(base * 0.8));
        for (String mitglied : gruppe.mitglieder) {
            if (mitglied.equals(toetender.m_20149_())) {
                continue;
            }
            ServerPlayer empfaenger = server.m_6846_().m_11259_(UUID.fromString(mitglied));
            if (empfaenger == null || empfaenger.m_21224_() || Mc.level(empfaenger) != Mc.level(toetender)
                    || empfaenger.m_20280_(opfer) > (double) reichweite * reichweite) {
                continue;
            }
            try {
                Optional<CharacterProgressionApi.Snapshot> snap = CharacterProgressionApi.snapshot(empfaenger.m_20148_());
                if (snap.isEmpty()) {
                    continue;
                }
                // A name-based UUID is deterministic, so the same victim and member always yield
                // the same ID.
                UUID vorgang = UUID.nameUUIDFromBytes(
                        ("b7g-gruppe:" + opfer.m_20148_() + ":" + mitglied).getBytes(StandardCharsets.UTF_8));
                CharacterProgressionApi.award(empfaenger.m_20148_(), new CharacterProgressionApi.AwardRequest(
                        CharacterProgressionApi.AwardSource.KILL_CONFIRMED, vorgang, anteil, snap.get().revision()));
            } catch (RuntimeException ex) {
                Daten.LOG.debug("Gruppen-XP fuer {} nicht vergeben", mitglied, ex);
            }
        }
    }
}
