/*
 * Mod entry point that logs at load which Stadtbild parts are switched on, then hooks two server
 * events. A HIGHEST-priority listener calls Welt.pruefen before the server starts, so Welt.AN and
 * the world revision are set before any worldgen reads the switches. A stopping listener logs the
 * session counters kept in Boden, Rand, Versorgung and Kanal. Each part counts as on when its
 * system property is anything except "false" (ignoring case), including when the property is
 * absent, and Welt.AN is also true.
 */
package de.calsator.stadtbild;

import com.mojang.logging.LogUtils;

import de.calsator.stadtbild.plan.Flaechen;
import de.calsator.stadtbild.plan.Hoefe;
import de.calsator.stadtbild.plan.Kanal;
import de.calsator.stadtbild.plan.Nutzung;
import de.calsator.stadtbild.plan.StadtTyp;
import de.calsator.stadtbild.plan.Versorgung;

import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

import org.slf4j.Logger;

/**
 * Block 7: Stadtbild – Einstieg des Bundles {@code b7-stadtbild}.
 * <p>Schalter (Systemeigenschaften, {@code false} schaltet ab):</p>
 * <ul>
 *   <li>{@code b7.stadtbild.rand} – Stadtrand-Gelände;</li>
 *   <li>{@code b7.stadtbild.boeschung} – Böschungsanbindung zwischen Straßenkörper und Gelände
 *       (aus dem DTC-Korridor {@code DtcV4RoadCorridorContract});</li>
 *   <li>{@code b7.stadtbild.boden} – Bodenabschluss;</li>
 *   <li>{@code b7.stadtbild.meer} – Meer-Teil des Stadtbilds.</li>
 * </ul>
 */
@Mod(B7Stadtbild.ID)
public final class B7Stadtbild {

    public static final String ID = "b7_stadtbild";

    public static final Logger LOGGER = LogUtils.getLogger();

    /** Schalter {@code b7.stadtbild.meer}. */
    private static final boolean MEER =
            !"false".equalsIgnoreCase(System.getProperty("b7.stadtbild.meer"));

    /**
     * @return ob der Meer-Teil effektiv an ist (Schalter UND Weltmarke)
     */
    public static boolean meer() {
        // Welt.AN is set again on every server start, so the result can differ between worlds
        // opened in the same JVM.
        return MEER && Welt.AN;
    }

    public B7Stadtbild(IEventBus modEventBus, ModContainer modContainer) {
        // The constructor runs before its ServerAboutToStartEvent listener can fire, so Welt.AN
        // still holds its initial true here. The Rand, Boeschung and Boden values therefore show
        // only their property switches, and Meereshöhe logs the raw MEER switch.
        LOGGER.info("B7STADTBILD {} geladen: Stadtrand {}, Böschungen {}, Boden {}, Meereshöhe 62 {}, Flächennutzung {}, Gebäudewahl {}, Höfe {}, Stadttypen {}, Versorgung {}, Kanal {}",
                modContainer.getModInfo().getVersion(),
                an(Rand.an()),
                an(Boeschung.an()),
                an(Boden.an()),
                an(MEER),
                an(Flaechen.an()),
                an(Nutzung.an()),
                an(Hoefe.an()),
                an(StadtTyp.an()),
                an(Versorgung.an()),
                an(Kanal.an()));

        // Jede Welt ist vor dem Worldgen klassifiziert (Weltmarke).
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST,
                (ServerAboutToStartEvent event) -> Welt.pruefen(event.getServer()));

        // Sitzungsbericht beim Serverstopp.
        NeoForge.EVENT_BUS.addListener((ServerStoppingEvent event) -> {
            // The Boden counters are never reset in this code, so a second server stop in the same
            // JVM also reports the earlier sessions.
            LOGGER.info("B7STADTBILD Gelände: {}", Boden.bericht());
            // If no transition column was recorded, the range prints its identities,
            // Long.MAX_VALUE..Long.MIN_VALUE.
            LOGGER.info("B7STADTBILD Zusatzstadt-Übergänge: {} Spalten, Bereich x {}..{} z {}..{}",
                    Rand.ZUSATZ_SPALTEN.sum(),
                    Rand.ZUSATZ_MIN_X.get(), Rand.ZUSATZ_MAX_X.get(),
                    Rand.ZUSATZ_MIN_Z.get(), Rand.ZUSATZ_MAX_Z.get());
            LOGGER.info("B7STADTBILD Versorgung: Wasserwerk an den ruhigen Rand verlegt {}, Sägewerk {}, Umspannwerk {}, Kraftwerk im zweiten Durchgang {}; Kanal-Masken {}, Kanäle bis in Kreisel/Plätze {}, Teilnetze angeschlossen {}",
                    Versorgung.WASSERWERK_UMGEZOGEN.sum(),
                    Versorgung.SAEGEWERK.sum(),
                    Versorgung.UMSPANNWERK.sum(),
                    Versorgung.KRAFTWERK_ZWEITER.sum(),
                    Kanal.MASKEN.sum(),
                    Kanal.KNOTEN.sum(),
                    Kanal.ANSCHLUESSE.sum());
        });
    }

    private static String an(boolean schalter) {
        return schalter ? "an" : "AUS";
    }
}
