/*
 * Checks Leistungsprofil's tier detection and thread values as pure functions, and
 * LeistungsEinstellung's saved choice and tempo inside a temp config folder.
 */
package de.calsator.leistung;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The performance profile: the tier from cores and tempo, the thread counts of a tier with the in-game cap,
 * and the choice and the measured tempo kept in the config folder.
 */
class ProfilTest {
    @TempDir
    Path dir;

    @Test
    void dieStufeUndIhreThreadzahlen() {
        // Tiers by core count at tempo 100: 2 cores give tier 0, 4 give tier 1 and 8 give tier 2.
        assertEquals(0, Leistungsprofil.erkennen(2, 100));
        assertEquals(1, Leistungsprofil.erkennen(4, 100));
        assertEquals(2, Leistungsprofil.erkennen(8, 100));
        // a slow core costs a tier, but never below the lowest
        assertEquals(1, Leistungsprofil.erkennen(8, 44));
        assertEquals(0, Leistungsprofil.erkennen(1, 10));

        // Werte is compared as a whole, so all five fields are fixed for each input.
        assertEquals(new Leistungsprofil.Werte(5, 2, 5, 2, true), Leistungsprofil.werte(8, 8000, 2));
        // from 9 cores on, the in-game cap keeps the background and the generator to about half the CPU
        assertEquals(new Leistungsprofil.Werte(3, 1, 10, 1, false), Leistungsprofil.werte(16, 4000, 3));
        // one core: nothing beyond it, and loading still gets two
        assertEquals(new Leistungsprofil.Werte(1, 1, 2, 1, true), Leistungsprofil.werte(1, 1000, 0));

        Leistungsprofil.Werte w = Leistungsprofil.werte(8, 8000, 2);
        // beimLaden caps the given count at the profile's loading value: 8 gives 5, while 3 stays
        // 3.
        assertEquals(5, w.beimLaden(8));
        assertEquals(3, w.beimLaden(3));
    }

    @Test
    void wahlUndTempoBleibenImKonfigurationsordner() throws Exception {
        // The property is set inside the test because the config path is resolved from it when
        // saving.
        System.setProperty("fml.gameDir", dir.toString());
        LeistungsEinstellung.speichern(Leistungswahl.STARK);
        // Comment lines starting with # are skipped, and the first remaining line must be the
        // saved choice.
        assertEquals("profil=stark", Files.readAllLines(dir.resolve("config/b7-leistung.properties")).stream()
                .filter(z -> !z.startsWith("#")).findFirst().orElseThrow());
        assertEquals(Leistungswahl.STARK, LeistungsEinstellung.lesen());

        // the tempo is kept per CPU, and only a higher one replaces it
        assertEquals(80.0, LeistungsEinstellung.tempoMerken("Probe-CPU 8x", 80.0));
        // 60 is lower than the kept 80, so 80 stays and is returned.
        assertEquals(80.0, LeistungsEinstellung.tempoMerken("Probe-CPU 8x", 60.0));
        assertEquals(80.0, LeistungsEinstellung.gemerktesTempo("Probe-CPU 8x"));
        // A CPU with no stored entry gives 0.0.
        assertEquals(0.0, LeistungsEinstellung.gemerktesTempo("eine andere CPU"));
    }
}
