/*
 * Shows the player everything about claims: timed particle borders kept in a shared list, a
 * placement preview while the claim item is held, rate-limited denial messages, and chat text for
 * claim info and server rules. rand and verweigert add border entries. tick runs with the current
 * server tick: it draws the live entries via zeichne, drops entries whose player is offline or
 * whose end tick has passed, and then runs vorschau for each player holding the claim item in
 * either hand. zeichne emits single points through punkt. The zone size always comes from
 * Schutz.halbe.
 */
package de.calsator.gemeinschaft;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

/** Alles, was der Spieler an Grundstücken sieht: Ränder, Info-Anzeigen und Vorschau. */
public final class Anzeige {
    /**
     * Colours are 0xRRGGBB values handed to Mc.partikel. Green marks a free spot or a claim the
     * viewer may build in, red marks a conflict or a foreign claim, and grey marks an inactive
     * claim.
     */
    static final int GRUEN = 0x55FF55;
    static final int ROT = 0xFF4040;
    static final int GRAU = 0xB0B0B0;
    /** Zone des im Weg stehenden Anspruchs in der Vorschau. */
    static final int GELB = 0xFFD040;

    /** Gerade sichtbarer Rand; wird nach Tick {@code bis} entfernt. */
    private record Rand(UUID spieler, String dim, int x, int y, int z, int farbe, long bis) {
    }

    /**
     * Guarded by synchronizing on the list itself in rand and tick. It holds at most one entry per
     * player and claim centre, because rand removes the old entry first.
     */
    private static final List<Rand> RAENDER = new ArrayList<>();
    /** Wann einem Spieler zuletzt die „kann hier nicht bauen"-Meldung gezeigt wurde — Rate-Limit. */
    private static final Map<UUID, Long> GESPERRT_MELDUNG = new HashMap<>();

    private Anzeige() {
    }

    /** Kompakte Anzeige für die Info-Zeilen; ganzzahlige Härte bleibt ganzzahlig. */
    static String haerteText(double haerte) {
        // Infinity is shown as the infinity sign; info passes it when the online durability
        // modifier is 0.
        if (haerte == Double.POSITIVE_INFINITY) {
            return "\u221e";
        }
        // The tolerance is 0.05, so 2.97 gives "3" and 2.04 gives "2", while 2.5 gives "2.5".
        // Locale.ROOT keeps the decimal point as a dot.
        boolean ganz = Math.abs(haerte - Math.rint(haerte)) < 0.05;
        return ganz ? String.valueOf((long) Math.rint(haerte)) : String.format(Locale.ROOT, "%.1f", haerte);
    }

    /** Besitzername, gelb hervorgehoben. */
    static MutableComponent name(String besitzerUuid) {
        return Component.m_237113_(Daten.name(besitzerUuid)).m_130940_(ChatFormatting.YELLOW);
    }

    /** Blendet den Rand eines Anspruchs für einige Sekunden ein; ersetzt einen vorhandenen Rand desselben Anspruchs. */
    static void rand(ServerPlayer spieler, Daten.Anspruch a, int farbe, int sekunden) {
        // The end tick is the current tick plus seconds times 20. For 4 seconds at tick 1000, bis
        // is 1080, and tick still draws the border at tick 1080.
        long bis = Mc.tick(Mc.server(spieler)) + sekunden * 20L;
        synchronized (RAENDER) {
            // Matching uses the player UUID, x, z and the dimension, but not y.
            RAENDER.removeIf(r -> r.spieler.equals(spieler.m_20148_()) && r.x == a.x && r.z == a.z
                    && r.dim.equals(a.dim));
            RAENDER.add(new Rand(spieler.m_20148_(), a.dim, a.x, a.y, a.z, farbe, bis));
        }
    }

