/*
 * Starts one server world for the whole class and runs every check on it through OnHost.run. Each
 * @Test passes the name of a static method as a string, and that method does the work against the
 * shared server field. Console output goes to LOG, so a check can read what a player was told. The
 * checks set blocks directly in the overworld at separate spots around y 150 and join a fresh
 * named player each time. They advance time with tickOnce, so the blocks one check leaves do not
 * stand where the next one works.
 */
package com.ixnovik.cities.deko;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixnovik.cities.OnHost;
import com.ixnovik.cities.deko.block.CanAlarmBlock;
import com.ixnovik.cities.deko.block.OldWardrobeBlock;
import com.ixnovik.cities.deko.block.OldWardrobeBlockEntity;
import com.ixnovik.cities.deko.block.WardrobeContent;
import com.ixnovik.cities.deko.neu.DekoNeu;
import com.ixnovik.cities.deko.neu.NeuContainerBlockEntity;
import com.ixnovik.cities.deko.block.DekoBlock;
import com.ixnovik.cities.deko.neu.NeuDef;
import com.ixnovik.cities.deko.neu.NeuLoot;
import com.ixnovik.cities.deko.neu.NeuProps;
import de.calsator.world.port211.Port211;
import java.lang.reflect.Field;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.host.HostServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The deko jobs of b7_cities on a started server: decorations a player hangs and uses, posters, the traps an entity
 * steps on or walks through, the old wardrobe and the Neudeko containers a player opens. One server serves the class.
 */
class DekoOnHostTest {
    private static HostServer server;
    /**
     * Only grows. A check marks LOG.size() before an action and reads the text after that mark.
     */
    private static final ByteArrayOutputStream LOG = new ByteArrayOutputStream();
    private static final PrintStream OUT = new PrintStream(LOG, true, StandardCharsets.UTF_8);

    @BeforeAll
    static void start() {
        // The method is found by its string name, so renaming startServer or any OnHost method
        // without its string breaks the link.
        OnHost.run(DekoOnHostTest.class, "startServer");
    }

    @AfterAll
    static void stop() {
        OnHost.run(DekoOnHostTest.class, "stopServer");
    }

    static void startServer() throws Exception {
        server = OnHost.startWorld(Files.createTempDirectory("cities-deko"), OUT, LOG);
    }

    static void stopServer() {
        OnHost.stopWorld(server, OUT);
        server = null;
    }

    /**
     * Runs count server ticks in a row; the delayed block changes below need them to happen.
     */
    private static void ticks(int count) {
        for (int i = 0; i < count; i++) {
            server.tickOnce();
        }
    }

    /** A player places the block against the north face of {@code support}, as the block item does. */
    private static BlockPos hang(ServerPlayer player, Block block, BlockPos support) {
        ServerLevel level = server.game().m_129783_();
        ItemStack stack = new ItemStack(block);
        // A hit at the centre of the support's north face, with z on the plane of that face. The
        // context then gives the position the block goes to, which the drawing test compares with
        // wall.m_122012_().
        BlockHitResult face = new BlockHitResult(new Vec3(support.m_123341_() + 0.5, support.m_123342_() + 0.5,
                support.m_123343_()), Direction.NORTH, support, false);
        BlockPlaceContext context = new BlockPlaceContext(player, InteractionHand.MAIN_HAND, stack, face);
        BlockPos pos = context.m_8083_();
        // The block picks its own state from the context, so its facing comes out as a real
        // placement would set it.
        BlockState placed = block.m_5573_(context);
        level.m_46597_(pos, placed);
        // Called after the block is set, with the player and the stack, as the block item does.
        block.m_6402_(level, pos, placed, player, stack);
        return pos;
    }

    private static List<ItemStack> contents(Container container) {
        List<ItemStack> stacks = new ArrayList<>();
        // Only non-empty slots are kept, so the list's size is the number of filled slots, not the
        // container's size.
        for (int slot = 0; slot < container.m_6643_(); slot++) {
            if (!container.m_8020_(slot).m_41619_()) {
                stacks.add(container.m_8020_(slot));
            }
        }
        return stacks;
    }

