/*
 * Exposes the private Path field f_243919_ of PathPackResources to v9 code through
 * dtcSettlements$v9Root.
 */
package de.quavero.settlements.runtime.mixin.v9;

import java.nio.file.Path;

import net.minecraft.server.packs.PathPackResources;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(PathPackResources.class)
public interface V9PathPackResourcesAccessor {
    @Accessor("f_243919_")
    Path dtcSettlements$v9Root();
}
