/*
 * Static accessor for the map OpenHandover.STATE, keyed by block entity.
 */
package de.calsator.leistung.mixin.render;

import de.calsator.deko.blink.OpenHandover;

import java.util.Map;

import net.minecraft.world.level.block.entity.BlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Zugriff auf das statische Feld {@code OpenHandover.STATE}. */
@Mixin(OpenHandover.class)
public interface OpenHandoverAccessor {

    @Accessor("STATE")
    static Map<BlockEntity, long[]> b7leistung$state() {
        // Mixin replaces this body with a read of STATE, so the throw is never reached once the
        // accessor is applied.
        throw new AssertionError();
    }
}
