/*
 * Routes trader access through a dedicated key instead of the mouse. Both entity-interact events
 * are cancelled for tagged villagers, while onInteractionKey checks the player and the target and
 * then calls openTrader. openTrader checks the settlement id and the currency, resolves the
 * canonical trader, and runs reward and progression steps. It then builds one TraderMenuData
 * snapshot through opening and sends it with the screen-open call. opening derives the game day
 * and stock epoch, reads or generates the stock period from the economy ledger, and assembles
 * per-tier offers, mission offers, sell quotes and route views, using the single shared
 * TraderStockService.
 */
package de.quavero.settlements.runtime.economy;

import de.calsator.world.port201.PortReach;
import de.calsator.world.port201.RegistryFriendlyByteBuf;
import de.ixvenia.dtccore.B7CoreRegeln;
import de.ixvenia.dtccore.tier.TieredToolSystem;
import de.quavero.settlements.runtime.DtcSettlements;
import de.quavero.settlements.runtime.index.MacroPlanTraderChain;
import de.quavero.settlements.runtime.mission.TraderIdentity;
import de.quavero.settlements.runtime.progression.TraderProgressionSavedData;
import de.quavero.settlements.runtime.progression.TraderProgressionService;
import de.quavero.settlements.runtime.reload.DtcRuntimeCatalogBundle;
import de.quavero.settlements.runtime.reload.RuntimeCatalogContexts;
import de.quavero.settlements.runtime.safezone.TraderSafezoneRewards;
import de.quavero.settlements.runtime.safezone.TraderSafezoneService;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.network.NetworkHooks;

public final class TraderInteractionService {
    /**
     * Maximum distance handed to the entity pick in onInteractionKey.
     */
    private static final double TARGET_RAY_DISTANCE = 6.0D;
    /**
     * Supplies the stock epoch and generated stock periods to every opening call on this service
     * instance.
     */
    private final TraderStockService stock = new TraderStockService();

    public void suppressMouseInteraction(PlayerInteractEvent.EntityInteract event) {
        if (!isDtcTrader(event.getTarget())) {
            return;
        }
        // Cancelling keeps the mouse interaction from acting on a tagged trader, so only the
        // interaction key opens its menu; villagers without the tag are left alone.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.PASS);
    }

