/*
 * Registers the player commands for groups, allies, the claim overview and the server rules, each
 * under a German and an English literal, and implements their bodies. Every body is wrapped by
 * als, which looks up the source's player first, so bodies work on a ServerPlayer and on the state
 * held in Daten and changed through Gruppen. Each body returns 1 on success or 0 after sending the
 * caller a message. Group and ally changes also message the other players involved, but only those
 * currently online, found by UUID in the server's player list.
 */
package de.calsator.gemeinschaft;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Die Spielerbefehle: /verbuendet fuer die Verbuendeten, /gruppe fuer die Gruppe
 * und die Uebersichtsbefehle /landanspruch und /mehrspieler. Die englischen
 * Worte sind jeweils als Zweitnamen registriert.
 */
public final class Befehle {
    private Befehle() {}

    /**
     * Command body that gets the source's player already resolved next to the context, so the
     * lambdas below need not fetch it themselves.
     */
    private interface Aus {
        /** Befehlsrumpf, der nur fuer einen Spieler als Quelle gilt. */
        int los(CommandContext<CommandSourceStack> args, ServerPlayer spieler) throws CommandSyntaxException;
    }

    /**
     * The player is taken from the command source before the body runs, so every body below can
     * assume a non-null player argument.
     */
    private static Command<CommandSourceStack> als(Aus aus) {
        return args -> aus.los(args, args.getSource().m_81375_());
    }

    /**
     * Builds two suggestion providers, then registers every tree once per name row, so the German
     * and English spellings of a command run the same bodies.
     */
    static void an(CommandDispatcher<CommandSourceStack> d) {
        // Suggests every stored player name, including players who are offline; entries that never
        // got a name are skipped.
        SuggestionProvider<CommandSourceStack> namen = (args, b) -> {
            List<String> ns = new ArrayList<>();
            for (Daten.Spieler s : Daten.inhalt().spieler.values()) {
                if (s.name != null) ns.add(s.name);
            }
            return SharedSuggestionProvider.m_82970_(ns, b);
        };
        // Suggests only the caller's own allies, shown through Daten.name, so an ally without a
        // stored name appears as the first 8 UUID characters; a source without a player gets an
        // empty list.
        SuggestionProvider<CommandSourceStack> freunde = (args, b) -> {
            List<String> ns = new ArrayList<>();
            ServerPlayer s = args.getSource().m_230896_();
            if (s != null) {
                for (String f : Daten.freunde(s.m_20149_())) ns.add(Daten.name(f));
            }
            return SharedSuggestionProvider.m_82970_(ns, b);
        };

        // Gruppe / Party
        for (String[] z : new String[][]{
                {"gruppe", "einladen", "annehmen", "ablehnen", "verlassen", "entfernen", "liste"},
                {"party", "invite", "accept", "decline", "leave", "kick", "list"}}) {
            // The row index fixes the subcommand: 0 root, 1 invite, 2 accept, 3 decline, 4 leave,
            // 5 kick, 6 list, and the bare root also lists. Invite takes an entity argument, while
            // kick takes a plain word matched against stored names, so members who are offline can
            // still be removed.
            d.register(Commands.m_82127_(z[0])
                    .executes(als(Befehle::gruppeListe))
                    .then(Commands.m_82127_(z[1])
                            .then(Commands.m_82129_("spieler", EntityArgument.m_91466_())
                                    .executes(als((a, s) ->
                                            einladen(s, EntityArgument.m_91474_(a, "spieler"))))))
                    .then(Commands.m_82127_(z[2]).executes(als((a, s) -> annehmen(s))))
                    .then(Commands.m_82127_(z[3]).executes(als((a, s) -> ablehnen(s))))
                    .then(Commands.m_82127_(z[4]).executes(als((a, s) -> verlassen(s))))
                    .then(Commands.m_82127_(z[5])
                            .then(Commands.m_82129_("name", StringArgumentType.word())
                                    .suggests(namen)
                                    .executes(als((a, s) ->
                                            entfernen(s, StringArgumentType.getString(a, "name"))))))
                    .then(Commands.m_82127_(z[6]).executes(als(Befehle::gruppeListe))));
        }

        // Verbuendet / Ally
        for (String[] z : new String[][]{
                {"verbuendet", "hinzufuegen", "entfernen", "liste"},
                {"ally", "add", "remove", "list"}}) {
            // Row index 0 is the root, 1 add, 2 remove, 3 list. Add suggests every known name, but
            // remove suggests only current allies.
            d.register(Commands.m_82127_(z[0])
                    .executes(als(Befehle::freundListe))
                    .then(Commands.m_82127_(z[1])
                            .then(Commands.m_82129_("name", StringArgumentType.word())
                                    .suggests(namen)
                                    .executes(als((a, s) ->
                                            freundHinzu(s, StringArgumentType.getString(a, "name"))))))
                    .then(Commands.m_82127_(z[2])
                            .then(Commands.m_82129_("name", StringArgumentType.word())
                                    .suggests(freunde)
                                    .executes(als((a, s) ->
                                            freundWeg(s, StringArgumentType.getString(a, "name"))))))
                    .then(Commands.m_82127_(z[3]).executes(als(Befehle::freundListe))));
        }

        // Uebersichten; /mehrspieler zeigt die Serverregeln
        for (String z : new String[]{"landanspruch", "claim"}) {
            // Both spellings open the overview of the caller's own land claims.
            d.register(Commands.m_82127_(z).executes(als(Befehle::ansprueche)));
        }
        for (String z : new String[]{"mehrspieler", "serverrules"}) {
            // Passes true to Anzeige.regeln and always reports success.
            d.register(Commands.m_82127_(z).executes(als((a, s) -> {
                Anzeige.regeln(s, true);
                return 1;
            })));
        }
    }

