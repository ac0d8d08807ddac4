/*
 * Wraps the static GroundPackageTargeting.find(Player) so that PaketZiel.finde receives the player
 * and the original search, and its Optional is returned in place of the result of find. The
 * per-frame bracket comes from PaketZiel.anfang and ende in GuiRahmenMixin.
 */
package de.calsator.leistung.mixin.render;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import de.calsator.leistung.render.PaketZiel;
import de.ixvenia.dtccore.groundpackage.GroundPackageTargeting;

import java.util.Optional;

import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(GroundPackageTargeting.class)
public abstract class GroundPackageTargetingMixin {

    /**
     * Die Zielsuche {@code find(Player)} über {@link PaketZiel} laufen lassen, das sie je Hud-Bild rechnet.
     */
    @WrapMethod(method = "find(Lnet/minecraft/world/entity/player/Player;)Ljava/util/Optional;", require = 0)
    private static Optional<ItemEntity> b7leistung$jeBild(final Player spieler, final Operation<Optional<ItemEntity>> original) {
        return PaketZiel.finde(spieler, original);
    }
}
