/*
 * Runs an end-to-end game test that places the drink vending block, registers a matching loot node
 * in the settlement index, and drives a simulated connected player through the production
 * right-click event and real container-button packets. execute does the work in a fixed order:
 * catalog and profile checks, placement and indexing, funding, two rejected packets (wrong
 * container ID, out of range), one purchase, a clock jump into the next stock epoch, a reopen with
 * fresh stock, and finally breaking the block. Packets enter through an embedded Netty channel, so
 * they go through the server's own packet handling before any menu logic. The finally block
 * restores the world time, closes any open menu and releases the channel.
 */
package de.quavero.settlements.runtime.vending;

import com.mojang.authlib.GameProfile;

import de.calsator.world.port211.gametest.BuiltinTestFunctions;
import de.calsator.world.port211.gametest.FunctionGameTestInstance;
import de.calsator.world.port211.gametest.GtAssert;
import de.calsator.world.port211.gametest.TestData;
import de.calsator.world.port211.gametest.TestEnvironmentDefinition;
import de.quavero.settlements.common.model.LootClass;
import de.quavero.settlements.common.model.LootGroupingRule;
import de.quavero.settlements.common.model.LootNodeMode;
import de.quavero.settlements.runtime.api.BlockBox;
import de.quavero.settlements.runtime.api.PoiRecord;
import de.quavero.settlements.runtime.api.WorldInteractionBox;
import de.quavero.settlements.runtime.api.WorldLootNode;
import de.quavero.settlements.runtime.api.WorldPoint;
import de.quavero.settlements.runtime.economy.CurrencyAdapter;
import de.quavero.settlements.runtime.economy.TraderEconomySavedData;
import de.quavero.settlements.runtime.index.SettlementIndexSavedData;
import de.quavero.settlements.runtime.loot.LootDataCatalog;
import de.quavero.settlements.runtime.loot.LootNodeInteractionService;
import de.quavero.settlements.runtime.loot.LootObjectProfileCatalog;

import io.netty.channel.embedded.EmbeddedChannel;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.Connection;
import net.minecraft.network.ConnectionProtocol;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.game.ServerboundContainerButtonClickPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;

/** Full-modpack proof that physical vending calls the real server-authoritative menu validator. */
public final class VendingMenuE2eGameTestInstance extends FunctionGameTestInstance {
    /** Exact reviewed Doomsday vending block. */
    private static final ResourceLocation VENDING_BLOCK_ID = ResourceLocation.parse("doomsday_decoration:vendingmachine_2");
    /**
     * Asset ID shared by the loot node and the POI record, so both records name the same asset.
     */
    private static final String ASSET_ID = "b7_settlements:vending_menu_e2e";

    /**
     * Hands a fixed test function to the superclass; the checks themselves run in the overridden
     * run method.
     */
    public VendingMenuE2eGameTestInstance(TestData<Holder<TestEnvironmentDefinition<?>>> data) {
        super(BuiltinTestFunctions.ALWAYS_PASS, data);
    }

    @Override
    public void run(GameTestHelper helper) {
        // Any Throwable from execute, including assertion errors and IllegalStateExceptions from
        // the fixture helpers, is caught and reported through m_177284_ with its text. m_177412_
        // is reached only when execute returns normally.
        try {
            execute(helper);
            helper.m_177412_();
        } catch (Throwable exception) {
            helper.m_177284_("vending menu E2E failed: " + exception);
        }
    }

