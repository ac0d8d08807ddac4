/*
 * Two client-side helpers that share no state. takt compares the drop key and the main hand with
 * their state from its previous call. When the key has just gone down, the main hand was empty
 * then and is empty now, and the off hand holds something, it sends three player-action packets.
 * auchBeiRuestung looks up a field and a method by reflection once, caches them in static fields,
 * and reports whether the object's enclosing instance answers clientView with an enum constant
 * named ARMOR.
 */
package de.calsator.leistung;

public final class Nebenhand {

    private Nebenhand() {}

    /**
     * Drop-key state at the previous takt call, used to detect the moment the key goes down.
     */
    private static boolean qUnten;
    /**
     * Whether the main hand was empty at the previous takt call.
     */
    private static boolean leerVorher;
    private static java.lang.reflect.Field aussen;
    private static java.lang.reflect.Method sicht;
    /**
     * Set before the lookup runs, so a failed lookup is never retried and aussen and sicht stay
     * null.
     */
    private static boolean gesucht;

    // Q with an empty main hand drops one item from the off hand (swap, drop, swap back).
    public static void takt(net.minecraft.client.Minecraft minecraft) {
        try {
            final net.minecraft.client.player.LocalPlayer spieler = minecraft.player;
            // Without a player or connection both flags reset, so a press or hand state from
            // before never counts after rejoining.
            if (spieler == null || minecraft.getConnection() == null) {
                qUnten = false;
                leerVorher = false;
                return;
            }
            final boolean q = minecraft.options.keyDrop.isDown();
            // Only the up-to-down transition counts, so holding Q triggers at most once.
            final boolean frisch = q && !qUnten;
            qUnten = q;
            final boolean dieHandVorherLeer = leerVorher;
            leerVorher = spieler.getMainHandItem().isEmpty();
            // Both calls must see an empty main hand: if the last item left the main hand just now
            // (full before, empty now), nothing is sent.
            if (!frisch || !dieHandVorherLeer || !leerVorher) return;
            if (spieler.isSpectator()) return;
            if (spieler.getOffhandItem().isEmpty()) return;
            // Swap puts the off-hand stack into the main hand, DROP_ITEM throws one item from it,
            // and the second swap moves the rest back.
            minecraft.getConnection().send(new net.minecraft.network.protocol.game.ServerboundPlayerActionPacket(
                net.minecraft.network.protocol.game.ServerboundPlayerActionPacket.Action.SWAP_ITEM_WITH_OFFHAND,
                net.minecraft.core.BlockPos.ZERO, net.minecraft.core.Direction.DOWN));
            minecraft.getConnection().send(new net.minecraft.network.protocol.game.ServerboundPlayerActionPacket(
                net.minecraft.network.protocol.game.ServerboundPlayerActionPacket.Action.DROP_ITEM,
                net.minecraft.core.BlockPos.ZERO, net.minecraft.core.Direction.DOWN));
            minecraft.getConnection().send(new net.minecraft.network.protocol.game.ServerboundPlayerActionPacket(
                net.minecraft.network.protocol.game.ServerboundPlayerActionPacket.Action.SWAP_ITEM_WITH_OFFHAND,
                net.minecraft.core.BlockPos.ZERO, net.minecraft.core.Direction.DOWN));
        } catch (final Throwable ignoriert) {
        }
    }

    public static boolean auchBeiRuestung(final Object leiste) {
        try {
            if (!gesucht) {
                gesucht = true;
                // this$0 is the field javac gives an inner class for its enclosing instance; the
                // Field is cached from the first argument's class only.
                final java.lang.reflect.Field feld = leiste.getClass().getDeclaredField("this$0");
                feld.setAccessible(true);
                final java.lang.reflect.Method verfahren = feld.getType().getMethod("clientView");
                verfahren.setAccessible(true);
                aussen = feld;
                sicht = verfahren;
            }
            if (aussen == null || sicht == null) return false;
            // An object of another class makes aussen.get throw, which the catch turns into false.
            final Object wert = sicht.invoke(aussen.get(leiste));
            return wert instanceof Enum<?> e && "ARMOR".equals(e.name());
        } catch (final Throwable ohneMod) {
            return false;
        }
    }
}
