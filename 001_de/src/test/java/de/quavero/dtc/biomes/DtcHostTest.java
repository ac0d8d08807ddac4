/*
 * Runs the pack on a host server whose overworld is a single fixed biome and checks the behaviour
 * there: player attachments across a kill, a respawn and a new tracker; river ground data through
 * chunk save, load and network sync; placement of two configured features; and snow under leaves.
 * Each @Test passes this class and the name of a static method to OnHost.run. startServer has to
 * run first, from @BeforeAll, because every check reads the static server and level it sets;
 * stopServer issues the stop command afterwards.
 */
package de.quavero.dtc.biomes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.ixnovik.cities.OnHost;
import com.mojang.serialization.Codec;
import de.calsator.world.port201.AttachmentRegister;
import de.calsator.world.port201.AttachmentType;
import de.calsator.world.port201.Attachments;
import de.calsator.world.port201.RegistryFriendlyByteBuf;
import de.calsator.world.port201.StreamCodec;
import de.quavero.dtc.biomes.api.DtcNaturalGroundMaterials.Family;
import de.quavero.dtc.biomes.api.DtcRiverGroundAttachments;
import de.quavero.dtc.biomes.api.DtcRiverGroundChunkSync;
import de.quavero.dtc.biomes.api.DtcRiverGroundData;
import de.quavero.dtc.biomes.block.DtcStumpBlock;
import io.netty.buffer.Unpooled;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.SnowAndFreezeFeature;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.ChunkDataEvent;
import net.minecraftforge.event.level.ChunkWatchEvent;
import net.minecraftforge.host.Host;
import net.minecraftforge.host.HostServer;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The pack started on the host, on an overworld of b7_biomes' snow biome (a world data pack; the pack's V4 preset
 * needs the Cities plan): river ground travels with its chunk to saves and to the players who see it, a player's
 * attachments stay with that player's entity, the biomes' features place on natural ground, and snow settles under
 * leaves, when generated and when it snows.
 */
class DtcHostTest {
    /**
     * Collects all host output, so that a failed start can show it in its assertion message.
     */
    private static final ByteArrayOutputStream LOG = new ByteArrayOutputStream();
    private static final PrintStream OUT = new PrintStream(LOG, true, StandardCharsets.UTF_8);
    /**
     * Shared by every test method, so players that a test joins stay on this server until they
     * leave.
     */
    private static HostServer server;
    private static ServerLevel level;

    @BeforeAll
    static void start() {
        // The work is named as a string and run through OnHost, which is why every step the tests
        // take is in a static method.
        OnHost.run(DtcHostTest.class, "startServer");
    }

    @AfterAll
    static void stop() {
        OnHost.run(DtcHostTest.class, "stopServer");
    }

    static void startServer() throws Exception {
        Path dir = Files.createTempDirectory("biomes-host");
        // Set before Host.start, so the game directory is the fresh temporary folder and no
        // earlier world is reused.
        System.setProperty("fml.gameDir", dir.toString());
        // a world data pack makes the overworld the noise terrain all of b7_biomes' snow biome
        Path pack = dir.resolve("world/datapacks/snow");
        Files.createDirectories(pack.resolve("data/minecraft/dimension"));
        Files.writeString(pack.resolve("pack.mcmeta"), "{\"pack\": {\"pack_format\": 15, \"description\": \"snow\"}}");
        // The fixed biome source puts every column of the overworld in b7_biomes:snow, while the
        // noise settings still shape the terrain.
        Files.writeString(pack.resolve("data/minecraft/dimension/overworld.json"), """
                {"type": "minecraft:overworld", "generator": {"type": "minecraft:noise", "settings": "minecraft:overworld",
                 "biome_source": {"type": "minecraft:fixed", "biome": "b7_biomes:snow"}}}""");
        // A fixed seed makes the terrain the same on each run, so the surface heights and grass
        // spots found below can be repeated.
        Files.writeString(dir.resolve("server.properties"), "level-seed=42\n");
        server = Host.start(dir, dir.resolve("world"), OUT);
        // A null server means the start failed, and the captured log is put into the message.
        assertNotNull(server, "the host did not start:\n" + LOG);
        level = server.game().m_129783_();
    }