    /**
     * Every check calls helper.m_246336_ with a condition and a failure message, or
     * GtAssert.assertValueEqual. The steps depend on each other: the stock epoch, tier and offers
     * captured early are reused to predict every later menu and ledger state.
     */
    private static void execute(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        CurrencyAdapter currencies = new CurrencyAdapter();
        helper.m_246336_(currencies.available(),
                "full-modpack vending E2E requires Survival Instinct Money and a valid catalog");
        Block block = BuiltInRegistries.f_256975_.m_6612_(VENDING_BLOCK_ID).orElseThrow(() ->
                new IllegalStateException("full-modpack registry is missing " + VENDING_BLOCK_ID));
        // Both catalogs must report a generation above zero, meaning a snapshot was loaded. The
        // object profile lookup is keyed by the block ID in string form.
        LootObjectProfileCatalog.Snapshot objectSnapshot = LootObjectProfileCatalog.get().snapshot();
        helper.m_246336_(objectSnapshot.generation() > 0L,
                "reviewed loot-object profiles must be loaded before vending interaction");
        helper.m_246336_(LootDataCatalog.get().snapshot().generation() > 0L,
                "reviewed loot-class profiles must be loaded before vending interaction");
        // If the profile is null, the check on the next line fails and its message is reported
        // before the lootClass call could be reached.
        LootObjectProfileCatalog.ObjectProfile objectProfile = objectSnapshot.objects().get(VENDING_BLOCK_ID.toString());
        helper.m_246336_(objectProfile != null, "reviewed vending-machine object profile must exist");
        GtAssert.assertValueEqual(helper, objectProfile.lootClass(), LootClass.DRINK_VENDING_MACHINE_SHOP,
                "reviewed vending-machine loot class");
        GtAssert.assertValueEqual(helper, objectProfile.mode(), LootNodeMode.VENDING_SHOP,
                "reviewed vending-machine runtime mode");
        GtAssert.assertValueEqual(helper, objectProfile.blockEntityRule(),
                LootObjectProfileCatalog.BlockEntityRule.REQUIRE_ABSENT, "reviewed vending-machine block-entity rule");

        // The dimension string built here is used unchanged as the key for index lookups, the
        // world point, the POI and the menu opening check, so all of them must agree on it.
        String dimension = level.m_46472_().m_135782_().toString();
        SettlementIndexSavedData index = SettlementIndexSavedData.get(level.m_7654_());
        // Starts at relative (2, 2, 2) inside the test structure and moves along X until a
        // position with no indexed loot node is found, so a leftover node from an earlier run is
        // never reused.
        BlockPos position = firstUnindexedPosition(helper.m_177449_(new BlockPos(2, 2, 2)), dimension, index);
        BlockState placedState = block.m_49966_();
        // Only block states that have this horizontal facing property get WEST; the same WEST
        // facing picks the interaction box below, so the placed model and the box the server
        // validates against match.
        if (placedState.m_61138_(BlockStateProperties.f_61374_)) {
            placedState = placedState.m_61124_(BlockStateProperties.f_61374_, Direction.WEST);
        }
        // Flag 3 is passed to m_7731_, and the test fails if placement returns false.
        helper.m_246336_(level.m_7731_(position, placedState, 3),
                "server must place the exact reviewed vending-machine block");
        GtAssert.assertValueEqual(helper,
                BuiltInRegistries.f_256975_.m_7981_(level.m_8055_(position).m_60734_()), VENDING_BLOCK_ID,
                "server-side vending-machine registry ID");
        // The object profile requires that no block entity exists, and this checks the placed
        // block against that rule.
        helper.m_246336_(level.m_7702_(position) == null,
                "reviewed vending-machine block must have no native block entity");

        // Fresh random UUIDs keep each run's node key and POI distinct from earlier runs, because
        // the node key embeds the node UUID.
        UUID poiUuid = UUID.randomUUID();
        UUID nodeUuid = UUID.randomUUID();
        WorldPoint clickPoint = point(dimension, position);
        // The node's click point, its single-element point list and its interaction box all come
        // from the placed position. The box is the profile's local box shifted into world
        // sixteenths, and the generation version is copied from the same object snapshot that
        // validates it next.
        WorldLootNode node = new WorldLootNode(nodeUuid,
                "loot/doomsday_decoration_vendingmachine_2/e2e_" + nodeUuid, LootClass.DRINK_VENDING_MACHINE_SHOP,
                ASSET_ID, clickPoint, List.of(clickPoint), 3, false,
                worldBox(position, reviewedBox(objectProfile, Direction.WEST)), LootGroupingRule.SINGLE_BLOCK,
                objectSnapshot.lootGenerationVersion(), LootNodeMode.VENDING_SHOP);
        // Registering the POI is what makes lootNodeAt find the node, and the following check
        // reads it back by stable key to prove that the exact node is indexed.
        index.registerPoi(poi(poiUuid, nodeUuid, dimension, position, node));
        GtAssert.assertValueEqual(helper, index.lootNodeAt(dimension, position).orElseThrow().node().stableKey(),
                node.stableKey(), "exact indexed vending node");
        helper.m_246336_(objectSnapshot.validates(level, node),
                "placed vending machine must pass the production object-profile validator");

        // Saved so the finally block can undo the clock jump to the next epoch.
        long originalTime = level.m_46468_();
        ConnectedPlayer connected = connectedPlayer(level);
        ServerPlayer player = connected.player();
        try {
            // The player stands next to the block before stock generation, so that the later
            // right-click produces a valid server-side hit.
            placeForInteraction(player, position);
            VendingStockService stockService = new VendingStockService();
            // The epoch comes from the 1-based world day, computed the same way as after the clock
            // jump. Tiers are tried from 1 up, and the player is promoted to the first tier with a
            // nonempty offer list, so the menu opens with exactly those offers.
            long originalEpoch = stockService.stockEpoch(currentWorldDay(level));
            TierOffers original = firstAvailableTier(stockService, level, node.stableKey(), originalEpoch);
            promoteToTier(player, original.tier());
            // The offer flagged basicWater is the one bought. If the generated list has no such
            // offer the test fails with an IllegalStateException.
            VendingStockService.Offer selected = original.offers().stream()
                    .filter(VendingStockService.Offer::basicWater)
                    .findFirst()
                    .orElseThrow(() -> new IllegalStateException("generated vending stock lacks a featured drink"));
            Item selectedItem = BuiltInRegistries.f_257033_.m_6612_(ResourceLocation.parse(selected.itemId()))
                    .orElseThrow(() -> new IllegalStateException("generated vending item is absent: " + selected.itemId()));
            // Deposits one more than the unit price. For example, a price of 4 deposits 5, so the
            // purchase is affordable and the balance stays at least 1 afterwards.
            helper.m_246336_(currencies.deposit(player, selected.unitPrice() + 1).complete(),
                    "connected vending E2E player must receive exact physical Money funding");

            // The hit comes from a real ray trace that already passed the production hit
            // validator, so claiming the click depends only on the right-click listener.
            PlayerInteractEvent.RightClickBlock click = click(player, position,
                    serverHit(player, position, node));
            // The listener signals that it handled the click by cancelling the event with a
            // SUCCESS result; the menu it opens is then read from player.f_36096_.
            MinecraftForge.EVENT_BUS.post(click);
            helper.m_246336_(click.isCanceled(), "production right-click listener must claim the vending node");
            GtAssert.assertValueEqual(helper, click.getCancellationResult(), InteractionResult.SUCCESS,
                    "production vending right-click result");
            helper.m_246336_(player.f_36096_ instanceof VendingMenu,
                    "production right-click must open the server-authoritative VendingMenu");
            VendingMenu menu = (VendingMenu) player.f_36096_;
            // The opened menu must carry the same node key, dimension, position, epoch, tier and
            // offers (in order) that were generated independently above.
            assertOpening(helper, menu, node, position, dimension, originalEpoch, original.tier(), original.offers());
            // m_6875_ is the menu's own validity check, here asked while the player stands at
            // interaction range.
            helper.m_246336_(menu.m_6875_(player),
                    "newly opened vending menu must be valid at interaction range");
            GtAssert.assertValueEqual(helper, menu.money(), (int) currencies.count(player),
                    "menu balance is sourced from physical Survival Instinct Money");

            // Button IDs sent to the menu are 1000 plus the offer index. For example, an offer at
            // index 2 is button 1002.
            int selectedIndex = indexOf(menu.opening().offers(), selected.itemId());
            int button = 1000 + selectedIndex;
            VendingStockSavedData stock = VendingStockSavedData.get(level.m_7654_());
            // The stock ledger is keyed by node key, epoch and item, with the cycle quantity
            // passed along as the starting count. This baseline and the money and item counts are
            // compared after each packet.
            int originalRemaining = stock.remaining(node.stableKey(), originalEpoch,
                    selected.itemId(), selected.cycleQuantity());
            long initialMoney = currencies.count(player);
            int initialProduct = count(player, selectedItem);

            // A wrong container ID must leave balance, item and stock unchanged.
            handleButton(player, menu.f_38840_ + 1, button);
            assertUnchanged(helper, player, currencies, selectedItem, stock, node, originalEpoch, selected,
                    initialMoney, initialProduct, originalRemaining, "wrong client container ID must be ignored by the server");
            GtAssert.assertValueEqual(helper, menu.status(), VendingMenu.Status.READY,
                    "wrong container ID must not reach vending menu logic");

            // The second packet deliberately bypasses player UI and exercises the real range gate.
            player.m_6034_(position.m_123341_() + 32.5D, position.m_123342_(), position.m_123343_() + 32.5D);
            handleButton(player, menu.f_38840_, button);
            assertUnchanged(helper, player, currencies, selectedItem, stock, node, originalEpoch, selected,
                    initialMoney, initialProduct, originalRemaining,
                    "out-of-range menu packet must not mutate money, item or stock");
            GtAssert.assertValueEqual(helper, menu.status(), VendingMenu.Status.READY,
                    "out-of-range packet must be rejected before vending menu logic");

            // Moving back into range is required before the accepted packet. Without it, this
            // packet would be rejected like the previous one.
            placeForInteraction(player, position);
            handleButton(player, menu.f_38840_, button);
            // One accepted packet must move each value by one unit: status PURCHASED, lastAmount
            // equal to the unit price, money down by that price, product up by 1, and remaining
            // stock down by 1 in both the ledger and the menu's synced data.
            GtAssert.assertValueEqual(helper, menu.status(), VendingMenu.Status.PURCHASED,
                    "in-range server menu packet must complete one purchase");
            GtAssert.assertValueEqual(helper, menu.lastAmount(), selected.unitPrice(),
                    "server-authoritative exact vending price");
            GtAssert.assertValueEqual(helper, currencies.count(player), initialMoney - selected.unitPrice(),
                    "exact physical Money withdrawal through the menu path");
            GtAssert.assertValueEqual(helper, count(player, selectedItem), initialProduct + 1,
                    "one menu click must deliver exactly one item");
            GtAssert.assertValueEqual(helper, stock.remaining(
                            node.stableKey(), originalEpoch, selected.itemId(), selected.cycleQuantity()),
                    originalRemaining - 1, "one menu click must consume exactly one shared-stock unit");
            GtAssert.assertValueEqual(helper, menu.remaining(selectedIndex), originalRemaining - 1,
                    "server menu data must broadcast the exact remaining stock");

            // Move the world clock into the next vending epoch, then capture the old-epoch state.
            long nextEpoch = originalEpoch + 1L;
            long crossingTime = Math.multiplyExact(nextEpoch, 24L * 5000L);
            level.m_7654_().m_129783_().m_8615_(crossingTime);
            GtAssert.assertValueEqual(helper, stockService.stockEpoch(currentWorldDay(level)), nextEpoch,
                    "world clock must cross exactly one five-day vending epoch");
            // The baselines are captured after the clock jump but are still read from the old
            // epoch's ledger entry, which the stale packet must not touch.
            long oldMoney = currencies.count(player);
            int oldProduct = count(player, selectedItem);
            int oldRemaining = stock.remaining(
                    node.stableKey(), originalEpoch, selected.itemId(), selected.cycleQuantity());

            // The menu still holds the old epoch from when it was opened, and this is expected to
            // produce STOCK_CHANGED instead of a purchase.
            handleButton(player, menu.f_38840_, button);
            GtAssert.assertValueEqual(helper, menu.status(), VendingMenu.Status.STOCK_CHANGED,
                    "open menu from the previous epoch must fail closed");
            assertUnchanged(helper, player, currencies, selectedItem, stock, node, originalEpoch, selected,
                    oldMoney, oldProduct, oldRemaining,
                    "stale-epoch menu packet must not mutate money, item or old stock");

            // m_9230_ runs before the next right-click, so the menu checked afterwards is the one
            // that click creates and not the stale one.
            player.m_9230_();
            PlayerInteractEvent.RightClickBlock nextClick = click(player, position,
                    serverHit(player, position, node));
            MinecraftForge.EVENT_BUS.post(nextClick);
            helper.m_246336_(nextClick.isCanceled() && nextClick.getCancellationResult() == InteractionResult.SUCCESS,
                    "next-epoch production right-click must reopen the vending menu");
            helper.m_246336_(player.f_36096_ instanceof VendingMenu,
                    "next-epoch right-click must create a fresh VendingMenu");
            VendingMenu nextMenu = (VendingMenu) player.f_36096_;
            // The expected offers are regenerated for the new epoch at the same tier. They are
            // compared with the reopened menu and need not match the first epoch's list.
            List<VendingStockService.Offer> nextOffers = stockService.generate(
                    level.m_7328_(), node.stableKey(), nextEpoch, original.tier());
            assertOpening(helper, nextMenu, node, position, dimension, nextEpoch,
                    original.tier(), nextOffers);
            VendingStockService.Offer nextWater = nextOffers.stream()
                    .filter(VendingStockService.Offer::basicWater)
                    .findFirst()
                    .orElseThrow(() -> new IllegalStateException("rotated stock lacks a featured drink"));
            int nextIndex = indexOf(nextMenu.opening().offers(), nextWater.itemId());
            VendingMenuData.OfferView nextView = nextMenu.opening().offers().get(nextIndex);
            // Remaining stock for the featured drink must equal its full cycle quantity both in
            // the menu and in the ledger for the new epoch, showing that the purchase was recorded
            // only under the old epoch.
            GtAssert.assertValueEqual(helper, nextMenu.remaining(nextIndex), nextView.cycleQuantity(),
                    "new epoch must begin with an independent full featured-drink stock");
            GtAssert.assertValueEqual(helper, stock.remaining(
                            node.stableKey(), nextEpoch, nextView.itemId(), nextView.cycleQuantity()),
                    nextView.cycleQuantity(),
                    "persisted old-epoch consumption must not leak into new stock");

            // Breaking the machine must neither drop nor refund currency, nor drop or change its stock.
            player.m_9230_();
            long beforeBreakMoney = currencies.count(player);
            int beforeBreakStock = stock.remaining(
                    node.stableKey(), nextEpoch, nextView.itemId(), nextView.cycleQuantity());
            Item breakCurrency = currencies.resolveCurrency().orElseThrow();
            // m_46953_ is called with drops enabled and the player as breaker. Afterwards the
            // position must be air (m_60795_).
            helper.m_246336_(level.m_46953_(position, true, player),
                    "the real reviewed vending-machine block must be breakable in the E2E fixture");
            helper.m_246336_(level.m_8055_(position).m_60795_(),
                    "breaking the vending machine must remove the block");
            // Scans item entities in the block's box inflated by 2 in every direction. Neither the
            // currency item nor the featured drink may be among them.
            List<ItemEntity> drops = level.m_45976_(ItemEntity.class, new AABB(position).m_82400_(2.0D));
            helper.m_246336_(drops.stream().noneMatch(entity -> entity.m_32055_().m_150930_(breakCurrency)),
                    "breaking a vending machine must never refund or drop paid Money");
            helper.m_246336_(drops.stream().noneMatch(entity -> entity.m_32055_().m_150930_(selectedItem)),
                    "breaking a vending machine must never drop its virtual drink stock");
            GtAssert.assertValueEqual(helper, currencies.count(player), beforeBreakMoney,
                    "breaking a vending machine must not mutate the player's remaining Money");
            GtAssert.assertValueEqual(helper, stock.remaining(
                            node.stableKey(), nextEpoch, nextView.itemId(), nextView.cycleQuantity()),
                    beforeBreakStock,
                    "breaking a vending machine must not materialize or reset its shared stock ledger");
        } finally {
            // Runs even after a failed check. It restores the saved clock, calls m_9230_ only when
            // f_36096_ is not f_36095_, and releases everything queued in the embedded channel.
            level.m_7654_().m_129783_().m_8615_(originalTime);
            if (player.f_36096_ != player.f_36095_) {
                player.m_9230_();
            }
            connected.channel().finishAndReleaseAll();
        }
    }

