/*
 * Connects the mod to the Forge event bus: an() registers each listener, start and stop hold the
 * server reference and open and close Daten, and the server tick drives the periodic display,
 * claim cleanup, last-seen stamps, newcomer-zone pruning and saving. Login, logout, respawn and
 * spawn-point events keep Daten.Spieler records current and open newcomer zones through Schutz.
 * The land-protection hooks (placement, break speed, PvP, mob spawns, right-clicks) ask Schutz and
 * Regeln what applies, then cancel or scale the event. The server field is set in start and
 * cleared in stop, so server() returns null outside that window.
 */
package de.calsator.gemeinschaft;

import java.util.Iterator;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.MobSpawnEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.entity.player.PlayerSetSpawnEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;

/**
 * Alle Forge-Hooks von <em>b7_gemeinschaft</em>: Spieler-Lifecycle, der Landschutz-Kern
 * (Setzen, Abbauen, PvP, Spawn, Rechtsklick) und die Daten-Pflege. Die Listener sind
 * einzeln am Forge-Bus angemeldet.
 */
public final class Ereignisse {

    /**
     * Set by start and cleared by stop; null before the first start and after any stop.
     */
    private static MinecraftServer server;

    private Ereignisse() {}

    /**
     * Called from the Gemeinschaft constructor.
     */
    static void an() {
        IEventBus bus = MinecraftForge.EVENT_BUS;
        bus.addListener(Ereignisse::start);
        bus.addListener(Ereignisse::stop);
        bus.addListener(Ereignisse::tick);
        bus.addListener(Ereignisse::anmelden);
        bus.addListener(Ereignisse::abmelden);
        bus.addListener(Ereignisse::wiederbelebt);
        bus.addListener(Ereignisse::bett);

        // Placement runs at LOWEST so that it sees whether an earlier listener has already
        // canceled the event; PvP runs at HIGH and spawn at LOW relative to other listeners.
        bus.addListener(EventPriority.LOWEST, Ereignisse::gesetzt);
        bus.addListener(Ereignisse::abbautempo);
        bus.addListener(EventPriority.HIGH, Ereignisse::pvp);
        bus.addListener(EventPriority.LOW, Ereignisse::spawn);
        bus.addListener(Ereignisse::befehle);
        // hoechste Prioritaet: der Klick auf den Anspruchsblock wird vor anderen Listenern abgefangen
        bus.addListener(EventPriority.HIGHEST, Ereignisse::rechtsklick);
    }

    /**
     * Returns null while no server is running.
     */
    static MinecraftServer server() {
        return server;
    }

    // ---------------------------------------------------------------- Lebenszyklus

    /** Den Server-Lebenszyklus als Forge-Hook. */
    private static void start(ServerStartedEvent event) {
        // The field is assigned before loading, so server() is available to anything Daten.laden
        // reaches.
        server = event.getServer();
        // Loads the stored data from a path resolved through LevelResource; tick and player hooks
        // read Daten.inhalt() afterwards.
        Daten.laden(server.m_129843_(LevelResource.f_78182_));
    }

    private static void stop(ServerStoppingEvent event) {
        // Stamps every online player as last seen before Daten is closed, because logout events
        // may not follow during shutdown.
        for (ServerPlayer player : event.getServer().m_6846_().m_11314_()) {
            gesehen(player);
        }
        Daten.schliessen();
        // Cleared last, after the data is closed.
        server = null;
    }

    /** Merkt, wer wann das letzte Mal da war. */
    static void gesehen(ServerPlayer player) {
        // spielerAnlegen yields the player's record, creating it if needed, and zuletzt takes
        // Schutz.jetzt(); Daten.geaendert flags the change for the data store.
        Daten.spielerAnlegen(player.m_20149_(), player.m_7755_().getString()).zuletzt = Schutz.jetzt();
        Daten.geaendert();
    }

