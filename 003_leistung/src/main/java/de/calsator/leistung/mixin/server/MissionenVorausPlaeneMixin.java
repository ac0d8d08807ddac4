package de.calsator.leistung.mixin.server;

import de.calsator.leistung.server.MissionenVoraus;

import java.util.LinkedHashMap;
import java.util.function.Consumer;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Gegenstück zu {@link MissionenVorausAnbieterMixin}: {@code publishNext} wartet, bis
 * {@link MissionenVoraus} den ersten offenen Plan bereit meldet.
 */
@Mixin(targets="com.ixnovik.cities.city.terrain.v4.DtcV4AdditionalCityRegionalSource$BoundMissionPlans")
public abstract class MissionenVorausPlaeneMixin {

    @Shadow @Final private LinkedHashMap<String, Object> pending;

    /** Ist der erste offene Plan noch nicht bereit, diesen Aufruf auslassen. */
    @Inject(method="publishNext",
            at=@At("HEAD"), cancellable=true, require=0)
    private void b7leistung$erstVoraus(final Consumer<Object> publish, final CallbackInfo ci) {
        if (!MissionenVoraus.AN) return;
        final Object plan;
        // The first pending plan is read under the lock on this; bereit is then asked outside the
        // lock.
        synchronized (this) {
            // An empty pending map gives no plan, and publishNext runs normally.
            plan = pending.isEmpty() ? null : pending.values().iterator().next();
        }
        // Cancelling skips only this call. pending is not changed here, so the plan stays first.
        if (plan != null && !MissionenVoraus.bereit(plan)) ci.cancel();
    }
}