    /**
     * Checks every field of the menu's opening data against values computed outside the menu.
     * Offers are compared index by index, so an offer list in a different order fails even when
     * the items are the same.
     */
    private static void assertOpening(GameTestHelper helper, VendingMenu menu, WorldLootNode node,
            BlockPos position, String dimension, long epoch, int tier, List<VendingStockService.Offer> offers) {
        GtAssert.assertValueEqual(helper, menu.opening().stableNodeKey(), node.stableKey(),
                "server menu stable node key");
        GtAssert.assertValueEqual(helper, menu.opening().dimension(), dimension,
                "server menu dimension");
        GtAssert.assertValueEqual(helper,
                new BlockPos(menu.opening().interactionX(), menu.opening().interactionY(), menu.opening().interactionZ()),
                position, "server menu interaction position");
        GtAssert.assertValueEqual(helper, menu.opening().stockEpoch(), epoch, "server menu stock epoch");
        GtAssert.assertValueEqual(helper, menu.opening().effectiveTier(), tier,
                "server menu effective tier");
        GtAssert.assertValueEqual(helper, menu.opening().offers().size(), offers.size(),
                "server menu generated offer count");
        for (int index = 0; index < offers.size(); index++) {
            VendingStockService.Offer expected = offers.get(index);
            VendingMenuData.OfferView actual = menu.opening().offers().get(index);
            GtAssert.assertValueEqual(helper, actual.itemId(), expected.itemId(), "server-generated offer item at index " + index);
            GtAssert.assertValueEqual(helper, actual.cycleQuantity(), expected.cycleQuantity(),
                    "server-generated offer quantity at index " + index);
            GtAssert.assertValueEqual(helper, actual.unitPrice(), expected.unitPrice(),
                    "server-generated offer price at index " + index);
            GtAssert.assertValueEqual(helper, actual.basicWater(), expected.basicWater(),
                    "server-generated offer water identity at index " + index);
        }
    }

