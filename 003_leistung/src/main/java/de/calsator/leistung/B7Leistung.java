/*
 * Sets up the mod's common config, its server lifecycle and tick hooks, and its admin commands.
 * The static block builds the config spec once when the class loads. The constructor registers
 * that spec and then hangs listeners on the Forge bus: tick handlers drive Taktwaechter,
 * Prioritaet and Vorbereitung; the start and stop events open and empty the static planner stores
 * in a fixed order; command handlers pass validated arguments to the check classes. The static
 * readers fall back to a fixed value when a config handle cannot be read yet, so callers can use
 * them before the config has loaded.
 */
package de.calsator.leistung;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.logging.LogUtils;

import de.calsator.leistung.client.Klient;
import de.calsator.leistung.client.Vorschau;
import de.calsator.leistung.pruef.Fingerabdruck;
import de.calsator.leistung.pruef.GelaendePruefung;
import de.calsator.leistung.pruef.SaeulenPruefung;
import de.calsator.leistung.pruef.Wasserkarte;
import de.calsator.leistung.server.MissionenVoraus;
import de.calsator.leistung.start.FormPruefung;
import de.calsator.leistung.start.HauptstadtVorab;
import de.calsator.leistung.start.V9Vorab;

import net.minecraft.commands.Commands;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;

import org.slf4j.Logger;

/**
 * Einstiegspunkt der Mod: Konfiguration, Server-Ereignisse und Pruefbefehle.
 */
@Mod("b7_leistung")
public final class B7Leistung {

    public static final String ID = "b7_leistung";
    public static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Package-private and built once, at the end of the static block. Every value handle below
     * belongs to this spec, so it only returns real values after Forge has loaded the registered
     * config; before that, get() throws, which an() and weltgenKerne() catch.
     */
    static final ForgeConfigSpec SPEC;

