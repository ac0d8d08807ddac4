/*
 * Exposes V6Bauten's prop method as b7$prop, so casting a V6Bauten to this interface lets callers
 * place a prop at a cell with an id and rotation.
 */
package de.ixvenia.b7overgrowth.mixin;

import com.ixnovik.cities.city.v5.runtime.V6Bauten;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Lets ShopRoomMixin place a shop's goods through V6Bauten.prop, so they take their boxes and
 * shelf heights as any prop of the plot does.
 */
@Mixin(value = V6Bauten.class, remap = false)
public interface PropInvoker {

    @Invoker(value = "prop", remap = false)
    boolean b7$prop(int a, int y, int d, String id, int rot);
}