    /**
     * Compares money, product count and ledger stock with the caller's baselines. Each check adds
     * a money, product or stock suffix to the message, so a failure names the value that changed.
     */
    private static void assertUnchanged(GameTestHelper helper, ServerPlayer player, CurrencyAdapter currencies,
            Item stockedItem, VendingStockSavedData stock, WorldLootNode node, long epoch,
            VendingStockService.Offer offer, long expectedMoney, int expectedProduct,
            int expectedRemaining, String message) {
        GtAssert.assertValueEqual(helper, currencies.count(player), expectedMoney, message + " (money)");
        GtAssert.assertValueEqual(helper, count(player, stockedItem), expectedProduct, message + " (product)");
        GtAssert.assertValueEqual(helper,
                stock.remaining(node.stableKey(), epoch, offer.itemId(), offer.cycleQuantity()),
                expectedRemaining, message + " (stock)");
    }

    /**
     * Writes the packet inbound on the player's embedded channel. It then passes through the
     * connection and its game packet listener like a packet from a real client, not through a
     * direct menu call.
     */
    private static void handleButton(ServerPlayer player, int containerId, int buttonId) {
        ((EmbeddedChannel) player.f_8906_.f_9742_.channel())
                .writeInbound(new ServerboundContainerButtonClickPacket(containerId, buttonId));
    }

