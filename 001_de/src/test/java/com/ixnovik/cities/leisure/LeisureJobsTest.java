/*
 * Drives the b7_cities leisure blocks and entities through a running server the way a player
 * would, then checks the resulting block states, riders, containers, dropped items and printed
 * messages. One HostServer sits in a static field: it is started before the first test and stopped
 * after the last, so every test shares one world and one log. Because of that, each test works at
 * its own coordinates and joins its own named player. Each @Test only passes the name of a static
 * ...OnHost method to OnHost.run, and that method does the work through the helpers use,
 * placeChute, contents and ticks.
 */
package com.ixnovik.cities.leisure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixnovik.cities.OnHost;
import com.ixnovik.cities.leisure.block.LeisureProperties;
import com.ixnovik.cities.leisure.blockentity.GrillBlockEntity;
import com.ixnovik.cities.leisure.blockentity.SleepingBagBlockEntity;
import com.ixnovik.cities.leisure.construction.ConstructionProperties;
import com.ixnovik.cities.leisure.construction.CraneCabinBlockEntity;
import com.ixnovik.cities.leisure.construction.KranProperties;
import com.ixnovik.cities.leisure.ride.CarouselEntity;
import com.ixnovik.cities.leisure.ride.SlideRideEntity;
import com.ixnovik.cities.leisure.seat.SeatEntity;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.host.HostServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The leisure content of b7_cities used as a player uses it on a started server: rides, the slide, the camping set,
 * street art and the construction kit. One server serves the class; each test hands its body to {@link OnHost}.
 */
class LeisureJobsTest {
    /**
     * Set by startServer and cleared by stopServer; every OnHost method reads it, so those methods
     * only work between the two lifecycle hooks.
     */
    private static HostServer server;
    /**
     * Collects everything the server writes through OUT; the notice board test reads only the
     * bytes added after a remembered size to see what one use printed.
     */
    private static final ByteArrayOutputStream LOG = new ByteArrayOutputStream();
    /**
     * Autoflush is on, so a line printed during a tick is already in LOG when a test reads it,
     * without an explicit flush.
     */
    private static final PrintStream OUT = new PrintStream(LOG, true, StandardCharsets.UTF_8);

    @BeforeAll
    static void start() {
        // The lifecycle goes through OnHost by method name, as the tests do, so this string must
        // stay equal to the static method's name.
        OnHost.run(LeisureJobsTest.class, "startServer");
    }

    @AfterAll
    static void stop() {
        OnHost.run(LeisureJobsTest.class, "stopServer");
    }

    static void startServer() throws Exception {
        // A new temporary directory each run, so the world starts empty and earlier runs leave
        // nothing in it.
        server = OnHost.startWorld(Files.createTempDirectory("cities-leisure"), OUT, LOG);
    }

    static void stopServer() {
        OnHost.stopWorld(server, OUT);
        // Cleared after stopping so the class keeps no reference to a stopped server.
        server = null;
    }

    private static Block block(String name) {
        // Resolves a block in the b7_cities namespace; every test relies on the names it passes
        // being registered by the mod.
        return BuiltInRegistries.BLOCK.get(new ResourceLocation("b7_cities", name));
    }