    // ---------------- Gruppe ----------------

    private static void meld(ServerPlayer s, String key, ChatFormatting f, Object... a) {
        Mc.chat(s, Component.m_237110_(key, a).m_130940_(f));
    }

    /**
     * Returns null when no player with this UUID is connected; UUID.fromString throws
     * IllegalArgumentException for a malformed string, so stored member IDs must be valid UUID
     * strings.
     */
    private static ServerPlayer online(MinecraftServer server, String uuid) {
        return server.m_6846_().m_11259_(UUID.fromString(uuid));
    }

    private static int einladen(ServerPlayer s, ServerPlayer ziel) {
        // Gruppen.einladen returns null on success, otherwise a message key saying why the invite
        // failed, which is sent in red with the target's name.
        String fehler = Gruppen.einladen(s.m_20149_(), ziel.m_20149_());
        if (fehler != null) {
            meld(s, fehler, ChatFormatting.RED, Anzeige.name(ziel.m_20149_()));
            return 0;
        }
        // Stores the target's current name so later name lookups, such as kicking by name, can
        // find this player.
        Daten.spielerAnlegen(ziel.m_20149_(), ziel.m_7755_().getString());
        meld(s, "b7_gemeinschaft.party.invited", ChatFormatting.GREEN,
                Anzeige.name(ziel.m_20149_()));
        // The target receives the invite with clickable accept and decline buttons.
        einladungZeigen(ziel, s.m_20149_());
        return 1;
    }

    /** Die Einladung mit Knoepfen zum Annehmen und Ablehnen. */
    static void einladungZeigen(ServerPlayer ziel, String fuehrer) {
        MutableComponent nachricht = Component.m_237110_("b7_gemeinschaft.party.invite",
                Anzeige.name(fuehrer)).m_130940_(ChatFormatting.GOLD);
        // The buttons run the German literals; since both spellings share the same bodies, the
        // result is the same.
        nachricht.m_130946_(" ").m_7220_(Mc.knopf("b7_gemeinschaft.button.accept",
                "/gruppe annehmen", 0x55FF55));
        nachricht.m_130946_(" ").m_7220_(Mc.knopf("b7_gemeinschaft.button.decline",
                "/gruppe ablehnen", 0xFF5555));
        Mc.chat(ziel, nachricht);
    }