    // A child drawing hung on a wall shows its variant's caption when used and falls when the wall goes.
    @Test
    void aChildDrawingShowsItsCaptionAndFallsWithItsWall() {
        OnHost.run(getClass(), "aChildDrawingShowsItsCaptionAndFallsWithItsWallOnHost");
    }

    static void aChildDrawingShowsItsCaptionAndFallsWithItsWallOnHost() {
        ServerLevel level = server.game().m_129783_();
        ServerPlayer player = server.join("Dora");
        // The wall stands alone at y 150. The player stands at z 18.5, on the side of the wall's
        // north face.
        BlockPos wall = new BlockPos(20, 150, 20);
        level.m_46597_(wall, Blocks.f_50069_.m_49966_());
        player.m_6021_(20.5, 150, 18.5);
        Block drawing = DekoBlocks.CHILD_DRAWING.get();
        BlockPos pos = hang(player, drawing, wall);
        BlockState hung = level.m_8055_(pos);
        // The drawing goes to wall.m_122012_(), the spot the north-face hit in hang leads to, and
        // faces north.
        assertEquals(wall.m_122012_(), pos);
        assertEquals(Direction.NORTH, hung.m_61143_(DekoBlock.f_54117_));

        // The log is marked before the use, so only the text written after this use is searched.
        int before = LOG.size();
        BlockHitResult hit = new BlockHitResult(Vec3.m_82512_(pos), Direction.NORTH, pos, false);
        assertTrue(drawing.m_6227_(hung, level, pos, player, InteractionHand.MAIN_HAND, hit).m_19077_());
        server.tickOnce();
        String shown = LOG.toString(StandardCharsets.UTF_8).substring(before);
        // The caption names the variant stored in the hung state, as "[to Dora] Child drawing
        // <variant>".
        assertTrue(shown.contains("[to Dora] Child drawing " + hung.m_61143_(DekoProps.DRAWING_VARIANT)), shown);

        // No tick runs between removing the wall and the check: the drawing must be gone at once.
        level.m_46597_(wall, Blocks.f_50016_.m_49966_());
        assertTrue(level.m_8055_(pos).m_60795_(), String.valueOf(level.m_8055_(pos)));
    }

    // A wide poster hangs as a left half and a right half beside it; tearing one down takes the other.
    @Test
    void aWidePosterHangsInTwoHalvesThatFallTogether() {
        OnHost.run(getClass(), "aWidePosterHangsInTwoHalvesThatFallTogetherOnHost");
    }

    static void aWidePosterHangsInTwoHalvesThatFallTogetherOnHost() {
        ServerLevel level = server.game().m_129783_();
        ServerPlayer player = server.join("Pia");
        BlockPos wall = new BlockPos(30, 150, 30);
        level.m_46597_(wall, Blocks.f_50069_.m_49966_());
        // A second wall block at wall.m_122024_() carries the right half.
        level.m_46597_(wall.m_122024_(), Blocks.f_50069_.m_49966_());
        player.m_6021_(30.5, 150, 28.5);
        BlockPos left = hang(player, DekoPosters.WIDE.get(), wall);
        // The right half is looked for at left.m_122024_(), the same step from the left half as
        // the second wall is from the first.
        BlockPos right = left.m_122024_();
        BlockState leftHalf = level.m_8055_(left);
        BlockState rightHalf = level.m_8055_(right);
        assertEquals(PosterProps.Side.LEFT, leftHalf.m_61143_(PosterProps.SIDE));
        assertEquals(DekoPosters.WIDE.get(), rightHalf.m_60734_());
        assertEquals(PosterProps.Side.RIGHT, rightHalf.m_61143_(PosterProps.SIDE));
        // Both halves share one variant, so the picture spans the two blocks as one poster.
        assertEquals(leftHalf.m_61143_(PosterProps.WIDE_VARIANT), rightHalf.m_61143_(PosterProps.WIDE_VARIANT));

        // Taking down the right half is enough to clear the left one, again without a tick.
        level.m_46597_(right, Blocks.f_50016_.m_49966_());
        assertTrue(level.m_8055_(left).m_60795_(), String.valueOf(level.m_8055_(left)));
    }