    /**
     * Range 0 to 256 with 0 meaning automatic; weltgenKerne() turns the setting into a core count
     * and never returns more than the machine has, except in the automatic floor of two.
     */
    public static final ForgeConfigSpec.IntValue WELTGEN_KERNE;
    /**
     * Java thread priorities run from 1 to 10 with 5 as normal, so the upper bound of 5 keeps
     * these threads at or below normal priority.
     */
    public static final ForgeConfigSpec.IntValue WELTGEN_PRIORITAET;
    public static final ForgeConfigSpec.BooleanValue RANG_CACHE;
    public static final ForgeConfigSpec.BooleanValue KORRIDOR_SCHNELL;
    public static final ForgeConfigSpec.BooleanValue VORBEREITUNG;
    public static final ForgeConfigSpec.BooleanValue MERKER;
    public static final ForgeConfigSpec.BooleanValue WELTGEN_ABLAUF;
    public static final ForgeConfigSpec.BooleanValue WELTGEN_NEBENLAUF;
    public static final ForgeConfigSpec.BooleanValue WELTGEN_NEBENLAUF_MERKMALE;
    public static final ForgeConfigSpec.BooleanValue WELTGEN_VORAUS_IM_SPIEL;
    /**
     * Range 2 to 32, default 16. Its description says view distance + 1 is used, capped here: with
     * view distance 10 the radius is 11, with view distance 20 it is 16.
     */
    public static final ForgeConfigSpec.IntValue VORBEREITUNG_RADIUS;
    public static final ForgeConfigSpec.IntValue VORBEREITUNG_SEKUNDEN;
    static {
        // Each comment() call attaches to the define that follows it, and the key strings become
        // the names in the config file. Renaming a key means a value saved under the old name is
        // no longer read and the default is used.
        ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();
        WELTGEN_KERNE = b.comment("Kerne, die die Stadt-/Stra\u00dfenplanung f\u00fcr ihre Hintergrund-Pools annimmt; "
                + "0 = automatisch (halbe Kernzahl, mindestens 2) (cores the city/road planner assumes for its background pools; 0 = automatic)")
                .defineInRange("weltgen_kerne", 0, 0, 256);
        WELTGEN_PRIORITAET = b.comment("Java-Priorit\u00e4t der Planungs-Threads \u201edtc-\u2026\u201c (1\u20135, 5 = normal; "
                + "3 = unter normal) (thread priority of the planner threads)")
                .defineInRange("weltgen_prioritaet", 3, 1, 5);
        RANG_CACHE = b.comment("Siedlungs-Rangfolge mit Zwischenspeicher (gleiche Werte) "
                + "(cached settlement ranks, identical values)")
                .define("rang_cache", true);
        KORRIDOR_SCHNELL = b.comment("Stra\u00dfen-Abstandssuche mit Vorabpr\u00fcfung (gleiches Ergebnis) "
                + "(road distance search with early skip, identical result)")
                .define("korridor_schnell", true);
        MERKER = b.comment("Exakte Zwischenspeicher f\u00fcr Gel\u00e4ndeh\u00f6he-Sch\u00e4tzung und H\u00e4ndler-Mauerwerk "
                + "(gleiche Ergebnisse) (exact caches for terrain height estimate and trader masonry, identical results)")
                .define("merker", true);
        WELTGEN_ABLAUF = b.comment("Chunk-Erzeugung ohne Leerlauf zwischen den Schritten (gleiche Reihenfolge, nichts gleichzeitig, was vorher nacheinander lief) "
                + "(chunk generation without idle gaps between steps: same order, nothing runs concurrently that ran sequentially)")
                .define("weltgen_ablauf", false);
        WELTGEN_NEBENLAUF = b.comment("Strukturanf\u00e4nge, Oberfl\u00e4che und H\u00f6hlen auf mehreren Kernen statt "
                + "auf einer Warteschlange erzeugen (jeder Chunk schreibt nur sich selbst) "
                + "(generate structure starts, surface and carvers on several cores instead of one queue; each chunk writes only itself)")
                .define("weltgen_nebenlauf", true);
        WELTGEN_NEBENLAUF_MERKMALE = b.comment("Auch die Merkmale (B\u00e4ume, Erze, Stadt-Einbau) parallel erzeugen; "
                + "je Chunk werden daf\u00fcr die 3\u00d73 Nachbarchunks gesperrt. Kleindeko an Chunk-Grenzen kann "
                + "dadurch von Welt zu Welt etwas anders liegen (wie in Vanilla bei anderer Reihenfolge) "
                + "(also generate features in parallel, locking the 3x3 neighbour chunks; small decorations at chunk borders may vary like with a different vanilla order)")
                .define("weltgen_nebenlauf_merkmale", true);
        // The key string differs from the field name, so search the config file for
        // "zusatzstadt_vorausrechnen_im_spiel", not for the field.
        WELTGEN_VORAUS_IM_SPIEL = b.comment("Zusatzstadt-Planung rechnet auch im Spiel auf Verdacht voraus (bis zu 12 Threads); "
                + "aus = nur beim Serverstart, ruhigere Server-Takte, gleiche Welt (city planner speculative prefetch also "
                + "in game; off = only during server start, smoother ticks, same world)")
                .define("zusatzstadt_vorausrechnen_im_spiel", false);
        VORBEREITUNG = b.comment("Neue Welt vor dem Betreten vorbereiten (Umgebung vollst\u00e4ndig erzeugen, Fortschritt mit Restzeit) "
                + "(prepare a new world before entering: generate the surroundings, progress with remaining time)")
                .define("weltvorbereitung", true);
        VORBEREITUNG_RADIUS = b.comment("Gr\u00f6\u00dfter Radius der Vorbereitung in Chunks; genommen wird "
                + "Sichtweite + 1, h\u00f6chstens dieser Wert (largest preparation radius in chunks; view distance + 1 is used, at most this value)")
                .defineInRange("weltvorbereitung_radius_max", 16, 2, 32);
        VORBEREITUNG_SEKUNDEN = b.comment("Zeitbudget ab Serverstart: sp\u00e4testens dann ist \u201eWelt betreten\u201c "
                + "frei, der Rest wird weiter erzeugt (time budget from server start: entering is allowed at the latest "
                + "then, the rest keeps generating)")
                .defineInRange("weltvorbereitung_sekunden", 90, 10, 600);
        // Must come after every define; handles added after build() would not belong to SPEC.
        SPEC = b.build();
    }

    /**
     * Forge calls this once when it loads the mod. The config is registered first so it exists
     * before any of the listeners below can fire.
     */
    public B7Leistung() {
        IEventBus bus = FMLJavaModLoadingContext.get().getModEventBus();
        ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, SPEC);

