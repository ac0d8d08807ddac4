/*
 * Exercises b7_cities on one server shared by the whole class, started on a world without the DTC
 * world type. BeforeAll and AfterAll each hand a named static method to OnHost.run; one starts the
 * server into the static dir and server fields, the other stops it and clears server. Every test
 * likewise runs its OnHost body through OnHost.run, so those bodies depend on startServer having
 * run first. All console output is captured in LOG, where a test reads only what was written after
 * an offset it recorded. The tests cover registrations, the catalog and its pin, the no-DTC
 * notice, the world flags, multi-cell signs and the seat and swing blocks.
 */
package com.ixnovik.cities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ixnovik.cities.catalog.CatalogGenerationSet;
import com.ixnovik.cities.catalog.WorldCatalogPinResolver;
import com.ixnovik.cities.city.persistence.TraderSafezoneWorldFlag;
import com.ixnovik.cities.city.persistence.V5TownWorldFlag;
import de.calsator.world.port211.SrvPort;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import com.ixnovik.cities.signs.SignBlock;
import com.ixnovik.cities.signs.SignLayout;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import com.ixnovik.cities.leisure.LeisureActions;
import com.ixnovik.cities.leisure.block.LeisureProperties;
import com.ixnovik.cities.leisure.ride.RideEntity;
import com.ixnovik.cities.leisure.seat.SeatEntity;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.host.Host;
import net.minecraftforge.host.HostServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * b7_cities on a server started as the README's start does, on a world made without the DTC world type: the mod's
 * registrations, the catalog reload, the world catalog pin, the notice for worlds without DTC biomes and the
 * teardown at stop. One server serves the class; each test hands its body to {@link OnHost}.
 */
class CitiesStartTest {
    /**
     * Set by startServer; tests resolve the files the server wrote under world/ against it.
     */
    private static Path dir;
    /**
     * Null after stopServer; the tests run between the two lifecycle hooks.
     */
    private static HostServer server;
    /**
     * Grows for the whole class run, so tests that look for new output record LOG.size() first and
     * read only the tail.
     */
    private static final ByteArrayOutputStream LOG = new ByteArrayOutputStream();
    private static final PrintStream OUT = new PrintStream(LOG, true, StandardCharsets.UTF_8);

    @BeforeAll
    static void start() {
        OnHost.run(CitiesStartTest.class, "startServer");
    }

    @AfterAll
    static void stop() {
        OnHost.run(CitiesStartTest.class, "stopServer");
    }

    static void startServer() throws Exception {
        dir = Files.createTempDirectory("cities-start");
        server = OnHost.startWorld(dir, OUT, LOG);
    }

    static void stopServer() {
        OnHost.stopWorld(server, OUT);
        server = null;
    }

    /**
     * Decodes the captured console as UTF-8, the same charset the PrintStream writes.
     */
    static String log() {
        return LOG.toString(StandardCharsets.UTF_8);
    }

