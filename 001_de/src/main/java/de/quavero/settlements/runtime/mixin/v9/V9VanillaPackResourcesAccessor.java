/*
 * Exposes two private fields of VanillaPackResources to v9 code: the root path list f_244169_ and
 * the per-PackType path map f_244459_.
 */
package de.quavero.settlements.runtime.mixin.v9;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.VanillaPackResources;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(VanillaPackResources.class)
public interface V9VanillaPackResourcesAccessor {
    @Accessor("f_244169_")
    List<Path> dtcSettlements$v9RootPaths();

    @Accessor("f_244459_")
    Map<PackType, List<Path>> dtcSettlements$v9PathsForType();
}
