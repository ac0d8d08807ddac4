// Stand-in for net.minecraft.world.item.trading.MerchantOffers (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.item.trading;

import java.util.ArrayList;

/** A merchant's list of offers. */
public class MerchantOffers extends ArrayList<Object> {
}
