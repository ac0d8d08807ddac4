/*
 * Handles server-side loot interactions. A main-hand right click or a loot-key request resolves
 * the targeted block to a loot node, either a POI node from the settlement index or a field node,
 * and opens a vending screen or a free-loot session. openAuthoredNode runs its checks in a fixed
 * order: reach, lookup, authored cell, ray confirmation, live settlement, profile validation and
 * tier. Once it has found a node, a refusal shows the unavailable message. Breaking or placing
 * over a free-loot node tombstones it and invalidates its sessions, and all session state lives in
 * the shared LootNodeSessionService.
 */
package de.quavero.settlements.runtime.loot;

import com.mojang.logging.LogUtils;

import de.calsator.world.port201.PortReach;
import de.calsator.world.port201.RegistryFriendlyByteBuf;
import de.ixvenia.dtccore.B7CoreRegeln;
import de.quavero.settlements.common.model.LootNodeMode;
import de.quavero.settlements.runtime.api.LootNodeLookup;
import de.quavero.settlements.runtime.api.LootProgressionApi;
import de.quavero.settlements.runtime.api.PoiRecord;
import de.quavero.settlements.runtime.api.WorldInteractionBox;
import de.quavero.settlements.runtime.economy.CurrencyAdapter;
import de.quavero.settlements.runtime.economy.MissionRewardService;
import de.quavero.settlements.runtime.economy.TraderCatalogEntry;
import de.quavero.settlements.runtime.economy.TraderMenuData;
import de.quavero.settlements.runtime.index.SettlementIndexSavedData;
import de.quavero.settlements.runtime.mission.TraderMissionSavedData;
import de.quavero.settlements.runtime.reload.DtcRuntimeCatalogBundle;
import de.quavero.settlements.runtime.reload.RuntimeCatalogContexts;
import de.quavero.settlements.runtime.vending.VendingMenu;
import de.quavero.settlements.runtime.vending.VendingMenuData;
import de.quavero.settlements.runtime.vending.VendingStockSavedData;
import de.quavero.settlements.runtime.vending.VendingStockService;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.network.NetworkHooks;

import org.slf4j.Logger;