    /**
     * Builds a player that can receive packets without a network: the Connection is wrapped in an
     * EmbeddedChannel and set to the PLAY protocol. The listener is not stored, because
     * handleButton later reaches the channel through player.f_8906_, and its construction is what
     * makes that path available.
     */
    private static ConnectedPlayer connectedPlayer(ServerLevel level) {
        GameProfile profile = new GameProfile(UUID.randomUUID(), "dtc-vending-e2e");
        ServerPlayer player = new ServerPlayer(level.m_7654_(), level, profile);
        Connection connection = new Connection(PacketFlow.SERVERBOUND);
        EmbeddedChannel channel = new EmbeddedChannel(connection);
        connection.m_129498_(ConnectionProtocol.PLAY);
        new ServerGamePacketListenerImpl(level.m_7654_(), connection, player);
        player.m_143429_();
        return new ConnectedPlayer(player, channel);
    }

    /**
     * Builds the Forge event directly from the main hand and the supplied hit, and the caller
     * posts it on the global event bus.
     */
    private static PlayerInteractEvent.RightClickBlock click(ServerPlayer player, BlockPos position, BlockHitResult hit) {
        return new PlayerInteractEvent.RightClickBlock(
                player, InteractionHand.MAIN_HAND, position, hit);
    }

    /** Resolve through the exact production geometry that will validate the outgoing hit. */
    private static BlockHitResult serverHit(ServerPlayer player, BlockPos position, WorldLootNode node) {
        // Tries 27 aim points inside the block, at 0.25, 0.5 and 0.75 on each axis with the centre
        // first. It ray-traces from the eye against block outlines and ignores fluids, then
        // returns the first hit on this exact position that LootNodeInteractionService accepts for
        // the node's box. If no aim point works, it throws.
        Vec3 eye = player.m_146892_();
        for (double gridX : new double[] {0.5D, 0.25D, 0.75D}) {
            for (double gridY : new double[] {0.5D, 0.25D, 0.75D}) {
                for (double gridZ : new double[] {0.5D, 0.25D, 0.75D}) {
                    Vec3 target = new Vec3(position.m_123341_() + gridX,
                            position.m_123342_() + gridY, position.m_123343_() + gridZ);
                    BlockHitResult raw = player.m_9236_().m_45547_(new ClipContext(eye, target,
                            ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player));
                    if (raw.m_6662_() == HitResult.Type.BLOCK && raw.m_82425_().equals(position)
                            && LootNodeInteractionService.validServerHit(player, raw, node.interactionBox())) {
                        return raw;
                    }
                }
            }
        }
        throw new IllegalStateException("reviewed vending machine has no valid server-side outline hit");
    }

