/*
 * Checks the land-claim block and its protection on a running server: placing a claim, refusal
 * inside a foreign claim or its dead zone, pickup by the owner, the preview while holding the
 * item, and the sweep that drops claims whose block is gone. The helper abbau posts a Forge
 * BreakSpeed event for stone at a position and reads back the adjusted speed, so a claim's
 * hardness shows as a divisor of the base speed 12, and a cancelled event reads as -1. klick posts
 * a main-hand right-click on a block. Each test joins fresh players and sets rules with regeln
 * before it measures; mitte is the claim centre most tests use.
 */
package de.calsator.gemeinschaft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.ixvenia.dtccore.api.AreaProtectionApi;
import de.ixvenia.dtccore.api.AreaProtectionApi.Decision;
import de.ixvenia.dtccore.api.AreaProtectionApi.Operation;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.entity.player.PlayerSetSpawnEvent;
import org.junit.jupiter.api.Test;

/** The land-claim block and claim protection, with the rules they rest on (size, dead zone, count, expiry, hardness). */
class AnspruchTest extends Welt {
    /**
     * Dimension key for looking claims up by coordinates through Schutz.anspruchAn.
     */
    static final String OW = "minecraft:overworld";
    final BlockPos mitte = new BlockPos(100, 90, 100);

    float abbau(ServerPlayer spieler, BlockPos pos) {
        // Base speed 12 makes every modifier an exact quotient: modifier 4 gives 3, modifier 2
        // gives 6, and an unchanged 12 means no claim applies.
        PlayerEvent.BreakSpeed event = new PlayerEvent.BreakSpeed(spieler, Blocks.STONE.m_49966_(), 12.0F, pos);
        // A cancelled event means the block cannot be broken at all; -1 marks that so it can't be
        // mistaken for any real speed.
        return MinecraftForge.EVENT_BUS.post(event) ? -1.0F : event.getNewSpeed();
    }

    @Test
    void derBlockTraegtDenAnspruchEinSperrtNachbarnAusUndLaesstSichAufheben() {
        ServerPlayer alice = server.join("Alice");
        ServerPlayer bob = server.join("Bob");
        assertTrue(setzen(alice, mitte));
        Daten.Anspruch anspruch = Schutz.anspruchAn(OW, 100, 90, 100);
        assertEquals(alice.m_20149_(), anspruch.besitzer);
        assertEquals("b7_gemeinschaft.claim.placed", letzte(alice));

        // default size 41 (half 20) and dead zone 30: centres closer than 51 are refused, the block taken back
        // inside another's claim b7_core's area protection refuses any block first
        assertFalse(setzen(bob, mitte.m_7918_(20, 0, -20)));
        assertEquals("b7_gemeinschaft.claim.denied_build", letzte(bob));
        // At 50 blocks the spot is outside Alice's claim but one short of the 51 minimum between
        // centres, so only the dead-zone rule refuses it.
        assertFalse(setzen(bob, mitte.m_7918_(50, 0, 0)));
        assertEquals("b7_gemeinschaft.claim.dead_zone", letzte(bob));
        // Air at the refused spot shows that the placed block was taken back, not left as an
        // unclaimed block.
        assertTrue(welt().m_8055_(mitte.m_7918_(50, 0, 0)).m_60795_());
        BlockPos nachbar = mitte.m_7918_(0, 0, 51);
        // Exactly 51 blocks is accepted; this claim at z 151 is the one the preview and the sweep
        // below work on.
        assertTrue(setzen(bob, nachbar));

        // right-click shows the info; sneaking with an empty hand, the owner picks the block up
        PlayerInteractEvent.RightClickBlock klick = klick(bob, mitte);
        // A stranger's right-click is cancelled, so it only shows the foreign-claim info and opens
        // or uses nothing.
        assertTrue(klick.isCanceled());
        assertTrue(meldungen(bob).contains("b7_gemeinschaft.claim.info.foreign"));
        assertNotNull(Schutz.anspruchAn(OW, 100, 90, 100));
        // Sneaking is what turns the owner's click from the info message into picking the block
        // up.
        alice.m_20260_(true);
        klick(alice, mitte);
        assertNull(Schutz.anspruchAn(OW, 100, 90, 100));
        assertTrue(welt().m_8055_(mitte).m_60795_());
        // The picked-up block must come back as the claim item somewhere in the main inventory,
        // matched by item, not by slot.
        assertTrue(alice.m_150109_().f_35974_.stream().anyMatch(s -> s.m_150930_(Gemeinschaft.ANSPRUCH_ITEM.get())));

        // holding the item previews the claim where it would go, here inside Bob's claim
        alice.m_20260_(false);
        // Alice stands on the surface at z 160.5, inside Bob's claim centred at z 151 (half size
        // 20 covers 131 to 171), so her preview reports a foreign claim.
        alice.m_7678_(100.5, welt().m_6924_(Heightmap.Types.MOTION_BLOCKING, 100, 160), 160.5, 0.0F, 90.0F);
        // The preview comes from ticking, not from an event, so the server is advanced before the
        // last message is read.
        for (int i = 0; i < 10; i++) {
            server.tickOnce();
        }
        assertEquals("b7_gemeinschaft.claim.in_foreign.preview", letzte(alice));

        // a claim whose block is gone from a loaded chunk is dropped on the next 40-tick sweep, and its owner told
        welt().m_7471_(nachbar, false);
        // Forty ticks span one full sweep interval whatever tick the count starts on.
        for (int i = 0; i < 40; i++) {
            server.tickOnce();
        }
        assertNull(Schutz.anspruchAn(OW, nachbar.m_123341_(), nachbar.m_123342_(), nachbar.m_123343_()));
        assertEquals("b7_gemeinschaft.claim.lost", letzte(bob));
    }

