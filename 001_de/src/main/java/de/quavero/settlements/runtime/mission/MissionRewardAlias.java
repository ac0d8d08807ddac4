/*
 * Freezes an offered reward stack for a receipt, keeping the caller's id even when the codec
 * records a different id for the same item. The alias is accepted only when the id parses back to
 * itself and resolves in BuiltInRegistries.f_257033_ to the stack's item. Thawing the aliased
 * stack must also match the offered stack under m_41728_; otherwise it throws
 * IllegalArgumentException.
 */
package de.quavero.settlements.runtime.mission;

import de.ixvenia.dtccore.api.mission.MissionRewardReceipt;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/** Freezes an offered reward under the given item id when that id resolves to the same item. */
final class MissionRewardAlias {
    private MissionRewardAlias() {}

    static MissionRewardReceipt.FrozenStack freezeOffered(
            ServerPlayer player, String id, ItemStack stack) {
        var frozen = MissionRewardStackCodec.freeze(player, stack);
        // An exact id match needs no alias and skips the round-trip check.
        if (frozen.itemId().equals(id)) return frozen;
        var parsed = ResourceLocation.m_135820_(id);
        // Requiring parsed.toString() to equal id rejects ids that parse into a different written
        // form.
        if (parsed != null && parsed.toString().equals(id)
                && BuiltInRegistries.f_257033_.m_6612_(parsed)
                .orElse(null) == stack.m_41720_()) {
            var aliased = new MissionRewardReceipt.FrozenStack(id, frozen.components());
            if (!ItemStack.m_41728_(stack,
                    MissionRewardStackCodec.thaw(player, aliased))) {
                throw new IllegalArgumentException(
                        "Aliased reward did not round-trip to the offered item");
            }
            return aliased;
        }
        throw new IllegalArgumentException(
                "Frozen reward choice no longer resolves to the offered item");
    }
}