    /**
     * Looks up the box under the facing's name from m_7912_ and falls back to the "default" entry.
     * Anything other than exactly six values is rejected, because worldBox reads indices 0 to 5 as
     * min X/Y/Z then max X/Y/Z.
     */
    private static List<Integer> reviewedBox(LootObjectProfileCatalog.ObjectProfile profile, Direction facing) {
        List<Integer> box = profile.interactionBoxes().get(facing.m_7912_());
        if (box == null) {
            box = profile.interactionBoxes().get("default");
        }
        if (box == null || box.size() != 6) {
            throw new IllegalStateException("reviewed vending interaction box is missing for " + facing);
        }
        return box;
    }

    /**
     * Converts a box in sixteenths of a block into absolute world sixteenths. For example,
     * position (3, 64, -2) with box [0, 0, 0, 16, 16, 16] gives (48, 1024, -32) to (64, 1040,
     * -16). The exact math throws ArithmeticException instead of wrapping on overflow.
     */
    private static WorldInteractionBox worldBox(BlockPos position, List<Integer> localSixteenths) {
        int baseX = Math.multiplyExact(position.m_123341_(), 16);
        int baseY = Math.multiplyExact(position.m_123342_(), 16);
        int baseZ = Math.multiplyExact(position.m_123343_(), 16);
        return new WorldInteractionBox(Math.addExact(baseX, localSixteenths.get(0)),
                Math.addExact(baseY, localSixteenths.get(1)), Math.addExact(baseZ, localSixteenths.get(2)),
                Math.addExact(baseX, localSixteenths.get(3)), Math.addExact(baseY, localSixteenths.get(4)),
                Math.addExact(baseZ, localSixteenths.get(5)));
    }

