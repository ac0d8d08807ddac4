// Stand-in for net.minecraftforge.event.entity.living.LivingConversionEvent (outside code that cannot be had here); members as the pack calls them.
package net.minecraftforge.event.entity.living;

import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.eventbus.api.Cancelable;

/** Posted when a living entity converts into another (villager to witch, zombie to drowned ...). */
public class LivingConversionEvent extends LivingEvent {
    public LivingConversionEvent(LivingEntity entity) {
        super(entity);
    }

    /** Before the conversion; canceling stops it. */
    @Cancelable
    public static class Pre extends LivingConversionEvent {
        public Pre(LivingEntity entity) {
            super(entity);
        }
    }
}