    /**
     * Zeichnet den Rand der (2·{@code halbe}+1)² großen Zone um die Mitte als Partikel in zwei Höhen
     * über den Füßen des Empfängers, mit senkrechten Streben an jeder vierten Stelle. Punkte mit
     * horizontaler Distanz über 64 Blöcke werden unterdrückt.
     */
    static void zeichne(ServerPlayer empfaenger, int mitteX, int mitteY, int mitteZ, int halbe, int farbe) {
        // Heights come from the viewer's own floored y, so the border follows the viewer
        // vertically instead of the claim's height.
        double fuss = Math.floor(empfaenger.m_20186_());
        // The right and south edges are shifted by one so that the lines run along block edges.
        // With halbe 2 and centre x 10, links is 8 and rechts is 13, which encloses the five
        // blocks 8 to 12.
        int links = mitteX - halbe;
        int rechts = mitteX + halbe + 1;
        int nord = mitteZ - halbe;
        int sued = mitteZ + halbe + 1;
        // i runs from 0 to 2·halbe+1 inclusive, which covers every edge coordinate. The extra 0.5
        // step doubles the point density and is skipped on the last i, so no point lies past the
        // far corner.
        for (int i = 0; i <= 2 * halbe + 1; i++) {
            for (double etage : new double[] {fuss + 1.2, fuss + 2.6}) {
                for (double halb : new double[] {0.0, 0.5}) {
                    if (i == 2 * halbe + 1 && halb > 0) {
                        continue;
                    }
                    punkt(empfaenger, links + i + halb, etage, nord, farbe);
                    punkt(empfaenger, links + i + halb, etage, sued, farbe);
                    punkt(empfaenger, links, etage, nord + i + halb, farbe);
                    punkt(empfaenger, rechts, etage, nord + i + halb, farbe);
                }
            }
            // Posts stand at every fourth i and at the last i, so the far corner always gets one.
            // Each post has four points, from fuss+0.3 up to fuss+3.3.
            if (i % 4 == 0 || i == 2 * halbe + 1) {
                for (int stufe = 0; stufe <= 3; stufe++) {
                    punkt(empfaenger, links + i, fuss + stufe + 0.3, nord, farbe);
                    punkt(empfaenger, links + i, fuss + stufe + 0.3, sued, farbe);
                    punkt(empfaenger, links, fuss + stufe + 0.3, nord + i, farbe);
                    punkt(empfaenger, rechts, fuss + stufe + 0.3, nord + i, farbe);
                }
            }
        }
    }

    private static void punkt(ServerPlayer empfaenger, double x, double y, double z, int farbe) {
        double dx = x - empfaenger.m_20185_();
        double dz = z - empfaenger.m_20189_();
        // Compares squared distances, so 64² = 4096 avoids a square root.
        if (dx * dx + dz * dz > 64.0 * 64.0) {
            return;
        }
        Mc.partikel(empfaenger, x, y, z, farbe);
    }

    /** Zeichnet laufende Ränder und die Vorschau für Spieler mit Anspruchsblock in der Hand. */
    static void tick(MinecraftServer server, long tick) {
        // halbe is read once per tick, so stored borders are drawn at the current zone size, not
        // the size they had when created.
        int halbe = Schutz.halbe(server);
        synchronized (RAENDER) {
            Iterator<Rand> it = RAENDER.iterator();
            while (it.hasNext()) {
                Rand r = it.next();
                ServerPlayer sp = server.m_6846_().m_11259_(r.spieler);
                // Offline players (lookup returns null) lose their entries. Expiry is strict: an
                // entry stays while bis is at least the current tick.
                if (sp == null || r.bis < tick) {
                    it.remove();
                    continue;
                }
                // A border is drawn only while its player is in the claim's dimension; the entry
                // itself lives on until it expires.
                if (Mc.dim(Mc.level(sp)).equals(r.dim)) {
                    zeichne(sp, r.x, r.y, r.z, halbe, r.farbe);
                }
            }
        }
        // Holding the claim item in either hand redraws the preview on every tick.
        for (ServerPlayer sp : server.m_6846_().m_11314_()) {
            if (sp.m_21120_(InteractionHand.MAIN_HAND).m_150930_((Item) Gemeinschaft.ANSPRUCH_ITEM.get())
                    || sp.m_21120_(InteractionHand.OFF_HAND).m_150930_((Item) Gemeinschaft.ANSPRUCH_ITEM.get())) {
                vorschau(server, sp, halbe);
            }
        }
    }