    /**
     * The block box reaches 2 blocks out on X and Z, 1 below and 3 above the machine, and is
     * passed for all three box arguments. The node list holds only this node, and the other lists
     * are empty.
     */
    private static PoiRecord poi(UUID uuid, UUID nodeUuid, String dimension, BlockPos position,
            WorldLootNode node) {
        BlockBox box = new BlockBox(position.m_123341_() - 2, position.m_123342_() - 1,
                position.m_123343_() - 2, position.m_123341_() + 2,
                position.m_123342_() + 3, position.m_123343_() + 2);
        return new PoiRecord(nodeUuid, uuid, ASSET_ID, dimension, box, box, box, List.of(), List.of(),
                List.of(), List.of(), List.of(), List.of(), List.of(), List.of(node), null, null,
                0, false, 2115046958L, 1, 6);
    }

    private static WorldPoint point(String dimension, BlockPos position) {
        return new WorldPoint(dimension, position.m_123341_(), position.m_123342_(), position.m_123343_());
    }

    /**
     * Tries up to 64 candidates spaced 2 blocks apart along X, at offsets 0 to 126. It throws if
     * every one already has an indexed loot node.
     */
    private static BlockPos firstUnindexedPosition(BlockPos first, String dimension,
            SettlementIndexSavedData index) {
        for (int offset = 0; offset < 64; offset++) {
            BlockPos candidate = first.m_7918_(offset * 2, 0, 0);
            if (index.lootNodeAt(dimension, candidate).isEmpty()) {
                return candidate;
            }
        }
        throw new IllegalStateException("could not allocate an unindexed vending GameTest position");
    }

