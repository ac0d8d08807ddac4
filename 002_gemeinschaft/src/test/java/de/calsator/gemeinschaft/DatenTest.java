/*
 * Checks what Daten stores and restores across a restart, how it recovers from a broken data file,
 * how rule values from the world-creation settings are accepted or replaced, and the newcomer zone
 * without monsters. neustart stops the host through its console and starts a new one on the same
 * folders, replacing the inherited server, so anything seen afterwards came from disk. Tests that
 * break the file stop the server first, write it, then start again, because the file is only read
 * on start.
 */
package de.calsator.gemeinschaft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.ixvenia.dtccore.api.CharacterProgressionApi;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.host.Host;
import org.junit.jupiter.api.Test;

/** Persistence across a restart, rule values from the world-creation settings, the newcomer safe zone. */
class DatenTest extends Welt {

    Path datei() {
        // The data file lies in the world folder under the name Daten.DATEI.
        return dir.resolve("world").resolve(Daten.DATEI);
    }

    void neustart() throws Exception {
        Host.console(server, "stop", out);
        server = Host.start(dir, dir.resolve("world"), out);
    }

    @Test
    void anspruecheBuendnisseUndGruppenUeberstehenDenNeustart() throws Exception {
        ServerPlayer alice = server.join("Alice");
        ServerPlayer bob = server.join("Bob");
        setzen(alice, new BlockPos(100, 90, 100));
        als("Alice", "ally add Bob");
        als("Alice", "party invite Bob");
        als("Bob", "party accept");
        neustart();
        // After the stop the file holds Alice's UUID and no .tmp sibling is left, so any write
        // through a temporary file has finished by then.
        assertTrue(Files.readString(datei()).contains(alice.m_20149_()));
        assertFalse(Files.exists(datei().resolveSibling(Daten.DATEI + ".tmp")));
        assertEquals(alice.m_20149_(), Schutz.anspruchAn(AnspruchTest.OW, 100, 90, 100).besitzer);
        assertTrue(Daten.freunde(alice.m_20149_()).contains(bob.m_20149_()));
        assertEquals(alice.m_20149_(), Daten.gruppeVon(bob.m_20149_()).fuehrer);
        assertEquals("Bob", Daten.spieler(bob.m_20149_()).name);
    }

    @Test
    void eineUnlesbareDateiWirdGesichertUndUnvollstaendigeEintraegeVerworfen() throws Exception {
        Host.console(server, "stop", out);
        // A truncated JSON array makes the file unreadable.
        Files.writeString(datei(), "{\"ansprueche\": [", StandardCharsets.UTF_8);
        server = Host.start(dir, dir.resolve("world"), out);
        // The unreadable text is kept byte for byte in a .defekt sibling while the live data
        // starts empty.
        assertEquals("{\"ansprueche\": [", Files.readString(datei().resolveSibling(Daten.DATEI + ".defekt")));
        assertTrue(Daten.inhalt().ansprueche.isEmpty());

        String a = UUID.randomUUID().toString();
        Host.console(server, "stop", out);
        // The first claim has no dimension or owner and is dropped, the second is kept; spieler
        // null must not stop the load, and a party of one member is not kept.
        Files.writeString(datei(), "{\"ansprueche\": [{\"x\": 1}, {\"dim\": \"minecraft:overworld\", \"besitzer\": \""
                + a + "\", \"x\": 5}], \"spieler\": null, \"gruppen\": [{\"fuehrer\": \"" + a
                + "\", \"mitglieder\": [\"" + a + "\"]}]}", StandardCharsets.UTF_8);
        server = Host.start(dir, dir.resolve("world"), out);
        assertEquals(1, Daten.inhalt().ansprueche.size());
        assertTrue(Daten.inhalt().gruppen.isEmpty());
        assertNotNull(server.join("Alice"));
        // A joining player still gets a record although the stored spieler list was null.
        assertNotNull(Daten.spieler(server.join("Alice").m_20149_()));
    }

