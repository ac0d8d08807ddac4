/*
 * Checks parties, allies and the PvP rule through commands run as players with als, reading
 * results from Daten and from the last message a player got. trifft posts a LivingAttackEvent with
 * a player or mob damage source and counts a non-cancelled event as a hit that is let through. One
 * test stops the host, edits the rules file and starts again, since rules are read on start. The
 * XP test kills a zombie with repeated attack words and reads each player's XP from
 * CharacterProgressionApi.
 */
package de.calsator.gemeinschaft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixnovik.survival.xp.WorldCreationSettings;
import de.ixvenia.dtccore.api.CharacterProgressionApi;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.host.Host;
import org.junit.jupiter.api.Test;

/**
 * The PvP rule (from the world's rules file), party and ally commands (run by players through the server's
 * dispatcher), party kill XP (a kill by the host's attack word).
 */
class GruppeTest extends Welt {

    static String uuid(ServerPlayer spieler) {
        return spieler.m_20149_();
    }

    boolean trifft(LivingEntity angreifer, ServerPlayer opfer) {
        // A player attacker gets a player damage source, any other a mob source, so only player
        // against player falls under the PvP rule.
        DamageSource quelle = angreifer instanceof ServerPlayer p
                ? angreifer.m_269291_().m_269075_(p) : angreifer.m_269291_().m_269333_(angreifer);
        // Forge's post returns true when the event was cancelled, so the negation means the hit is
        // allowed.
        return !MinecraftForge.EVENT_BUS.post(new LivingAttackEvent(opfer, quelle, 4.0F));
    }

    @Test
    void einladenAnnehmenUndVerbuenden() {
        ServerPlayer alice = server.join("Alice");
        ServerPlayer bob = server.join("Bob");
        als("Alice", "party invite Bob");
        assertEquals("b7_gemeinschaft.party.invite", letzte(bob));
        // German form of "party accept"; both word sets reach the same command.
        als("Bob", "gruppe annehmen");
        Daten.Gruppe gruppe = Daten.gruppeVon(uuid(bob));
        assertEquals(uuid(alice), gruppe.fuehrer);
        // The leader comes first, then members in the order they joined.
        assertEquals(List.of(uuid(alice), uuid(bob)), gruppe.mitglieder);
        assertEquals("b7_gemeinschaft.party.joined", letzte(alice));
        // allies are one-way; the new ally is told and offered to ally back
        als("Alice", "verbuendet hinzufuegen Bob");
        assertTrue(Daten.freunde(uuid(alice)).contains(uuid(bob)));
        assertEquals("b7_gemeinschaft.ally.added_you", letzte(bob));
        als("Bob", "ally list");
        // Allies are one-way, so Bob has none of his own and gets the hint.
        assertEquals("b7_gemeinschaft.ally.none_help", letzte(bob));
        als("Alice", "ally remove Bob");
        assertTrue(Daten.freunde(uuid(alice)).isEmpty());
    }

    @Test
    void nurDerFuehrerLaedtEinUndNurWerEingeladenIstTrittBei() {
        ServerPlayer alice = server.join("Alice");
        ServerPlayer bob = server.join("Bob");
        ServerPlayer carol = server.join("Carol");
        als("Alice", "party invite Alice");
        assertEquals("b7_gemeinschaft.party.self", letzte(alice));
        als("Bob", "party accept");
        assertEquals("b7_gemeinschaft.party.no_invite", letzte(bob));
        als("Alice", "party invite Bob");
        als("Bob", "party accept");
        als("Alice", "party invite Bob");
        assertEquals("b7_gemeinschaft.party.already_member", letzte(alice));
        als("Bob", "party invite Carol");
        assertEquals("b7_gemeinschaft.party.not_leader", letzte(bob));
        // a declined invitation is used up and the inviter is told
        als("Alice", "party invite Carol");
        als("Carol", "party decline");
        assertEquals("b7_gemeinschaft.party.declined", letzte(alice));
        // Declining used the invitation up, so this accept finds none and Carol stays without a
        // party.
        als("Carol", "party accept");
        assertNull(Daten.gruppeVon(uuid(carol)));
        // a member of another party can't be invited; a party holds at most 8
        server.join("Dave");
        // Carol invites Dave, so Dave is in Carol's party and no longer invitable by Alice.
        als("Carol", "party invite Dave");
        als("Dave", "party accept");
        als("Alice", "party invite Dave");
        assertEquals("b7_gemeinschaft.party.other_party", letzte(alice));
        // Six players P3 to P8 join Alice and Bob, filling the party to 8.
        for (int i = 3; i <= 8; i++) {
            server.join("P" + i);
            als("Alice", "party invite P" + i);
            als("P" + i, "party accept");
        }
        assertEquals(8, Daten.gruppeVon(uuid(alice)).mitglieder.size());
        server.join("P9");
        als("Alice", "party invite P9");
        assertEquals("b7_gemeinschaft.party.full", letzte(alice));
    }