    // A brittle floor bears a flying player; under a walking one it collapses after a delay, its neighbours
    // with it, and leaves a loose pile of rubble on the ground below. Brittle stairs leave a slab.
    @Test
    void aBrittleFloorCollapsesUnderAWalkingPlayerOnly() {
        OnHost.run(getClass(), "aBrittleFloorCollapsesUnderAWalkingPlayerOnlyOnHost");
    }

    static void aBrittleFloorCollapsesUnderAWalkingPlayerOnlyOnHost() {
        ServerLevel level = server.game().m_129783_();
        ServerPlayer player = server.join("Finn");
        BlockState floor = DekoTraps.BRITTLE_FLOOR.get().m_49966_();
        // Support blocks at y 147 leave two air blocks under the floor at y 150, so falling rubble
        // lands on y 148.
        for (int x = 50; x <= 52; x++) {
            level.m_46597_(new BlockPos(x, 147, 50), Blocks.f_50069_.m_49966_());
            level.m_46597_(new BlockPos(x, 150, 50), floor);
        }
        // The player starts above the middle floor block; 51.2 plus the 0.3 step stays within x
        // 51.
        player.m_6021_(51.2, 151, 50.5);
        // While this ability flag is set, which the next assertion's message calls flying, 30
        // ticks leave the floor in place.
        player.m_150110_().f_35935_ = true;
        player.m_6478_(MoverType.SELF, new Vec3(0.3, 0, 0));
        ticks(30);
        assertEquals(floor, level.m_8055_(new BlockPos(51, 150, 50)), "a flying player weighs nothing");

        player.m_150110_().f_35935_ = false;
        player.m_6478_(MoverType.SELF, new Vec3(0.3, 0, 0));
        // Checked right after the step, with no tick: the collapse has not begun yet.
        assertEquals(floor, level.m_8055_(new BlockPos(51, 150, 50)), "the collapse is delayed");
        // 40 ticks cover the delay and the fall of the neighbours at x 50 and 52.
        ticks(40);
        for (int x = 50; x <= 52; x++) {
            assertTrue(level.m_8055_(new BlockPos(x, 150, 50)).m_60795_(), "floor at x " + x);
        }
        // y 148 is the block just above the support at 147, so the rubble rests on the ground.
        BlockState rubble = level.m_8055_(new BlockPos(51, 148, 50));
        assertEquals(new ResourceLocation("b7_cities", "loose_pile"), BuiltInRegistries.BLOCK.m_7981_(rubble.m_60734_()));

        // brittle stairs give way to a slab of their wood
        BlockPos stairs = new BlockPos(56, 150, 50);
        // The stairs stand alone at x 56, with no support under them, away from the floor blocks.
        level.m_46597_(stairs, DekoTraps.BRITTLE_STAIRS.get().m_49966_());
        player.m_6021_(56.2, 151, 50.5);
        player.m_6478_(MoverType.SELF, new Vec3(0.3, 0, 0));
        // 25 ticks, fewer than the floor was given, are enough for the stairs to be replaced.
        ticks(25);
        assertEquals(Blocks.f_50398_, level.m_8055_(stairs).m_60734_());
    }

    // Walking through a can alarm rattles the node and swings the wave along the line, which comes to rest
    // again. (Calling idle zombies is left to b7_core, which is loaded on this host.)
    @Test
    void aCanAlarmRattlesAlongItsLine() {
        OnHost.run(getClass(), "aCanAlarmRattlesAlongItsLineOnHost");
    }

    static void aCanAlarmRattlesAlongItsLineOnHost() {
        ServerLevel level = server.game().m_129783_();
        ServerPlayer player = server.join("Cleo");
        CanAlarmBlock alarm = DekoTraps.CAN_ALARM.get();
        for (int i = 0; i < 3; i++) {
            level.m_46597_(new BlockPos(60 + i, 149, 60), Blocks.f_50069_.m_49966_());
            // lineState gives each node its index i on a line of 3 along the X axis, so the three
            // blocks form one line.
            level.m_46597_(new BlockPos(60 + i, 150, 60),
                    CanAlarmBlock.lineState(alarm.m_49966_(), Direction.Axis.X, i, 3));
        }
        // At z 59.7 the player is just north of the middle node. The 0.6 step reaches z 60.3,
        // inside the node at x 61.
        player.m_6021_(61.5, 150, 59.7);
        server.tickOnce();
        player.m_6478_(MoverType.SELF, new Vec3(0, 0, 0.6));
        // Right after the step, all three nodes rattle, not only the one walked through.
        for (int i = 0; i < 3; i++) {
            assertTrue(level.m_8055_(new BlockPos(60 + i, 150, 60)).m_61143_(CanAlarmBlock.RATTLING), "node " + i);
        }
        ticks(5);
        // After 5 ticks, the middle node's SWING must be above 0.
        assertTrue(level.m_8055_(new BlockPos(61, 150, 60)).m_61143_(CanAlarmBlock.SWING) > 0);
        // 30 more ticks let the whole line come to rest again.
        ticks(30);
        for (int i = 0; i < 3; i++) {
            assertFalse(level.m_8055_(new BlockPos(60 + i, 150, 60)).m_61143_(CanAlarmBlock.RATTLING), "node " + i);
        }
    }

