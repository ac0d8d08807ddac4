/*
 * Runs one city-world server through a fixed story, with the tests ordered by @Order because each
 * builds on the one before: the indexed trader chain, the trader appearing when its chunk loads,
 * the shop opened by the key, a buy, a sale, a mission, and finally a house chest. Later tests
 * join the same player name again and cast that player's f_36096_ to the TraderMenu opened in test
 * 3, so running one of them alone or reordering them breaks those casts. The whole class is
 * skipped through assumeTrue when mixins are not requested, and stop only calls stopServer when
 * start actually ran it.
 */
package de.quavero.settlements.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.ixnovik.cities.OnHost;
import de.calsator.world.port201.PacketDistributor;
import de.quavero.settlements.runtime.api.LootProgressionApi;
import de.quavero.settlements.runtime.api.PoiRecord;
import de.quavero.settlements.runtime.api.WorldLootNode;
import de.quavero.settlements.runtime.api.WorldTraderAnchor;
import de.quavero.settlements.runtime.economy.TraderMenu;
import de.quavero.settlements.runtime.economy.TraderMenuData;
import de.quavero.settlements.runtime.index.MacroPlanTraderChain;
import de.quavero.settlements.runtime.index.SettlementIndexSavedData;
import de.quavero.settlements.runtime.loot.WithdrawalChestMenu;
import de.quavero.settlements.runtime.mission.TraderIdentity;
import de.quavero.settlements.runtime.network.LootSearchRequestPayload;
import de.quavero.settlements.runtime.network.TraderBuyPayload;
import de.quavero.settlements.runtime.progression.TraderProgressionService;
import de.quavero.settlements.runtime.worldgen.biome.source.DtcCityWorldV10ChunkGenerator;
import de.quavero.settlements.runtime.worldgen.zone.ZoneLayoutSnapshot;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.network.NetworkRegistry;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The traders of the city world, as the world makes them: its first decorated chunk plans a trader town at every
 * trader anchor of the zone layout and indexes it, so the trader chain (one trader per tier) is complete from the
 * start; a trader steps onto its anchor in its generated shop when that chunk loads, the interaction key opens its
 * shop, a purchase takes the dollars and delivers the goods, and the chest of a generated house is a loot node the
 * key searches. The city world starts only through the mods' mixins.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TraderTest {
    private static Server server;

    @BeforeAll
    static void start() {
        // Without mixins every test is skipped and startServer never runs, so server stays null.
        assumeTrue(OnHost.mixinsRequested(), "the city world starts only through the mods' mixins");
        OnHost.run(TraderTest.class, "startServer");
    }

    @AfterAll
    static void stop() {
        // Matches the assumption in start: when it failed there is no server to stop.
        if (OnHost.mixinsRequested()) {
            OnHost.run(TraderTest.class, "stopServer");
        }
    }

    static void startServer() throws IOException {
        // CITY_WORLD selects the world whose chunk generator the first test casts and reads.
        server = Server.start(Server.CITY_WORLD, Map.of());
    }

    static void stopServer() {
        server.stop();
    }

    @Test
    @Order(1)
    void theWorldIndexesATraderTownAtEveryPlannedAnchor() {
        OnHost.run(getClass(), "theWorldIndexesATraderTownAtEveryPlannedAnchorOnHost");
    }

    static void theWorldIndexesATraderTownAtEveryPlannedAnchorOnHost() {
        // The overworld's generator must be the city-world generator; anything else fails on this
        // cast.
        DtcCityWorldV10ChunkGenerator generator =
                (DtcCityWorldV10ChunkGenerator) server.server.game().m_129783_().m_7726_().m_8481_();
        // The zone layout bound to the generator lists the planned trader anchors, and there must
        // be five.
        List<ZoneLayoutSnapshot.TraderAnchor> planned = generator.boundZoneLayoutSnapshot().orElseThrow().traderAnchors();
        assertEquals(5, planned.size());

        // The chain resolved from the server holds one trader per tier; each planned anchor's zone
        // tier picks a trader, and only x and z are compared, not height.
        MacroPlanTraderChain.Chain chain = MacroPlanTraderChain.resolve(server.server.game()).orElseThrow();
        for (ZoneLayoutSnapshot.TraderAnchor anchor : planned) {
            // each tier's trader stands on the anchor its zone plans
            WorldTraderAnchor stand = chain.traderForTier(anchor.zone().tier()).anchor();
            assertEquals(anchor.x(), stand.position().x());
            assertEquals(anchor.z(), stand.position().z());
        }
        TraderProgressionService progression = DtcSettlements.progression();
        assertTrue(progression.active(server.server.game()));
        ServerPlayer fritz = server.join("Fritz");
        // A freshly joined player starts at tier 1 with progress 0 out of a threshold of 3.
        TraderProgressionService.PlayerView view = progression.view(fritz, null);
        assertTrue(view.progressionActive());
        assertEquals(1, view.highestUnlockedTier());
        assertEquals(0, view.progress());
        assertEquals(3, view.threshold());
        // The loot API must report the same tier as the progression view.
        assertEquals(1, LootProgressionApi.highestUnlockedTier(fritz));
    }

    @Test
    @Order(2)
    void theTraderStepsOntoItsAnchorWhenItsChunkLoads() {
        OnHost.run(getClass(), "theTraderStepsOntoItsAnchorWhenItsChunkLoadsOnHost");
    }

    static void theTraderStepsOntoItsAnchorWhenItsChunkLoadsOnHost() {
        ServerLevel level = server.server.game().m_129783_();
        MacroPlanTraderChain.Trader first = firstTrader();
        BlockPos anchor = first.anchor().position().blockPos();
        // Before loading, no entity has the trader's UUID, so the trader found afterwards comes
        // from this chunk load.
        assertNull(level.m_8791_(first.traderEntityUuid()));
        // a player comes near: the chunk of the anchor generates with its town and loads
        load(level, anchor);
        // The lookup uses the UUID the chain fixed in advance, so the villager found is the
        // planned trader and not any other.
        Villager trader = assertInstanceOf(Villager.class, level.m_8791_(first.traderEntityUuid()),
                "no trader at the anchor");
        assertTrue(trader.m_19880_().contains("b7_settlements.trader"));
        // It must stand exactly on the anchor block.
        assertEquals(anchor, trader.m_20183_());
        // it stands on the floor of its shop
        assertTrue(level.m_8055_(anchor.m_7495_()).m_60713_(Blocks.f_50069_), "no shop floor under the trader");
        // the trader is kept: it neither dies nor wanders off
        assertTrue(trader.m_20147_(), "the trader is not invulnerable");
        assertTrue(trader.m_21525_(), "the trader walks about");
    }

    @Test
    @Order(3)
    void theInteractionKeyOpensTheTraderShop() {
        OnHost.run(getClass(), "theInteractionKeyOpensTheTraderShopOnHost");
    }

    static void theInteractionKeyOpensTheTraderShopOnHost() {
        ServerLevel level = server.server.game().m_129783_();
        // The entity UUID comes from TraderIdentity given the settlement UUID, and is expected to
        // match the trader test 2 found through the chain.
        UUID settlement = firstTrader().settlementUuid();
        Villager trader = (Villager) level.m_8791_(TraderIdentity.entityUuid(settlement));
        ServerPlayer fritz = server.join("Fritz");
        // three blocks north of the trader, looking south at it
        fritz.m_6021_(trader.m_20185_(), trader.m_20186_(), trader.m_20189_() - 3.0);
        fritz.m_146922_(0.0F);
        fritz.m_146926_(0.0F);
        pressInteractionKey(fritz);
        // What was shown to the player becomes the failure message when the open container is not
        // a TraderMenu.
        TraderMenu shop = assertInstanceOf(TraderMenu.class, fritz.f_36096_, Server.shown(fritz).toString());
        assertEquals(settlement, shop.opening().settlementUuid());
        assertEquals(1, shop.traderTier());
        // Index 0 of the tier offers is the tier-1 stock of this tier-1 trader.
        assertFalse(shop.opening().tierOffers().get(0).offers().isEmpty(), "the tier-1 stock is empty");
        // the first visit to a trader comes with a shovel
        assertTrue(Server.shown(fritz).contains("message.b7_settlements.trader_gift_shovel"));
        // Exactly one shovel, so the gift is given once, with this first visit.
        assertEquals(1, count(fritz, Items.f_42426_));
    }

    @Test
    @Order(4)
    void aPurchaseTakesTheDollarsAndDeliversTheGoods() {
        OnHost.run(getClass(), "aPurchaseTakesTheDollarsAndDeliversTheGoodsOnHost");
    }

    static void aPurchaseTakesTheDollarsAndDeliversTheGoodsOnHost() {
        ServerPlayer fritz = server.join("Fritz");
        TraderMenu shop = (TraderMenu) fritz.f_36096_;
        // Takes the first tier-1 offer of the menu opened in test 3; its item id names the goods
        // that are counted.
        TraderMenuData.OfferView offer = shop.opening().tierOffers().get(0).offers().get(0);
        Item goods = BuiltInRegistries.f_257033_.m_7745_(ResourceLocation.parse(offer.itemId()));
        Item dollars = BuiltInRegistries.f_257033_.m_7745_(ResourceLocation.parse("b7_core:dollars"));
        // The quote for one piece sets the money handed out below: price - 1 first, then one more
        // to reach the price exactly.
        int price = shop.quoteBuy(offer, 1);
        assertTrue(price > 0);
        int before = count(fritz, goods);

        // short of money: nothing changes hands
        fritz.m_150109_().m_36054_(new ItemStack(dollars, price - 1));
        buy(fritz, shop, 1, 0, 1);
        assertEquals(TraderMenu.Status.INSUFFICIENT_MONEY, shop.status());
        assertEquals(before, count(fritz, goods));
        // For example, at a price of 10 the player holds 9 dollars, the refusal leaves all 9, and
        // the one dollar added next brings the total to exactly 10.
        assertEquals(price - 1, count(fritz, dollars));

        fritz.m_150109_().m_36054_(new ItemStack(dollars, 1));
        // a buy from a tier the menu does not show is refused
        buy(fritz, shop, 2, 0, 1);
        assertEquals(TraderMenu.Status.INVALID_OFFER, shop.status());
        // Now holding exactly the price, the same buy succeeds and spends every dollar, leaving 0.
        buy(fritz, shop, 1, 0, 1);
        assertEquals(TraderMenu.Status.PURCHASED, shop.status());
        assertEquals(before + 1, count(fritz, goods));
        assertEquals(0, count(fritz, dollars));
    }

    @Test
    @Order(5)
    void aSaleTakesTheGoodsAndPaysTheQuote() {
        OnHost.run(getClass(), "aSaleTakesTheGoodsAndPaysTheQuoteOnHost");
    }

    static void aSaleTakesTheGoodsAndPaysTheQuoteOnHost() {
        ServerPlayer fritz = server.join("Fritz");
        TraderMenu shop = (TraderMenu) fritz.f_36096_;
        Item dollars = BuiltInRegistries.f_257033_.m_7745_(ResourceLocation.parse("b7_core:dollars"));
        // Money is counted before the bread is added; the sale must add exactly the quote on top
        // of this count.
        int money = count(fritz, dollars);
        ItemStack bread = new ItemStack(Items.f_42406_, 4);
        // The quote is asked for two of the four breads, the amount the sell button below asks
        // for.
        int quote = shop.quoteSale(bread, 2);
        assertTrue(quote > 0, "bread does not sell");
        fritz.m_150109_().m_36054_(bread.m_41777_());
        // slotOf returns the first slot holding bread, and the button id is built from that slot.
        int slot = slotOf(fritz, Items.f_42406_);
        int breadBefore = count(fritz, Items.f_42406_);
        // the sell button of the slot, two pieces: as the server's button-click handler passes it on
        shop.m_6366_(fritz, SELL_BUTTONS + slot * 64 + 2 - 1);
        assertEquals(TraderMenu.Status.SOLD, shop.status());
        assertEquals(breadBefore - 2, count(fritz, Items.f_42406_));
        assertEquals(money + quote, count(fritz, dollars));
    }

    /**
     * Base of the sell-button ids; each inventory slot owns a run of 64 ids above it, picked by
     * the number of pieces minus one.
     */
    private static final int SELL_BUTTONS = 5000;

    /**
     * Returns the first slot that holds the item and throws AssertionError when none does.
     */
    private static int slotOf(ServerPlayer player, Item item) {
        for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
            if (player.m_150109_().m_8020_(slot).m_150930_(item)) return slot;
        }
        throw new AssertionError("no " + item + " in the inventory");
    }

    /** The client's buy button: the server-bound trader_buy payload from that player. */
    private static void buy(ServerPlayer player, TraderMenu shop, int tier, int offer, int quantity) {
        NetworkRegistry.findChannel(DtcSettlements.id("trader_buy")).setLocalSender(() -> player);
        // The menu's f_38840_ goes out with the tier, the offer index and the quantity; one tick
        // lets the server act on it before status() is read.
        PacketDistributor.sendToServer(new TraderBuyPayload(shop.f_38840_, tier, offer, quantity));
        server.tick(1);
    }

    /**
     * Adds up every inventory slot, so the goods or dollars spread over several stacks count as
     * one total.
     */
    private static int count(ServerPlayer player, Item item) {
        int total = 0;
        for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
            ItemStack stack = player.m_150109_().m_8020_(slot);
            if (stack.m_150930_(item)) total += stack.m_41613_();
        }
        return total;
    }

    @Test
    @Order(6)
    void aMissionOfTheTownIsOfferedAcceptedAndAbandoned() {
        OnHost.run(getClass(), "aMissionOfTheTownIsOfferedAcceptedAndAbandonedOnHost");
    }

    static void aMissionOfTheTownIsOfferedAcceptedAndAbandonedOnHost() {
        ServerPlayer fritz = server.join("Fritz");
        TraderMenu shop = (TraderMenu) fritz.f_36096_;
        // the house of the town offers a tier-1 clear mission
        TraderMenuData.MissionOfferView offer = shop.opening().tierOffers().get(0).missions().get(0);
        assertEquals("b7_settlements:haus2", offer.poiName());
        assertEquals("CLEAR", offer.type());
        // MISSION_ACCEPT_BUTTON_BASE with nothing added selects the first mission offer.
        shop.m_6366_(fritz, TraderMenu.MISSION_ACCEPT_BUTTON_BASE);
        assertEquals(TraderMenu.Status.MISSION_ACCEPTED, shop.status());
        // the shop opened again shows the mission, which is given up
        fritz.m_6915_();
        pressInteractionKey(fritz);
        shop = assertInstanceOf(TraderMenu.class, fritz.f_36096_, Server.shown(fritz).toString());
        // The reopened menu's active mission must carry the UUID of the offer accepted above.
        assertEquals(offer.missionUuid(), shop.opening().activeMission().missionUuid());
        shop.m_6366_(fritz, TraderMenu.MISSION_ABANDON_BUTTON);
        assertEquals(TraderMenu.Status.MISSION_ABANDONED, shop.status());
    }

    @Test
    @Order(7)
    void theKeySearchesTheChestOfAGeneratedHouse() {
        OnHost.run(getClass(), "theKeySearchesTheChestOfAGeneratedHouseOnHost");
    }

    static void theKeySearchesTheChestOfAGeneratedHouseOnHost() {
        ServerLevel level = server.server.game().m_129783_();
        // The tier-1 trader's settlement lists its POI UUIDs; each one is looked up in the index
        // and the first haus2 building found is kept.
        SettlementIndexSavedData index = SettlementIndexSavedData.get(server.server.game());
        PoiRecord house = index.settlement(firstTrader().settlementUuid()).orElseThrow().poiUuids().stream()
                .map(poi -> index.poi(poi).orElseThrow())
                .filter(poi -> poi.buildingId().equals("b7_settlements:haus2"))
                .findFirst().orElseThrow();
        // The first loot node of that house gives the chest position, whose chunk is loaded before
        // the block is checked.
        WorldLootNode node = house.lootNodes().get(0);
        BlockPos chest = node.anchor().blockPos();
        load(level, chest);
        assertTrue(level.m_8055_(chest).m_60713_(Blocks.f_50087_), "no chest at the loot node");
        // Looking the node up by dimension and position must return the same node the house record
        // holds.
        assertEquals(node, index.lootNodeAt("minecraft:overworld", chest).orElseThrow().node());
        // two blocks in front of the chest, towards the door, looking down at it
        BlockPos door = house.entrances().get(0).position().blockPos();
        // dx and dz are each -1, 0 or 1, the direction from the chest towards the first entrance
        // along that axis.
        int dx = Integer.signum(door.m_123341_() - chest.m_123341_());
        int dz = Integer.signum(door.m_123343_() - chest.m_123343_());
        ServerPlayer greta = server.join("Greta");
        server.console("leave Fritz");
        // The new player stands two blocks from the chest's centre in that direction, at the
        // chest's height.
        greta.m_6021_(chest.m_123341_() + 0.5 + 2 * dx, chest.m_123342_(), chest.m_123343_() + 0.5 + 2 * dz);
        // Yaw is atan2(dx, -dz) in degrees: with the entrance to the south (dx 0, dz 1) it is 180,
        // facing back north at the chest; with dx 1 and dz 0 it is 90.
        greta.m_146922_((float) Math.toDegrees(Math.atan2(dx, -dz)));
        // The pitch is atan2(1.12, 2.0), about 29.2 degrees, over the two-block distance to the
        // chest.
        greta.m_146926_((float) Math.toDegrees(Math.atan2(1.12, 2.0)));
        pressInteractionKey(greta);
        WithdrawalChestMenu menu = assertInstanceOf(WithdrawalChestMenu.class, greta.f_36096_,
                Server.shown(greta).toString());
        // a free-loot opening always yields at least one stack
        assertTrue(java.util.stream.IntStream.range(0, 9).anyMatch(slot -> !menu.m_38853_(slot).m_7993_().m_41619_()));
    }

    /** The client's interaction key: the server-bound loot_search_request payload from that player, then a few ticks. */
    private static void pressInteractionKey(ServerPlayer player) {
        NetworkRegistry.findChannel(DtcSettlements.id("loot_search_request")).setLocalSender(() -> player);
        PacketDistributor.sendToServer(LootSearchRequestPayload.INSTANCE);
        server.tick(3);
    }

    /** The tier-1 trader of the world's chain. */
    private static MacroPlanTraderChain.Trader firstTrader() {
        // Resolved anew on every call; orElseThrow fails when no chain resolves for the server.
        return MacroPlanTraderChain.resolve(server.server.game()).orElseThrow().traderForTier(1);
    }

    /** A player comes near: the chunk around the position loads (generating first), then the server ticks. */
    private static void load(ServerLevel level, BlockPos position) {
        ChunkPos chunk = new ChunkPos(position);
        // A PLAYER_LOADING ticket of level 2 is placed on the chunk, keyed by that same chunk; the
        // five ticks that follow let generation and loading finish before the caller looks.
        level.m_7726_().m_8387_(TicketType.PLAYER_LOADING, chunk, 2, chunk);
        server.tick(5);
    }
}
