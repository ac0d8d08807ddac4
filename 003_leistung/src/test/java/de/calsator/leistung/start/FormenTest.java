/*
 * Exercises the shared shape cache RUINWERK. Keys built from the same numbers but split into
 * different rows must differ, and the first shape stored under a key is kept and returned by later
 * merken calls. Posting a world-load event empties the cache only while Formen.zaehlen says the
 * first load has not happened yet.
 */
package de.calsator.leistung.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.level.LevelEvent;
import org.junit.jupiter.api.Test;

/**
 * The shared block-shape caches: a shape is computed once per key (the first one stored wins), and the first
 * world load of the game (and no later one) empties the caches the mixins fill while the blocks are built.
 */
class FormenTest {
    @Test
    void eineFormJeSchluesselBisZumErstenWeltladen() {
        Schluessel eins = Schluessel.aus(new double[][] {{0, 0, 0, 1, 0.5, 1}, {2}}, 1, 0, "nord");
        // the row lengths belong to the key: the same numbers split otherwise are another key
        Schluessel anders = Schluessel.aus(new double[][] {{0, 0, 0, 1, 0.5}, {1, 2}}, 1, 0, "nord");
        assertNotEquals(eins, anders);

        // Relies on no shape having been stored under this key earlier in the same JVM.
        assertNull(Formen.RUINWERK.holen(eins));
        VoxelShape form = Shapes.box(0, 0, 0, 1, 0.5, 1);
        assertSame(form, Formen.RUINWERK.merken(eins, form));
        assertSame(form, Formen.RUINWERK.merken(eins, Shapes.block()), "a later shape replaced the first");
        assertSame(form, Formen.RUINWERK.holen(eins));
        assertNull(Formen.RUINWERK.holen(anders));

        // the game's first world load may have come before (a host started in this JVM, its mods' shaped blocks
        // built): only that one empties the caches
        boolean erstes = Formen.zaehlen;
        MinecraftForge.EVENT_BUS.post(new LevelEvent.Load(null));
        assertEquals(erstes ? null : form, Formen.RUINWERK.holen(eins), "the first world load empties the cache");
    }
}