        // Taktwaechter.AN is read only here, so changing it later does not add or remove these two
        // listeners.
        if (Taktwaechter.AN) {
            // Takt-Waechter: umklammert jeden Server-Takt (Anfang zuerst, Ende zuletzt).
            MinecraftForge.EVENT_BUS.addListener(EventPriority.HIGHEST, (TickEvent.ServerTickEvent e) -> {
                if (e.phase == TickEvent.Phase.START)
                    Taktwaechter.vor(e.getServer().m_129921_());
            });
            MinecraftForge.EVENT_BUS.addListener(EventPriority.LOWEST, (TickEvent.ServerTickEvent e) -> {
                if (e.phase == TickEvent.Phase.END)
                    Taktwaechter.nach(e.getServer().m_129921_());
            });
        }

        // Am Ende jedes Server-Takts: Prioritaet nachfuehren, Vorbereitung weiterfuehren.
        MinecraftForge.EVENT_BUS.addListener((TickEvent.ServerTickEvent e) -> {
            // Without this filter the body would run twice per tick, once in each phase.
            if (e.phase != TickEvent.Phase.END) return;
            Prioritaet.tick(e.getServer().m_129921_());
            // Zwischenspeicher-Bericht alle 2400 Takte (2 Minuten).
            if (e.getServer().m_129921_() % 2400 == 0) {
                LOGGER.info("B7LEISTUNG Zwischenspeicher: {}", Merker.bericht());
            }
            // Runs after Prioritaet.tick within the same END phase.
            Vorbereitung.tick(e.getServer());
        });

        // HIGHEST puts V9Vorab.starten ahead of the default-priority listener below, so it has
        // started before the stores are emptied and before Vorbereitung.vorStart runs.
        MinecraftForge.EVENT_BUS.addListener(EventPriority.HIGHEST, (ServerAboutToStartEvent e) -> V9Vorab.starten());
        MinecraftForge.EVENT_BUS.addListener((ServerAboutToStartEvent e) -> {
            // Missionen and Plaene are emptied here and again on ServerStoppedEvent, so each
            // server start begins with empty stores whatever ran before.
            Missionen.leeren();
            Plaene.leeren();
            // StartMessung is started here and ended in the ServerStartedEvent handler, so it
            // brackets the whole server start.
            StartMessung.starten();
            Voraus.serverStart();
            Vorbereitung.vorStart(e.getServer());
        });

        // Fires once startup has finished; Voraus and Vorbereitung are told in the same handler
        // that also logs the cache report.
        MinecraftForge.EVENT_BUS.addListener((ServerStartedEvent e) -> {
            StartMessung.beenden();
            Voraus.serverGestartet();
            LOGGER.info("B7LEISTUNG Zwischenspeicher nach Serverstart: {}", Merker.bericht());
            Vorbereitung.gestartet(e.getServer());
        });

        // Logs the reports while the stores still hold data; the ServerStoppedEvent handler
        // empties them afterwards. Vorbereitung is stopped here, while the server is still
        // running.
        MinecraftForge.EVENT_BUS.addListener((ServerStoppingEvent e) -> {
            LOGGER.info("B7LEISTUNG Zwischenspeicher bei Serverende: {}", Merker.bericht());
            if (MissionenVoraus.AN) {
                LOGGER.info("B7LEISTUNG {}", MissionenVoraus.bericht());
            }
            Vorbereitung.stop();
        });
        // Empties every static store after the server has stopped. V9Vorab, HauptstadtVorab,
        // MissionenVoraus and Saeulen are emptied only here, not at start.
        MinecraftForge.EVENT_BUS.addListener((ServerStoppedEvent e) -> {
            V9Vorab.leeren();
            HauptstadtVorab.leeren();
            MissionenVoraus.leeren();
            Missionen.leeren();
            Plaene.leeren();
            Saeulen.leeren();
        });