    // A generated old wardrobe with a suitcase opens its doors on use; a click on the suitcase opens a one-row
    // chest filled once from b7_cities:wardrobe/suitcase, which the block entity saves and loads back. One with a
    // lurker lets a zombie out at the player who opens it.
    @Test
    void anOldWardrobesSuitcaseOpensFilled() {
        OnHost.run(getClass(), "anOldWardrobesSuitcaseOpensFilledOnHost");
    }

    static void anOldWardrobesSuitcaseOpensFilledOnHost() {
        ServerLevel level = server.game().m_129783_();
        ServerPlayer player = server.join("Wim");
        OldWardrobeBlock block = DekoWardrobe.OLD_WARDROBE.get();
        BlockPos pos = new BlockPos(80, 150, 80);
        level.m_46597_(pos.m_7495_(), Blocks.f_50069_.m_49966_());
        // Placed as generation would place it: the state carries SUITCASE content, and m_6402_
        // gets no placer and an empty stack, unlike hang.
        BlockState generated = block.m_49966_().m_61124_(OldWardrobeBlock.CONTENT, WardrobeContent.SUITCASE);
        level.m_46597_(pos, generated);
        block.m_6402_(level, pos, generated, null, ItemStack.f_41583_);
        player.m_6021_(80.5, 150, 78.8);

        // A hit at y 150.5, just inside the north face at z 80.05, counts as the doors. The
        // suitcase hit below is lower and deeper, at y 150.3 and z 80.8.
        BlockHitResult doors = new BlockHitResult(new Vec3(80.5, 150.5, 80.05), Direction.NORTH, pos, false);
        block.m_6227_(level.m_8055_(pos), level, pos, player, InteractionHand.MAIN_HAND, doors);
        assertTrue(level.m_8055_(pos).m_61143_(OldWardrobeBlock.OPEN));
        assertTrue(level.m_8055_(pos.m_7494_()).m_61143_(OldWardrobeBlock.OPEN), "the upper half follows");

        BlockHitResult suitcase = new BlockHitResult(new Vec3(80.5, 150.3, 80.8), Direction.NORTH, pos, false);
        // The state is read again, because using the doors changed it.
        block.m_6227_(level.m_8055_(pos), level, pos, player, InteractionHand.MAIN_HAND, suitcase);
        OldWardrobeBlockEntity wardrobe = (OldWardrobeBlockEntity) level.m_7702_(pos);
        // The open menu must be a chest menu whose container is this block entity itself.
        assertTrue(player.f_36096_ instanceof ChestMenu menu && menu.m_39261_() == wardrobe, String.valueOf(player.f_36096_));
        List<ItemStack> rolled = contents(wardrobe);
        assertFalse(rolled.isEmpty());
        // Each rolled item must come from the suitcase table: paper or a leather chestplate.
        for (ItemStack stack : rolled) {
            String item = BuiltInRegistries.ITEM.m_7981_(stack.m_41720_()).toString();
            assertTrue(item.equals("minecraft:paper") || item.equals("minecraft:leather_chestplate"), item);
        }

        // The contents are saved, then loaded into a new block entity at the same position and
        // state. Equal contents slot by slot show the roll is stored, not made again on load.
        CompoundTag saved = wardrobe.m_187482_();
        OldWardrobeBlockEntity loaded = new OldWardrobeBlockEntity(pos, level.m_8055_(pos));
        loaded.m_142466_(saved);
        assertEquals(rolled.size(), contents(loaded).size());
        for (int slot = 0; slot < wardrobe.m_6643_(); slot++) {
            assertTrue(ItemStack.m_41728_(wardrobe.m_8020_(slot), loaded.m_8020_(slot)), "slot " + slot);
        }

        // a lurker waits behind closed doors: opening them lets it out at the opener, once
        BlockPos hiding = pos.m_122030_(4);
        // The second wardrobe stands four blocks along from the first, on its own support block.
        level.m_46597_(hiding.m_7495_(), Blocks.f_50069_.m_49966_());
        BlockState lurking = block.m_49966_().m_61124_(OldWardrobeBlock.CONTENT, WardrobeContent.LURKER);
        level.m_46597_(hiding, lurking);
        block.m_6402_(level, hiding, lurking, null, ItemStack.f_41583_);
        player.m_6021_(84.5, 150, 78.8);
        // The lurking state is passed as just set; the player has moved in front of this wardrobe.
        block.m_6227_(lurking, level, hiding, player, InteractionHand.MAIN_HAND,
                new BlockHitResult(new Vec3(84.5, 150.5, 80.05), Direction.NORTH, hiding, false));
        // CONTENT turns EMPTY, so opening the doors again finds no lurker and releases no second
        // zombie.
        assertEquals(WardrobeContent.EMPTY, level.m_8055_(hiding).m_61143_(OldWardrobeBlock.CONTENT));
        // Counts the zombies within one block of the wardrobe that carry the dtc_wardrobe_lurker
        // tag. There must be exactly one, and its m_5448_ must be the player.
        List<Zombie> released = level.m_6443_(Zombie.class, new AABB(hiding).m_82400_(1.0),
                zombie -> zombie.m_19880_().contains("dtc_wardrobe_lurker"));
        assertEquals(1, released.size());
        assertEquals(player, released.get(0).m_5448_());
    }