    /**
     * Same suppression for the specific-hit variant of the interact event, so neither event
     * variant gets through for a trader.
     */
    public void suppressMouseInteraction(PlayerInteractEvent.EntityInteractSpecific event) {
        if (!isDtcTrader(event.getTarget())) {
            return;
        }
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.PASS);
    }

    /**
     * Returns true when a trader was targeted, so the key press counts as consumed even if no menu
     * opens; returns false when the player checks fail or no trader is hit.
     */
    public boolean onInteractionKey(ServerPlayer player) {
        // Bails out before any entity pick when one of the player state checks fails or when
        // f_36096_ differs from f_36095_.
        if (player.m_213877_() || !player.m_6084_() || player.m_5833_()
                || player.m_6117_() || player.f_36096_ != player.f_36095_) {
            return false;
        }
        // The pick must yield an EntityHitResult whose entity is a Villager with the trader tag,
        // searched within TARGET_RAY_DISTANCE among entities that pass the predicate.
        if (!(ProjectileUtil.m_278180_(
                player,
                entity -> !entity.m_5833_() && entity.m_6087_(),
                TARGET_RAY_DISTANCE) instanceof EntityHitResult entityHit)
                || !(entityHit.m_82443_() instanceof Villager villager)
                || !isDtcTrader(villager)) {
            return false;
        }
        // A targeted trader consumes the key even when it cannot be reached.
        if (!player.m_9236_().m_6857_().m_61937_(villager.m_20183_())
                || !PortReach.canInteractWithEntity(player, villager.m_20191_(), 0.0D)) {
            return true;
        }
        openTrader(player, villager);
        return true;
    }

    private void openTrader(ServerPlayer player, Villager villager) {
        // Catalogs are resolved for the player's current level on each open.
        DtcRuntimeCatalogBundle catalogs = RuntimeCatalogContexts.get().require(player.m_9236_());
        UUID settlementId = TraderIdentity.settlementUuid(villager.m_19880_()).orElse(null);
        // A villager without a settlement id in its tags, or a trader catalog whose currency is
        // not available, stops here; the message is only sent when f_8906_ is set.
        if (settlementId == null || !new CurrencyAdapter().available(catalogs.traderCatalog())) {
            if (player.f_8906_ != null) {
                player.m_240418_(Component.m_237115_("gui.b7_settlements.trader.currency_missing"), true);
            }
            return;
        }
        // A null result means trading is disallowed, the villager is out of place, or the chain
        // entry does not match; this path returns without any message.
        MacroPlanTraderChain.Trader canonical = canonicalTrader(player, villager, settlementId);
        if (canonical == null) {
            return;
        }
        // Rewards, route completion, reconcile and inventory normalization all run before opening
        // builds the snapshot, so the menu data already reflects their effects.
        TraderSafezoneRewards.onCanonicalInteraction(player, villager, canonical);
        if (DtcSettlements.progression().completeRouteAtTrader(player, settlementId)
                == TraderProgressionSavedData.RouteCompletionResult.COMPLETED) {
            player.m_240418_(Component.m_237115_(
                    "message.b7_settlements.trade_route_completed"), true);
        }
        DtcSettlements.progression().reconcile(player);
        // A positive count from normalization triggers m_38946_ on f_36095_.
        if (TieredToolSystem.normalizeLegacyBrawlingInventory(player) > 0) {
            player.f_36095_.m_38946_();
        }
        // One snapshot feeds both the server-side menu factory and the buffer written for the
        // client, so both sides start from the same data.
        TraderMenuData data = opening(player, villager, settlementId,
                canonical, catalogs);
        DtcSettlements.radar().send(player, false);
        NetworkHooks.openScreen(player,
                new SimpleMenuProvider((id, inventory, opener) ->
                        new TraderMenu(id, inventory, data),
                        Component.m_237115_("gui.b7_settlements.trader.title")),
                buffer -> data.write(new RegistryFriendlyByteBuf(
                        buffer, player.f_8924_.m_206579_())));
    }

    /** Traders are villagers carrying the settlement trader tag. */
    private static boolean isDtcTrader(Entity entity) {
        // Tagged entities that are not Villagers are rejected, and so are Villagers without the
        // literal tag.
        return entity instanceof Villager && entity.m_19880_().contains("b7_settlements.trader");
    }

    /**
     * Resolves catalogs and the canonical trader itself. Unlike openTrader, it throws when the
     * trader does not resolve, and it skips the currency check and the reward and progression side
     * effects.
     */
    TraderMenuData opening(ServerPlayer player, Villager villager, UUID settlementId) {
        DtcRuntimeCatalogBundle catalogs = RuntimeCatalogContexts.get().require(player.m_9236_());
        MacroPlanTraderChain.Trader canonical = canonicalTrader(player, villager, settlementId);
        if (canonical == null) {
            throw new IllegalStateException("trader is absent from the complete V10 MacroPlan chain");
        }
        return opening(player, villager, settlementId, canonical, catalogs);
    }

    private TraderMenuData opening(
            ServerPlayer player, Villager villager, UUID settlementId,
            MacroPlanTraderChain.Trader canonical, DtcRuntimeCatalogBundle catalogs) {
        // Captures the stage context once; its current and read accessors are handed to the ledger
        // below.
        TraderStageAccess.Context currentStage = TraderStageAccess.capture(
                player, villager, catalogs);
        // Converts to a 1-based day of 24,000 ticks: a linear value of 47,999 gives floorDiv 1, so
        // day 2, and floorDiv rounds negative values down.
        long gameDay = Math.floorDiv(
                B7CoreRegeln.linear(player.m_284548_().m_46468_()), 24_000L) + 1L;
        long epoch = stock.stockEpoch(gameDay);
        // Pending mission deliveries are handled before the ledger and the progression view are
        // read.
        DtcSettlements.missionBoard().deliverPending(player);
        TraderEconomySavedData ledger = TraderEconomySavedData
                .get(player.m_284548_().m_7654_());
        TraderProgressionService.PlayerView progression =
                DtcSettlements.progression().view(player, settlementId);
        // When progression is active its highest unlocked tier is used, otherwise the ledger's
        // per-player tier; this bounds how many tier views are built.
        int unlocked = progression.progressionActive()
                ? progression.highestUnlockedTier() : ledger.tier(player.m_20148_());
        UUID traderEntityId = villager.m_20148_();
        String specialization = specialization(player, settlementId);
        // The ledger decides whether the stored period for this epoch can be reused. The generator
        // lambda builds a period per tier from the merchant catalog, m_7328_, the settlement and
        // trader ids, the epoch, the specialization and the tier.
        TraderStockPeriods.Period period = ledger.stockPeriod(
                player.m_20148_(), traderEntityId, settlementId, epoch,
                currentStage::current, currentStage::read,
                tier -> stock.generatePeriod(
                        Block7ShopCatalog.forMerchant(catalogs.traderCatalog()),
                        player.m_284548_().m_7328_(), settlementId.toString(),
                        traderEntityId.toString(), epoch, specialization, tier));
        // One TierOfferView is built per tier from 1 to unlocked; if unlocked is 0 or less, the
        // list stays empty.
        List<TraderMenuData.TierOfferView> tiers = new ArrayList<>(unlocked);
        for (int tier = 1; tier <= unlocked; tier++) {
            List<TraderMenuData.OfferView> offers = period
                    .offers(tier).stream().map(offer -> {
                // An offer whose item is missing from the catalog shows rarity "unknown" and an
                // empty stats string; the remaining count comes from the ledger for this player,
                // trader and epoch.
                TraderCatalogEntry entry = Block7ShopCatalog.forMerchant(catalogs.traderCatalog()).entry(offer.item());
                return new TraderMenuData.OfferView(
                        offer.item(), offer.category().serializedName(),
                        offer.minimumTier(), offer.quantity(),
                        ledger.remaining(
                                player.m_20148_(), traderEntityId, epoch,
                                offer.item(), offer.quantity()),
                        offer.unitBuyPrice(),
                        offer.guaranteed(),
                        entry == null ? "unknown" : entry.rarity(),
                        entry == null ? "" : stats(entry));
            }).toList();
            // Missions are attached only to the tier equal to the canonical trader's tier, and
            // every other tier gets an empty list. The board uses its own epoch derived from
            // gameDay, separate from the stock epoch.
            List availableMissions = tier == canonical.tier()
                    ? DtcSettlements.missionBoard().offers(player, canonical.traderEntityUuid(),
                    canonical.settlementUuid(), TraderStockCadence.missionBoardEpoch(gameDay), canonical.tier())
                    : List.of();
            tiers.add(new TraderMenuData.TierOfferView(tier, offers, availableMissions));
        }
        // Every active entry with sales enabled becomes a quote, sorted by item id into a
        // LinkedHashMap so the order stays stable; a duplicate item id throws instead of merging.
        Map<String, TraderMenuData.SellQuoteView> sellQuotes = Block7ShopCatalog
                .forMerchant(catalogs.traderCatalog()).entriesById().values().stream()
                .filter(entry -> entry.active() && entry.quoteTerms().saleEnabled())
                .sorted(Comparator.comparing(TraderCatalogEntry::item))
                .collect(Collectors.toMap(TraderCatalogEntry::item,
                        TraderMenuData.SellQuoteView::from,
                        (first, ignored) -> {
                            throw new IllegalStateException(
                                    "duplicate trader sell quote " + first.itemId());
                        },
                        LinkedHashMap::new));
        return new TraderMenuData(
                traderEntityId, settlementId,
                villager.m_5446_().getString(), specialization, gameDay,
                epoch, unlocked, tiers,
                sellQuotes,
                DtcSettlements.missionBoard().activeView(player),
                progression.progressionActive(), progression.progress(),
                progression.threshold(), routeOffer(progression.routeOffer()),
                activeRoute(progression.activeRoute()),
                progression.finalTierUnlocked());
    }

    /**
     * Resolves the trader from the MacroPlan chain when the safezone allows trading,
     * the villager stands at its desired position and matches entity and dimension.
     */
    private static MacroPlanTraderChain.Trader canonicalTrader(
            ServerPlayer player, Villager villager, UUID settlementId) {
        // Rejects the trader when the safezone disallows trading, or when a desired position
        // exists and differs from the villager's block position; with no desired position, this
        // check passes.
        if (!TraderSafezoneService.allowsTrading(player.m_9236_().m_7654_(), settlementId)
                || TraderSafezoneService.desiredTraderPosition(player.m_9236_().m_7654_(), settlementId)
                .filter(position -> !position.equals(villager.m_20183_())).isPresent()) {
            return null;
        }
        // The chain entry must carry this villager's UUID, and its anchor dimension string must
        // equal the player's current dimension id; any mismatch yields null.
        String presentedDimension = player.m_9236_().m_46472_().m_135782_().toString();
        return MacroPlanTraderChain.resolve(player.m_9236_().m_7654_())
                .flatMap(chain -> chain.trader(settlementId))
                .filter(trader -> trader.traderEntityUuid().equals(villager.m_20148_()))
                .filter(trader -> trader.anchor().position()
                        .dimension().equals(presentedDimension))
                .orElse(null);
    }

    /**
     * Null maps to null here and in activeRoute and marker, so absent route data reaches the menu
     * as null.
     */
    private static TraderMenuData.RouteOfferView routeOffer(
            TraderProgressionService.RouteOffer offer) {
        if (offer == null) {
            return null;
        }
        return new TraderMenuData.RouteOfferView(offer.claimId(), offer.sourceTier(),
                offer.unlockedTier(), offer.threshold(), marker(offer.target()));
    }

    private static TraderMenuData.ActiveRouteView activeRoute(
            TraderProgressionService.ActiveRouteView route) {
        if (route == null) {
            return null;
        }
        return new TraderMenuData.ActiveRouteView(route.sourceTier(), route.targetTier(),
                marker(route.target()));
    }

    private static TraderMenuData.TraderMarkerView marker(
            TraderProgressionService.MarkerView marker) {
        if (marker == null) {
            return null;
        }
        return new TraderMenuData.TraderMarkerView(marker.targetKey(), marker.name(),
                marker.symbol(), marker.tier(), marker.position().dimension(),
                marker.position().x(), marker.position().y(), marker.position().z());
    }

    /**
     * The settlement returned for mission index 1 is always "generalist". Others take one of six
     * fixed values by floorMod of settlementId.hashCode(), so the choice is stable per settlement;
     * a hash of -1 gives index 5, "furniture".
     */
    private static String specialization(ServerPlayer player, UUID settlementId) {
        if (DtcSettlements.progression()
                .missionSettlement(player.m_9236_().m_7654_(), 1)
                .filter(settlementId::equals).isPresent()) {
            return "generalist";
        }
        String[] values = {"food", "medicine", "tools", "weapons", "armor", "furniture"};
        return values[Math.floorMod(settlementId.hashCode(), values.length)];
    }

    /**
     * Builds a label such as "DMG 7 | DUR 250 | PLACE" in fixed key order. Numeric keys appear
     * only when positive, healing only when non-blank, and placeable only when it is exactly
     * Boolean.TRUE; no matches give an empty string.
     */
    private static String stats(TraderCatalogEntry entry) {
        Map<String, Object> analysis = entry.analysis();
        List<String> values = new ArrayList<>();
        addPositive(values, "DMG", analysis.get("attackDamage"));
        addPositive(values, "ARM", analysis.get("armorValue"));
        addPositive(values, "DUR", analysis.get("durability"));
        addPositive(values, "FOOD", analysis.get("nutrition"));
        addPositive(values, "HYD", analysis.get("hydration"));
        addPositive(values, "TECH", analysis.get("technologyStrength"));
        Object healing = analysis.get("healing");
        if (healing != null && !String.valueOf(healing).isBlank()) {
            values.add("HEAL " + healing);
        }
        if (Boolean.TRUE.equals(analysis.get("placeable"))) {
            values.add("PLACE");
        }
        return String.join(" | ", values);
    }

    private static void addPositive(List<String> values, String label, Object value) {
        if (!(value instanceof Number number) || number.doubleValue() <= 0.0D) {
            return;
        }
        double decimal = number.doubleValue();
        // Whole values print without a fraction: 7.0 prints as "7", while 2.5 stays "2.5".
        values.add(label + " " + (decimal == Math.rint(decimal)
                ? Long.toString(Math.round(decimal)) : Double.toString(decimal)));
    }
}
