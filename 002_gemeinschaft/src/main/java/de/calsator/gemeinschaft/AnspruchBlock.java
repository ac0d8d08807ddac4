/*
 * Handles right-clicks on a claim block. Off-hand clicks are passed on, and calls with the
 * f_46443_ flag set only return SUCCESS. For a ServerPlayer, klick runs on the server: it
 * registers an unrecorded block as a claim when placement finds no conflict, lets the owner pick
 * the block up again, and otherwise shows the claim info through Anzeige.info.
 */
package de.calsator.gemeinschaft;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/** Block eines Grundstücksanspruchs; Rechtsklick zeigt die Info oder hebt ihn wieder auf. */
public final class AnspruchBlock extends Block {
    public AnspruchBlock(BlockBehaviour.Properties eigenschaften) {
        super(eigenschaften);
    }

    @Override
    public InteractionResult m_6227_(BlockState zustand, Level welt,
                                     BlockPos pos, Player spieler, InteractionHand hand, BlockHitResult treffer) {
        // Off-hand clicks are passed on, so the claim logic runs only for main-hand clicks.
        if (hand != InteractionHand.MAIN_HAND) {
            return InteractionResult.PASS;
        }
        // With f_46443_ set, SUCCESS is returned without touching any claim data; claims only
        // change in the ServerPlayer branch below.
        if (welt.f_46443_) {
            return InteractionResult.SUCCESS;
        }
        if (spieler instanceof ServerPlayer sp) {
            klick(sp, welt, pos);
        }
        return InteractionResult.SUCCESS;
    }

    /**
     * Noch nicht eingetragener Block wird eingetragen, sofern er keinen Konflikt hat; bei Konflikt
     * passiert nichts. Schleicht der Besitzer mit leerer Hand, hebt er den Block auf, sonst folgt
     * die Info.
     */
    static void klick(ServerPlayer spieler, Level welt, BlockPos pos) {
        String dim = Mc.dim(welt);
        Daten.Anspruch anspruch = Schutz.anspruchAn(dim, pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
        // No claim is recorded at this position. A non-null result from Schutz.platzierung means a
        // conflict, and the click then ends silently.
        if (anspruch == null) {
            if (Schutz.platzierung(Mc.server(spieler), dim, pos.m_123341_(), pos.m_123343_(),
                    spieler.m_20149_()) != null) {
                return;
            }
            anspruch = Ereignisse.eintragen(spieler, dim, pos);
        }
        // Pickup needs all three checks to hold, including that the claim's owner string equals
        // this player's id string; if any fails, the info is shown instead.
        if (spieler.m_6144_() && spieler.m_21205_().m_41619_()
                && anspruch.besitzer.equals(spieler.m_20149_())) {
            welt.m_7471_(pos, false);
            // The claim leaves the stored list before Daten.geaendert marks the data as changed,
            // so the block and its record disappear together.
            Daten.inhalt().ansprueche.remove(anspruch);
            Daten.geaendert();
            ItemStack stack = new ItemStack((ItemLike) Gemeinschaft.ANSPRUCH_ITEM.get());
            // If m_36054_ reports that the item could not be added, the stack goes to m_19983_
            // instead.
            if (!spieler.m_150109_().m_36054_(stack)) {
                spieler.m_19983_(stack);
            }
            Mc.leiste(spieler, Component.m_237115_("b7_gemeinschaft.claim.picked_up"));
            return;
        }
        Anzeige.info(spieler, anspruch);
    }
}
