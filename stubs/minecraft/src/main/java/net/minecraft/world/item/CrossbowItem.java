// Stand-in for net.minecraft.world.item.CrossbowItem (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.item;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

/** A crossbow: its charge and loaded projectiles are kept in the stack's tag. */
public class CrossbowItem extends Item {
    private static final String TAG_CHARGED = "Charged";
    private static final String TAG_CHARGED_PROJECTILES = "ChargedProjectiles";

    public CrossbowItem(Properties properties) {
        super(properties);
    }

    /** isCharged */
    public static boolean m_40932_(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        return tag != null && tag.m_128471_(TAG_CHARGED);
    }

    /** containsChargedProjectile: one of the loaded projectiles is the item */
    public static boolean m_40871_(ItemStack crossbow, Item item) {
        CompoundTag tag = crossbow.m_41783_();
        if (tag == null || !tag.m_128425_(TAG_CHARGED_PROJECTILES, Tag.TAG_COMPOUND)) {
            return false;
        }
        ListTag projectiles = tag.m_128437_(TAG_CHARGED_PROJECTILES, Tag.TAG_COMPOUND);
        String id = Item.idOf(item);
        for (int i = 0; i < projectiles.size(); i++) {
            if (id.equals(projectiles.m_128728_(i).m_128461_("id"))) {
                return true;
            }
        }
        return false;
    }

    /** getChargeDuration: 25 ticks */
    public static int m_40939_(ItemStack stack) {
        // The stack is ignored here, so Quick Charge never shortens the charge. In the game each
        // level takes 5 ticks off the 25.
        return 25;
    }

    @Override
    public int m_8105_(ItemStack stack) {
        return m_40939_(stack) + 3;
    }
}
