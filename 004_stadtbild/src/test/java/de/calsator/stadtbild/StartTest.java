/*
 * Runs on the shared test server from EinServer and checks the mod container and the world mark it
 * handles at server start. The first test reads what EinServer recorded at the real start. The
 * others rewrite or delete the mark file and post a fresh ServerAboutToStartEvent on the NeoForge
 * bus, which reruns the handler. Welt.AN, Welt.WELT_REVISION and the mark file are shared static
 * state, so the @AfterEach method restores the new-world state after every test.
 */
package de.calsator.stadtbild;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import net.minecraftforge.fml.ModList;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/**
 * The mod on the host: it is constructed from its neoforge.mods.toml, and on ServerAboutToStartEvent it marks a
 * new world for the new look or leaves an existing unmarked world on the old one.
 */
@ExtendWith(EinServer.class)
class StartTest {
    @AfterEach
    void neuesBild() throws Exception {
        // Resets both static fields and rewrites the mark with the current revision, as a new
        // world has it, so later tests and classes on the same server see the new look.
        Welt.AN = true;
        Welt.WELT_REVISION = Welt.REVISION;
        Files.writeString(EinServer.marke(), "revision=" + Welt.REVISION + "\n");
    }

    /** The mod is constructed; the new world got the mark with the current revision and the new look. */
    @Test
    void neueWeltBekommtDieMarke() {
        Object mod = ModList.get().getModContainerById("b7_stadtbild").orElseThrow().getMod();
        assertTrue(mod instanceof B7Stadtbild, String.valueOf(mod));
        assertNotNull(EinServer.markeBeimStart, "mark written");
        assertTrue(EinServer.markeBeimStart.contains("revision=" + Welt.REVISION), EinServer.markeBeimStart);
        assertTrue(EinServer.anBeimStart);
        assertEquals(Welt.REVISION, EinServer.revisionBeimStart);
    }

    /** A marked world keeps the new look at the revision of its mark, though it already exists. */
    @Test
    void markeBestimmtDieRevision() throws Exception {
        // Revision 1 differs from the current one, which shows that the revision is taken from the
        // mark and not from Welt.REVISION.
        Files.writeString(EinServer.marke(), "revision=1\n");
        NeoForge.EVENT_BUS.post(new ServerAboutToStartEvent(EinServer.server().game()));
        assertTrue(Welt.AN);
        assertEquals(1, Welt.WELT_REVISION);
    }

    /** An existing world without a mark keeps the old look, and no mark is written. */
    @Test
    void bestehendeWeltOhneMarkeBleibtAlt() throws Exception {
        // With the mark deleted, the already existing server world counts as an existing world
        // without a mark.
        Files.delete(EinServer.marke());
        NeoForge.EVENT_BUS.post(new ServerAboutToStartEvent(EinServer.server().game()));
        assertFalse(Welt.AN);
        assertEquals(0, Welt.WELT_REVISION);
        assertFalse(Files.exists(EinServer.marke()));
    }
}
