/*
 * Runs the trader, mission, loot-chest and vending flows against a generated world with a fixed
 * level type and seed, using one client with Alice joined and opped once. The tests share world
 * state and depend on their order: the purchase changes money and stock, test 4 empties and
 * refills the chest, test 6 takes from it again, and test 8 advances time so it refills once more.
 * Screens are opened and closed by pressing the same interaction key; test 7 leaves its screen
 * open and test 8 closes it. Buttons are pressed through click(), which finds the drawn text by
 * label, while some steps call the server menu directly.
 */
package de.quavero.settlements.runtime.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.quavero.settlements.runtime.DtcSettlements;
import de.quavero.settlements.runtime.economy.TraderMenu;
import de.quavero.settlements.runtime.vending.VendingMenu;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import de.ixvenia.dtccore.api.ConfirmedItemReceipt;
import de.ixvenia.dtccore.api.DtcTimeApi;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.host.HostClient;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The trader and the loot nodes of a V10 world (seed 20261214, whose first settlement's trader stands at 32, 63, 416
 * and whose hut holds a chest at 0, 63, 391, whose shop a vending machine at 30, 63, 418) on the client: what the server's menus hold reaches their screens, and
 * the screens' buttons reach the server's menus.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TraderClientTest {
    private final ByteArrayOutputStream log = new ByteArrayOutputStream();
    private final PrintStream out = new PrintStream(log, true, StandardCharsets.UTF_8);
    private HostClient client;
    private Minecraft minecraft;
    /**
     * The server-side player, looked up once after the join and reused by every test.
     */
    private ServerPlayer alice;

    @BeforeAll
    void start() throws Exception {
        Path dir = Files.createTempDirectory("trader-client");
        System.setProperty("fml.gameDir", dir.toString());
        // Written before start, so the generated world uses this level type and seed and the
        // positions named in the class comment hold.
        Files.writeString(dir.resolve("server.properties"), "level-type=dtc:dtc_city_normal\nlevel-seed=20261214\n");
        client = HostClient.start(dir, dir.resolve("world"), out);
        minecraft = client.minecraft();
        client.console("join Alice");
        // Alice is opped before any of the give or tp console lines the tests send.
        client.console("op Alice");
        alice = client.server().game().m_6846_().m_11255_("Alice");
    }

    @AfterAll
    void stop() {
        client.console("stop");
    }

    /** Draws a frame, then clicks the middle of the text drawn with that label. */
    private void click(String label) {
        // Renders a fresh frame so the positions found belong to the screen as it is now.
        GuiGraphics frame = client.render();
        // Takes the first TEXT drawn whose text equals the label exactly; if none is found, the
        // error lists every drawn text.
        GuiGraphics.Drawn text = frame.drawn().stream()
                .filter(drawn -> drawn.kind() == GuiGraphics.Kind.TEXT && label.equals(drawn.text()))
                .findFirst().orElseThrow(() -> new AssertionError(label + " not drawn: " + frame.texts()));
        // Clicks the integer midpoint of the text's box, e.g. x1 100 and x2 161 give x 130.
        client.console("click " + (text.x1() + text.x2()) / 2 + " " + (text.y1() + text.y2()) / 2);
    }

    private TraderMenu openTrader() {
        client.console("key key.b7_settlements.search_loot");
        // The log is passed as the failure message, so a missing screen shows what the client
        // printed.
        return assertInstanceOf(TraderScreen.class, minecraft.screen, log.toString(StandardCharsets.UTF_8)).m_6262_();
    }

    @Test
    @Order(1)
    void aPlayerBuysBreadWithGivenDollars() {
        // Starts the player with 50 dollars; after one bread the menu reports 44, so the bread
        // cost 6 and stock drops from 5 to 4.
        client.console("give Alice b7_core:dollars 50");
        // Stands at z 413.5, 2.5 blocks in z from the trader at 32, 63, 416, and waits before the
        // key press.
        client.console("tp Alice 32.5 63 413.5");
        client.console("wait 40");
        TraderMenu menu = openTrader();
        assertEquals(50, menu.money());
        assertEquals(5, menu.availableToBuy(0));
        click("item.minecraft.bread");
        click("Buy selected: 1");
        // Two waits let the server's reply reach the client menu before its status is read.
        client.console("wait 2");
        assertEquals(TraderMenu.Status.PURCHASED, menu.status());
        assertEquals(44, menu.money());
        assertEquals(4, menu.availableToBuy(0));
        assertEquals(1, alice.m_150109_().f_35974_.stream().filter(stack -> stack.m_41720_() == Items.f_42406_)
                .mapToInt(stack -> stack.m_41613_()).sum());
        // The same key closes the trader screen again.
        client.console("key key.b7_settlements.search_loot");
        assertNull(minecraft.screen);
    }

    @Test
    @Order(2)
    void aMissionIsAcceptedAndAbandoned() {
        // Still standing at the trader from the previous test.
        openTrader();
        click("Missions");
        click("Select mission");
        // A mission is taken in two clicks, select and then confirm.
        click("Confirm mission");
        client.console("wait 2");
        // the accepted mission closes the trader
        assertNull(minecraft.screen);
        assertNotNull(DtcSettlements.missionBoard().activeView(alice));
        openTrader();
        click("Missions");
        // The same label is clicked twice before the active mission is gone.
        click("Mission abandon");
        click("Mission abandon");
        client.console("wait 2");
        assertNull(DtcSettlements.missionBoard().activeView(alice));
        client.console("key key.b7_settlements.search_loot");
    }

    @Test
    @Order(3)
    void aLootNodeIsSearched() {
        // Stands at z 393.5, 2.5 blocks in z from the chest at 0, 63, 391.
        client.console("tp Alice 0.5 63 393.5");
        client.console("wait 20");
        client.console("aim 0 63 391");
        client.console("key key.b7_settlements.search_loot");
        WithdrawalLootScreen screen = assertInstanceOf(WithdrawalLootScreen.class, minecraft.screen);
        // the client's menu shows what the search put in the server's
        assertFalse(alice.f_36096_.m_38853_(0).m_7993_().m_41619_());
        // Stacks are compared by their string form, since ItemStack does not override equals.
        assertEquals(alice.f_36096_.m_38853_(0).m_7993_().toString(),
                screen.m_6262_().m_38853_(0).m_7993_().toString());
        client.console("key key.b7_settlements.search_loot");
    }

    @Test
    @Order(4)
    void theEmptiedChestRefillsAfterThreeActiveDays() {
        client.console("aim 0 63 391");
        client.console("key key.b7_settlements.search_loot");
        WithdrawalLootScreen screen = assertInstanceOf(WithdrawalLootScreen.class, minecraft.screen);
        // The same call is made for each of the 27 chest slots, after which slot 0 must be empty.
        for (int slot = 0; slot < 27; slot++) alice.f_36096_.m_7648_(alice, slot);
        assertTrue(alice.f_36096_.m_38853_(0).m_7993_().m_41619_());
        client.console("key key.b7_settlements.search_loot");
        // 3 * 72000 = 216000 calls to DtcTimeApi.tick, which the test name counts as three active
        // days.
        for (int tick = 0; tick < 3 * 72000; tick++) DtcTimeApi.tick(client.server().game());
        client.console("wait 2");
        client.console("key key.b7_settlements.search_loot");
        screen = assertInstanceOf(WithdrawalLootScreen.class, minecraft.screen);
        assertFalse(alice.f_36096_.m_38853_(0).m_7993_().m_41619_());
        client.console("key key.b7_settlements.search_loot");
    }

    @Test
    @Order(5)
    void aPlayerBuysFromTheShopsVendingMachine() {
        // Stands at z 416.5 before the vending machine at 30, 63, 418.
        client.console("tp Alice 30.5 63 416.5");
        client.console("wait 20");
        client.console("aim 30 63 418");
        client.console("key key.b7_settlements.search_loot");
        VendingMenu menu = assertInstanceOf(VendingScreen.class, minecraft.screen, log.toString(StandardCharsets.UTF_8))
                .m_6262_();
        int money = menu.money();
        click("Buy one");
        client.console("wait 2");
        assertEquals(VendingMenu.Status.PURCHASED, menu.status());
        // Money must fall by exactly the first offer's unit price.
        assertEquals(money - menu.opening().offers().get(0).unitPrice(), menu.money());
        assertEquals(1, alice.m_150109_().f_35974_.stream().filter(stack -> stack.m_41720_() == Items.f_42589_)
                .mapToInt(stack -> stack.m_41613_()).sum());
        client.console("key key.b7_settlements.search_loot");
    }

    @Test
    @Order(6)
    void aClickOnTheLootSlotTakesTheItemIntoTheInventory() {
        client.console("tp Alice 0.5 63 393.5");
        client.console("wait 20");
        client.console("aim 0 63 391");
        client.console("key key.b7_settlements.search_loot");
        WithdrawalLootScreen screen = assertInstanceOf(WithdrawalLootScreen.class, minecraft.screen);
        // The first ITEM drawn is taken as the loot slot's icon; adding 8 to its corner aims at
        // the middle of the 16-pixel icon.
        GuiGraphics.Drawn item = client.render().drawn().stream()
                .filter(drawn -> drawn.kind() == GuiGraphics.Kind.ITEM).findFirst().orElseThrow();
        Slot loot = screen.m_6262_().f_38839_.stream().filter(Slot::m_6657_).findFirst().orElseThrow();
        Slot target = screen.m_6262_().m_38853_(9);
        ItemStack taken = loot.m_7993_().m_41777_();
        // Draining first clears earlier receipts, so the drain at the end sees only this move.
        ConfirmedItemReceipt.drain(alice.m_20148_());
        // the loot onto the cursor, then into the first inventory slot
        client.console("click " + (item.x1() + 8) + " " + (item.y1() + 8));
        client.console("wait 1");
        // The target is hit by adding the slot offset to the loot icon's screen point, e.g. icon
        // x1 50, loot x 8 and target x 8 give a click at x 58.
        client.console("click " + (item.x1() + 8 + target.f_40220_ - loot.f_40220_) + " "
                + (item.y1() + 8 + target.f_40221_ - loot.f_40221_));
        client.console("wait 1");
        // Menu slot 9 and player inventory index 9 must both hold the taken stack afterwards.
        assertEquals(taken.toString(), alice.m_150109_().m_8020_(9).toString());
        assertTrue(alice.f_36096_.m_38853_(loot.f_40219_).m_7993_().m_41619_());
        assertEquals(taken.toString(), target.m_7993_().toString());
        assertEquals(taken.m_41613_(), ConfirmedItemReceipt.drain(alice.m_20148_()).get(0).count());
        client.console("key key.b7_settlements.search_loot");
    }

    @Test
    @Order(7)
    void aPlayerSellsBreadAtTheVendingMachineButNoStick() {
        client.console("give Alice minecraft:bread 4");
        client.console("give Alice minecraft:stick 1");
        client.console("tp Alice 30.5 63 416.5");
        client.console("wait 20");
        client.console("aim 30 63 418");
        client.console("key key.b7_settlements.search_loot");
        assertInstanceOf(VendingScreen.class, minecraft.screen);
        // the screen's sell buttons reach the server's menu as the button click packet does
        VendingMenu menu = assertInstanceOf(VendingMenu.class, alice.f_36096_);
        var items = alice.m_150109_().f_35974_;
        int bread = items.indexOf(items.stream().filter(stack -> stack.m_41720_() == Items.f_42406_).findFirst()
                .orElseThrow());
        int stick = items.indexOf(items.stream().filter(stack -> stack.m_41720_() == Items.f_42398_).findFirst()
                .orElseThrow());
        int money = menu.money();
        int payout = menu.quoteSale(bread);
        assertTrue(payout > 0);
        // The sell button id is SELL_BUTTON_BASE + inventory index * SELL_BUTTON_STRIDE + quantity
        // - 1; the quantity comes from saleQuantity for the bread's slot.
        menu.m_6366_(alice, VendingMenu.SELL_BUTTON_BASE + bread * VendingMenu.SELL_BUTTON_STRIDE
                + menu.saleQuantity(bread) - 1);
        assertEquals(VendingMenu.Status.SOLD, menu.status());
        assertEquals(money + payout, menu.money());
        // Quantity offset 0 for the stick; the menu reports INVALID_OFFER, the money is unchanged
        // and the stick stays in the inventory.
        menu.m_6366_(alice, VendingMenu.SELL_BUTTON_BASE + stick * VendingMenu.SELL_BUTTON_STRIDE);
        assertEquals(VendingMenu.Status.INVALID_OFFER, menu.status());
        assertEquals(money + payout, menu.money());
        assertEquals(1, items.get(stick).m_41613_());
    }

    @Test
    @Order(8)
    void theSwapHandsKeyOverALootSlotTakesTheItemIntoTheOffhand() {
        // closes the vending screen the sale left open; the chest the click emptied refills
        client.console("key key.b7_settlements.search_loot");
        for (int tick = 0; tick < 3 * 72000; tick++) DtcTimeApi.tick(client.server().game());
        client.console("tp Alice 0.5 63 393.5");
        client.console("wait 20");
        client.console("aim 0 63 391");
        client.console("key key.b7_settlements.search_loot");
        assertInstanceOf(WithdrawalLootScreen.class, minecraft.screen, log.toString(StandardCharsets.UTF_8));
        AbstractContainerMenu menu = alice.f_36096_;
        // Takes the first of the first nine slots that holds an item.
        Slot loot = menu.f_38839_.subList(0, 9).stream().filter(Slot::m_6657_).findFirst().orElseThrow();
        ItemStack taken = loot.m_7993_().m_41777_();
        ConfirmedItemReceipt.drain(alice.m_20148_());
        // the swap-hands key over the loot slot, as the game's client sends it (button 40: the offhand)
        menu.m_150399_(loot.f_40219_, 40, ClickType.SWAP, alice);
        // The offhand must hold exactly the taken stack, and the loot slot must be left empty.
        assertEquals(taken.toString(), alice.m_21206_().toString());
        assertTrue(loot.m_7993_().m_41619_());
        // Exactly one receipt must be recorded, carrying the taken stack's count.
        assertEquals(List.of(taken.m_41613_()), ConfirmedItemReceipt.drain(alice.m_20148_()).stream()
                .map(ConfirmedItemReceipt.Receipt::count).toList());
        client.console("key key.b7_settlements.search_loot");
    }
}