    private static int annehmen(ServerPlayer s) {
        // Gruppen.annehmen returns null when there is no pending invite for this player.
        if (Gruppen.annehmen(s.m_20149_()) == null) {
            meld(s, "b7_gemeinschaft.party.no_invite", ChatFormatting.RED);
            return 0;
        }
        // The group is fetched only after joining, so the member count and the loop already
        // include the new member.
        Daten.Gruppe g = Daten.gruppeVon(s.m_20149_());
        MinecraftServer server = Mc.server(s);
        for (String m : g.mitglieder) {
            ServerPlayer p = online(server, m);
            if (p != null) {
                // Every online member, the joiner included, gets the member count and the constant
                // 8 as message arguments.
                meld(p, "b7_gemeinschaft.party.joined", ChatFormatting.GREEN,
                        Anzeige.name(s.m_20149_()), g.mitglieder.size(), 8);
            }
        }
        return 1;
    }

    private static int ablehnen(ServerPlayer s) {
        // Returns the UUID of the player whose invite was declined, or null when there was none;
        // that player is told only while online.
        String fuehrer = Gruppen.ablehnen(s.m_20149_());
        if (fuehrer == null) {
            meld(s, "b7_gemeinschaft.party.no_invite", ChatFormatting.RED);
            return 0;
        }
        meld(s, "b7_gemeinschaft.party.declined_self", ChatFormatting.GRAY);
        ServerPlayer p = online(Mc.server(s), fuehrer);
        if (p != null) {
            meld(p, "b7_gemeinschaft.party.declined", ChatFormatting.GRAY,
                    Anzeige.name(s.m_20149_()));
        }
        return 1;
    }

    private static int verlassen(ServerPlayer s) {
        // Gruppen.verlassen returns the group that was left, or null when the player belonged to
        // none.
        Daten.Gruppe g = Gruppen.verlassen(s.m_20149_());
        if (g == null) {
            meld(s, "b7_gemeinschaft.party.none", ChatFormatting.RED);
            return 0;
        }
        meld(s, "b7_gemeinschaft.party.left_self", ChatFormatting.GRAY);
        // Every online player in the returned group's member list is told who left.
        for (String m : g.mitglieder) {
            ServerPlayer p = online(Mc.server(s), m);
            if (p != null) {
                meld(p, "b7_gemeinschaft.party.left", ChatFormatting.GRAY,
                        Anzeige.name(s.m_20149_()));
            }
        }
        return 1;
    }

    private static int entfernen(ServerPlayer s, String name) {
        Daten.Gruppe g = Daten.gruppeVon(s.m_20149_());
        // Only the leader may kick; a player without a group gets the same not_leader message.
        if (g == null || !g.fuehrer.equals(s.m_20149_())) {
            meld(s, "b7_gemeinschaft.party.not_leader", ChatFormatting.RED);
            return 0;
        }
        // The name is resolved through stored names only, case-insensitively. Unknown names, the
        // leader's own name and players outside this group are all rejected with not_member.
        String uuid = Daten.uuidVonName(name);
        if (uuid == null || uuid.equals(s.m_20149_()) || !g.mitglieder.contains(uuid)) {
            meld(s, "b7_gemeinschaft.party.not_member", ChatFormatting.RED, name);
            return 0;
        }
        // Kicking reuses the leave path for the removed player before anyone is notified.
        Gruppen.verlassen(uuid);
        ServerPlayer p = online(Mc.server(s), uuid);
        if (p != null) meld(p, "b7_gemeinschaft.party.kicked_self", ChatFormatting.RED);
        for (String m : g.mitglieder) {
            ServerPlayer op = online(Mc.server(s), m);
            if (op != null) {
                meld(op, "b7_gemeinschaft.party.kicked", ChatFormatting.GRAY, Anzeige.name(uuid));
            }
        }
        return 1;
    }