    static void stopServer() {
        // Guards against a start that failed, and sets the field to null so that a second call
        // does nothing.
        if (server != null) {
            Host.console(server, "stop", OUT);
            server = null;
        }
    }

    @Test
    void playerAttachmentsStayWithTheirEntityAndReachTheClientsThatSeeIt() {
        OnHost.run(DtcHostTest.class, "playerAttachments");
    }

    static void playerAttachments() {
        // This type is copied on death and has a sync codec that writes the value as a plain int,
        // so it should survive the respawn and reach clients.
        AttachmentType<Integer> kept = AttachmentRegister.create("biomes_test").register("kept", () -> AttachmentType
                .builder(() -> 0).serialize(Codec.INT).copyOnDeath()
                .sync(StreamCodec.<RegistryFriendlyByteBuf, Integer>ofMember((value, buffer) -> buffer.writeInt(value),
                        buffer -> buffer.readInt())).build());
        // Registered in the same namespace, but without copyOnDeath or sync, so it is the value
        // the respawn should drop.
        AttachmentType<Integer> lost = AttachmentRegister.create("biomes_test").register("lost",
                () -> AttachmentType.builder(() -> 0).serialize(Codec.INT).build());
        ServerPlayer bob = server.join("Bob");
        Attachments.setData(bob, kept, 3);
        Attachments.setData(bob, lost, 4);
        SimpleChannel sync = NetworkRegistry.findChannel(new ResourceLocation("b7_cities", "attachment_sync"));
        // Throws away the packets sent so far, so the next drain holds only what the kill and
        // respawn send.
        sync.drainOutbox();

        // the respawned player has the old one's id, and keeps only the copy-on-death value, which its client gets
        Host.console(server, "kill Bob", OUT);
        Host.console(server, "respawn Bob", OUT);
        ServerPlayer respawned = server.game().m_6846_().m_11255_("Bob");
        // The respawned entity is a new object, yet it keeps the old id.
        assertEquals(bob.m_19879_(), respawned.m_19879_());
        assertEquals(3, Attachments.getExistingDataOrNull(respawned, kept));
        assertNull(Attachments.getExistingDataOrNull(respawned, lost));
        // Exactly one packet is expected, and it goes to Bob's own client; nothing is sent for the
        // unsynced type.
        assertEquals(List.of(respawned), sync.drainOutbox().stream().map(SimpleChannel.Sent::player).toList());

        // a player who starts to track Bob gets his synced value
        ServerPlayer carol = server.join("Carol");
        // Clears the packets that Carol's join caused, so only the tracking event is counted.
        sync.drainOutbox();
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.StartTracking(carol, respawned));
        assertEquals(List.of(carol), sync.drainOutbox().stream().map(SimpleChannel.Sent::player).toList());
        // Both players leave the server that all the tests share.
        Host.console(server, "leave Bob", OUT);
        Host.console(server, "leave Carol", OUT);
    }

    @Test
    void riverGroundIsSavedWithItsChunkAndSentToThePlayersWhoSeeIt() {
        OnHost.run(DtcHostTest.class, "riverGround");
    }

    static void riverGround() {
        LevelChunk chunk = level.m_6325_(0, 0);
        // WORLD_SURFACE gives the first free height above the column, so minus one is the top
        // block itself at local (3, 5).
        int y = level.m_6924_(Heightmap.Types.WORLD_SURFACE, 3, 5) - 1;
        DtcRiverGroundData.Builder builder = new DtcRiverGroundData.Builder(0, 0);
        // Records one river ground entry at that block, with the block state and the PINE_FOREST
        // family.
        builder.record(3, y, 5, Blocks.f_50440_.m_49966_(), Family.PINE_FOREST);
        DtcRiverGroundData data = builder.freeze();
        Attachments.setData(chunk, DtcRiverGroundAttachments.GROUND, data);

        // the chunk's save carries it, and loading that save gives it back
        CompoundTag saved = new CompoundTag();
        // Save, remove, then load: removing the data in between makes sure that the loaded value
        // comes from the tag and not from what was left in place.
        MinecraftForge.EVENT_BUS.post(new ChunkDataEvent.Save(chunk, level, saved));
        Attachments.removeData(chunk, DtcRiverGroundAttachments.GROUND);
        MinecraftForge.EVENT_BUS.post(new ChunkDataEvent.Load(chunk, level, saved));
        DtcRiverGroundData loaded = Attachments.getExistingDataOrNull(chunk, DtcRiverGroundAttachments.GROUND);
        // Only the entries are compared, since the load builds a new object.
        assertEquals(data.entries(), loaded.entries());
        // provenance of another chunk is refused, and the chunk keeps its own
        assertThrows(IllegalArgumentException.class,
                () -> DtcRiverGroundAttachments.receive(chunk, DtcRiverGroundData.empty(1, 0)));
        // assertSame proves that the refused receive left the very same object attached.
        assertSame(loaded, Attachments.getExistingDataOrNull(chunk, DtcRiverGroundAttachments.GROUND));

        // a player who starts to see the chunk gets the whole state, and so does one who sees it when it changes
        ServerPlayer player = server.join("Alice");
        SimpleChannel channel = NetworkRegistry.findChannel(DtcRiverGroundChunkSync.RiverGroundPayload.TYPE.id());
        // Drops earlier packets, so that the count below covers only the watch and the change.
        channel.drainOutbox();
        MinecraftForge.EVENT_BUS.post(new ChunkWatchEvent.Watch(player, chunk, level));
        DtcRiverGroundChunkSync.changed(chunk);
        // The test ticks once before it drains, so a packet sent for the change during that tick
        // is counted as well; two packets are expected, one for the watch and one for the change.
        server.tickOnce();
        List<SimpleChannel.Sent> sent = channel.drainOutbox();
        assertEquals(2, sent.size());
        for (SimpleChannel.Sent packet : sent) {
            assertEquals(player, packet.player());
            // No registries are given, because decoding the entries needs none.
            RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.wrappedBuffer(packet.bytes()), null);
            // Skips the first byte of the sent bytes, which comes before the payload that
            // STREAM_CODEC decodes.
            buffer.readByte();
            assertEquals(data.entries(),
                    DtcRiverGroundChunkSync.RiverGroundPayload.STREAM_CODEC.decode(buffer).data().entries());
        }
        // a chunk without provenance sends nothing
        MinecraftForge.EVENT_BUS.post(new ChunkWatchEvent.Watch(player, level.m_6325_(1, 0), level));
        assertTrue(channel.drainOutbox().isEmpty());
    }

    @Test
    void fallenPinesAndRareStumpsPlaceOnNaturalGround() {
        OnHost.run(DtcHostTest.class, "features");
    }

    static void features() {
        // surface gives the first free block above the column, so the feature starts in air on top
        // of the ground.
        BlockPos origin = surface(4, 12);
        // The seed 7 random makes the placement the same on every run.
        assertTrue(feature("b7_biomes:fallen_pine").m_224953_(level, level.m_7726_().m_8481_(),
                RandomSource.m_216335_(7L), origin));
        assertTrue(level.m_8055_(origin).m_60713_(Blocks.f_50000_), "no stump");

        // on natural ground of the snow biome a rare stump is a snow stump, marked natural; not on a log
        BlockPos spot = null;
        // Searches chunk (1, 0), x 16 to 31, for a column whose top block matches Blocks.f_50440_
        // with air above it; the nested loop stops at the first hit.
        for (int x = 0; x < 16 && spot == null; x++) {
            for (int z = 0; z < 16 && spot == null; z++) {
                BlockPos top = surface(16 + x, z);
                if (level.m_8055_(top.m_7495_()).m_60713_(Blocks.f_50440_) && level.m_8055_(top).m_60795_()) {
                    spot = top;
                }
            }
        }
        assertNotNull(spot, "no grass in chunk 1,0");
        assertTrue(feature("b7_biomes:rare_stump").m_224953_(level, level.m_7726_().m_8481_(),
                RandomSource.m_216335_(7L), spot));
        BlockState stump = level.m_8055_(spot);
        assertTrue(stump.m_60713_(DtcStumpRegistries.SNOW_STUMP.get()));
        assertTrue(stump.m_61143_(DtcStumpBlock.NATURAL));
        // One block above the origin is the block the fallen pine placed, so the rare stump must
        // refuse that spot.
        assertFalse(feature("b7_biomes:rare_stump").m_224953_(level, level.m_7726_().m_8481_(),
                RandomSource.m_216335_(7L), origin.m_7494_()));
    }

    @Test
    void snowSettlesUnderTheCanopy() {
        // Skips the test instead of failing it when the mixins are not requested.
        assumeTrue(OnHost.mixinsRequested(), "the mixins apply only through the host's class loader");
        OnHost.run(DtcHostTest.class, "snowUnderCanopy");
    }

    static void snowUnderCanopy() {
        // a grass block high above the terrain with leaves four blocks over it
        BlockPos ground = new BlockPos(21, 150, 25);
        BlockPos leaves = ground.m_6630_(4);
        level.m_46597_(ground, Blocks.f_50440_.m_49966_());
        level.m_46597_(leaves, Blocks.f_50050_.m_49966_());
        // Origin (16, 0, 16) is the corner of the chunk that holds (21, 150, 25), so the feature
        // runs over that column.
        new SnowAndFreezeFeature(NoneFeatureConfiguration.f_67815_).m_142674_(new FeaturePlaceContext<>(
                Optional.empty(), level, level.m_7726_().m_8481_(), RandomSource.m_216335_(7L), new BlockPos(16, 0, 16),
                NoneFeatureConfiguration.f_67816_));
        // Snow must land on top of the grass at 151, under the leaves, while the block above the
        // leaves stays air.
        assertTrue(level.m_8055_(ground.m_7494_()).m_60713_(Blocks.f_50125_), "no snow on the ground under the leaves");
        assertTrue(level.m_8055_(leaves.m_7494_()).m_60795_(), "snow on the leaves");

        // while it snows, the weather's snow falls through the leaves of a roofed chunk onto its ground
        LevelChunk chunk = level.m_6325_(3, 3);
        for (int x = 48; x < 64; x++) {
            for (int z = 48; z < 64; z++) {
                level.m_46597_(new BlockPos(x, 150, z), Blocks.f_50440_.m_49966_());
                level.m_46597_(new BlockPos(x, 154, z), Blocks.f_50050_.m_49966_());
            }
        }
        level.m_6106_().m_5565_(true);
        // Four hundred chunk ticks give the weather many chances to put down snow; the second
        // argument passes 0 to m_8714_.
        for (int tick = 0; tick < 400; tick++) {
            level.m_8714_(chunk, 0);
        }
        level.m_6106_().m_5565_(false);
        // Only one snowy column is needed, since snowfall per tick is random; every leaf top,
        // though, must stay clear.
        int onGround = 0;
        for (int x = 48; x < 64; x++) {
            for (int z = 48; z < 64; z++) {
                assertTrue(level.m_8055_(new BlockPos(x, 155, z)).m_60795_(), "snow on the leaves");
                onGround += level.m_8055_(new BlockPos(x, 151, z)).m_60713_(Blocks.f_50125_) ? 1 : 0;
            }
        }
        assertTrue(onGround > 0, "no snow fell under the leaves");
    }

    /**
     * The y is the heightmap value, that is the first free block above the top block, not the top
     * block itself.
     */
    private static BlockPos surface(int x, int z) {
        return new BlockPos(x, level.m_6924_(Heightmap.Types.WORLD_SURFACE, x, z), z);
    }

    private static ConfiguredFeature<?, ?> feature(String id) {
        // Looks the id up in the level's configured feature registry.
        return level.m_9598_().m_175515_(Registries.CONFIGURED_FEATURE).m_7745_(ResourceLocation.parse(id));
    }
}