    /**
     * Anspruchsblock in der Hand: zeigt die Zone am anvisierten Platz grün, oder bei einem Konflikt
     * rot zusammen mit der Zone des im Weg stehenden Anspruchs.
     */
    private static void vorschau(MinecraftServer server, ServerPlayer sp, int halbe) {
        // Uses the hit from m_19907_ with reach 5.0; anything but a block hit shows nothing.
        HitResult hit = sp.m_19907_(5.0, 1.0f, false);
        if (!(hit instanceof BlockHitResult bhr) || hit.m_6662_() == HitResult.Type.MISS) {
            return;
        }
        BlockPos ins = bhr.m_82425_().m_121945_(bhr.m_82434_());
        // platzierung returns null when the spot is free. Otherwise element 0 is a translation key
        // prefix, which gets ".preview" appended, and element 1 is the claim in the way.
        Object[] konflikt = Schutz.platzierung(server, Mc.dim(Mc.level(sp)),
                ins.m_123341_(), ins.m_123343_(), sp.m_20149_());
        if (konflikt == null) {
            zeichne(sp, ins.m_123341_(), ins.m_123342_(), ins.m_123343_(), halbe, GRUEN);
            Mc.leiste(sp, Component.m_237110_("b7_gemeinschaft.claim.preview_ok",
                    2 * halbe + 1, 2 * halbe + 1).m_130940_(ChatFormatting.GREEN));
        } else {
            Daten.Anspruch bestehend = (Daten.Anspruch) konflikt[1];
            zeichne(sp, ins.m_123341_(), ins.m_123342_(), ins.m_123343_(), halbe, ROT);
            zeichne(sp, bestehend.x, bestehend.y, bestehend.z, halbe, GELB);
            Mc.leiste(sp, Component.m_237110_((String) konflikt[0] + ".preview",
                    name(bestehend.besitzer), abstand(server))
                    .m_130940_(ChatFormatting.RED));
        }
    }

    /** Mindestabstand zwischen Anspruchsmitten: Zonenbreite oder halbe Zone plus Sperrzone, je nachdem was größer ist. */
    static int abstand(MinecraftServer server) {
        int halbe = Schutz.halbe(server);
        return Math.max(2 * halbe + 1, halbe + Regeln.wert(server, "landClaimDeadZone") + 1);
    }

    /** Spieler versucht, in einem fremden Grundstück zu bauen/abzubauen. */
    static void verweigert(ServerPlayer sp, Daten.Anspruch a) {
        // The limit is kept per player UUID. rand is only reached after this check, so the red
        // border is also refreshed at most once per limit window and lasts 4 seconds each time.
        long now = Schutz.jetzt();
        Long zuletzt = GESPERRT_MELDUNG.get(sp.m_20148_());
        if (zuletzt != null && now - zuletzt < 1000L) {
            return; // eine Meldung pro Sekunde reicht
        }
        GESPERRT_MELDUNG.put(sp.m_20148_(), now);
        Mc.leiste(sp, Component.m_237110_("b7_gemeinschaft.claim.denied_build", name(a.besitzer))
                .m_130940_(ChatFormatting.RED));
        rand(sp, a, ROT, 4);
    }