    /**
     * Prints a header with the member count, then one line per member: a leader tag, then an
     * offline tag or, for another member in the same level, a distance tag.
     */
    private static int gruppeListe(CommandContext<CommandSourceStack> a, ServerPlayer s) {
        Daten.Gruppe g = Daten.gruppeVon(s.m_20149_());
        if (g == null) {
            meld(s, "b7_gemeinschaft.party.none_help", ChatFormatting.GRAY);
            return 0;
        }
        meld(s, "b7_gemeinschaft.party.list", ChatFormatting.GOLD, g.mitglieder.size(), 8);
        MinecraftServer server = Mc.server(s);
        for (String m : g.mitglieder) {
            MutableComponent zeile = Component.m_237113_(" • ").m_130940_(ChatFormatting.DARK_GRAY)
                    .m_7220_(Anzeige.name(m));
            if (m.equals(g.fuehrer)) {
                zeile.m_7220_(Component.m_237115_("b7_gemeinschaft.party.leader_tag")
                        .m_130940_(ChatFormatting.GOLD));
            }
            ServerPlayer p = online(server, m);
            if (p == null) {
                zeile.m_7220_(Component.m_237115_("b7_gemeinschaft.offline_tag")
                        .m_130940_(ChatFormatting.DARK_GRAY));
            } else if (p != s && Mc.level(p) == Mc.level(s)) {
                zeile.m_7220_(Component.m_237110_("b7_gemeinschaft.distance_tag",
                        (int) Math.sqrt(p.m_20280_(s))).m_130940_(ChatFormatting.GRAY));
            }
            Mc.chat(s, zeile);
        }
        return 1;
    }

    // ---------------- Freunde ----------------

    private static int freundHinzu(ServerPlayer s, String name) {
        // An online player is looked up by the typed name first; only if none is found does the
        // stored-name lookup decide the UUID.
        ServerPlayer ziel = Mc.server(s).m_6846_().m_11255_(name);
        String uuid = ziel != null ? ziel.m_20149_() : Daten.uuidVonName(name);
        // Ein Ziel, das online ist, wird mit seinem aktuellen Namen eingetragen.
        if (ziel != null) Daten.spielerAnlegen(uuid, ziel.m_7755_().getString());
        // uuid is null only when the name is neither online nor stored.
        if (uuid == null) {
            meld(s, "b7_gemeinschaft.unknown_player", ChatFormatting.RED, name);
            return 0;
        }
        if (uuid.equals(s.m_20149_())) {
            meld(s, "b7_gemeinschaft.ally.self", ChatFormatting.RED);
            return 0;
        }
        // Daten.freundHinzu returns false when the ally is already listed, which is reported in
        // gray rather than as an error.
        if (!Daten.freundHinzu(s.m_20149_(), uuid)) {
            meld(s, "b7_gemeinschaft.ally.already", ChatFormatting.GRAY, Anzeige.name(uuid));
            return 0;
        }
        meld(s, "b7_gemeinschaft.ally.added", ChatFormatting.GREEN, Anzeige.name(uuid));
        if (ziel != null) {
            // Der neue Verbuendete bekommt einen Knopf zum Gegenzug, solange er
            // den anderen noch nicht selbst als verbuendet fuehrt.
            MutableComponent n = Component.m_237110_("b7_gemeinschaft.ally.added_you",
                    Anzeige.name(s.m_20149_())).m_130940_(ChatFormatting.GOLD);
            if (!Daten.freunde(uuid).contains(s.m_20149_())) {
                n.m_130946_(" ").m_7220_(Mc.knopf("b7_gemeinschaft.button.ally_back",
                        "/verbuendet hinzufuegen " + s.m_7755_().getString(), 0x55FF55));
            }
            Mc.chat(ziel, n);
        }
        return 1;
    }

    private static int freundWeg(ServerPlayer s, String name) {
        // Only stored names are searched, so an unknown name and a name that is not an ally give
        // the same not_found message.
        String uuid = Daten.uuidVonName(name);
        if (uuid == null || !Daten.freundWeg(s.m_20149_(), uuid)) {
            meld(s, "b7_gemeinschaft.ally.not_found", ChatFormatting.RED, name);
            return 0;
        }
        meld(s, "b7_gemeinschaft.ally.removed", ChatFormatting.GRAY, Anzeige.name(uuid));
        return 1;
    }