    /**
     * Aims at the block's centre, facing up, and returns the posted event so callers can read
     * whether it was cancelled.
     */
    PlayerInteractEvent.RightClickBlock klick(ServerPlayer spieler, BlockPos pos) {
        PlayerInteractEvent.RightClickBlock event = new PlayerInteractEvent.RightClickBlock(spieler,
                InteractionHand.MAIN_HAND, pos, new BlockHitResult(Vec3.m_82512_(pos), Direction.UP, pos, false));
        MinecraftForge.EVENT_BUS.post(event);
        return event;
    }

    @Test
    void imFremdenAnspruchWirdLangsamerAbgebautNichtGebautUndKeinMonsterErscheint() {
        ServerPlayer alice = server.join("Alice");
        ServerPlayer bob = server.join("Bob");
        setzen(alice, mitte);
        // (120, 60, 120) is on the claim's edge column (half size 20) and 30 blocks below the
        // block, so the claim still reaches it.
        BlockPos drin = mitte.m_7918_(20, -30, 20);
        // online owner: the online modifier 4 divides the speed; the owner and ground outside are untouched
        assertEquals(3.0F, abbau(bob, drin));
        assertEquals(12.0F, abbau(alice, drin));
        // x 121 is one past the half size 20, so the speed stays 12.
        assertEquals(12.0F, abbau(bob, mitte.m_7918_(21, 0, 0)));
        // b7_core's area protection: placing is denied to strangers, breaking passes while the claim can be broken
        assertEquals(Decision.DENY, AreaProtectionApi.decide(welt(), drin, Operation.PLACE, bob));
        assertEquals(Decision.PASS, AreaProtectionApi.decide(welt(), drin, Operation.BREAK, bob));
        assertEquals(Decision.PASS, AreaProtectionApi.decide(welt(), drin, Operation.PLACE, alice));
        // modifier 0: indestructible
        regeln(Regeln.HAERTE_ONLINE, 0);
        assertEquals(-1.0F, abbau(bob, drin));
        assertEquals(Decision.DENY, AreaProtectionApi.decide(welt(), drin, Operation.BREAK, bob));

        // natural hostile spawns are kept out of the claim; spawners are not, nor is the ground outside
        assertFalse(monsterDarf(MobSpawnType.NATURAL, 110.5, 90.5));
        assertFalse(monsterDarf(MobSpawnType.PATROL, 110.5, 90.5));
        assertTrue(monsterDarf(MobSpawnType.SPAWNER, 110.5, 90.5));
        assertTrue(monsterDarf(MobSpawnType.NATURAL, 121.5, 90.5));
    }

