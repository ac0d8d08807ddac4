/*
 * Adds an int array field and an untyped object field to each ProtoChunk, with getters and setters
 * that implement `Marke` so other code can attach and read per-chunk data. Both fields start as
 * null, and the stored references are kept as given.
 */
package de.calsator.stadtbild.mixin;

import de.calsator.stadtbild.Marke;

import net.minecraft.world.level.chunk.ProtoChunk;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Mixin(ProtoChunk.class)
public abstract class ProtoChunkMarkeMixin implements Marke {

    @Unique
    private int[] b7stadtbild$boden;

    @Unique
    private Object b7stadtbild$vorMaske;

    @Override
    public int[] b7stadtbild$boden() {
        return b7stadtbild$boden;
    }

    @Override
    public void b7stadtbild$setzeBoden(int[] lager) {
        b7stadtbild$boden = lager;
    }

    @Override
    public Object b7stadtbild$vorMaske() {
        return b7stadtbild$vorMaske;
    }

    @Override
    public void b7stadtbild$setzeVorMaske(Object maske) {
        b7stadtbild$vorMaske = maske;
    }
}