    // A generated military crate opens a chest filled from b7_cities:neudeko/military_crate_supplies_military;
    // one a player placed opens empty.
    @Test
    void aNaturalMilitaryCrateOpensFilled() {
        OnHost.run(getClass(), "aNaturalMilitaryCrateOpensFilledOnHost");
    }

    static void aNaturalMilitaryCrateOpensFilledOnHost() {
        ServerLevel level = server.game().m_129783_();
        ServerPlayer player = server.join("Nele");
        Block crate = DekoNeu.BLOCKS_BY_NAME.get("military_crate").get();
        BlockPos natural = new BlockPos(90, 150, 90);
        // Two crates, two blocks apart, each on its own support block.
        BlockPos placed = natural.m_122030_(2);
        for (BlockPos pos : new BlockPos[] {natural, placed}) {
            level.m_46597_(pos.m_7495_(), Blocks.f_50069_.m_49966_());
            level.m_46597_(pos, crate.m_49966_());
        }
        // The natural crate goes through m_6402_ with no placer and an empty stack, the placed one
        // with the player and a crate item. Both have the same state, so only this call decides
        // which one gets filled.
        crate.m_6402_(level, natural, crate.m_49966_(), null, ItemStack.f_41583_);
        crate.m_6402_(level, placed, crate.m_49966_(), player, new ItemStack(crate));
        player.m_6021_(91.5, 150, 88.5);

        crate.m_6227_(crate.m_49966_(), level, natural, player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.m_82512_(natural), Direction.UP, natural, false));
        NeuContainerBlockEntity chest = (NeuContainerBlockEntity) level.m_7702_(natural);
        assertTrue(player.f_36096_ instanceof ChestMenu menu && menu.m_39261_() == chest, String.valueOf(player.f_36096_));
        List<ItemStack> rolled = contents(chest);
        assertFalse(rolled.isEmpty());
        // The natural crate's items must come from its table: bread or iron ingots.
        for (ItemStack stack : rolled) {
            String item = BuiltInRegistries.ITEM.m_7981_(stack.m_41720_()).toString();
            assertTrue(item.equals("minecraft:bread") || item.equals("minecraft:iron_ingot"), item);
        }