public final class LootNodeInteractionService {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Distance, in blocks, that the confirmation ray in validServerHit continues past the reported
     * impact point, so the ray is sure to reach the hit block itself.
     */
    private static final double SERVER_HIT_CONFIRMATION_DEPTH = 1.25D;
    /**
     * Open loot sessions, shared by opening, POI and node invalidation, dimension clearing and the
     * session count.
     */
    private final LootNodeSessionService sessions = new LootNodeSessionService();
    private final VendingStockService vendingStock = new VendingStockService();
    /**
     * Last key-request time per player. Weak keys let entries go once a player object is no longer
     * referenced, and clear empties the map.
     */
    private final Map<ServerPlayer, Long> lastKeyRequest = new WeakHashMap<>();
    /**
     * Only main-hand clicks by server players are handled. When openAuthoredNode claims the block,
     * even just to show the unavailable message, the event is cancelled with SUCCESS so vanilla
     * interaction does not also run.
     */
    public void onRightClickBlock(PlayerInteractEvent.RightClickBlock event){ if (event.getHand() != InteractionHand.MAIN_HAND) return; if (!(event.getEntity() instanceof ServerPlayer player)) return; if (openAuthoredNode(player, event.getHitVec())) { event.setCanceled(true); event.setCancellationResult(InteractionResult.SUCCESS); } }
    /**
     * Requests are refused when any player-state check fails or the two menu fields differ. The
     * stored time is replaced before the comparison, so a second request with the same time value
     * returns false. The server's own ray picks the target. If no authored node claims it, the
     * recovery, mine-pickup and immersive bridges are tried in that order, and the first that
     * opens wins.
     */
    public boolean onLootKey(ServerPlayer player){ if (player.m_213877_() || !player.m_6084_() || player.m_5833_() || player.m_6117_() || player.f_36096_ != player.f_36095_) return false; long now = player.m_9236_().m_46467_(); Long last = lastKeyRequest.put(player, now); if (last != null && now <= last) return false; BlockHitResult hit = serverRay(player); if (hit == null) return false; if (openAuthoredNode(player, hit)) return true; if (RecoveryLootKeyBridge.tryOpen(player)) return true; if (MinePickupBridge.tryOpen(player)) return true; return ImmersiveLootKeyBridge.tryOpen(player); }
    /**
     * Returns false only when the block is out of reach, holds no node, holds a NATIVE_PASSTHROUGH
     * node or is deferred to decor delegation, so callers can fall back. Every later refusal shows
     * the message and returns true.
     */
    private boolean openAuthoredNode(ServerPlayer player, BlockHitResult hit){ BlockPos pos = hit.m_82425_(); if (!PortReach.canInteractWithBlock(player, pos, 0.0D)) return false; String dimension = player.m_284548_().m_46472_().m_135782_().toString(); SettlementIndexSavedData index = SettlementIndexSavedData.get(player.m_284548_().m_7654_()); LootNodeLookup lookup = index.lootNodeAt(dimension, pos).orElse(null); PoiRecord liveSettlement = null; LootNodeAccess access;
        // Positions missing from the settlement index fall back to field loot. liveSettlement
        // stays null for field nodes, and the settlement and tier checks below rely on that.
        if (lookup == null) { var field = PhaseFiveFieldLoot.find(player.m_284548_(), pos).orElse(null); if (field == null) return false; access = LootNodeAccess.field(field); }
        else { if (lookup.node().mode() == LootNodeMode.NATIVE_PASSTHROUGH) return false; access = LootNodeAccess.poi(lookup); liveSettlement = index.poi(lookup.poiUuid()).orElse(null); }
        // The runtime bundle supplies the object profiles, loot data and trader catalog that the
        // later steps use.
        DtcRuntimeCatalogBundle bundle = RuntimeCatalogContexts.get().require(player.m_284548_());
        // The hit block must be one of the node's component positions in the same dimension, so a
        // node spanning several blocks accepts a click on any of its cells.
        boolean authoredCell = access.node().componentPositions().stream().anyMatch(point -> point.dimension().equals(dimension) && point.x() == pos.m_123341_() && point.y() == pos.m_123342_() && point.z() == pos.m_123343_());
        if (!authoredCell) { unavailable(player); return true; }
        // validServerHit establishes that this authored node is the nearest
        // server-side block along the player ray.
        if (!validServerHit(player, hit, access.node().interactionBox())) { unavailable(player); return true; }
        // A POI node counts only while the index still holds its POI and that POI belongs to the
        // settlement recorded in the lookup. A missing or reassigned POI is refused.
        if (lookup != null && (liveSettlement == null || !liveSettlement.settlementUuid().equals(lookup.settlementUuid()))) { unavailable(player); return true; }
        if (!bundle.lootObjectProfiles().validates(player.m_284548_(), access.node())) {
            // When the profile rejects the node, decor delegation may take it instead, and
            // returning false lets the caller's other handlers run.
            if (DecorPoiLootDelegation.defers(player, pos, access, bundle)) return false;
            unavailable(player);
            return true;
        }
        // Vending POI nodes use vendingTier, field nodes use effectiveFieldTier, and other POI
        // nodes use effectiveTier. Each of these returns 0 on unusable loot data, and any result
        // below 1 is refused.
        int tier = lookup != null && access.node().mode() == LootNodeMode.VENDING_SHOP ? vendingTier(player, access, liveSettlement, bundle.lootData()) : lookup == null ? effectiveFieldTier(player, pos, access, bundle.lootData()) : effectiveTier(player, pos, lookup, liveSettlement, bundle.lootData()); if (tier < 1) { unavailable(player); return true; }
        if (lookup != null && access.node().mode() == LootNodeMode.VENDING_SHOP) { openVending(player, lookup, pos, tier, bundle); return true; }
        // VENDING_SHOP reaches this line only for field nodes, so field vending is refused along
        // with every other mode except FREE_LOOT.
        if (access.node().mode() != LootNodeMode.FREE_LOOT) { unavailable(player); return true; }
        // The money reward is priced as a FETCH_SUPPLIES mission at the chosen tier.
        int money = new MissionRewardService().moneyReward(MissionRewardService.MissionType.FETCH_SUPPLIES, tier);
        // Any status other than OPENED shows the unavailable message but still returns true,
        // because the node was matched.
        var status = sessions.open(player, access, tier, money, bundle, hit); if (status != LootNodeSessionService.OpenStatus.OPENED) unavailable(player); return true; }
    /**
     * Casts from the eye along the look vector for the interaction range plus 0.25 blocks, using
     * outline shapes and ignoring fluids. The result is kept only if it is a block hit that also
     * passes the reach check with the same 0.25 margin. Returns null when m_5833_ is true.
     */
    private static BlockHitResult serverRay(ServerPlayer player){ if (player.m_5833_()) return null; Vec3 eye = player.m_146892_(); Vec3 end = eye.m_82549_(player.m_20154_().m_82490_(PortReach.blockInteractionRange(player) + 0.25D)); ClipContext context = new ClipContext(eye, end, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player); BlockHitResult result = TallReach.clip(player.m_284548_(), context); return result != null && result.m_6662_() == HitResult.Type.BLOCK && PortReach.canInteractWithBlock(player, result.m_82425_(), 0.25D) ? result : null; }
    /**
     * Refuses with a missing-currency message when the adapter finds no currency in the trader
     * catalog. The game number is floorDiv of B7CoreRegeln.linear's result by 24000 plus one, so 0
     * to 23999 gives 1 and 24000 gives 2. Stock is generated per stable key, epoch and tier, and
     * an exception shows the unavailable message. Sell quotes come from active, sale-enabled
     * entries sorted by item, and a duplicate item throws IllegalStateException.
     */
    private void openVending(ServerPlayer player, LootNodeLookup lookup, BlockPos pos, int tier, DtcRuntimeCatalogBundle bundle){ if (!new CurrencyAdapter().available(bundle.traderCatalog())) { player.m_240418_(Component.m_237115_("gui.b7_settlements.trader.currency_missing"), true); return; } long game=Math.floorDiv(B7CoreRegeln.linear(player.m_284548_().m_46468_()),24000L)+1L; long stockEpoch=vendingStock.stockEpoch(game); List<VendingStockService.Offer> offers; try{offers=vendingStock.generate(bundle.traderCatalog(),player.m_284548_().m_7328_(),lookup.node().stableKey(),stockEpoch,tier);}catch(RuntimeException exception){unavailable(player);return;} VendingStockSavedData stock=VendingStockSavedData.get(player.m_284548_().m_7654_()); List<VendingMenuData.OfferView> views=offers.stream().map(offer->new VendingMenuData.OfferView(offer.itemId(),offer.cycleQuantity(),stock.remaining(lookup.node().stableKey(),stockEpoch,offer.itemId(),offer.cycleQuantity()),offer.unitPrice(),offer.basicWater())).toList(); VendingMenuData data=new VendingMenuData(lookup.node().stableKey(),player.m_284548_().m_46472_().m_135782_().toString(),pos.m_123341_(),pos.m_123342_(),pos.m_123343_(),stockEpoch,tier,views,bundle.traderCatalog().entriesById().values().stream().filter(entry -> entry.active() && entry.quoteTerms().saleEnabled()).sorted(Comparator.comparing(TraderCatalogEntry::item)).collect(Collectors.toMap(TraderCatalogEntry::item,TraderMenuData.SellQuoteView::from,(first,second)->{throw new IllegalStateException("duplicate vending sell quote");},LinkedHashMap::new))); NetworkHooks.openScreen(player,new SimpleMenuProvider((id,inv,p)->new VendingMenu(id,inv,data),Component.m_237115_("gui.b7_settlements.vending.title")),buf->data.write(new RegistryFriendlyByteBuf(buf,player.f_8924_.m_206579_()))); }
    /**
     * Returns 0 on a non-positive generation, an unknown loot class or a failed profile lookup.
     * The cap is the lower of the profile and POI maxima. An active non-terminal mission on this
     * POI and the saved mission context each lower it further, and a value below 1 from either
     * yields 0. For example, profile 1..5, POI maximum 4, mission tier 3 and unlocked 6 give a
     * ceiling of 3. The roll result is then raised to at least the profile minimum.
     */
    private static int effectiveTier(ServerPlayer player,BlockPos pos,LootNodeLookup lookup,PoiRecord live,LootDataSnapshot data){ if(data.generation()<=0L)return 0; final LootClass lootClass;try{lootClass=LootClass.valueOf(lookup.node().lootClass().name());}catch(IllegalArgumentException exception){return 0;} final LootDataSnapshot.LootProfile profile;try{profile=data.profile(lootClass);}catch(RuntimeException exception){return 0;} TraderMissionSavedData missions=TraderMissionSavedData.get(player.m_9236_().m_7654_()); var mission=missions.active(player.m_20148_()); var context=LootNodeSavedData.get(player.m_9236_().m_7654_()).missionContext(lookup.poiUuid()).orElse(null); Integer missionTier=mission==null||!mission.poiUuid().equals(lookup.poiUuid())||mission.phase().terminal()?null:mission.tier(); int cap=Math.min(profile.maxLootTier(),live.maximumTier()); if(missionTier!=null){if(missionTier<1)return 0;cap=Math.min(cap,missionTier);} if(context!=null){if(context.tier()<1)return 0;cap=Math.min(cap,context.tier());} int allowed=permittedCeiling(LootProgressionApi.highestUnlockedTier(player),profile.minLootTier(),cap); if(allowed==0)return 0; int missionLevel=live.missionTier()==null?live.minimumTier():live.missionTier().level(); return Math.max(profile.minLootTier(),LootProgressionApi.rollTier(player,pos,allowed,missionLevel,lookup.node().stableKey())); }
    /**
     * Same ceiling rule without mission limits; the roll uses mission level 1. For example,
     * unlocked 2 with a profile minimum of 3 gives 0, which the caller refuses.
     */
    private static int effectiveFieldTier(ServerPlayer player,BlockPos pos,LootNodeAccess access,LootDataSnapshot data){ if(data.generation()<=0L)return 0; final LootDataSnapshot.LootProfile profile;try{profile=data.profile(LootClass.valueOf(access.node().lootClass().name()));}catch(RuntimeException exception){return 0;} int allowed=permittedCeiling(LootProgressionApi.highestUnlockedTier(player),profile.minLootTier(),Math.min(access.maximumTier(),profile.maxLootTier())); return allowed==0?0:Math.max(profile.minLootTier(),LootProgressionApi.rollTier(player,pos,allowed,1,access.node().stableKey())); }
    /**
     * Vending tiers are not rolled. The result is the highest unlocked tier limited by the profile
     * maximum, the node maximum and, when present, the live POI maximum, with no minimum check;
     * the caller refuses anything below 1.
     */
    private static int vendingTier(ServerPlayer player,LootNodeAccess access,PoiRecord live,LootDataSnapshot data){ if(data.generation()<=0L)return 0; final LootDataSnapshot.LootProfile profile;try{profile=data.profile(LootClass.valueOf(access.node().lootClass().name()));}catch(RuntimeException exception){return 0;} int cap=Math.min(profile.maxLootTier(),access.maximumTier()); if(live!=null)cap=Math.min(cap,live.maximumTier()); return Math.min(LootProgressionApi.highestUnlockedTier(player),cap); }
    /** Progress beyond a tier's authored ceiling is capped; progress below the minimum grants no tier. */
    static int permittedCeiling(int unlockedTier, int minimum, int cap) { int ceiling = Math.min(unlockedTier, cap); return ceiling < minimum ? 0 : ceiling; }
    /**
     * Only uncancelled breaks by server players on a server level consume a node.
     */
    public void onBreakBlock(BlockEvent.BreakEvent event){if(event.isCanceled()||!(event.getLevel() instanceof ServerLevel level)||!(event.getPlayer() instanceof ServerPlayer))return; consumeWithoutLoot(level,event.getPos());}
    /**
     * For a multi-place event, every replaced position is checked, so placing over any node cell
     * consumes that node.
     */
    public void onEntityPlace(BlockEvent.EntityPlaceEvent event){if(event.isCanceled()||!(event.getLevel() instanceof ServerLevel level)||!(event.getEntity() instanceof ServerPlayer))return; if(event instanceof BlockEvent.EntityMultiPlaceEvent multi)multi.getReplacedBlockSnapshots().forEach(snapshot->consumeWithoutLoot(level,snapshot.getPos())); else consumeWithoutLoot(level,event.getPos());}
    /**
     * Only FREE_LOOT nodes are consumed. Sessions on the node are invalidated before the tombstone
     * is written. If the write fails, the error is logged and the field marker is kept; otherwise
     * the marker is discarded.
     */
    public void invalidatePoi(UUID poiUuid){sessions.invalidatePoi(poiUuid);}/** Tombstones a broken or replaced free-loot node so it can no longer be looted. */private void consumeWithoutLoot(ServerLevel level,BlockPos pos){String dimension=level.m_46472_().m_135782_().toString();var lookup=SettlementIndexSavedData.get(level.m_7654_()).lootNodeAt(dimension,pos).orElse(null); LootNodeAccess access; if(lookup!=null){access=LootNodeAccess.poi(lookup);}else{var field=PhaseFiveFieldLoot.find(level,pos).orElse(null);if(field==null)return;access=LootNodeAccess.field(field);} if(access.node().mode()!=LootNodeMode.FREE_LOOT) return; sessions.invalidateNode(access.node()); if(!LootNodeSavedData.get(level.m_7654_()).consumeWithoutLoot(access.node())) LOGGER.error("DTC could not tombstone broken/replaced loot node {}",access.node().stableKey()); else access.discardFieldMarker(level);}
    /**
     * The hit point must lie in the node's interaction box and must not be at the eye, since a
     * near-zero vector gives no direction. If the confirmation clip finds any other block first,
     * the hit is invalid.
     */
    public static boolean validServerHit(ServerPlayer player,BlockHitResult hit,WorldInteractionBox box){ Vec3 actual = hit.m_82450_(); if(!inside(box,actual)) return false; Vec3 eye=player.m_146892_(); Vec3 direction = actual.m_82546_(eye); if(direction.m_82556_()<=1.0E-8) return false;
        // Extends the ray past the impact point and confirms the same block is hit first.
        Vec3 end=actual.m_82549_(direction.m_82541_().m_82490_(SERVER_HIT_CONFIRMATION_DEPTH)); BlockHitResult maximal=player.m_9236_().m_45547_(new ClipContext(eye,end,ClipContext.Block.OUTLINE,ClipContext.Fluid.NONE,player)); return maximal.m_6662_()==HitResult.Type.BLOCK && maximal.m_82425_().equals(hit.m_82425_()); }    /** Checks the point against the box in sixteenths of a block, with a small tolerance. */
    /**
     * Bounds are compared with world coordinates times 16. For example, x = 10.5 becomes 168,
     * which is inside a box from 160 to 176. The eps value lets hits that lie exactly on a face
     * pass despite rounding.
     */
    public static boolean inside(WorldInteractionBox box,Vec3 point){ double eps=0.0001D; double x=point.f_82479_*16.0D,y=point.f_82480_*16.0D,z=point.f_82481_*16.0D; return x>=box.minXSixteenths()-eps&&x<=box.maxXSixteenths()+eps&&y>=box.minYSixteenths()-eps&&y<=box.maxYSixteenths()+eps&&z>=box.minZSixteenths()-eps&&z<=box.maxZSixteenths()+eps;}
    /**
     * clear drops all sessions and key-request times, while clearDimension drops only sessions.
     * The unavailable message is sent only when f_8906_ is non-null.
     */
    public void clear(){sessions.clear();lastKeyRequest.clear();}public void clearDimension(String dimension){sessions.clearDimension(dimension);}public int activeSessionCount(){return sessions.activeSessionCount();}private static void unavailable(ServerPlayer player){if(player.f_8906_!=null)player.m_240418_(Component.m_237115_("message.b7_settlements.loot_unavailable"),true);}
}
