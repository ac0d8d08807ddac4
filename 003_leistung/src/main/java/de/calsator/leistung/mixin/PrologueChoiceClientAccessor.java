/*
 * Exposes the static selectedStart field of PrologueChoiceClient through a getter and a setter.
 * Mixin generates both bodies, so the AssertionError lines never run.
 */
package de.calsator.leistung.mixin;

import com.ixnovik.prologue.client.PrologueChoiceClient;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(PrologueChoiceClient.class)
public interface PrologueChoiceClientAccessor {
    @Accessor("selectedStart")
    static Boolean b7leistung$getSelectedStart() {
        throw new AssertionError();
    }

    @Accessor("selectedStart")
    static void b7leistung$setSelectedStart(Boolean wert) {
        throw new AssertionError();
    }
}
