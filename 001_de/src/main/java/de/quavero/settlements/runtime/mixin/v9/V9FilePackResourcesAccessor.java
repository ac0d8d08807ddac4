/*
 * Exposes FilePackResources' private field f_243750_ and its method m_10247_, so v9 code can reach
 * the pack's file and its zip handle.
 */
package de.quavero.settlements.runtime.mixin.v9;

import java.io.File;
import java.util.zip.ZipFile;

import net.minecraft.server.packs.FilePackResources;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(FilePackResources.class)
public interface V9FilePackResourcesAccessor {
    @Accessor("f_243750_")
    File dtcSettlements$v9File();

    /**
     * May return null, so callers must check the result before using the ZipFile.
     */
    @Invoker("m_10247_")
    @Nullable
    ZipFile dtcSettlements$v9GetOrCreateZipFile();
}