        player.m_6915_();
        crate.m_6227_(crate.m_49966_(), level, placed, player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.m_82512_(placed), Direction.UP, placed, false));
        NeuContainerBlockEntity own = (NeuContainerBlockEntity) level.m_7702_(placed);
        assertTrue(player.f_36096_ instanceof ChestMenu menu && menu.m_39261_() == own);
        // The player's own crate also opens as a chest menu over its block entity, but with
        // nothing in it.
        assertTrue(contents(own).isEmpty());
    }

    // Block loot: every b7_cities block that keeps a loot table (sets no noLootTable) has b7_cities:blocks/<id>, and
    // it drops the block's own item; every kind and grade of the military crate has its creative entry and its own
    // filled loot table.
    @Test
    void blocksDropThemselvesAndEveryCrateKindAndGradeHasItsLoot() {
        OnHost.run(getClass(), "blocksDropThemselvesAndEveryCrateKindAndGradeHasItsLootOnHost");
    }

    static void blocksDropThemselvesAndEveryCrateKindAndGradeHasItsLootOnHost() throws ReflectiveOperationException {
        ServerLevel level = server.game().m_129783_();
        // The stand-in keeps the noLootTable setting in a field of the block's properties.
        Field properties = BlockBehaviour.class.getDeclaredField("properties");
        // Both fields are private, hence the setAccessible calls. They are only read, never
        // written.
        Field noLootTable = BlockBehaviour.Properties.class.getDeclaredField("noLootTable");
        properties.setAccessible(true);
        noLootTable.setAccessible(true);
        int tables = 0;
        // Every registered block is visited; the continue below keeps only b7_cities ids whose
        // properties do not set noLootTable.
        for (ResourceLocation id : BuiltInRegistries.f_256975_.m_6566_()) {
            Block block = BuiltInRegistries.f_256975_.m_7745_(id);
            if (!id.m_135827_().equals("b7_cities") || noLootTable.getBoolean(properties.get(block))) {
                continue;
            }
            // The table looked up is b7_cities:blocks/ followed by the path of the block's id.
            LootTable table = server.game().m_278653_().m_278676_(
                    ResourceLocation.fromNamespaceAndPath("b7_cities", "blocks/" + id.m_135815_()));
            // The loot parameters carry the block's default state, a position and an empty item
            // stack.
            List<ItemStack> drops = table.getRandomItems(new LootParams.Builder(level)
                    .m_287286_(LootContextParams.f_81461_, block.m_49966_()).m_287286_(LootContextParams.f_81460_, Vec3.f_82478_)
                    .m_287286_(LootContextParams.f_81463_, ItemStack.f_41583_).m_287235_(LootContextParamSets.f_81421_));
            // An empty drop list fails as well, so a table that exists but drops nothing is
            // caught. Every dropped stack must be the block's own item.
            assertTrue(!drops.isEmpty() && drops.stream().allMatch(stack -> stack.m_150930_(block.m_5456_())), id + ": " + drops);
            tables++;
        }
        // At least one table must have been checked, or a registry with no qualifying block would
        // pass.
        assertTrue(tables > 0);

        NeuDef crate = DekoNeu.def("military_crate");
        Block crateBlock = DekoNeu.BLOCKS_BY_NAME.get("military_crate").get();
        // Every kind is crossed with every grade, so a new enum constant is covered without
        // changing the test.
        for (NeuProps.Kind kind : NeuProps.Kind.values()) {
            for (NeuProps.Loot grade : NeuProps.Loot.values()) {
                // The variant name joins the kind's and the grade's names with an underscore: kind
                // a and grade b give a_b.
                String variant = kind.m_7912_() + "_" + grade.m_7912_();
                // The creative entry must be exactly these five strings, in this order.
                assertTrue(crate.creative.stream().anyMatch(entry -> List.of(entry).equals(
                        List.of(variant, "kind", kind.m_7912_(), "loot", grade.m_7912_()))), variant);
                BlockState state = crateBlock.m_49966_().m_61124_(NeuProps.KIND, kind).m_61124_(NeuProps.LOOT, grade);
                // The state with this kind and grade must lead to a loot table other than
                // LootTable.EMPTY.
                assertNotSame(LootTable.EMPTY, Port211.lootTable(server.game(), NeuLoot.ownTable(crate, state)), variant);
            }
        }
    }
}
