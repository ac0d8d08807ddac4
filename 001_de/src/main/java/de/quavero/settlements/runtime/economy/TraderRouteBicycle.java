/*
 * Delivers a one-time reward item for a single route claim from trader tier 1 to tier 2. claim()
 * re-checks the server-side offer, inserts one b7_vehicles:rostesel into the player's inventory,
 * then commits the claim through TraderProgressionService. A boolean player attachment marks that
 * the item was inserted, so a repeated claim skips the insertion. When the claim does not commit,
 * the attachment is removed and the currency snapshot taken beforehand is restored. visible() and
 * isRouteButton() gate the menu side.
 */
package de.quavero.settlements.runtime.economy;

import b7port.b7_world.B7Alt;

import com.mojang.serialization.Codec;

import de.calsator.world.port201.AttachmentRegister;
import de.calsator.world.port201.AttachmentType;
import de.calsator.world.port201.Attachments;
import de.quavero.settlements.runtime.progression.TraderProgressionSavedData;
import de.quavero.settlements.runtime.progression.TraderProgressionService;

import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "b7_settlements")
public final class TraderRouteBicycle {
    private static final int NORMAL_BUTTON = 13_002;
    private static final int BICYCLE_BUTTON = 13_003;
    private static final String CLAIM =
            "b7_settlements:claim/route_start_forest_to_burnt_forest";
    private static final ResourceLocation BICYCLE =
            new ResourceLocation("b7_vehicles:rostesel");
    /**
     * Receipt flag, false by default and stored under the field "claimed". It is set right after
     * the insertion and cleared again in the finally block whenever the claim does not commit.
     */
    private static final AttachmentType<Boolean> RECEIPT =
            AttachmentType.builder(() -> false)
                    .serialize(Codec.BOOL.fieldOf("claimed").codec())
                    .copyOnDeath()
                    .build();

    static {
        AttachmentRegister.create("b7_settlements")
                .register("t1_route_bicycle_claim", () -> RECEIPT);
    }

    private TraderRouteBicycle() {
    }

    /**
     * Shows the offer only for the tier 1 to 2 route with this claim id, and only while the item
     * id resolves in the registry.
     */
    public static boolean visible(TraderMenuData.RouteOfferView view) {
        return view != null && view.sourceTier() == 1 && view.unlockedTier() == 2
                && CLAIM.equals(view.claimId()) && bicycle() != null;
    }

    static boolean isRouteButton(int buttonId) {
        return buttonId == NORMAL_BUTTON || buttonId == BICYCLE_BUTTON;
    }

    static TraderProgressionService.ClaimOutcome claim(TraderProgressionService service,
            ServerPlayer player, UUID traderUuid, String claimId) {
        TraderProgressionService.RouteOffer offer = service.view(player, traderUuid).routeOffer();
        Item item = bicycle();
        // The caller's claim id must match both this route and the offer the service currently
        // reports. A stale id or a different route yields UNAVAILABLE with nothing changed.
        if (item == null || !CLAIM.equals(claimId)
                || offer == null || !CLAIM.equals(offer.claimId())
                || offer.sourceTier() != 1 || offer.unlockedTier() != 2) {
            return unavailable();
        }
        if (Boolean.TRUE.equals(Attachments.getExistingDataOrNull(player, RECEIPT))) {
            // The receipt records an earlier insertion; never insert the bicycle twice.
            return service.claim(player, traderUuid, claimId);
        }
        Inventory inventory = player.m_150109_();
        // Space is checked before any snapshot, so a full inventory returns without touching money
        // or the receipt.
        if (!InventoryDelivery.available(inventory)
                || inventory.f_35974_.stream().noneMatch(ItemStack::m_41619_)) {
            player.m_5661_(Component.m_237115_(
                    "gui.b7_settlements.trader.route_bicycle_full"), true);
            return unavailable();
        }
        // Both snapshots are taken before insertion: the currency one feeds the rollback in the
        // finally block, and the gain baseline feeds afterCommit.
        CurrencyAdapter currency = new CurrencyAdapter();
        CurrencyAdapter.InventorySnapshot money = currency.snapshot(player);
        ConfirmedInventoryGain.Snapshot gainBaseline =
                ConfirmedInventoryGain.capture(player);
        ItemStack bicycle = new ItemStack(item);
        boolean committed = false;
        TraderProgressionService.ClaimOutcome claim;
        try {
            InventoryDelivery.Result inserted =
                    InventoryDelivery.insert(inventory, bicycle, 1);
            // A partial insert returns from inside the try, so the finally block still runs with
            // committed false and rolls back.
            if (inserted.inserted() != 1 || inserted.remainder() != 0) {
                player.m_5661_(Component.m_237115_(
                        "gui.b7_settlements.trader.route_bicycle_full"), true);
                return unavailable();
            }
            Attachments.setData(player, RECEIPT, Boolean.TRUE);
            claim = service.claim(player, traderUuid, claimId);
            committed = claim.status()
                    == TraderProgressionService.ClaimStatus.CLAIMED;
        } catch (RuntimeException exception) {
            // On an exception, the saved progression data decides whether the claim was recorded;
            // the finally block acts on that answer, and the exception is rethrown.
            committed = TraderProgressionSavedData.get(
                    player.m_284548_().m_7654_())
                    .player(player.m_20148_()).claimed(claimId);
            throw exception;
        } finally {
            if (committed) {
                B7Alt.getPlayerIo(player.m_284548_().m_7654_().m_6846_()).m_78433_(player);
            } else {
                Attachments.removeData(player, RECEIPT);
                // The claim was not committed: drop the receipt and roll the inventory back.
                currency.restore(player, money);
            }
        }
        // afterCommit runs only after a committed claim. Any error from it, including
        // LinkageError, is discarded, so the CLAIMED outcome is still returned.
        if (committed) {
            try {
                ConfirmedInventoryGain.afterCommit(player, gainBaseline, bicycle, 1);
            } catch (LinkageError | RuntimeException ignored) {
            }
        }
        return claim;
    }

    /**
     * Returns null unless m_7981_ on the same registry maps the looked-up item back to BICYCLE. A
     * null result makes visible() false and claim() unavailable.
     */
    private static Item bicycle() {
        return BuiltInRegistries.f_257033_.m_6612_(BICYCLE)
                .filter(item -> BICYCLE.equals(BuiltInRegistries.f_257033_.m_7981_(item)))
                .orElse(null);
    }

    private static TraderProgressionService.ClaimOutcome unavailable() {
        return new TraderProgressionService.ClaimOutcome(
                TraderProgressionService.ClaimStatus.UNAVAILABLE, false);
    }
}