    @Test
    void entfernenVerlassenUndFuehrungswechsel() {
        ServerPlayer alice = server.join("Alice");
        ServerPlayer bob = server.join("Bob");
        ServerPlayer carol = server.join("Carol");
        for (String name : new String[] {"Bob", "Carol"}) {
            als("Alice", "party invite " + name);
            als(name, "party accept");
        }
        als("Bob", "party kick Carol");
        assertEquals("b7_gemeinschaft.party.not_leader", letzte(bob));
        als("Alice", "party kick Alice");
        assertEquals("b7_gemeinschaft.party.not_member", letzte(alice));
        // the leader leaves: the first remaining member leads
        als("Alice", "party leave");
        Daten.Gruppe gruppe = Daten.gruppeVon(uuid(bob));
        assertEquals(uuid(bob), gruppe.fuehrer);
        assertEquals(List.of(uuid(bob), uuid(carol)), gruppe.mitglieder);
        // a kick down to one member dissolves the party
        als("Bob", "party kick Carol");
        assertEquals("b7_gemeinschaft.party.kicked_self", letzte(carol));
        assertNull(Daten.gruppeVon(uuid(bob)));
        assertTrue(Daten.inhalt().gruppen.isEmpty());
        als("Alice", "party leave");
        assertEquals("b7_gemeinschaft.party.none", letzte(alice));
    }

    @Test
    void dieRegelnStehenImWeltordnerUndGeltenBeimNaechstenStart() throws Exception {
        // written when the world was made, every rule with its value; a user edits the file, the next start reads it
        Path datei = dir.resolve("world").resolve(WorldCreationSettings.FILE);
        assertTrue(Files.readString(datei).contains("\nplayerKillingMode=3\n"));
        Host.console(server, "stop", out);
        // The edit is made while the server is stopped, so the next start reads mode 1.
        Files.writeString(datei, Files.readString(datei).replace("playerKillingMode=3", "playerKillingMode=1"));
        server = Host.start(dir, dir.resolve("world"), out);
        ServerPlayer alice = server.join("Alice");
        ServerPlayer bob = server.join("Bob");
        als("Alice", "attack Bob");
        // Bob's health stays at 20 because mode 1 lets only allies hit each other.
        assertEquals(20.0F, bob.m_21223_(), "allies only: no hit between strangers");
        als("Alice", "ally add Bob");
        als("Alice", "attack Bob");
        assertEquals(19.0F, bob.m_21223_());
    }

    @Test
    void pvpFolgtDerRegelUndDemBuendnis() {
        ServerPlayer alice = server.join("Alice");
        ServerPlayer bob = server.join("Bob");
        ServerPlayer carol = server.join("Carol");
        Zombie zombie = EntityType.f_20501_.m_20615_(welt());
        // Alice lists Bob as an ally, which makes them allies both ways; Carol is a stranger to Bob
        als("Alice", "ally add Bob");
        // One row per mode, as {ally, stranger}: 0 nobody, 1 allies only, 2 strangers only, 3
        // everyone.
        boolean[][] erlaubt = {{false, false}, {true, false}, {false, true}, {true, true}};
        for (int modus = 0; modus <= 3; modus++) {
            regeln(Regeln.PVP, modus);
            assertEquals(erlaubt[modus][0], trifft(bob, alice), "ally, mode " + modus);
            assertEquals(erlaubt[modus][1], trifft(bob, carol), "stranger, mode " + modus);
            // A mob's hit is never touched by the PvP rule.
            assertTrue(trifft(zombie, alice));
        }
        // party members count as allies
        regeln(Regeln.PVP, 1);
        als("Carol", "party invite Bob");
        als("Bob", "party accept");
        // Joining Carol's party makes Bob her ally, so mode 1 lets him hit her.
        assertTrue(trifft(bob, carol));
    }

    @Test
    void gruppenmitgliederInReichweiteBekommenAchtzigProzentDerKillXp() {
        ServerPlayer alice = server.join("Alice");
        ServerPlayer bob = server.join("Bob");
        ServerPlayer carol = server.join("Carol");
        ServerPlayer dave = server.join("Dave");
        for (String name : new String[] {"Bob", "Carol"}) {
            als("Alice", "party invite " + name);
            als(name, "party accept");
        }
        // Carol is moved 150 blocks away, beyond the 100-block share range.
        carol.m_6021_(carol.m_20185_() + 150, carol.m_20186_(), carol.m_20189_());
        Zombie zombie = EntityType.f_20501_.m_20615_(welt());
        zombie.m_6021_(alice.m_20185_(), alice.m_20186_(), alice.m_20189_());
        welt().m_7967_(zombie);
        // Alice kills it: pathweaver awards her kill XP (20 health: 10), KillXpMixin shares it
        for (int i = 0; i < 20 && zombie.m_6084_(); i++) {
            als("Alice", "attack " + zombie.m_19879_());
        }
        assertEquals(10L, xp(alice));
        assertEquals(8L, xp(bob), "80 %");
        // A second share for the same kill must not pay Bob again.
        GruppenXp.teilen(zombie, 10);
        assertEquals(8L, xp(bob), "once per kill and member");
        assertEquals(0L, xp(carol), "beyond partySharedKillRange 100");
        assertEquals(0L, xp(dave), "not in the party");
        Zombie klein = EntityType.f_20501_.m_20615_(welt());
        klein.m_6021_(alice.m_20185_(), alice.m_20186_(), alice.m_20189_());
        // A hurt from Alice makes her the attacker the share is based on; 80 % of 1 XP is 0.8,
        // raised to the minimum 1, so Bob goes from 8 to 9.
        klein.m_6469_(alice.m_269291_().m_269075_(alice), 1.0F);
        GruppenXp.teilen(klein, 1);
        assertEquals(9L, xp(bob), "at least 1");
    }

    static long xp(ServerPlayer spieler) {
        return CharacterProgressionApi.snapshot(spieler.m_20148_()).orElseThrow().xp();
    }
}