    /**
     * Allies are one-sided, so each line is tagged mutual only when that ally also lists the
     * caller, and offline when Schutz.online reports the player is not connected.
     */
    private static int freundListe(CommandContext<CommandSourceStack> a, ServerPlayer s) {
        Set<String> freunde = Daten.freunde(s.m_20149_());
        if (freunde.isEmpty()) {
            meld(s, "b7_gemeinschaft.ally.none_help", ChatFormatting.GRAY);
            return 0;
        }
        meld(s, "b7_gemeinschaft.ally.list", ChatFormatting.GOLD, freunde.size());
        for (String f : freunde) {
            MutableComponent zeile = Component.m_237113_(" • ").m_130940_(ChatFormatting.DARK_GRAY)
                    .m_7220_(Anzeige.name(f));
            if (Daten.freunde(f).contains(s.m_20149_())) {
                zeile.m_7220_(Component.m_237115_("b7_gemeinschaft.ally.mutual_tag")
                        .m_130940_(ChatFormatting.GREEN));
            }
            if (!Schutz.online(Mc.server(s), f)) {
                zeile.m_7220_(Component.m_237115_("b7_gemeinschaft.offline_tag")
                        .m_130940_(ChatFormatting.DARK_GRAY));
            }
            Mc.chat(s, zeile);
        }
        return 1;
    }

    // ------------- Anspruchsuebersicht -------------

    private static int ansprueche(CommandContext<CommandSourceStack> a, ServerPlayer s) {
        MinecraftServer server = Mc.server(s);
        List<Daten.Anspruch> liste = new ArrayList<>();
        // Collects only claims whose owner UUID equals the caller's.
        for (Daten.Anspruch an : Daten.inhalt().ansprueche) {
            if (an.besitzer.equals(s.m_20149_())) liste.add(an);
        }
        // Sorts by gesetzt in descending order, so a claim set at 200 is listed before one set at
        // 100.
        liste.sort((x, y) -> Long.compare(y.gesetzt, x.gesetzt));
        int halbe = Schutz.halbe(server);
        if (liste.isEmpty()) {
            // The help shows 2 * halbe + 1 twice; for example, halbe 8 gives 17 and 17.
            meld(s, "b7_gemeinschaft.claim.none_help", ChatFormatting.GRAY,
                    2 * halbe + 1, 2 * halbe + 1);
            return 0;
        }
        meld(s, "b7_gemeinschaft.claim.list", ChatFormatting.GOLD,
                liste.size(), Regeln.wert(server, "landClaimCount"));
        for (Daten.Anspruch an : liste) {
            // Order decides the status: too_many wins over expired, and only a claim that is
            // neither is active.
            String status = Schutz.uebrigAusAnzahl(server, an) ? "too_many"
                    : Schutz.abgelaufen(server, an) ? "expired" : "active";
            // Each line shows x / y / z and the dimension with "minecraft:" removed, e.g.
            // "minecraft:overworld" becomes "overworld".
            MutableComponent zeile = Component.m_237113_(" • ").m_130940_(ChatFormatting.DARK_GRAY)
                    .m_7220_(Component.m_237113_(an.x + " / " + an.y + " / " + an.z + " ")
                            .m_130940_(ChatFormatting.WHITE))
                    .m_7220_(Component.m_237113_("(" + an.dim.replace("minecraft:", "") + ") ")
                            .m_130940_(ChatFormatting.DARK_GRAY))
                    .m_7220_(Component.m_237115_("b7_gemeinschaft.claim.status." + status)
                            .m_130940_(status.equals("active") ? ChatFormatting.GREEN : ChatFormatting.RED));
            Mc.chat(s, zeile);
            // Rand nur fuer Ansprueche in der eigenen Dimension zeigen
            if (Mc.dim(Mc.level(s)).equals(an.dim)) {
                // Active claims get a border in one color and all others in another, with 10
                // passed as the last argument.
                Anzeige.rand(s, an, status.equals("active") ? 0x55FF55 : 0xB0B0B0, 10);
            }
        }
        return 1;
    }

}
