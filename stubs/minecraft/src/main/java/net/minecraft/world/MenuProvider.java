// Stand-in for net.minecraft.world.MenuProvider (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world;

import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.MenuConstructor;

public interface MenuProvider extends MenuConstructor {
    /** getDisplayName */
    Component m_5446_();
}
