package de.calsator.leistung;

import de.calsator.world.port262.ClientApi;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.LevelLoadingScreen;

/**
 * Klient-Takt: ruft die Klient-Teile auf und meldet dem Lastregler, ob gerade gespielt wird.
 */
public final class LastKlient {

    private LastKlient() {}

    /** Einmal je Klient-Takt. */
    public static void takt(Minecraft minecraft) {
        EssentialTasten.takt(minecraft);
        AufraeumenKlient.takt(minecraft);
        Nebenhand.takt(minecraft);
        // Any throwable from the screen lookup or the state report is swallowed; the three calls
        // above have already run and the tick goes on.
        try {
            boolean meldungOffen = ClientApi.screen(minecraft) instanceof LevelLoadingScreen;
            // Counts as playing only with a level and a player, outside volleKraft and with no
            // level loading screen open.
            Lastregler.klientZustand(minecraft.level != null && minecraft.player != null
                    && !Vorbereitung.volleKraft() && !meldungOffen);
        } catch (Throwable ignored) {
        }
    }
}