    /**
     * The player stands centred on X, at the block's own Y, and 2.75 blocks along Z from the
     * block's minimum corner. The out-of-range step relies on this spot being accepted.
     */
    private static void placeForInteraction(ServerPlayer player, BlockPos position) {
        // Stand the player next to the machine, within interaction range.
        player.m_6034_(position.m_123341_() + 0.5D, position.m_123342_(),
                position.m_123343_() + 2.75D);
    }

    /**
     * Uses floor division by 24000 ticks and adds 1, so ticks 0 to 23999 are day 1 and tick 120000
     * is day 6. floorDiv keeps the result correct for negative times too.
     */
    private static long currentWorldDay(ServerLevel level) {
        return Math.floorDiv(level.m_46468_(), 24000L) + 1L;
    }

    /**
     * Returns the lowest tier from 1 to 6 whose generated list is nonempty. Tiers that throw or
     * return an empty list are skipped, and the last exception becomes the cause if none succeeds.
     * For example, if tier 1 throws and tier 2 is empty, a nonempty tier 3 is returned.
     */
    private static TierOffers firstAvailableTier(VendingStockService service, ServerLevel level,
            String stableNodeKey, long epoch) {
        RuntimeException exact = null;
        for (int tier = 1; tier <= 6; tier++) {
            try {
                List<VendingStockService.Offer> offers = service.generate(
                        level.m_7328_(), stableNodeKey, epoch, tier);
                if (!offers.isEmpty()) {
                    return new TierOffers(tier, offers);
                }
            } catch (RuntimeException failure) {
                exact = failure;
            }
        }
        throw new IllegalStateException("purchase fixture requires a nonempty eligible drink pool", exact);
    }

    /**
     * Adds the progress required for the current tier, one step at a time, until the stored tier
     * reaches the target. The loop ends only when each call to addTierProgress raises the tier.
     */
    private static void promoteToTier(ServerPlayer player, int tier) {
        TraderEconomySavedData data = TraderEconomySavedData.get(player.m_9236_().m_7654_());
        while (data.tier(player.m_20148_()) < tier) {
            int current = data.tier(player.m_20148_());
            data.addTierProgress(player.m_20148_(), TraderEconomySavedData.requiredProgress(current));
        }
    }

    /**
     * Returns the first offer index whose item ID matches and throws if none does. The index must
     * be this menu's own, because it becomes the button ID.
     */
    private static int indexOf(List<VendingMenuData.OfferView> offers, String itemId) {
        for (int index = 0; index < offers.size(); index++) {
            if (offers.get(index).itemId().equals(itemId)) {
                return index;
            }
        }
        throw new IllegalStateException("server menu is missing generated offer " + itemId);
    }

    /**
     * Adds up the counts of matching stacks in player.m_150109_().f_35974_ only, so items held
     * elsewhere are not counted.
     */
    private static int count(ServerPlayer player, Item item) {
        int total = 0;
        for (ItemStack stack : player.m_150109_().f_35974_) {
            if (stack.m_150930_(item)) {
                total += stack.m_41613_();
            }
        }
        return total;
    }

    /**
     * Pairs the chosen tier with the offers generated for it, so the same tier is used for
     * promotion and later regeneration.
     */
    private record TierOffers(int tier, List<VendingStockService.Offer> offers) {}

    /**
     * Keeps the embedded channel next to the player so the finally block can release it.
     */
    private record ConnectedPlayer(ServerPlayer player, EmbeddedChannel channel) {}
}