    @Test
    void einFrischesBettHaeltMonsterFernEinAltesNicht() {
        ServerPlayer alice = server.join("Alice");
        // The last argument false marks the spawn point as a bed rather than a forced one.
        MinecraftForge.EVENT_BUS.post(new PlayerSetSpawnEvent(alice, Level.f_46428_, new BlockPos(300, 70, 300), false));
        // bedrollDeadZoneSize 15, measured in 3D from the bed's centre
        assertFalse(monsterDarf(MobSpawnType.NATURAL, 310.5, 300.5));
        assertTrue(monsterDarf(MobSpawnType.NATURAL, 316.5, 300.5));
        // a bed whose owner is offline and was last seen longer ago than bedrollExpiryTime (45 days) no longer counts
        server.leave("Alice");
        // Leaving first makes Alice offline; backdating her last-seen time to 46 days is one day
        // past the 45-day expiry.
        Daten.spieler(alice.m_20149_()).zuletzt = Schutz.jetzt() - 46 * Schutz.TAG_MS;
        assertTrue(monsterDarf(MobSpawnType.NATURAL, 310.5, 300.5));
        // a forced spawn point is no bed
        MinecraftForge.EVENT_BUS.post(new PlayerSetSpawnEvent(alice, Level.f_46428_, new BlockPos(400, 70, 400), true));
        assertEquals(300, Daten.spieler(alice.m_20149_()).bx);
    }

    @Test
    void dieHaerteFaelltMitDerAbwesenheitDesBesitzersUndEndetMitDemAblauf() {
        ServerPlayer alice = server.join("Alice");
        ServerPlayer bob = server.join("Bob");
        setzen(alice, mitte);
        server.leave("Alice");
        Daten.Anspruch anspruch = Schutz.anspruchAn(OW, 100, 90, 100);
        Daten.Spieler besitzer = Daten.spieler(alice.m_20149_());
        // offline for a quarter of the 7-day expiry, offline modifier 8: linear 6.25, exponential 8^0.75, none 8
        anspruch.gesetzt = Schutz.jetzt() - 4 * Schutz.TAG_MS;
        besitzer.zuletzt = Schutz.jetzt() - Schutz.TAG_MS * 7 / 4;
        double[] erwartet = {6.25, Math.pow(8, 0.75), 8};
        for (int modus = 0; modus < 3; modus++) {
            regeln(Regeln.HAERTE_OFFLINE, 8, Regeln.VERFALL, modus);
            // Expected speed is 12 divided by the modifier (1.92, about 2.52, 1.5), with a
            // tolerance of 0.01 for float rounding.
            assertEquals(12.0 / erwartet[modus], abbau(bob, mitte), 0.01, "decay mode " + modus);
        }
        // within the offline delay the online modifier still holds
        besitzer.zuletzt = Schutz.jetzt() - 30 * 60_000L;
        anspruch.gesetzt = besitzer.zuletzt;
        regeln(Regeln.HAERTE_ONLINE, 2, Regeln.HAERTE_OFFLINE, 8, Regeln.OFFLINE_VERZUG, 60);
        assertEquals(6.0F, abbau(bob, mitte));
        // past the expiry time the claim protects nothing and no longer blocks a new claim
        besitzer.zuletzt = Schutz.jetzt() - 8 * Schutz.TAG_MS;
        anspruch.gesetzt = besitzer.zuletzt;
        assertEquals(12.0F, abbau(bob, mitte));
        assertTrue(setzen(bob, mitte.m_7918_(5, 0, 5)));
    }

    @Test
    void ueberDerAnzahlGrenzeVerliertDerAeltesteAnspruchSeinenSchutz() {
        // At most one claim per player.
        regeln(Regeln.ANZAHL, 1);
        ServerPlayer alice = server.join("Alice");
        ServerPlayer bob = server.join("Bob");
        setzen(alice, mitte);
        // Backdating the first claim by 1000 ms makes it strictly the older one, so the second
        // placement always deactivates this one.
        Schutz.anspruchAn(OW, 100, 90, 100).gesetzt -= 1000;
        setzen(alice, mitte.m_7918_(200, 0, 0));
        assertEquals("b7_gemeinschaft.claim.oldest_inactive", letzte(alice));
        assertEquals(12.0F, abbau(bob, mitte));
        assertTrue(setzen(bob, mitte.m_7918_(5, 0, 5)));
        // The newer claim keeps the online modifier 4: 12 / 4 = 3.
        assertEquals(3.0F, abbau(bob, mitte.m_7918_(200, 0, 0)));
        // allies of the owner may build in the claim
        als("Alice", "ally add Bob");
        // Once Bob is Alice's ally the claim no longer slows him: speed 12.
        assertEquals(12.0F, abbau(bob, mitte.m_7918_(200, 0, 0)));
    }
}