        // Pruef- und Diagnosebefehle unter /b7leistung.
        MinecraftForge.EVENT_BUS.addListener((RegisterCommandsEvent e) ->
                e.getDispatcher().register(Commands.m_82127_("b7leistung")
                        .requires(s -> s.m_6761_(2))
                        .then(Commands.m_82127_("fingerabdruck")
                                .then(Commands.m_82129_("radius",
                                        IntegerArgumentType.integer(1, 32))
                                        .executes(ctx -> {
                                            // Returns 1 as soon as start() returns; nothing here
                                            // waits for the check to finish.
                                            Fingerabdruck.start(ctx.getSource().m_81377_(),
                                                    IntegerArgumentType.getInteger(ctx, "radius"));
                                            return 1; })))
                        .then(Commands.m_82127_("wasserkarte")
                                .then(Commands.m_82129_("x", IntegerArgumentType.integer())
                                        .then(Commands.m_82129_("z", IntegerArgumentType.integer())
                                                .then(Commands.m_82129_("radius",
                                                        IntegerArgumentType.integer(1, 24))
                                                        .then(Commands.m_82129_("name",
                                                                StringArgumentType.word())
                                                                .executes(ctx -> {
                                                                    // Only the deepest node has executes, so x, z,
                                                                    // radius and name must all be given. word() allows
                                                                    // no spaces in name, and radius is limited to 1 to
                                                                    // 24.
                                                                    Wasserkarte.schreiben(
                                                                            ctx.getSource().m_81377_(),
                                                                            IntegerArgumentType.getInteger(ctx, "x"),
                                                                            IntegerArgumentType.getInteger(ctx, "z"),
                                                                            IntegerArgumentType.getInteger(ctx, "radius"),
                                                                            StringArgumentType.getString(ctx, "name"));
                                                                    return 1; })))))))
                        // Formpruefung auf einem eigenen Daemon-Thread, damit der Server-Takt nicht wartet.
                        .then(Commands.m_82127_("pruefe_formen").executes(ctx -> {
                            // The result goes only to the log, not to the command sender, and the
                            // command returns 1 before the check finishes. As a daemon, the thread
                            // does not keep the JVM alive at shutdown.
                            Thread t = new Thread(() -> LOGGER.info(
                                    "B7LEISTUNG PRUEF FORMEN {}",
                                    FormPruefung.pruefe()), "b7-pruef-formen");
                            t.setDaemon(true);
                            t.start();
                            return 1; }))
                        .then(Commands.m_82127_("pruefe_gelaende")
                                .then(Commands.m_82129_("chunks",
                                        IntegerArgumentType.integer(1, 2000))
                                        .then(Commands.m_82129_("radius",
                                                IntegerArgumentType.integer(16, 100000))
                                                .executes(ctx -> {
                                                    // chunks is limited to 1 to 2000 and radius to 16 to
                                                    // 100000 by the argument types above.
                                                    GelaendePruefung.start(ctx.getSource().m_81377_(),
                                                            IntegerArgumentType.getInteger(ctx, "chunks"),
                                                            IntegerArgumentType.getInteger(ctx, "radius"));
                                                    return 1; }))))
                        .then(Commands.m_82127_("pruefe_saeulen")
                                .then(Commands.m_82129_("flaechen",
                                        IntegerArgumentType.integer(1, 5000))
                                        .then(Commands.m_82129_("radius",
                                                IntegerArgumentType.integer(16, 100000))
                                                .executes(ctx -> {
                                                    // Same form as pruefe_gelaende, but the count
                                                    // argument flaechen allows up to 5000.
                                                    SaeulenPruefung.start(ctx.getSource().m_81377_(),
                                                            IntegerArgumentType.getInteger(ctx, "flaechen"),
                                                            IntegerArgumentType.getInteger(ctx, "radius"));
                                                    return 1; })))));

        // On a dedicated server neither Klient.init nor /b7vorbereitung is registered. Unlike
        // /b7leistung, that command tree has no requires check.
        if (FMLEnvironment.dist.isClient()) {
            // Gets the mod event bus, not the Forge bus used for the listeners above.
            Klient.init(bus);
            // Vorschau-Befehle fuer die Vorbereitungsanzeige (nur auf dem Client).
            MinecraftForge.EVENT_BUS.addListener(B7Leistung::pruefBefehl);
        }

