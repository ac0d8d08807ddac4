/*
 * Starts a V4 overworld in a loader of its own and drives one chunk status step by hand,
 * ChunkStatus.f_62315_, on a chunk list whose only entry is null. It then checks the step's result
 * and the crash that step leaves for the next server tick. The step's future must complete with
 * ChunkHolder.f_139995_, and the following tickOnce must throw a ReportedException. runAlone keeps
 * that crashed server's loader away from every other test.
 */
package com.ixnovik.cities;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.mojang.datafixers.util.Either;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import net.minecraft.ReportedException;
import net.minecraft.server.level.ChunkHolder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ThreadedLevelLightEngine;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraftforge.host.Host;
import net.minecraftforge.host.HostServer;
import org.junit.jupiter.api.Test;

/**
 * A STRUCTURE_STARTS step of the V4 overworld that fails (here the V4 generator's structure starts throw for a
 * chunk it cannot read) is not kept as the chunk's error: the step ends as the plain failed chunk, and the failure is
 * rethrown as the server's crash on the next turn of the server loop. In a loader of its own, as the crash it leaves
 * stays with that loader's classes.
 */
class CitiesV4StructureStartsCrashTest {
    @Test
    void aFailingV4StructureStartsStepCrashesTheServer() {
        OnHost.runAlone(getClass(), "aFailingV4StructureStartsStepCrashesTheServerOnHost");
    }

    static void aFailingV4StructureStartsStepCrashesTheServerOnHost() throws Exception {
        Path dir = Files.createTempDirectory("cities-v4-crash");
        System.setProperty("fml.gameDir", dir.toString());
        Files.writeString(dir.resolve("server.properties"), "level-type=b7_biomes:dtc_overworld_v4\nlevel-seed=42\n");
        ByteArrayOutputStream console = new ByteArrayOutputStream();
        PrintStream out = new PrintStream(console, true, StandardCharsets.UTF_8);
        HostServer server = Host.start(dir, dir.resolve("world"), out);
        assertNotNull(server, console::toString);
        try {
            ServerLevel overworld = server.game().m_129783_();
            // One clean tick before the step, so a crash seen by the tick after it can only come
            // from the step.
            server.tickOnce();
            // Runnable::run runs the step's work on this thread, and the chunk function answers
            // every request at once with the chunk itself. The list holding a single null
            // ChunkAccess is the chunk the V4 structure starts cannot read.
            CompletableFuture<?> step = ChunkStatus.f_62315_.m_280308_(Runnable::run, overworld,
                    overworld.m_7726_().m_8481_(), overworld.m_215082_(), new ThreadedLevelLightEngine(),
                    chunk -> CompletableFuture.completedFuture(Either.left(chunk)), Arrays.asList((ChunkAccess) null));
            // assertSame rather than assertEquals: the step must end as that one instance, not
            // merely as an equal result.
            assertSame(ChunkHolder.f_139995_, step.join());
            // The failure was not kept in the chunk's result, so it must surface here, on the next
            // turn of the server loop.
            ReportedException crash = assertThrows(ReportedException.class, server::tickOnce);
            // The exception reached through crash.m_134761_().m_127524_() must be a
            // NullPointerException, the kind the null chunk entry leads to.
            assertInstanceOf(NullPointerException.class, crash.m_134761_().m_127524_());
        } finally {
            // The crashed server is stopped whatever the assertions found.
            Host.console(server, "stop", out);
        }
    }
}
