/*
 * Starts one game client for the whole class through HostClient, with a temporary game directory,
 * a user resource pack and an options.txt written first, then drives it with console lines and
 * reads what it prints from an in-memory log. The Order annotations matter: the order-1 tests only
 * read the startup log while the title screen is still up, and later tests call alice(), whose
 * first call joins the player so the integrated server exists. The log keeps growing across tests,
 * and say() returns only the part printed for its own line. Each screen test clears the screen at
 * its end so the next test starts with none, and stop() shuts the client down after the last test.
 */
package de.quavero.settlements.runtime.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixnovik.cities.deko.client.NoteScreen;
import de.calsator.world.port201.PacketDistributor;
import de.calsator.world.port201.RegistryFriendlyByteBuf;
import de.quavero.settlements.runtime.economy.TraderMenu;
import de.quavero.settlements.runtime.economy.TraderMenuData;
import de.quavero.settlements.runtime.loot.WithdrawalChestMenu;
import de.quavero.settlements.runtime.network.PoiTierHudPayload;
import de.quavero.settlements.runtime.network.TraderHatchReplyPayload;
import de.quavero.settlements.runtime.vending.VendingMenu;
import de.quavero.settlements.runtime.vending.VendingMenuData;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import javax.imageio.ImageIO;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.renderer.block.BlockModelShaper;
import net.minecraft.client.gui.screens.worldselection.CreateWorldScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.host.HostClient;
import net.minecraftforge.network.NetworkHooks;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;
import org.spongepowered.asm.mixin.MixinEnvironment;