    /**
     * Reads a JSON resource through the DtcCities class, so tests compare against the jar's own
     * data rather than anything the server published.
     */
    static JsonObject resourceJson(String path) throws Exception {
        try (InputStream in = DtcCities.class.getResourceAsStream(path)) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    // The constructor registers the placement modifiers, the V4 feature, the sign blocks and the server config.
    @Test
    void registersItsContent() {
        OnHost.run(getClass(), "registersItsContentOnHost");
    }

    static void registersItsContentOnHost() throws Exception {
        assertTrue(BuiltInRegistries.PLACEMENT_MODIFIER_TYPE.containsKey(new ResourceLocation("b7_cities", "natural_city_mask")));
        assertTrue(BuiltInRegistries.PLACEMENT_MODIFIER_TYPE.containsKey(new ResourceLocation("b7_cities", "disabled_lostcities_mode")));
        assertTrue(BuiltInRegistries.FEATURE.containsKey(new ResourceLocation("b7_cities", "v4_city_materialization")));
        assertTrue(BuiltInRegistries.BLOCK.containsKey(new ResourceLocation("b7_cities", "shop_sign_baeckerei")));
        assertTrue(BuiltInRegistries.CREATIVE_MODE_TAB.containsKey(new ResourceLocation("b7_cities", "signs")));
        // The server config is read as plain text from the world's serverconfig folder and must
        // contain the natural_cities section and the 1280 cell size.
        String config = Files.readString(dir.resolve("world/serverconfig/b7_cities-server.toml"));
        assertTrue(config.contains("[natural_cities]") && config.contains("cell_size_blocks = 1280"), config);
    }

    // The data reload loads the catalog generation the registry names and publishes it under its root.
    @Test
    void loadsAndPublishesTheCatalog() {
        OnHost.run(getClass(), "loadsAndPublishesTheCatalogOnHost");
    }

    static void loadsAndPublishesTheCatalogOnHost() throws Exception {
        // The expected generation is the first entry of the generations array in the jar's
        // generations.json.
        JsonObject generation = resourceJson("/data/b7_cities/catalog/generations.json")
                .getAsJsonArray("generations").get(0).getAsJsonObject();
        CatalogGenerationSet.GenerationReceipt receipt = DtcCities.requireBoundCatalogGeneration(server.game());
        // The snapshot's signature must equal that entry's root_sha256, tying the published
        // snapshot to the generation file.
        assertEquals(generation.get("root_sha256").getAsString(), receipt.snapshot().signature());
        // Building ids are compared as an ordered list, so the order of the catalog's buildings is
        // checked as well.
        assertEquals(List.of("b7_cities:haendler1", "b7_cities:wohnhaus_klein", "b7_cities:lagerhalle",
                        "b7_cities:wasserwerk", "b7_cities:klaerwerk", "b7_cities:dtc_saegering_t4",
                        "b7_cities:dtc_bunker_trafostation_t3"),
                receipt.snapshot().buildings().stream().map(b -> b.id().toString()).toList());
        assertEquals(List.of(7, 5, 7), receipt.snapshot().requireTemplate(
                new ResourceLocation("b7_cities", "haendler1/main")).size());
        assertEquals(2, receipt.snapshot().templatesOf(receipt.snapshot().requireBuilding(
                new ResourceLocation("b7_cities", "lagerhalle"))).size());
    }

    // A new world is pinned to the current catalog generation, on disk and for the runtime.
    @Test
    void pinsTheWorldToTheCatalog() {
        OnHost.run(getClass(), "pinsTheWorldToTheCatalogOnHost");
    }

    static void pinsTheWorldToTheCatalogOnHost() throws Exception {
        WorldCatalogPinResolver.BoundCatalog bound = DtcCities.requireBoundWorldCatalog(server.game());
        String root = resourceJson("/data/b7_cities/catalog/generations.json")
                .getAsJsonArray("generations").get(0).getAsJsonObject().get("root_sha256").getAsString();
        // For a new world the pin must carry the jar's first root, the catalog id
        // b7_cities:catalog and revision 1.
        assertEquals(root, bound.pin().rootSha256());
        assertEquals("b7_cities:catalog", bound.pin().catalogId());
        assertEquals(1, bound.pin().revision());
        // A non-empty pin file shows the pin was persisted on disk, not only held in memory.
        assertTrue(Files.size(dir.resolve("world/data/b7_cities/catalog_pin.dat")) > 0);
    }

    // On a legacy world without DTC biomes the planning stays off and a joining player is told why.
    @Test
    void tellsPlayersOfAWorldWithoutDtcBiomes() {
        OnHost.run(getClass(), "tellsPlayersOfAWorldWithoutDtcBiomesOnHost");
    }

    static void tellsPlayersOfAWorldWithoutDtcBiomesOnHost() {
        // Capitals and additional cities stay off and persist nothing.
        assertFalse(Files.exists(dir.resolve("world/data/b7_cities/capital_plan.dat")));
        assertFalse(Files.exists(dir.resolve("world/data/b7_cities/natural_city_field.dat")));
        // Only output written after this offset is searched, so messages from earlier tests cannot
        // satisfy the check.
        int before = LOG.size();
        Host.console(server, "join Alex", OUT);
        // One server tick runs between the join and the read, and the notice is expected within
        // it.
        server.tickOnce();
        String shown = log().substring(before);
        assertTrue(shown.contains("[to Alex] This world was not created with the Block 7 world type"), shown);
    }

    // The world flags are bound at Overworld load; a world that is not a fresh V4 world gets neither
    // V5 towns nor the trader safe zone.
    @Test
    void bindsTheWorldFlagsOffOutsideAFreshV4World() {
        OnHost.run(getClass(), "bindsTheWorldFlagsOffOutsideAFreshV4WorldOnHost");
    }

    static void bindsTheWorldFlagsOffOutsideAFreshV4WorldOnHost() {
        // Both flags are read from the server storage SrvPort.storage returns and must report
        // disabled.
        var storage = SrvPort.storage(server.game());
        assertFalse(TraderSafezoneWorldFlag.TYPE.getIfPresent(storage).enabled());
        assertFalse(V5TownWorldFlag.TYPE.getIfPresent(storage).enabled());
    }

    // A placed sign fills the rest of its grid along the wall, one part per cell, and leaves a cell that
    // cannot be replaced as it was.
    @Test
    void placedSignsFillTheirGrid() {
        OnHost.run(getClass(), "placedSignsFillTheirGridOnHost");
    }

    static void placedSignsFillTheirGridOnHost() {
        ServerLevel level = server.game().m_129783_();
        SignBlock sign = (SignBlock) BuiltInRegistries.BLOCK.get(new ResourceLocation("b7_cities", "shop_sign_baeckerei"));
        // A sign covers columns times rows cells, and the loop below checks every part index from
        // 0 to parts minus 1.
        int parts = sign.columns() * sign.rows();
        assertTrue(parts > 1, "a shop sign spans several cells");
        BlockPos master = new BlockPos(40, 120, 40);
        BlockState placed = sign.m_49966_().m_61124_(SignBlock.f_54117_, Direction.SOUTH);
        // The master block is set first; m_6402_ is then called by hand with a null entity and
        // ItemStack.f_41583_, and that call must fill the other cells.
        level.m_46597_(master, placed);
        sign.m_6402_(level, master, placed, null, ItemStack.f_41583_);
        for (int part = 0; part < parts; part++) {
            // SignLayout.partPos maps a part index to its cell from the master, the facing and the
            // column count; each cell must hold this sign with its own part index and the same
            // facing.
            BlockState cell = level.m_8055_(SignLayout.partPos(master, Direction.SOUTH, part, sign.columns()));
            assertEquals(sign, cell.m_60734_(), "part " + part);
            assertEquals(part, sign.part(cell));
            assertEquals(Direction.SOUTH, cell.m_61143_(SignBlock.f_54117_));
        }

        // Second case: part 1 of another grid is occupied before the sign goes down, and after
        // placement that cell must still hold the block put there.
        BlockPos other = new BlockPos(60, 120, 60);
        BlockPos blocked = SignLayout.partPos(other, Direction.SOUTH, 1, sign.columns());
        level.m_46597_(blocked, Blocks.f_50069_.m_49966_());
        level.m_46597_(other, placed);
        sign.m_6402_(level, other, placed, null, ItemStack.f_41583_);
        assertEquals(Blocks.f_50069_, level.m_8055_(blocked).m_60734_());
    }

    // A player who uses a log seat sits on it (a seat entity carries them); one already seated does not
    // sit down again.
    @Test
    void aPlayerSitsDownOnALogSeat() {
        OnHost.run(getClass(), "aPlayerSitsDownOnALogSeatOnHost");
    }

    static void aPlayerSitsDownOnALogSeatOnHost() {
        ServerLevel level = server.game().m_129783_();
        ServerPlayer player = server.join("Sam");
        // The seat is placed at the motion-blocking height of column 3,3, and the player is moved
        // beside it before the block is used.
        BlockPos pos = new BlockPos(3, level.m_6924_(Heightmap.Types.MOTION_BLOCKING, 3, 3), 3);
        BlockState seat = BuiltInRegistries.BLOCK.get(new ResourceLocation("b7_cities", "log_seat")).m_49966_();
        level.m_46597_(pos, seat);
        player.m_6021_(pos.m_123341_() + 0.5, pos.m_123342_() + 1, pos.m_123343_() + 1.5);
        BlockHitResult hit = new BlockHitResult(Vec3.m_82512_(pos), Direction.UP, pos, false);
        // The block's use method is called directly with a hit on the seat's top face; its result
        // must pass m_19077_.
        assertTrue(seat.m_60734_().m_6227_(seat, level, pos, player, InteractionHand.MAIN_HAND, hit).m_19077_());
        assertTrue(player.m_20202_() instanceof SeatEntity, String.valueOf(player.m_20202_()));
        // A second activation while already seated must return false, so a seated player does not
        // sit down again.
        assertFalse(LeisureActions.activate(player, pos, Vec3.m_82512_(pos)));
    }

    // A swing seat, used, starts a ride that carries the player and marks the seat in use.
    @Test
    void aSwingCarriesThePlayer() {
        OnHost.run(getClass(), "aSwingCarriesThePlayerOnHost");
    }

    static void aSwingCarriesThePlayerOnHost() {
        ServerLevel level = server.game().m_129783_();
        ServerPlayer player = server.join("Kim");
        // The swing is placed two blocks above the motion-blocking height of column -3,-3.
        BlockPos pos = new BlockPos(-3, level.m_6924_(Heightmap.Types.MOTION_BLOCKING, -3, -3) + 2, -3);
        BlockState swing = BuiltInRegistries.BLOCK.get(new ResourceLocation("b7_cities", "swing_seat")).m_49966_();
        level.m_46597_(pos, swing);
        player.m_6021_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 1.5);
        // Unlike the log seat, the swing is used through LeisureActions.activate; afterwards the
        // player must ride a RideEntity and the block's IN_USE property must be true.
        assertTrue(LeisureActions.activate(player, pos, Vec3.m_82512_(pos)));
        assertTrue(player.m_20202_() instanceof RideEntity, String.valueOf(player.m_20202_()));
        assertTrue(level.m_8055_(pos).m_61143_(LeisureProperties.IN_USE));
    }
}