    @Test
    void eineUnlesbareDateiOhneSicherungWirdNichtUeberschrieben() throws Exception {
        Host.console(server, "stop", out);
        Files.writeString(datei(), "{\"ansprueche\": [", StandardCharsets.UTF_8);
        // a folder stands where the backup goes, so the copy fails
        Files.createDirectories(datei().resolveSibling(Daten.DATEI + ".defekt").resolve("alt"));
        server = Host.start(dir, dir.resolve("world"), out);
        server.join("Alice");
        // The join changes the data so the stop writes; the unreadable file must survive because
        // its backup could not be made.
        neustart();
        assertEquals("{\"ansprueche\": [", Files.readString(datei()), "the only copy was overwritten");
    }

    @Test
    void dieWerteDerWelteinstellungenGeltenUnzulaessigeFallenAufDenStandard() {
        // landClaimCount 7 is not among the values offered, so the default 5 holds
        regeln(Regeln.PVP, 0, Regeln.GROESSE, 71, Regeln.ANZAHL, 7, Regeln.ABLAUF, 1);
        server.join("Alice");
        als("Alice", "serverrules");
        String text = konsole.toString(StandardCharsets.UTF_8);
        // 71 and 1 are offered values and hold, while the count falls back to 5.
        assertTrue(text.contains("[to Alice] PvP: Nobody. Land claims: 71 x 71 blocks, at most 5, kept for 1 days"), text);
        assertTrue(text.contains("[to Alice]  • Land claim size: 71 x 71"), text);
        assertTrue(text.contains("[to Alice]  • Land claim expiry: 1 day"), text);
        assertTrue(text.contains("[to Alice]  • Land claims per player: 5"), text);
    }

    @Test
    void neulingeBekommenFuerEinigeStundenEineZoneOhneMonster() {
        // 20-minute days make a game hour 1000 ticks
        regeln("dayMinutes", 20, Regeln.NEULING_STUNDEN, 1);
        ServerPlayer alice = server.join("Alice");
        double x = alice.m_20185_();
        double z = alice.m_20189_();
        // The zone is measured around the join position: (+30, +10) is about 31.6 away and inside,
        // (+30, +30) about 42.4 away and outside.
        assertFalse(monsterDarf(MobSpawnType.NATURAL, x + 30, z + 10));
        assertTrue(monsterDarf(MobSpawnType.NATURAL, x + 30, z + 30));

        // a respawn after death gives a zone where the player is, the return from the End none
        alice.m_6021_(x + 500, alice.m_20186_(), z);
        respawn(alice, false);
        alice.m_6021_(x + 1000, alice.m_20186_(), z);
        respawn(alice, true);
        // The respawn after death at +500 gets a zone; the return from the End at +1000 gets none.
        assertFalse(monsterDarf(MobSpawnType.NATURAL, x + 500, z));
        assertTrue(monsterDarf(MobSpawnType.NATURAL, x + 1000, z));

        // above playerSafeZoneLevel (5) no zone
        ServerPlayer vera = server.join("Vera");
        // Awarding the XP for level 6, with the current revision from the snapshot, lifts Vera
        // above playerSafeZoneLevel 5.
        CharacterProgressionApi.award(vera.m_20148_(), new CharacterProgressionApi.AwardRequest(
                CharacterProgressionApi.AwardSource.KILL_CONFIRMED, UUID.randomUUID(),
                CharacterProgressionApi.xpForLevel(6), CharacterProgressionApi.snapshot(vera.m_20148_()).get().revision()));
        vera.m_6021_(x + 2000, vera.m_20186_(), z);
        respawn(vera, false);
        assertTrue(monsterDarf(MobSpawnType.NATURAL, x + 2000, z));

        // 1000 ticks are one game hour at these settings, the whole NEULING_STUNDEN of 1, so
        // Alice's first zone has run out.
        for (int i = 0; i < 1000; i++) {
            server.tickOnce();
        }
        assertTrue(monsterDarf(MobSpawnType.NATURAL, x + 30, z + 10));
    }

    /**
     * Posts a Forge respawn event; ausDemEnde true marks the return from the End.
     */
    static void respawn(ServerPlayer spieler, boolean ausDemEnde) {
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(spieler, ausDemEnde));
    }
}