    /** Serverticks als Forge-Hook. */
    private static void tick(TickEvent.ServerTickEvent event) {
        // Forge fires ServerTickEvent in both a START and an END phase; returning on START makes
        // the work run once per tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        MinecraftServer server = event.getServer();
        int zaehler = server.m_129921_();
        long tick = Mc.tick(server);
        // Each step runs when zaehler is a multiple of its period. Example: at 1200, which divides
        // by 10, 40, 1200 and 200, every step runs in the written order, so the last-seen stamps
        // are set before speichernWennNoetig on that same tick.
        if (zaehler % 10 == 0) {
            Anzeige.tick(server, tick);
        }
        if (zaehler % 40 == 0) {
            aufraeumen(server);
        }
        if (zaehler % 1200 == 0) {
            for (ServerPlayer player : server.m_6846_().m_11314_()) {
                gesehen(player);
            }
        }
        if (zaehler % 200 == 0) {
            Schutz.neulingeAufraeumen(tick);
            Daten.speichernWennNoetig();
        }
    }

    // ---------------------------------------------------------------- Aufraeumen

    /**
     * Nimmt Ansprueche, deren Block in einem geladenen Chunk fehlt, aus dem Verzeichnis.
     * Ungeladene Chunks bleiben unberuehrt.
     */
    private static void aufraeumen(MinecraftServer server) {
        boolean veraendert = false;
        // An explicit Iterator is used so that claims can be removed while walking the list.
        Iterator<Daten.Anspruch> iterator = Daten.inhalt().ansprueche.iterator();
        while (iterator.hasNext()) {
            Daten.Anspruch anspruch = iterator.next();
            ServerLevel level = level(server, anspruch.dim);
            // Claims whose dimension matches no server level are kept untouched.
            if (level == null) {
                continue;
            }
            BlockPos pos = new BlockPos(anspruch.x, anspruch.y, anspruch.z);
            // The first check on the level must hold before the block state is read; according to
            // the method doc this keeps unloaded chunks from counting as a missing block.
            if (level.m_46749_(pos) && !level.m_8055_(pos).m_60713_(Gemeinschaft.ANSPRUCH.get())) {
                iterator.remove();
                veraendert = true;
                // The owner is only told if they are online; the claim is removed either way.
                ServerPlayer player = server.m_6846_().m_11259_(UUID.fromString(anspruch.besitzer));
                if (player != null) {
                    Mc.chat(player, Component.m_237110_("b7_gemeinschaft.claim.lost",
                            anspruch.x, anspruch.y, anspruch.z).m_130940_(ChatFormatting.RED));
                }
            }
        }
        // Flags the data once per sweep, however many claims were dropped.
        if (veraendert) {
            Daten.geaendert();
        }
    }