        LOGGER.info("B7LEISTUNG geladen: Planungs-Threads gedrosselt, Rang-Zwischenspeicher, "
                + "schnelle Stra\u00dfen-Abstandssuche");
    }

    /**
     * Registriert /b7vorbereitung zum Anzeigen und Schliessen der Vorbereitungs-Vorschau.
     */
    private static void pruefBefehl(RegisterCommandsEvent e) {
        // These three argument types are shared by several nodes. pfad is a single word, zahl is
        // any non-negative integer, and index is limited to 0 to 6.
        var pfad = StringArgumentType.word();
        var zahl = IntegerArgumentType.integer(0);
        var index = IntegerArgumentType.integer(0, 6);
        e.getDispatcher().register(Commands.m_82127_("b7vorbereitung")
                .then(Commands.m_82127_("zu").executes(ctx -> {
                    // zu needs no arguments, so it passes empty strings, zeros, a gui of -1
                    // (outside the 0 to 6 the other subcommands accept) and a null image.
                    Vorschau.ausfuehren("zu", "", 0, 0, "", -1, null);
                    return 1; }))
                .then(Commands.m_82127_("inventar")
                        .then(Commands.m_82129_("gui", index)
                                .then(Commands.m_82129_("bild", pfad)
                                        .executes(ctx -> {
                                            // inventar and menue pass the same arguments and
                                            // differ only in the mode string.
                                            Vorschau.ausfuehren("inventar", "", 0, 0, "",
                                                    IntegerArgumentType.getInteger(ctx, "gui"),
                                                    StringArgumentType.getString(ctx, "bild"));
                                            return 1; }))))
                .then(Commands.m_82127_("menue")
                        .then(Commands.m_82129_("gui", index)
                                .then(Commands.m_82129_("bild", pfad)
                                        .executes(ctx -> {
                                            Vorschau.ausfuehren("menue", "", 0, 0, "",
                                                    IntegerArgumentType.getInteger(ctx, "gui"),
                                                    StringArgumentType.getString(ctx, "bild"));
                                            return 1; }))))
                .then(Commands.m_82127_("zeigen")
                        .then(Commands.m_82129_("phase", pfad)
                                .then(Commands.m_82129_("fertig", zahl)
                                        .then(Commands.m_82129_("gesamt", zahl)
                                                .then(Commands.m_82129_("prolog", pfad)
                                                        .then(Commands.m_82129_("gui", index)
                                                                .then(Commands.m_82129_("bild", pfad)
                                                                        .executes(ctx -> {
                                                                            // All six arguments are required, and they are
                                                                            // passed in tree order: phase, fertig, gesamt,
                                                                            // prolog, gui, bild. fertig and gesamt are each
                                                                            // checked only for being non-negative, not against
                                                                            // each other.
                                                                            Vorschau.ausfuehren("zeigen",
                                                                                    StringArgumentType.getString(ctx, "phase"),
                                                                                    IntegerArgumentType.getInteger(ctx, "fertig"),
                                                                                    IntegerArgumentType.getInteger(ctx, "gesamt"),
                                                                                    StringArgumentType.getString(ctx, "prolog"),
                                                                                    IntegerArgumentType.getInteger(ctx, "gui"),
                                                                                    StringArgumentType.getString(ctx, "bild"));
                                                                            return 1; })))))))));
    }

    /** Wieviele der verfuegbaren Kerne die Planungs-Threads fuellen sollen
     *  (Einstellung 0 = halbe Kernzahl, mindestens zwei).
     *  Waehrend der Vorbereitung mit voller Kraft jeder Kern. */
    public static int weltgenKerne() {
        // Reads the current core count on every call rather than caching it.
        int gesamt = Runtime.getRuntime().availableProcessors();
        int stand;
        try {
            // If the config cannot be read yet, stand becomes 0, which selects the automatic rule
            // below.
            stand = WELTGEN_KERNE.get();
        } catch (RuntimeException e) {
            stand = 0;
        }
        // Checked after the config read, so during full-power preparation every core is used
        // whatever the setting is.
        if (Vorbereitung.volleKraft()) return gesamt;
        // With 12 cores: setting 0 gives max(2, 6) = 6, setting 4 gives 4, setting 16 gives 12.
        // With 1 core, setting 0 still gives 2.
        return stand > 0 ? Math.min(stand, gesamt) : Math.max(2, gesamt / 2);
    }

    /**
     * Shared reader for the boolean switches. An unreadable value counts as on, even for switches
     * whose configured default is off.
     */
    static boolean an(ForgeConfigSpec.BooleanValue wert) {
        try {
            return wert.get();
        } catch (RuntimeException e) {
            return true; // Konfiguration noch nicht lesbar: Schalter gilt als an
        }
    }

    /** Siedlungs-Rangfolge mit Zwischenspeicher. */
    public static boolean rangCache() { return an(RANG_CACHE); }

    /** Strassen-Abstandssuche mit Vorabpruefung. */
    public static boolean korridorSchnell() { return an(KORRIDOR_SCHNELL); }
}
