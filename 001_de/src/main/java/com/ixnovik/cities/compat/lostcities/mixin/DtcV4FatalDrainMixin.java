/*
 * Gives every BlockableEventLoop instance its own DtcV4StructureStepFailure.FatalDrain, reachable
 * through the FatalDrainAccess interface this mixin adds. At the start of each m_7245_ call the
 * loop's drain is checked by checkFatalForDrain, which gets a callback that makes
 * DtcV4DelayedCrash throw the loop's delayed exception.
 */
package com.ixnovik.cities.compat.lostcities.mixin;

import com.ixnovik.cities.compat.lostcities.DtcV4DelayedCrash;
import com.ixnovik.cities.compat.lostcities.DtcV4StructureStepFailure;

import net.minecraft.util.thread.BlockableEventLoop;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(BlockableEventLoop.class)
abstract class DtcV4FatalDrainMixin implements DtcV4StructureStepFailure.FatalDrainAccess {
    /**
     * One instance per loop object, created with the loop, so state in it is never shared between
     * loops.
     */
    @Unique
    private final DtcV4StructureStepFailure.FatalDrain dtcCities$v4FatalDrain =
            new DtcV4StructureStepFailure.FatalDrain();

    @Override
    public DtcV4StructureStepFailure.FatalDrain dtcCities$v4FatalDrain() {
        return dtcCities$v4FatalDrain;
    }

    @Inject(
            method = "m_7245_()Z",
            at = @At("HEAD"),
            require = 1,
            expect = 1,
            allow = 1)
    private void dtcCities$drainAlreadyReportedV4Failure(
            final CallbackInfoReturnable<Boolean> callback) {
        final var loop = BlockableEventLoop.class.cast(this);
        // This injection is not cancellable, so m_7245_ still runs afterwards unless the check or
        // its callback throws.
        DtcV4StructureStepFailure.checkFatalForDrain(
                loop,
                dtcCities$v4FatalDrain,
                () -> DtcV4DelayedCrash.throwDelayedException(loop));
    }
}
