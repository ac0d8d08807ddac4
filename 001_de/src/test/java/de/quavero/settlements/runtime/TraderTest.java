package de.quavero.settlements.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.ixnovik.cities.OnHost;
import de.quavero.settlements.common.model.SettlementSize;
import de.quavero.settlements.runtime.api.BlockBox;
import de.quavero.settlements.runtime.api.DtcSettlementsApi;
import de.quavero.settlements.runtime.api.LootProgressionApi;
import de.quavero.settlements.runtime.api.PoiRecord;
import de.quavero.settlements.runtime.api.SettlementApi;
import de.quavero.settlements.runtime.api.SettlementRecord;
import de.quavero.settlements.runtime.api.WorldPoint;
import de.calsator.world.port201.PacketDistributor;
import de.quavero.settlements.runtime.api.WorldTraderAnchor;
import de.quavero.settlements.runtime.economy.TraderMenu;
import de.quavero.settlements.runtime.economy.TraderMenuData;
import de.quavero.settlements.runtime.network.LootSearchRequestPayload;
import de.quavero.settlements.runtime.network.TraderBuyPayload;
import de.quavero.settlements.runtime.mission.TraderIdentity;
import de.quavero.settlements.runtime.api.WorldTraderArea;
import de.quavero.settlements.runtime.progression.TraderProgressionService;
import de.quavero.settlements.runtime.worldgen.biome.source.DtcCityWorldV10ChunkGenerator;
import de.quavero.settlements.runtime.worldgen.zone.ZoneLayoutSnapshot;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.UUID;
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
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.network.NetworkRegistry;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The traders of the city world, as the cities index a trader settlement at every trader anchor the world's zone
 * layout plans (one per tier): tier progression starts once the chain is complete, a trader steps onto its anchor
 * when its chunk loads, the interaction key opens its shop, and a purchase takes the dollars and delivers the
 * goods. The city world starts only through the mods' mixins.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TraderTest {
    private static Server server;

    @BeforeAll
    static void start() {
        assumeTrue(OnHost.mixinsRequested(), "the city world starts only through the mods' mixins");
        OnHost.run(TraderTest.class, "startServer");
    }

    @AfterAll
    static void stop() {
        if (OnHost.mixinsRequested()) {
            OnHost.run(TraderTest.class, "stopServer");
        }
    }

    static void startServer() throws IOException {
        server = Server.start(Server.CITY_WORLD, Map.of());
    }

    static void stopServer() {
        server.stop();
    }

    @Test
    @Order(1)
    void progressionStartsOnceEveryPlannedTraderIsIndexed() {
        OnHost.run(getClass(), "progressionStartsOnceEveryPlannedTraderIsIndexedOnHost");
    }

    static void progressionStartsOnceEveryPlannedTraderIsIndexedOnHost() {
        TraderProgressionService progression = DtcSettlements.progression();
        ServerPlayer fritz = server.join("Fritz");
        DtcCityWorldV10ChunkGenerator generator =
                (DtcCityWorldV10ChunkGenerator) server.server.m_129783_().m_7726_().m_8481_();
        List<ZoneLayoutSnapshot.TraderAnchor> planned = generator.boundZoneLayoutSnapshot().orElseThrow().traderAnchors();
        assertEquals(5, planned.size());
        assertFalse(progression.active(server.server));
        assertFalse(progression.view(fritz, null).progressionActive());

        SettlementApi api = DtcSettlementsApi.get(server.server);
        for (int i = 0; i < planned.size(); i++) {
            // a chain with a tier missing is no chain: progression stays off until the last trader is indexed
            assertFalse(progression.active(server.server), "active with " + i + " of 5 traders");
            register(api, planned.get(i));
        }
        assertTrue(progression.active(server.server));
        TraderProgressionService.PlayerView view = progression.view(fritz, null);
        assertTrue(view.progressionActive());
        assertEquals(1, view.highestUnlockedTier());
        assertEquals(0, view.progress());
        assertEquals(3, view.threshold());
        assertFalse(view.finalTierUnlocked());
        assertEquals(1, LootProgressionApi.highestUnlockedTier(fritz));
    }

    @Test
    @Order(2)
    void theTraderStepsOntoItsAnchorWhenItsChunkLoads() {
        OnHost.run(getClass(), "theTraderStepsOntoItsAnchorWhenItsChunkLoadsOnHost");
    }

    static void theTraderStepsOntoItsAnchorWhenItsChunkLoadsOnHost() {
        ServerLevel level = server.server.m_129783_();
        DtcCityWorldV10ChunkGenerator generator = (DtcCityWorldV10ChunkGenerator) level.m_7726_().m_8481_();
        ZoneLayoutSnapshot.TraderAnchor first = generator.boundZoneLayoutSnapshot().orElseThrow().traderAnchors().get(0);
        UUID settlement = UUID.nameUUIDFromBytes(("settlement " + first.anchorId()).getBytes());
        UUID traderId = TraderIdentity.entityUuid(settlement);
        assertNull(level.m_8791_(traderId));
        // a player comes near: the chunk of the anchor loads
        ChunkPos chunk = new ChunkPos(first.x() >> 4, first.z() >> 4);
        level.m_7726_().m_8387_(TicketType.PLAYER_LOADING, chunk, 2, chunk);
        server.tick(5);
        Villager trader = assertInstanceOf(Villager.class, level.m_8791_(traderId), "no trader at the anchor");
        assertTrue(trader.m_19880_().contains("b7_settlements.trader"));
        assertEquals(first.x(), trader.m_20183_().m_123341_());
        assertEquals(first.z(), trader.m_20183_().m_123343_());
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
        ServerLevel level = server.server.m_129783_();
        DtcCityWorldV10ChunkGenerator generator = (DtcCityWorldV10ChunkGenerator) level.m_7726_().m_8481_();
        ZoneLayoutSnapshot.TraderAnchor first = generator.boundZoneLayoutSnapshot().orElseThrow().traderAnchors().get(0);
        UUID settlement = UUID.nameUUIDFromBytes(("settlement " + first.anchorId()).getBytes());
        Villager trader = (Villager) level.m_8791_(TraderIdentity.entityUuid(settlement));
        ServerPlayer fritz = server.join("Fritz");
        // three blocks north of the trader, looking south at it
        fritz.m_6021_(trader.m_20185_(), trader.m_20186_(), trader.m_20189_() - 3.0);
        fritz.m_146922_(0.0F);
        fritz.m_146926_(0.0F);
        NetworkRegistry.findChannel(DtcSettlements.id("loot_search_request")).setLocalSender(() -> fritz);
        PacketDistributor.sendToServer(LootSearchRequestPayload.INSTANCE);
        server.tick(3);
        TraderMenu shop = assertInstanceOf(TraderMenu.class, fritz.f_36096_, Server.shown(fritz).toString());
        assertEquals(settlement, shop.opening().settlementUuid());
        assertEquals(1, shop.traderTier());
        assertFalse(shop.opening().tierOffers().get(0).offers().isEmpty(), "the tier-1 stock is empty");
        // the first visit to a trader comes with a shovel
        assertTrue(Server.shown(fritz).contains("message.b7_settlements.trader_gift_shovel"));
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
        TraderMenuData.OfferView offer = shop.opening().tierOffers().get(0).offers().get(0);
        Item goods = BuiltInRegistries.f_257033_.m_7745_(ResourceLocation.parse(offer.itemId()));
        Item dollars = BuiltInRegistries.f_257033_.m_7745_(ResourceLocation.parse("b7_core:dollars"));
        int price = shop.quoteBuy(offer, 1);
        assertTrue(price > 0);
        int before = count(fritz, goods);

        // short of money: nothing changes hands
        fritz.m_150109_().m_36054_(new ItemStack(dollars, price - 1));
        buy(fritz, shop, 1, 0, 1);
        assertEquals(TraderMenu.Status.INSUFFICIENT_MONEY, shop.status());
        assertEquals(before, count(fritz, goods));
        assertEquals(price - 1, count(fritz, dollars));

        fritz.m_150109_().m_36054_(new ItemStack(dollars, 1));
        // a buy from a tier the menu does not show is refused
        buy(fritz, shop, 2, 0, 1);
        assertEquals(TraderMenu.Status.INVALID_OFFER, shop.status());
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
        int money = count(fritz, dollars);
        ItemStack bread = new ItemStack(Items.f_42406_, 4);
        int quote = shop.quoteSale(bread, 2);
        assertTrue(quote > 0, "bread does not sell");
        fritz.m_150109_().m_36054_(bread.m_41777_());
        int slot = slotOf(fritz, Items.f_42406_);
        int breadBefore = count(fritz, Items.f_42406_);
        // the sell button of the slot, two pieces: as the server's button-click handler passes it on
        shop.m_6366_(fritz, SELL_BUTTONS + slot * 64 + 2 - 1);
        assertEquals(TraderMenu.Status.SOLD, shop.status());
        assertEquals(breadBefore - 2, count(fritz, Items.f_42406_));
        assertEquals(money + quote, count(fritz, dollars));
    }

    private static final int SELL_BUTTONS = 5000;

    private static int slotOf(ServerPlayer player, Item item) {
        for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
            if (player.m_150109_().m_8020_(slot).m_150930_(item)) return slot;
        }
        throw new AssertionError("no " + item + " in the inventory");
    }

    /** The client's buy button: the server-bound trader_buy payload from that player. */
    private static void buy(ServerPlayer player, TraderMenu shop, int tier, int offer, int quantity) {
        NetworkRegistry.findChannel(DtcSettlements.id("trader_buy")).setLocalSender(() -> player);
        PacketDistributor.sendToServer(new TraderBuyPayload(shop.f_38840_, tier, offer, quantity));
        server.tick(1);
    }

    private static int count(ServerPlayer player, Item item) {
        int total = 0;
        for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
            ItemStack stack = player.m_150109_().m_8020_(slot);
            if (stack.m_150930_(item)) total += stack.m_41613_();
        }
        return total;
    }

    /** A trader settlement around the planned anchor, its trader standing on the anchor. */
    private static void register(SettlementApi api, ZoneLayoutSnapshot.TraderAnchor anchor) {
        UUID settlement = UUID.nameUUIDFromBytes(("settlement " + anchor.anchorId()).getBytes());
        UUID trader = UUID.nameUUIDFromBytes(("trader " + anchor.anchorId()).getBytes());
        int x = anchor.x();
        int z = anchor.z();
        BlockBox area = new BlockBox(x - 32, -64, z - 32, x + 32, 320, z + 32);
        ServerLevel level = server.server.m_129783_();
        // the trader stands on the ground the generator makes there; the chunk itself stays unloaded
        int y = level.m_7726_().m_8481_().m_214096_(x, z, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, level,
                level.m_7726_().m_214994_());
        BlockBox yard = new BlockBox(x - 8, y - 8, z - 8, x + 8, y + 8, z + 8);
        WorldTraderArea yardArea = new WorldTraderArea("yard", "minecraft:overworld", yard, "trader_yard");
        WorldTraderAnchor stand = new WorldTraderAnchor("trader", new WorldPoint("minecraft:overworld", x, y, z),
                0.0, 0.0, "trader", "b7_settlements:haus2", 1, 2, 1, yardArea);
        api.registerSettlement(new SettlementRecord(settlement, SettlementSize.TOWN, "minecraft:overworld", area, 1L,
                List.of(trader), trader));
        api.registerPoi(new PoiRecord(trader, settlement, "b7_settlements:haus2", "minecraft:overworld", yard, yard,
                yard, null, null, null, null, null, List.of(), null, null, stand, null, 0, false, 1L, 1, 6));
    }
}