    /** Chat-Zeilen zu einem Anspruch: Besitzer, Status, Rechte; dazu wird sein Rand eingeblendet. */
    static void info(ServerPlayer sp, Daten.Anspruch a) {
        net.minecraft.server.MinecraftServer server = Mc.server(sp);
        // eigen compares the owner string with the viewer's id string. darf decides between the
        // ally and foreign text and sets the border colour.
        boolean eigen = a.besitzer.equals(sp.m_20149_());
        boolean darf = Schutz.darfBauen(a.besitzer, sp.m_20149_());
        int halbe = Schutz.halbe(server);
        Mc.chat(sp, Component.m_237110_("b7_gemeinschaft.claim.info.title", name(a.besitzer))
                .m_130940_(ChatFormatting.GOLD));
        // too_many is checked before expired, so a claim that is both shows too_many. Only
        // "active" is coloured green.
        String status = Schutz.uebrigAusAnzahl(server, a) ? "too_many"
                : Schutz.abgelaufen(server, a) ? "expired" : "active";
        Mc.chat(sp, Component.m_237110_("b7_gemeinschaft.claim.info.status",
                Component.m_237115_("b7_gemeinschaft.claim.status." + status)
                        .m_130940_(status.equals("active") ? ChatFormatting.GREEN : ChatFormatting.RED),
                2 * halbe + 1, 2 * halbe + 1, a.x, a.z));
        if (eigen) {
            Mc.chat(sp, Component.m_237110_("b7_gemeinschaft.claim.info.own",
                    Regeln.wert(server, "landClaimExpiryTime"),
                    haerteText(Regeln.wert(server, "landClaimOnlineDurabilityModifier") == 0
                            ? Double.POSITIVE_INFINITY
                            : Regeln.wert(server, "landClaimOnlineDurabilityModifier")))
                    .m_130940_(ChatFormatting.GRAY));
            Mc.chat(sp, Component.m_237115_("b7_gemeinschaft.claim.info.pickup")
                    .m_130940_(ChatFormatting.GRAY));
        } else if (darf) {
            Mc.chat(sp, Component.m_237115_("b7_gemeinschaft.claim.info.ally")
                    .m_130940_(ChatFormatting.GRAY));
        } else {
            Mc.chat(sp, Component.m_237110_("b7_gemeinschaft.claim.info.foreign",
                    haerteText(Schutz.haerte(server, a)))
                    .m_130940_(ChatFormatting.GRAY));
        }
        // Nicht aktive Ansprüche grau anzeigen
        rand(sp, a, !Schutz.aktiv(server, a) ? Anzeige.GRAU : darf ? GRUEN : ROT, 10);
    }

    /** Regeln des Servers: kurz mit Knopf für mehr, oder ausführlich als Liste. */
    static void regeln(ServerPlayer sp, boolean ganz) {
        net.minecraft.server.MinecraftServer server = Mc.server(sp);
        int halbe = Schutz.halbe(server);
        MutableComponent kurz = Component.m_237110_("b7_gemeinschaft.rules.short",
                Component.m_237115_("b7_survival.world_settings.value.playerKillingMode."
                        + Regeln.wert(server, "playerKillingMode"))
                        .m_130940_(ChatFormatting.YELLOW),
                2 * halbe + 1, 2 * halbe + 1, Regeln.wert(server, "landClaimCount"),
                Regeln.wert(server, "landClaimExpiryTime"))
                .m_130940_(ChatFormatting.GRAY);
        // The short form gets a button that runs /mehrspieler, which is where the full list is
        // shown.
        if (!ganz) {
            Mc.chat(sp, kurz.m_130946_(" ")
                    .m_7220_(Mc.knopf("b7_gemeinschaft.rules.more", "/mehrspieler", 0x55FFFF)));
            return;
        }
        // Ausführlich: jede Regel mit lesbarem Wert, in Weiß dahinter
        Mc.chat(sp, Component.m_237115_("b7_gemeinschaft.rules.title").m_130940_(ChatFormatting.GOLD));
        for (Regeln.Regel r : Regeln.ALLE) {
            int wert = Regeln.wert(server, r.key());
            // art 1 picks the singular day key only for the value 1. art 2 shows the plain number
            // and art 3 shows minutes. Any other art looks up a key built from the rule key and
            // its value.
            Component text = switch (r.art()) {
                case 1 -> Component.m_237110_(wert == 1
                        ? "b7_survival.world_settings.value.day" : "b7_survival.world_settings.value.days", wert);
                case 2 -> Component.m_237113_(Integer.toString(wert));
                case 3 -> Component.m_237110_("b7_survival.world_settings.value.minutes", wert);
                default -> Component.m_237115_("b7_survival.world_settings.value." + r.key() + "." + wert);
            };
            Mc.chat(sp, Component.m_237113_(" \u2022 ").m_130940_(ChatFormatting.DARK_GRAY)
                    .m_7220_(Component.m_237115_("b7_survival.world_settings.rule." + r.key())
                            .m_130940_(ChatFormatting.GRAY))
                    .m_7220_(Component.m_237113_(": ").m_130940_(ChatFormatting.DARK_GRAY))
                    .m_7220_(text.m_6881_().m_130940_(ChatFormatting.WHITE)));
        }
        Mc.chat(sp, Component.m_237115_("b7_gemeinschaft.rules.commands")
                .m_130940_(ChatFormatting.DARK_GRAY));
    }
}