    private static BlockState use(ServerPlayer player, BlockPos pos) {
        // Imitates a main-hand right-click on the top face at the block centre. It reads the
        // current state, hands it to its block's m_6227_, then reads the position again so the
        // caller gets the state as the use left it.
        BlockState state = player.m_284548_().m_8055_(pos);
        state.m_60734_().m_6227_(state, player.m_284548_(), pos, player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.m_82512_(pos), Direction.UP, pos, false));
        return player.m_284548_().m_8055_(pos);
    }

    /** Places a slide chute cell as its item would: the state for the placement, then setPlacedBy. */
    private static void placeChute(ServerPlayer player, BlockPos pos) {
        Block chute = block("slide_chute");
        ItemStack stack = new ItemStack(chute.m_5456_());
        // The state comes from the placement context, so it depends on the player's facing and
        // sneaking and on chute cells already in the world. Placing the same cells in another
        // order can therefore give different SlidePart values.
        BlockState state = chute.m_5573_(new BlockPlaceContext(player, InteractionHand.MAIN_HAND, stack,
                new BlockHitResult(Vec3.m_82512_(pos), Direction.UP, pos, false)));
        player.m_284548_().m_46597_(pos, state);
        // Runs after the state is set, in the same order the item's own placement uses.
        chute.m_6402_(player.m_284548_(), pos, state, player, stack);
    }

    private static List<ItemStack> contents(Container container) {
        // Keeps the non-empty stacks in slot order; an empty container gives an empty list.
        List<ItemStack> stacks = new ArrayList<>();
        for (int slot = 0; slot < container.m_6643_(); slot++) {
            if (!container.m_8020_(slot).m_41619_()) {
                stacks.add(container.m_8020_(slot));
            }
        }
        return stacks;
    }

    private static void ticks(int n) {
        // Advances exactly n server ticks; the grill test depends on that count being exact.
        for (int i = 0; i < n; i++) {
            server.tickOnce();
        }
    }

    // Two players on one carousel share its entity on two seats; once both left it settles on a step and
    // frees the block.
    @Test
    void aCarouselCarriesTwoAndSettles() {
        OnHost.run(getClass(), "aCarouselCarriesTwoAndSettlesOnHost");
    }

    static void aCarouselCarriesTwoAndSettlesOnHost() {
        ServerLevel level = server.game().m_129783_();
        BlockPos pos = new BlockPos(20, 130, 20);
        level.m_46597_(pos, block("carousel").m_49966_());
        ServerPlayer east = server.join("East");
        ServerPlayer south = server.join("South");
        // East stands two blocks along x from the block and South two along z, so the two uses
        // come from different sides.
        east.m_6021_(pos.m_123341_() + 2.5, pos.m_123342_(), pos.m_123343_() + 0.5);
        south.m_6021_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 2.5);
        use(east, pos);
        use(south, pos);
        assertTrue(east.m_20202_() instanceof CarouselEntity, String.valueOf(east.m_20202_()));
        CarouselEntity ride = (CarouselEntity) east.m_20202_();
        assertSame(ride, south.m_20202_());
        // Both slots must be non-negative and different from each other; a negative slot for
        // either player fails the check.
        assertTrue(ride.slotOf(east) >= 0 && ride.slotOf(south) >= 0 && ride.slotOf(east) != ride.slotOf(south));
        assertTrue(level.m_8055_(pos).m_61143_(LeisureProperties.IN_USE));
        // Both riders leave before any tick, so the 20 ticks that follow measure how long the ride
        // needs to settle with nobody on it.
        east.m_8127_();
        south.m_8127_();
        ticks(20);
        // After 20 ticks the ride entity must no longer be alive and the block's IN_USE flag must
        // be false again; a slower settle would need more ticks here.
        assertFalse(ride.m_6084_());
        assertFalse(level.m_8055_(pos).m_61143_(LeisureProperties.IN_USE));
    }

    // A player who steps onto the top of a chute slides down it cell by cell and is thrown off past its end.
    @Test
    void theSlideCarriesThePlayerDown() {
        OnHost.run(getClass(), "theSlideCarriesThePlayerDownOnHost");
    }

    static void theSlideCarriesThePlayerDownOnHost() {
        ServerLevel level = server.game().m_129783_();
        ServerPlayer player = server.join("Slider");
        player.m_146922_(-90.0F);
        // Built from the top down as a player facing east places the cells; the flat end is placed sneaking.
        BlockPos top = new BlockPos(40, 133, 30);
        for (int i = 0; i < 3; i++) {
            // Worked cells: i = 0, 1, 2 give (40,133,30), (41,132,30) and (42,131,30), each one
            // east of and one below the last.
            placeChute(player, top.m_122030_(i).m_6625_(i));
        }
        player.m_20260_(true);
        // The fourth cell, (43,131,30), is at the same height as the third; placed while sneaking,
        // it must become END.
        placeChute(player, top.m_122030_(3).m_6625_(2));
        // Sneaking is turned off again so it affects only that one placement.
        player.m_20260_(false);
        assertEquals(LeisureProperties.SlidePart.TOP, level.m_8055_(top).m_61143_(LeisureProperties.SLIDE_PART));
        assertEquals(LeisureProperties.SlidePart.END, level.m_8055_(top.m_122030_(3).m_6625_(2)).m_61143_(LeisureProperties.SLIDE_PART));
        // Stands the player at x 40.3 on top of the top cell, at y 134.
        player.m_6021_(top.m_123341_() + 0.3, top.m_123342_() + 1, top.m_123343_() + 0.5);
        // Calls the top block's m_141947_ directly with the player instead of waiting for movement
        // to trigger it.
        level.m_8055_(top).m_60734_().m_141947_(level, top, level.m_8055_(top), player);
        assertTrue(player.m_20202_() instanceof SlideRideEntity, String.valueOf(player.m_20202_()));
        // Forty ticks must carry the player down all four cells and off the ride, ending past x
        // 43, which is beyond the END cell.
        ticks(40);
        assertNull(player.m_20202_());
        assertTrue(player.m_20185_() > top.m_123341_() + 3, String.valueOf(player.m_20182_()));
    }

    // A slope built from the bottom up: each cell placed above and behind the last makes the lower cells middle
    // and bottom, so only the top cell starts a ride.
    @Test
    void aSlopeBuiltBottomUpHasItsTopOnlyAtTheTop() {
        OnHost.run(getClass(), "aSlopeBuiltBottomUpHasItsTopOnlyAtTheTopOnHost");
    }

    static void aSlopeBuiltBottomUpHasItsTopOnlyAtTheTopOnHost() {
        ServerLevel level = server.game().m_129783_();
        ServerPlayer player = server.join("Climber");
        player.m_146922_(-90.0F);
        BlockPos top = new BlockPos(40, 133, 40);
        // Reverse order: i = 2, 1, 0 place (42,131,40), then (41,132,40), then (40,133,40). Each
        // new cell lands above and behind the previous one, so the lower cells must change their
        // part after they were placed.
        for (int i = 2; i >= 0; i--) {
            placeChute(player, top.m_122030_(i).m_6625_(i));
        }
        assertEquals(LeisureProperties.SlidePart.TOP, level.m_8055_(top).m_61143_(LeisureProperties.SLIDE_PART));
        assertEquals(LeisureProperties.SlidePart.MIDDLE,
                level.m_8055_(top.m_122030_(1).m_6625_(1)).m_61143_(LeisureProperties.SLIDE_PART));
        assertEquals(LeisureProperties.SlidePart.BOTTOM,
                level.m_8055_(top.m_122030_(2).m_6625_(2)).m_61143_(LeisureProperties.SLIDE_PART));
    }

    // A placed construction fence stands two high; a green carpet covers both halves, shears take the cover
    // off again and wear.
    @Test
    void shearsTakeTheCoverOffAFence() {
        OnHost.run(getClass(), "shearsTakeTheCoverOffAFenceOnHost");
    }

    static void shearsTakeTheCoverOffAFenceOnHost() {
        ServerLevel level = server.game().m_129783_();
        ServerPlayer player = server.join("Builder");
        Block fence = block("construction_fence");
        BlockPos pos = new BlockPos(50, 130, 50);
        // Only the default state is set here; the upper half has to come from m_6402_, which the
        // next assertion checks one block up.
        BlockState placed = fence.m_49966_();
        level.m_46597_(pos, placed);
        fence.m_6402_(level, pos, placed, player, new ItemStack(fence.m_5456_()));
        assertEquals(DoubleBlockHalf.UPPER, level.m_8055_(pos.m_7494_()).m_61143_(ConstructionProperties.PART));
        // Two items in hand, so a single use shows as the count dropping from 2 to 1.
        player.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42143_, 2));
        // The use is on the upper half, yet both halves must change, so the cover spreads across
        // the pair.
        use(player, pos.m_7494_());
        assertEquals(ConstructionProperties.FenceCover.GREEN, level.m_8055_(pos).m_61143_(ConstructionProperties.COVER));
        assertEquals(ConstructionProperties.FenceCover.GREEN, level.m_8055_(pos.m_7494_()).m_61143_(ConstructionProperties.COVER));
        assertEquals(1, player.m_21205_().m_41613_());
        ItemStack shears = new ItemStack(Items.f_42574_);
        player.m_8061_(EquipmentSlot.MAINHAND, shears);
        // This use is on the lower half, checking that removal also spreads to both halves.
        use(player, pos);
        assertEquals(ConstructionProperties.FenceCover.NONE, level.m_8055_(pos).m_61143_(ConstructionProperties.COVER));
        assertEquals(ConstructionProperties.FenceCover.NONE, level.m_8055_(pos.m_7494_()).m_61143_(ConstructionProperties.COVER));
        // The check reads the same stack object that was put in the hand and expects damage 1
        // after one use.
        assertEquals(1, shears.m_41773_());
    }

    // A crane cabin built by the world opens its box filled from b7_cities:construction/crane_cabin; one a
    // player placed opens empty.
    @Test
    void aNaturalCraneCabinOpensFilled() {
        OnHost.run(getClass(), "aNaturalCraneCabinOpensFilledOnHost");
    }

    static void aNaturalCraneCabinOpensFilledOnHost() {
        ServerLevel level = server.game().m_129783_();
        ServerPlayer player = server.join("Crane");
        Block cabin = block("crane_cabin");
        BlockPos natural = new BlockPos(100, 130, 40);
        // Cells are set straight from the enum order: parts[0] at natural, parts[1] above it,
        // parts[2] at its m_122019_ neighbour, parts[3] above that. This relies on CabinPart
        // declaring at least four values in that order.
        KranProperties.CabinPart[] parts = KranProperties.CabinPart.values();
        BlockPos[] cells = {natural, natural.m_7494_(), natural.m_122019_(), natural.m_122019_().m_7494_()};
        for (int i = 0; i < cells.length; i++) {
            // Set without m_6402_ and without a player, so none of the player-placement logic runs
            // for these cells.
            level.m_46597_(cells[i], cabin.m_49966_().m_61124_(KranProperties.CABIN_PART, parts[i]));
        }
        player.m_6021_(100.5, 130, 38.5);
        // Using the lower natural cell must open a ChestMenu whose container is that cell's own
        // block entity.
        use(player, natural);
        CraneCabinBlockEntity box = (CraneCabinBlockEntity) level.m_7702_(natural);
        assertTrue(player.f_36096_ instanceof ChestMenu menu && menu.m_39261_() == box, String.valueOf(player.f_36096_));
        List<ItemStack> rolled = contents(box);
        // The roll must produce at least one stack, and every stack must be bread or paper by
        // registry id.
        assertFalse(rolled.isEmpty());
        for (ItemStack stack : rolled) {
            String item = BuiltInRegistries.ITEM.m_7981_(stack.m_41720_()).toString();
            assertTrue(item.equals("minecraft:bread") || item.equals("minecraft:paper"), item);
        }

        player.m_6915_();
        BlockPos rear = new BlockPos(104, 130, 40);
        player.m_6021_(104.5, 130, 42.5);
        player.m_146922_(180.0F);
        ItemStack stack = new ItemStack(cabin.m_5456_());
        // Placed through a placement context with yaw 180, standing south of rear, so the state
        // reflects the player's facing; m_6402_ then adds the remaining cells.
        BlockState placed = cabin.m_5573_(new BlockPlaceContext(player, InteractionHand.MAIN_HAND, stack,
                new BlockHitResult(Vec3.m_82512_(rear), Direction.UP, rear, false)));
        level.m_46597_(rear, placed);
        cabin.m_6402_(level, rear, placed, player, stack);
        // front is rear's m_122012_ neighbour, and a player-placed cabin must put FRONT_LOWER
        // there.
        BlockPos front = rear.m_122012_();
        assertEquals(KranProperties.CabinPart.FRONT_LOWER, level.m_8055_(front).m_61143_(KranProperties.CABIN_PART));
        use(player, front);
        CraneCabinBlockEntity own = (CraneCabinBlockEntity) level.m_7702_(front);
        assertTrue(player.f_36096_ instanceof ChestMenu menu && menu.m_39261_() == own);
        // The cabin the player placed must open with nothing in it.
        assertTrue(contents(own).isEmpty());
    }

    // A supply item fills the wheelbarrow; an empty hand tips the load out as that item.
    @Test
    void aWheelbarrowIsFilledAndTippedOut() {
        OnHost.run(getClass(), "aWheelbarrowIsFilledAndTippedOutOnHost");
    }

    static void aWheelbarrowIsFilledAndTippedOutOnHost() {
        ServerLevel level = server.game().m_129783_();
        ServerPlayer player = server.join("Barrow");
        BlockPos pos = new BlockPos(110, 130, 40);
        level.m_46597_(pos, block("wheelbarrow").m_49966_());
        // Three items in hand, so one fill shows as a count of 2.
        player.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_41830_, 3));
        use(player, pos);
        assertEquals(ConstructionProperties.BarrowFill.SAND, level.m_8055_(pos).m_61143_(ConstructionProperties.FILL));
        assertEquals(2, player.m_21205_().m_41613_());
        // ItemStack.f_41583_ in the main hand acts as the empty hand that tips the load out.
        player.m_8061_(EquipmentSlot.MAINHAND, ItemStack.f_41583_);
        use(player, pos);
        assertEquals(ConstructionProperties.BarrowFill.EMPTY, level.m_8055_(pos).m_61143_(ConstructionProperties.FILL));
        // Searches the block's box grown by 1 on every side; it expects exactly one item entity,
        // of the same item that filled the barrow.
        List<ItemEntity> tipped = level.m_45976_(ItemEntity.class, new AABB(pos).m_82400_(1.0));
        assertEquals(1, tipped.size());
        assertSame(Items.f_41830_, tipped.get(0).m_32055_().m_41720_());
    }

    // Raw beef used on a lit grill lies on it and drops cooked once its campfire recipe's 600 ticks have passed;
    // bread, which no campfire recipe cooks, stays in the hand.
    @Test
    void aLitGrillCooksRawBeefButNotBread() {
        OnHost.run(getClass(), "aLitGrillCooksRawBeefButNotBreadOnHost");
    }

    static void aLitGrillCooksRawBeefButNotBreadOnHost() {
        ServerLevel level = server.game().m_129783_();
        ServerPlayer player = server.join("Griller");
        BlockPos pos = new BlockPos(130, 130, 40);
        level.m_46597_(pos, block("bbq_grill").m_49966_());
        GrillBlockEntity grill = (GrillBlockEntity) level.m_7702_(pos);
        // The first item has no campfire recipe, so it must stay in the hand with count 1 while
        // every grill slot stays empty.
        player.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42406_));
        use(player, pos);
        assertEquals(1, player.m_21205_().m_41613_());
        assertTrue(grill.getItems().stream().allMatch(ItemStack::m_41619_));
        player.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42579_));
        use(player, pos);
        // The beef leaves the hand entirely and sits in slot 0.
        assertTrue(player.m_21205_().m_41619_());
        assertSame(Items.f_42579_, grill.getItems().get(0).m_41720_());
        // Worked timing: after 599 ticks nothing has dropped, and the 600th tick must drop exactly
        // one item entity in the block's box, the cooked result, and empty slot 0.
        ticks(599);
        assertTrue(level.m_45976_(ItemEntity.class, new AABB(pos)).isEmpty());
        ticks(1);
        List<ItemEntity> dropped = level.m_45976_(ItemEntity.class, new AABB(pos));
        assertEquals(1, dropped.size());
        assertSame(Items.f_42580_, dropped.get(0).m_32055_().m_41720_());
        assertTrue(grill.getItems().get(0).m_41619_());
    }

    // A closed portable toilet refuses the seat to a player outside; used, its door opens both halves and the
    // player sits down.
    @Test
    void anOpenPortableToiletSeatsThePlayer() {
        OnHost.run(getClass(), "anOpenPortableToiletSeatsThePlayerOnHost");
    }

    static void anOpenPortableToiletSeatsThePlayerOnHost() {
        ServerLevel level = server.game().m_129783_();
        ServerPlayer player = server.join("Visitor");
        Block toilet = block("portable_toilet");
        BlockPos pos = new BlockPos(120, 130, 40);
        BlockState placed = toilet.m_49966_();
        level.m_46597_(pos, placed);
        // m_6402_ adds the upper half that the later use and OPEN checks rely on.
        toilet.m_6402_(level, pos, placed, player, new ItemStack(toilet.m_5456_()));
        player.m_6021_(120.5, 130, 38.5);
        // On the closed toilet, activate from outside returns false and leaves the player without
        // a vehicle.
        assertFalse(LeisureActions.activate(player, pos, Vec3.m_82512_(pos)));
        assertNull(player.m_20202_());
        // The door is opened by using the upper half, after which both halves must report OPEN.
        use(player, pos.m_7494_());
        assertTrue(level.m_8055_(pos).m_61143_(ConstructionProperties.OPEN));
        assertTrue(level.m_8055_(pos.m_7494_()).m_61143_(ConstructionProperties.OPEN));
        // The same call as before now returns true and puts the player on a SeatEntity.
        assertTrue(LeisureActions.activate(player, pos, Vec3.m_82512_(pos)));
        assertTrue(player.m_20202_() instanceof SeatEntity, String.valueOf(player.m_20202_()));
    }

    // The b7_cities:sittable block tag that Sittables asks before its prop table is bound on the server (its props
    // are optional: none of the decor mods stands in here).
    @Test
    void theSittableTagIsBound() {
        OnHost.run(getClass(), "theSittableTagIsBoundOnHost");
    }

    static void theSittableTagIsBoundOnHost() {
        // Reads the block registry from the server's registry access and passes as long as the
        // SITTABLE tag is bound there, whatever it contains.
        assertTrue(server.game().m_206579_().m_175515_(Registries.f_256747_).m_203431_(LeisureTags.SITTABLE).isPresent());
    }

    // A placed graffiti fills its grid of tiles along the wall; a notice board places its right half and shows
    // a note when used.
    @Test
    void streetArtFillsItsTilesAndTheBoardShowsANote() {
        OnHost.run(getClass(), "streetArtFillsItsTilesAndTheBoardShowsANoteOnHost");
    }

    static void streetArtFillsItsTilesAndTheBoardShowsANoteOnHost() {
        ServerLevel level = server.game().m_129783_();
        ServerPlayer player = server.join("Reader");
        Block graffiti = block("graffiti_wir_leben_noch");
        BlockPos pos = new BlockPos(60, 135, 60);
        // Facing SOUTH; the tiles are expected along SOUTH.m_122428_() and downwards from pos.
        BlockState placed = graffiti.m_49966_().m_61124_(HorizontalDirectionalBlock.f_54117_, Direction.SOUTH);
        level.m_46597_(pos, placed);
        graffiti.m_6402_(level, pos, placed, player, ItemStack.f_41583_);
        Direction along = Direction.SOUTH.m_122428_();
        for (int row = 0; row < 2; row++) {
            for (int column = 0; column < 4; column++) {
                // Worked example: row 1, column 2 is pos moved 2 along and 1 down, and must carry
                // TILE 6 (1 * 4 + 2). All eight cells must be the graffiti block itself.
                BlockState tile = level.m_8055_(pos.m_5484_(along, column).m_6625_(row));
                assertSame(graffiti, tile.m_60734_());
                assertEquals(row * 4 + column, tile.m_61143_(LeisureProperties.TILE));
            }
        }
        Block board = block("notice_board");
        BlockPos left = new BlockPos(70, 130, 60);
        BlockState boardState = board.m_49966_().m_61124_(HorizontalDirectionalBlock.f_54117_, Direction.NORTH);
        level.m_46597_(left, boardState);
        board.m_6402_(level, left, boardState, player, ItemStack.f_41583_);
        // The right half is expected at the neighbour of left in the NORTH.m_122428_() direction,
        // created by m_6402_.
        assertEquals(LeisureProperties.BoardPart.RIGHT,
                level.m_8055_(left.m_121945_(Direction.NORTH.m_122428_())).m_61143_(LeisureProperties.BOARD_PART));
        // Remembers the log length so only output from this use and the tick after it is
        // inspected.
        int before = LOG.size();
        use(player, left);
        // One tick runs before the log is read, so output produced during that tick is included.
        server.tickOnce();
        String shown = LOG.toString(StandardCharsets.UTF_8).substring(before);
        assertTrue(shown.contains("[to Reader] "), shown);
        // The printed line must be addressed to Reader and must not contain the raw key
        // message.b7_cities.notice_board.
        assertFalse(shown.contains("message.b7_cities.notice_board"), shown);
    }

    // A placed sleeping bag lies two cells long, each half with the bag's own block entity; a player sleeps in
    // it, and one who falls onto it takes the whole fall damage (a bed would halve it).
    @Test
    void aPlayerSleepsInTheBagAndItDoesNotSoftenAFall() {
        OnHost.run(getClass(), "aPlayerSleepsInTheBagAndItDoesNotSoftenAFallOnHost");
    }

    static void aPlayerSleepsInTheBagAndItDoesNotSoftenAFallOnHost() {
        ServerLevel level = server.game().m_129783_();
        ServerPlayer camper = server.join("Camper");
        Block bag = block("sleeping_bag_blue");
        BlockPos foot = new BlockPos(80, 130, 80);
        BlockState placed = bag.m_49966_().m_61124_(HorizontalDirectionalBlock.f_54117_, Direction.EAST);
        level.m_46597_(foot, placed);
        bag.m_6402_(level, foot, placed, camper, new ItemStack(bag.m_5456_()));
        // With the bag facing EAST, head is the foot's m_122029_ neighbour, which m_6402_ must
        // have filled with the HEAD part.
        BlockPos head = foot.m_122029_();
        assertEquals(BedPart.HEAD, level.m_8055_(head).m_61143_(BedBlock.f_49440_));
        for (BlockPos half : new BlockPos[] {foot, head}) {
            // Each half must hold its own SleepingBagBlockEntity with colour BLUE, and that
            // entity's type must be SLEEPING_BAG.
            assertTrue(level.m_7702_(half) instanceof SleepingBagBlockEntity bagEntity
                    && bagEntity.getColor() == DyeColor.BLUE, String.valueOf(level.m_7702_(half)));
            assertSame(LeisureBlockEntities.SLEEPING_BAG.get(), level.m_7702_(half).m_58903_());
        }

        // The use is on the foot half, yet the recorded sleeping position must be the head, and
        // the head's f_49441_ flag must be set.
        use(camper, foot);
        assertTrue(camper.m_5803_());
        assertEquals(head, camper.m_21257_().orElseThrow());
        assertTrue(level.m_8055_(head).m_61143_(BedBlock.f_49441_));

        // A separate player is used for the fall so the sleeping camper is left as it is.
        ServerPlayer faller = server.join("Faller");
        float health = faller.m_21223_();
        faller.m_20256_(new Vec3(0.2, -1.0, 0.0));
        // Calls m_142072_ directly with a fall distance of 10, then m_5548_. The test expects
        // exactly 7 health lost, the full amount for that distance rather than a reduced one.
        level.m_8055_(foot).m_60734_().m_142072_(level, level.m_8055_(foot), foot, faller, 10.0F);
        level.m_8055_(foot).m_60734_().m_5548_(level, faller);
        assertEquals(health - 7.0F, faller.m_21223_());
        // no bounce: the landing keeps the sideways motion and drops the vertical one
        assertEquals(0.2, faller.m_20184_().f_82479_, 1e-9);
        assertEquals(0.0, faller.m_20184_().f_82480_, 1e-9);
    }
}