    /**
     * Linear search comparing each level's Mc.dim string; returns null when none matches, and
     * callers then skip their work.
     */
    static ServerLevel level(MinecraftServer server, String dimension) {
        for (ServerLevel level : server.m_129785_()) {
            if (Mc.dim(level).equals(dimension)) {
                return level;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- Spieler-Hooks

    private static void anmelden(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        gesehen(player);
        // Each login can open a new newcomer zone, subject to the level checks in neuling.
        neuling(player);
        // The rules are shown on login only when Mc.mehrspieler reports a multiplayer server.
        if (Mc.mehrspieler(Mc.server(player))) {
            Anzeige.regeln(player, false);
        }
        // eine noch offene Einladung beim Anmelden zeigen
        String einlader = Gruppen.offeneEinladungVon(player.m_20149_());
        // A null value means there is no pending invitation.
        if (einlader != null) {
            Befehle.einladungZeigen(player, einlader);
        }
    }

    private static void abmelden(PlayerEvent.PlayerLoggedOutEvent event) {
        // The last-seen stamp at logout complements the one set at login and the one set every
        // 1200 ticks.
        if (event.getEntity() instanceof ServerPlayer player) {
            gesehen(player);
        }
    }

    private static void wiederbelebt(PlayerEvent.PlayerRespawnEvent event) {
        // Leaving the End through its exit portal also fires a respawn; that case opens no zone.
        if (event.getEntity() instanceof ServerPlayer player && !event.isEndConquered()) {
            neuling(player);
        }
    }

    /**
     * Spawnzone fuer Neulinge bis zur Stufe {@code playerSafeZoneLevel}; sie gilt
     * {@code playerSafeZoneHours} Stunden ab jetzt.
     */
    private static void neuling(ServerPlayer player) {
        MinecraftServer server = Mc.server(player);
        // A limit of zero or less turns newcomer zones off.
        int stufe = Regeln.wert(server, "playerSafeZoneLevel");
        if (stufe <= 0) {
            return;
        }
        int aktuell = Schutz.stufeVon(player.m_20148_());
        // A negative level counts as unknown and gives no zone, as does any level above the limit.
        // Example: with a limit of 5, level 5 gets a zone and level 6 does not.
        if (aktuell < 0 || aktuell > stufe) {
            return;
        }
        // Expiry tick is now plus hours times Schutz.stundenTicks. Example: 2 hours with 72000
        // ticks per hour adds 144000 ticks.
        long bis = Mc.tick(server) + Regeln.wert(server, "playerSafeZoneHours") * Schutz.stundenTicks(server);
        // The zone is placed at the player's current position in their current dimension.
        Schutz.neulingZone(Mc.dim(Mc.level(player)), player.m_20185_(), player.m_20186_(), player.m_20189_(), bis);
    }

    // ---------------------------------------------------------------- Respawn

    /**
     * Merkt den vom Spieler gesetzten Respawnpunkt; erzwungene Setzungen bleiben
     * unbeachtet.
     */
    private static void bett(PlayerSetSpawnEvent event) {
        // Only spawn points the player sets themself are recorded.
        if (!(event.getEntity() instanceof ServerPlayer player) || event.isForced()) {
            return;
        }
        Daten.Spieler spieler = Daten.spielerAnlegen(player.m_20149_(), player.m_7755_().getString());
        BlockPos pos = event.getNewSpawn();
        // A null new spawn means the spawn was cleared; only the flag drops, and the old
        // coordinates stay stored.
        if (pos == null) {
            spieler.bett = false;
        } else {
            spieler.bett = true;
            // The dimension is stored as the string form of the level key's resource location.
            spieler.bettDim = event.getSpawnLevel().m_135782_().toString();
            spieler.bx = pos.m_123341_();
            spieler.by = pos.m_123342_();
            spieler.bz = pos.m_123343_();
        }
        Daten.geaendert();
    }

    // ---------------------------------------------------------------- Landschutz

    /** Traegt einen Anspruch ein und legt den Besitzer mit seinem jetzigen Namen ab. */
    static Daten.Anspruch eintragen(ServerPlayer player, String dim, BlockPos pos) {
        // Builds the claim from the block position, the owner's UUID string and the current time,
        // and makes sure a player record exists so the name can be shown later. It appends the
        // claim without checking for conflicts; gesetzt runs Schutz.platzierung before calling it.
        Daten.Anspruch anspruch = new Daten.Anspruch();
        anspruch.dim = dim;
        anspruch.x = pos.m_123341_();
        anspruch.y = pos.m_123342_();
        anspruch.z = pos.m_123343_();
        anspruch.besitzer = player.m_20149_();
        anspruch.gesetzt = Schutz.jetzt();
        Daten.spielerAnlegen(anspruch.besitzer, player.m_7755_().getString());
        Daten.inhalt().ansprueche.add(anspruch);
        Daten.geaendert();
        return anspruch;
    }

    private static void gesetzt(BlockEvent.EntityPlaceEvent event) {
        // Skips events that are already canceled, other blocks, non-Level worlds and levels whose
        // f_46443_ flag is set.
        if (event.isCanceled() || !event.getPlacedBlock().m_60713_(Gemeinschaft.ANSPRUCH.get())
                || !(event.getLevel() instanceof Level level) || level.f_46443_) {
            return;
        }
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        MinecraftServer server = Mc.server(player);
        String dim = Mc.dim(level);
        BlockPos pos = event.getPos();
        // Only x and z are passed, so a conflict is judged by column regardless of height. A null
        // result means the spot is free; otherwise slot 0 is a translation key and slot 1 the
        // conflicting claim.
        Object[] konflikt = Schutz.platzierung(server, dim, pos.m_123341_(), pos.m_123343_(), player.m_20149_());
        if (konflikt != null) {
            // Canceling the event keeps the block from being placed, so no claim is recorded.
            event.setCanceled(true);
            Daten.Anspruch anspruch = (Daten.Anspruch) konflikt[1];
            Mc.chat(player, Component.m_237110_((String) konflikt[0],
                            Anzeige.name(anspruch.besitzer), Anzeige.abstand(server))
                    .m_130940_(ChatFormatting.RED));
            // Outlines the conflicting claim so the player can see where it lies.
            Anzeige.rand(player, anspruch, 16764992, 6);
            return;
        }
        Daten.Anspruch anspruch = eintragen(player, dim, pos);
        // The area side is 2 * halbe + 1; for example, halbe 16 gives 33 by 33 in the message.
        int halbe = Schutz.halbe(server);
        Mc.chat(player, Component.m_237110_("b7_gemeinschaft.claim.placed",
                        2 * halbe + 1, 2 * halbe + 1, Regeln.wert(server, "landClaimExpiryTime"))
                .m_130940_(ChatFormatting.GREEN));
        // The count includes the claim that was just added.
        int anzahl = 0;
        for (Daten.Anspruch eintrag : Daten.inhalt().ansprueche) {
            if (eintrag.besitzer.equals(anspruch.besitzer)) {
                anzahl++;
            }
        }
        // A claim is only looked up once the owner is over the limit. Example: with landClaimCount
        // 3, a fourth claim gives anzahl 4, which is more than 3.
        Daten.Anspruch aeltester = anzahl > Regeln.wert(server, "landClaimCount")
                ? juengsterInaktiver(server, anspruch.besitzer) : null;
        if (aeltester != null) {
            Mc.chat(player, Component.m_237110_("b7_gemeinschaft.claim.oldest_inactive",
                            Regeln.wert(server, "landClaimCount"),
                            aeltester.x, aeltester.y, aeltester.z)
                    .m_130940_(ChatFormatting.GOLD));
        }
        // Outlines the new claim.
        Anzeige.rand(player, anspruch, 5635925, 10);
    }

    /**
     * Der zuletzt gesetzte Anspruch des Besitzers, fuer den {@code Schutz.uebrigAusAnzahl}
     * gilt, oder {@code null}.
     */
    private static Daten.Anspruch juengsterInaktiver(MinecraftServer server, String besitzer) {
        // Keeps the owner's claim with the highest gesetzt among those Schutz.uebrigAusAnzahl
        // accepts; because the comparison is strict, a tie keeps the claim found first.
        Daten.Anspruch anspruch = null;
        for (Daten.Anspruch kandidat : Daten.inhalt().ansprueche) {
            if (kandidat.besitzer.equals(besitzer) && Schutz.uebrigAusAnzahl(server, kandidat)
                    && (anspruch == null || kandidat.gesetzt > anspruch.gesetzt)) {
                anspruch = kandidat;
            }
        }
        return anspruch;
    }

    /** Verlangsamt das Abbauen in fremden Anspruechen oder sperrt es ganz. */
    private static void abbautempo(PlayerEvent.BreakSpeed event) {
        // Skips players for whom m_7500_ holds, and events that carry no block position.
        if (!(event.getEntity() instanceof ServerPlayer player) || player.m_7500_()
                || event.getPosition().isEmpty()) {
            return;
        }
        BlockPos pos = event.getPosition().get();
        MinecraftServer server = Mc.server(player);
        // A non-null result is a claim over this x/z column that Schutz treats as foreign to the
        // player.
        Daten.Anspruch anspruch = Schutz.fremderAnspruch(server, Mc.dim(Mc.level(player)),
                pos.m_123341_(), pos.m_123343_(), player.m_20149_());
        if (anspruch == null) {
            return;
        }
        double haerte = Schutz.haerte(server, anspruch);
        // Infinite hardness cancels the event, which blocks breaking outright. A finite factor
        // above 1 divides the speed, so hardness 4 turns 8.0 into 2.0; values of 1 or less leave
        // it unchanged.
        if (haerte == Double.POSITIVE_INFINITY) {
            event.setCanceled(true);
        } else if (haerte > 1.0) {
            event.setNewSpeed((float) (event.getNewSpeed() / haerte));
        }
    }

    // ---------------------------------------------------------------- PvP

    private static void pvp(LivingAttackEvent event) {
        // Only attacks by one player on a different player are judged.
        if (!(event.getEntity() instanceof ServerPlayer player)
                || !(event.getSource().m_7639_() instanceof ServerPlayer angreifer)
                || angreifer == player) {
            return;
        }
        // Mode 3 allows all PvP, 0 blocks all of it, 1 blocks attacks between non-allies and 2
        // blocks attacks between allies; any other value cancels nothing.
        int regel = Regeln.wert(Mc.server(player), "playerKillingMode");
        if (regel == 3) {
            return;
        }
        boolean verbuendet = Schutz.verbuendet(angreifer.m_20149_(), player.m_20149_());
        if (regel == 0 || (regel == 1 && !verbuendet) || (regel == 2 && verbuendet)) {
            event.setCanceled(true);
        }
    }

    // ---------------------------------------------------------------- Spawn

    private static void spawn(MobSpawnEvent.FinalizeSpawn event) {
        // Spawns that are already canceled, and entities that are not Enemy, are left alone.
        if (event.isSpawnCancelled() || !(event.getEntity() instanceof Enemy)) {
            return;
        }
        // Only natural, event, chunk-generation, patrol and reinforcement spawns are checked;
        // other spawn types, such as spawners, spawn eggs or commands, always pass.
        if (event.getSpawnType() != MobSpawnType.NATURAL && event.getSpawnType() != MobSpawnType.EVENT
                && event.getSpawnType() != MobSpawnType.CHUNK_GENERATION && event.getSpawnType() != MobSpawnType.PATROL
                && event.getSpawnType() != MobSpawnType.REINFORCEMENT) {
            return;
        }
        // Ends early when no ServerLevel is returned.
        ServerLevel level = event.getLevel().m_6018_();
        if (level == null) {
            return;
        }
        MinecraftServer server = level.m_7654_();
        // Schutz.spawnVerboten gets the spawn position and the current tick, and a true result
        // cancels the spawn.
        if (Schutz.spawnVerboten(server, Mc.dim(level), event.getX(), event.getY(), event.getZ(), Mc.tick(server))) {
            event.setSpawnCancelled(true);
        }
    }

    // ---------------------------------------------------------------- Rechtsklick

    /**
     * Rechtsklick mit der Haupthand auf den Anspruchsblock. Schleichend mit einem Gegenstand
     * in der Hand bleibt der Klick frei; sonst wird er abgefangen und an den Block gegeben.
     */
    private static void rechtsklick(PlayerInteractEvent.RightClickBlock event) {
        // Only main-hand clicks are handled; off-hand clicks on the block pass through unchanged.
        if (event.getHand() != InteractionHand.MAIN_HAND
                || !event.getLevel().m_8055_(event.getPos()).m_60713_(Gemeinschaft.ANSPRUCH.get())) {
            return;
        }
        Player player = event.getEntity();
        // Sneaking with an item in hand leaves the click to normal use, for example to place a
        // block against the claim block.
        if (player.m_6144_() && !player.m_21205_().m_41619_()) {
            return;
        }
        // Canceling stops the normal block and item use on both sides, and SUCCESS is reported as
        // the interaction result.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
        // AnspruchBlock.klick runs only on the server side and only for a ServerPlayer; the client
        // just has its click canceled.
        if (player instanceof ServerPlayer serverPlayer && !event.getLevel().f_46443_) {
            AnspruchBlock.klick(serverPlayer, event.getLevel(), event.getPos());
        }
    }

    private static void befehle(RegisterCommandsEvent event) {
        // Hands the dispatcher to Befehle each time Forge fires the command registration event.
        Befehle.an(event.getDispatcher());
    }
}
