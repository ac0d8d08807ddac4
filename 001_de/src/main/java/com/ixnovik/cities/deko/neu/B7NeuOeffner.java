/*
 * Lists the players near a container block entity whose open menu is a ChestMenu backed by that
 * same entity. The search box is built from the block's position and grown by 5.0.
 */
package com.ixnovik.cities.deko.neu;

import java.util.List;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

public final class B7NeuOeffner {

    private B7NeuOeffner() {}

    public static List<Player> offen(NeuContainerBlockEntity blockEntity) {
        Level level = blockEntity.m_58904_();
        // An entity without a level has no viewers.
        if (level == null) {
            return List.of();
        }
        return level.m_6443_(
                Player.class,
                new AABB(blockEntity.m_58899_()).m_82400_(5.0),
                player -> player.f_36096_ instanceof ChestMenu chestMenu && chestMenu.m_39261_() == blockEntity);
    }
}
