package net.minecraftforge.host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.biome.FixedBiomeSource;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.config.Toml;
import net.minecraftforge.fml.loading.moddiscovery.ModDiscoverer;
import net.minecraftforge.fml.loading.moddiscovery.ModFile;
import net.minecraftforge.fml.loading.moddiscovery.ModFileInfo;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The host with one mod (the test classes, as a mod file declaring host_test): every loading and server event
 * reaches the mod in Forge's order, the world preset named in server.properties and shipped in the world's
 * datapacks folder decides the overworld, the console and a player run commands, and a restart reads the world back.
 */
class HostTest {
    @TempDir
    Path serverDir;

    @Test
    void runsTheModThroughTheStartTheServerAndTheStop() throws Exception {
        System.setProperty("fml.gameDir", serverDir.toString());
        Path classes = Path.of(HostTestMod.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        List<ModFileInfo> files = new ArrayList<>(ModDiscoverer.discover(HostTest.class.getClassLoader()));
        files.add(new ModFileInfo(new ModFile(classes, classes), Toml.parse(
                "modLoader=\"javafml\"\nloaderVersion=\"[47,)\"\nlicense=\"test\"\n"
                        + "[[mods]]\nmodId=\"host_test\"\nversion=\"1.0.0\"\n")));
        ModList.of(files);

        Path worldDir = serverDir.resolve("world");
        Path pack = worldDir.resolve("datapacks").resolve("test");
        write(pack.resolve("pack.mcmeta"), "{\"pack\":{\"pack_format\":15,\"description\":\"test\"}}");
        write(pack.resolve("data/host_test/greetings/one.json"), "{}");
        write(pack.resolve("data/host_test/greetings/two.json"), "{}");
        write(pack.resolve("data/host_test/worldgen/biome/meadow.json"),
                "{\"has_precipitation\":true,\"temperature\":0.5,\"downfall\":0.5}");
        write(pack.resolve("data/host_test/worldgen/world_preset/meadows.json"),
                "{\"dimensions\":{\"minecraft:overworld\":{\"type\":\"minecraft:overworld\",\"generator\":{"
                        + "\"type\":\"minecraft:noise\",\"settings\":\"minecraft:overworld\","
                        + "\"biome_source\":{\"type\":\"minecraft:fixed\",\"biome\":\"host_test:meadow\"}}}}}");
        write(serverDir.resolve("server.properties"), "level-type=host_test\\:meadows\nlevel-seed=42\n");

        ByteArrayOutputStream console = new ByteArrayOutputStream();
        PrintStream out = new PrintStream(console, true, StandardCharsets.UTF_8);
        HostServer server = Host.start(serverDir, worldDir, out);
        assertNotNull(server);
        assertEquals(List.of("construct", "register", "common setup", "imc host_test hello", "load complete",
                "pack finders SERVER_DATA", "register commands", "add reload listener", "reload 2 greeting(s)",
                "tags updated", "about to start", "level load", "create spawn", "starting", "started"),
                HostTestMod.EVENTS);

        ServerLevel overworld = server.m_129783_();
        assertEquals(42L, server.world().seed());
        NoiseBasedChunkGenerator generator =
                assertInstanceOf(NoiseBasedChunkGenerator.class, overworld.m_7726_().m_8481_());
        FixedBiomeSource biomes = assertInstanceOf(FixedBiomeSource.class, generator.m_62218_());
        assertTrue(biomes.m_203407_(0, 0, 0, null).is(new ResourceLocation("host_test", "meadow")));
        assertTrue(overworld.m_7726_().m_8482_() >= 25, "the chunks around spawn were not generated");

        HostTestMod.EVENTS.clear();
        server.tickOnce();
        assertEquals(List.of("tick START", "tick END"), HostTestMod.EVENTS);

        HostTestMod.EVENTS.clear();
        Host.console(server, "ping", out);
        Host.console(server, "join Alex", out);
        Host.console(server, "as Alex ping", out);
        Host.console(server, "as Alex /ping", out);
        Host.console(server, "leave Alex", out);
        assertFalse(Host.console(server, "stop", out));
        assertEquals(List.of("datapack sync Alex", "login Alex", "logout Alex", "stopping", "level save",
                "level unload", "stopped"), HostTestMod.EVENTS);
        String text = console.toString(StandardCharsets.UTF_8);
        assertTrue(text.contains("[Server] pong Server"), text);
        assertTrue(text.contains("[to Alex] pong Alex\n[host] Alex runs /ping\n[to Alex] pong Alex"), text);
        assertTrue(Files.isRegularFile(worldDir.resolve("level.dat")));

        // a second start on the same world keeps its seed and preset, whatever server.properties says now
        write(serverDir.resolve("server.properties"), "level-type=minecraft\\:normal\nlevel-seed=7\n");
        HostServer again = Host.start(serverDir, worldDir, out);
        assertEquals(42L, again.world().seed());
        assertEquals("host_test:meadows", again.world().preset());
        assertEquals(server.m_129783_().m_220360_(), again.m_129783_().m_220360_());
        again.stopHost();
    }

    private static void write(Path file, String text) throws Exception {
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
    }
}