/**
 * The pack's client jobs on the host started as the game's client (this JVM runs with -Dfml.dist=CLIENT): one
 * client for the class, Alice logged in to its integrated server; the tests drive it with the start's words.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PackClientTest {
    /**
     * Shared by every test, since PER_CLASS gives one instance. The startup tests search its whole
     * content; say() takes only a suffix of it.
     */
    private final ByteArrayOutputStream log = new ByteArrayOutputStream();
    /**
     * Autoflush makes each printed line reach the log before the tests read its size or text.
     */
    private final PrintStream out = new PrintStream(log, true, StandardCharsets.UTF_8);
    private Path dir;
    private HostClient client;
    private Minecraft minecraft;

    @BeforeAll
    void start() throws Exception {
        // The game directory property is set before HostClient.start so the client writes its
        // files here; the b7_biomes-client.toml checked later is looked up under this directory.
        dir = Files.createTempDirectory("pack-client");
        System.setProperty("fml.gameDir", dir.toString());
        // The pack is written before the client starts so it can be found among the resource packs
        // when the client loads them.
        groundPack(dir.resolve("resourcepacks").resolve("ground"));
        // Chooses the packs the client loads: the folder "ground" under resourcepacks appears as
        // "file/ground", which the biome test then looks for in the startup log.
        Files.writeString(dir.resolve("options.txt"), "resourcePacks:vanilla,mod:b7_cities,file/ground\n");
        // The world directory sits inside the temporary directory, and everything the client
        // prints goes to out and so into log.
        client = HostClient.start(dir, dir.resolve("world"), out);
        minecraft = client.minecraft();
    }

    /**
     * A resource pack a user adds: the pine forest's ground textures (32x32), an atlas source of the biomes' ground
     * transitions over two of them, and the grass block's model.
     */
    private static void groundPack(Path pack) throws Exception {
        Path ground = pack.resolve("assets/b7_biomes/textures/block/biome/pine_forest");
        Files.createDirectories(ground);
        // A single blank 32x32 image is written under each of the nine slot names.
        BufferedImage image = new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB);
        for (String slot : List.of("grass_top", "litter", "moss", "soil", "coarse_soil", "gravel", "rock", "sand",
                "snow")) {
            ImageIO.write(image, "png", ground.resolve(slot + ".png").toFile());
        }
        Files.writeString(pack.resolve("pack.mcmeta"), "{\"pack\": {\"pack_format\": 15, \"description\": \"\"}}");
        Path minecraft = pack.resolve("assets/minecraft");
        Files.createDirectories(minecraft.resolve("atlases"));
        // The atlas source of type b7_biomes:ground_transitions takes grass_top and litter as its
        // materials and writes to connected/pine_forest; the JSON is split across lines only by
        // string concatenation.
        Files.writeString(minecraft.resolve("atlases/blocks.json"), "{\"sources\": [{\"type\": \"b7_biomes:ground_"
                + "transitions\", \"materials\": [\"b7_biomes:block/biome/pine_forest/grass_top\", \"b7_biomes:block/"
                + "biome/pine_forest/litter\"], \"output\": \"b7_biomes:block/connected/pine_forest\"}]}");
        Files.createDirectories(minecraft.resolve("blockstates"));
        // Both snowy variants point at cube_all, so the grass block's blockstate comes from this
        // pack.
        Files.writeString(minecraft.resolve("blockstates/grass_block.json"), "{\"variants\": {\"snowy=false\": "
                + "{\"model\": \"minecraft:block/cube_all\"}, \"snowy=true\": {\"model\": \"minecraft:block/cube_all\"}}}");
    }

    @AfterAll
    void stop() {
        client.console("stop");
    }

    /** Runs a console line; what the start printed for it. */
    private String say(String line) {
        // The log size before the line marks where its output starts; the returned text is
        // everything appended from that offset until console returns.
        int from = log.size();
        client.console(line);
        return log.toString(StandardCharsets.UTF_8).substring(from);
    }

    private ServerPlayer alice() {
        // No server exists before the first join, so the first call joins Alice and later calls
        // reuse her; the order-1 tests never call this and so still see the title screen.
        if (client.server() == null) {
            say("join Alice");
        }
        return client.server().game().m_6846_().m_11255_("Alice");
    }

    private static Block block(String namespace, String name) {
        return BuiltInRegistries.BLOCK.get(new ResourceLocation(namespace, name));
    }

    @Test
    @Order(1)
    void theClientStartsWithTheModsClientParts() {
        // Checks that the Mixin environment runs as the client side, as the -Dfml.dist=CLIENT JVM
        // setting requires.
        assertEquals(MixinEnvironment.Side.CLIENT, MixinEnvironment.getDefaultEnvironment().getSide());
        // Collects the names of all registered key mappings, so the keys added by both mods can be
        // checked together.
        List<String> keys = Arrays.stream(minecraft.options.keyMappings).map(KeyMapping::getName).toList();
        assertTrue(keys.containsAll(List.of("key.b7_settlements.search_loot", "key.b7_cities.sit")), keys.toString());
        String start = log.toString(StandardCharsets.UTF_8);
        // The startup log names these ids, which shows the mods' client parts registered them.
        assertTrue(start.contains("b7_settlements:trader_radar"), start);
        assertTrue(start.contains("b7_cities:old_wardrobe") && start.contains("b7_roads:road_sign"), start);
        // the language-art pack is offered among the client's resource packs, the biomes' client config is written
        assertTrue(start.contains("dtc_cities_en_art"), start);
        assertTrue(Files.isRegularFile(dir.resolve("config").resolve("b7_biomes-client.toml")));
        // No world has been joined yet, so the client still shows the title screen.
        assertInstanceOf(TitleScreen.class, minecraft.screen);
    }

    @Test
    @Order(1)
    void theLanguageArtPackIsOfferedButNotForcedOn() {
        String start = log.toString(StandardCharsets.UTF_8);
        // Cuts from the first "selected [" to the next ']' to get the bracketed pack list; if
        // "selected [" is missing, indexOf gives -1 and substring throws, which fails the test.
        String selected = start.substring(start.indexOf("selected ["));
        selected = selected.substring(0, selected.indexOf(']') + 1);
        // options.txt does not choose it, so the selectable pack stays off
        assertFalse(selected.contains("dtc_cities_en_art"), selected);
    }

    @Test
    @Order(1)
    void theBiomesGroundTexturesInAResourcePackMakeTheGrassModelBiomeAware() {
        String start = log.toString(StandardCharsets.UTF_8);
        // the pack is selected from options.txt; its ground textures make the pine family the bake wraps models with
        assertTrue(start.contains("selected [vanilla, mod:b7_cities, file/ground"), start);
        // The model's class is compared by simple name; it is looked up for the default state of
        // block f_50440_ through BlockModelShaper.
        assertEquals("DtcBiomeAwareBlockStateModel", minecraft.getModelManager().getModel(
                BlockModelShaper.m_110895_(Blocks.f_50440_.m_49966_())).getClass().getSimpleName());
    }

    @Test
    @Order(2)
    void theInteractionKeySendsTheLootSearch() {
        // Joins first, so the key press reaches the in-game key handler rather than the title
        // screen.
        alice();
        // The output printed for the key line alone must name the request packet the client sent.
        assertTrue(say("key key.b7_settlements.search_loot").contains("client sends b7_settlements:loot_search_request"));
        // the inventory, bound to the same key, stays shut
        assertNull(minecraft.screen);
    }

    @Test
    @Order(3)
    void theMenusTheServerOpensOpenTheirScreens() {
        ServerPlayer alice = alice();
        // The trader data is built by hand with one tier holding one offer; only traderName is
        // read back below.
        TraderMenuData trader = new TraderMenuData(UUID.randomUUID(), UUID.randomUUID(), "Greta", "general", 1L, 1L, 1,
                List.of(new TraderMenuData.TierOfferView(1, List.of(new TraderMenuData.OfferView("minecraft:bread",
                        "food", 1, 4, 4, 3, true, "common", "")), List.of())),
                Map.of(), null, false, 0, 1, null, null, false);
        // The server opens the menu and writes the data into the extra buffer, wrapped with the
        // server's registry access; the client reads that buffer to build its own TraderMenu.
        NetworkHooks.openScreen(alice, new SimpleMenuProvider((id, inventory, player) -> new TraderMenu(id, inventory,
                trader), Component.m_237115_("gui.b7_settlements.trader.title")), buffer -> trader.write(
                new RegistryFriendlyByteBuf(buffer, alice.f_8924_.m_206579_())));
        // After each "menu" line the assertions expect the client's screen to belong to the menu
        // just opened.
        say("menu");
        TraderScreen shop = assertInstanceOf(TraderScreen.class, minecraft.screen);
        // The trader name read from the client-side menu shows that the data crossed the buffer
        // intact.
        assertEquals("Greta", shop.m_6262_().opening().traderName());
        // The screen must have drawn at least one thing in a render.
        assertFalse(client.render().drawn().isEmpty());

        VendingMenuData vending = new VendingMenuData("node", "minecraft:overworld", 1, 64, 1, 1L, 1,
                List.of(new VendingMenuData.OfferView("minecraft:potion", 2, 2, 5, true)));
        NetworkHooks.openScreen(alice, new SimpleMenuProvider((id, inventory, player) -> new VendingMenu(id, inventory,
                vending), Component.m_237115_("gui.b7_settlements.vending.title")), buffer -> vending.write(
                new RegistryFriendlyByteBuf(buffer, alice.f_8924_.m_206579_())));
        say("menu");
        assertInstanceOf(VendingScreen.class, minecraft.screen);

        // Unlike the two menus above, this one is opened without extra buffer data.
        alice.m_5893_(new SimpleMenuProvider((id, inventory, player) -> new WithdrawalChestMenu(id, inventory),
                Component.m_237115_("gui.b7_settlements.loot.title")));
        say("menu");
        assertInstanceOf(WithdrawalLootScreen.class, minecraft.screen);
        // Closes on the server and clears the client screen, so the HUD test that follows renders
        // with no screen open.
        alice.m_6915_();
        minecraft.setScreen(null);
    }

    @Test
    @Order(4)
    void theHudDrawsFromItsPayloads() {
        ServerPlayer alice = alice();
        // the radar names the biome the client's level holds at the player
        assertTrue(client.render().texts().contains("Plains"));
        // Tier 3 is sent; the frame must then not report zero draws for the skulls overlay.
        PacketDistributor.sendToPlayer(alice, new PoiTierHudPayload(3));
        alice.m_146922_(0.0F);
        alice.m_146926_(0.0F);
        // The hatch position is taken four blocks south of the player after both angle setters are
        // called with 0.0F.
        BlockPos hatch = alice.m_20183_().m_5484_(net.minecraft.core.Direction.SOUTH, 4);
        PacketDistributor.sendToPlayer(alice, new TraderHatchReplyPayload(alice.m_284548_().m_46472_().location(), hatch,
                Component.m_237113_("Greta")));
        // One tick lets the client handle both payloads before the frame is rendered.
        client.tick();
        String frame = say("render");
        assertFalse(frame.contains("overlay b7_settlements:poi_tier_skulls: 0 draws"), frame);
        // The trader name from the hatch reply must be drawn, in quotes, in the frame output.
        assertTrue(frame.contains("\"Greta\""), frame);
    }

    @Test
    @Order(5)
    void tabFollowsItsRule() {
        alice();
        // b7_survival is loaded: its character screen owns the inventory, so Tab is not bound to open it
        assertTrue(Arrays.stream(minecraft.options.keyMappings)
                .noneMatch(key -> key.getName().equals("key.b7_settlements.open_inventory")));
        // Pressing the player-list key must leave no screen open.
        say("key key.playerlist");
        assertNull(minecraft.screen);
    }

    @Test
    @Order(6)
    void theCreateWorldScreenPreselectsTheV4PresetAndCreatingBeginsTheTrace() {
        say("screen create_world");
        CreateWorldScreen screen = assertInstanceOf(CreateWorldScreen.class, minecraft.screen);
        // Follows the screen's getters down to the selected preset's key and compares its location
        // with the V4 preset id.
        assertEquals("b7_biomes:dtc_overworld_v4",
                screen.m_267748_().m_267828_().f_267398_().m_203543_().orElseThrow().location().toString());
        // a left click on "Create New World" begins the new-world trace; the cities' mixin keeps its overlay off
        say("click 300 460");
        assertTrue(NewWorldCreationClientTrace.active());
        // No drawn text may contain "%" while the trace is active.
        assertTrue(client.render().texts().stream().noneMatch(text -> text.contains("%")));
        // Going back to the title screen ends the trace.
        say("screen title");
        assertFalse(NewWorldCreationClientTrace.active());
        minecraft.setScreen(null);
    }

    @Test
    @Order(7)
    void theCameraInPoolWaterTintsTheFog() {
        ServerPlayer alice = alice();
        ServerLevel level = alice.m_284548_();
        // Builds a column at 40, 150, 40: one block on the floor and block f_49990_ at the two
        // positions above it; the player stands centred at y 151, inside the lower of the two.
        BlockPos floor = new BlockPos(40, 150, 40);
        level.m_46597_(floor, Blocks.f_50222_.m_49966_());
        level.m_46597_(floor.m_7494_(), Blocks.f_49990_.m_49966_());
        level.m_46597_(floor.m_6630_(2), Blocks.f_49990_.m_49966_());
        alice.m_6021_(40.5, 151.0, 40.5);
        client.tick();
        String frame = say("render");
        // The whole fog line must match, colour, range and the listener note together.
        assertTrue(frame.contains("in WATER: fog colour 0.20 0.30 0.08, fog -2.0..4.5 (set by a listener)"), frame);
    }

    @Test
    @Order(8)
    void aRightClickOnAPaperNoteOpensIt() {
        ServerPlayer alice = alice();
        // The note stands on a supporting block set below it; the player is placed at the same
        // height two blocks away in z (62.5 against 60).
        BlockPos note = new BlockPos(60, 150, 60);
        alice.m_284548_().m_46597_(note.m_7495_(), Blocks.f_50069_.m_49966_());
        alice.m_284548_().m_46597_(note, block("b7_cities", "note").m_49966_());
        alice.m_6021_(60.5, 150.0, 62.5);
        // The tick lets the client see the placed blocks before it aims at the note and presses
        // use.
        client.tick();
        say("aim 60 150 60");
        say("key key.use");
        assertInstanceOf(NoteScreen.class, minecraft.screen);
        minecraft.setScreen(null);
    }

    @Test
    @Order(9)
    void theModsRenderersDrawTheirBlocksAndRides() {
        ServerPlayer alice = alice();
        ServerLevel level = alice.m_284548_();
        BlockPos at = new BlockPos(80, 150, 80);
        // Five supports one block down, three apart along x: offsets 0, 3, 6, 9, 12 give x 80, 83,
        // 86, 89, 92, one under each block placed below.
        for (int i = 0; i < 5; i++) {
            level.m_46597_(at.m_7918_(i * 3, -1, 0), Blocks.f_50069_.m_49966_());
        }
        level.m_46597_(at, block("b7_cities", "old_wardrobe").m_49966_());
        level.m_46597_(at.m_7918_(3, 0, 0), block("b7_cities", "military_crate").m_49966_());
        level.m_46597_(at.m_7918_(6, 0, 0), block("b7_cities", "bbq_grill").m_49966_());
        // The road sign is placed with its MASTER property set to true.
        level.m_46597_(at.m_7918_(9, 0, 0), block("b7_roads", "road_sign").m_49966_()
                .m_61124_(com.ixnovik.roadnetwork.roadsign.RoadSignBlock.MASTER, true));
        BlockPos swing = at.m_7918_(12, 0, 0);
        level.m_46597_(swing, block("b7_cities", "swing_seat").m_49966_());
        // the interaction key on the swing seat Alice aims at: the server's key handler uses the seat, the ride starts
        alice.m_6021_(90.5, 150.0, 80.5);
        client.tick();
        say("aim 92 150 80");
        say("key key.b7_settlements.search_loot");
        // A second tick after the key lets the ride start before the frame is rendered.
        client.tick();
        String frame = say("render");
        assertTrue(frame.contains("entity b7_cities:swing at 92, 150, 80 ridden by [Alice]: RideEntityRenderer"), frame);
        // Each renderer's class name must appear somewhere in the frame output.
        for (String drawn : List.of("OldWardrobeRenderer", "NeuContainerRenderer", "GrillRenderer", "RoadSignRenderer")) {
            assertTrue(frame.contains(drawn), drawn + " missing in\n" + frame);
        }
    }
}
