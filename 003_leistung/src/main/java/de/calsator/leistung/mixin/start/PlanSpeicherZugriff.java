/*
 * Mixin accessor interface that reaches into SavedDataCapitalSettlementPlanStorage: it reads the
 * private server field and calls the static helpers planPath, inspect and readBounded from outside
 * the class.
 */
package de.calsator.leistung.mixin.start;

import com.ixnovik.cities.city.persistence.CapitalSettlementPlan;
import com.ixnovik.cities.city.persistence.CapitalSettlementPlanStorage;
import com.ixnovik.cities.city.persistence.SavedDataCapitalSettlementPlanStorage;

import java.nio.file.Path;
import java.util.Optional;

import net.minecraft.server.MinecraftServer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Zugriff auf die privaten Helfer des Plan-Speichers.
 */
@Mixin(SavedDataCapitalSettlementPlanStorage.class)
public interface PlanSpeicherZugriff {

    @Accessor("server")
    MinecraftServer b7leistung$server();

    @Invoker("planPath")
    static Path b7leistung$pfad(MinecraftServer server) {
        // This body never runs once the mixin is applied, because Mixin replaces it with a direct
        // call to the target. Reaching this throw means the mixin did not apply.
        throw new AssertionError();
    }

    @Invoker("inspect")
    static CapitalSettlementPlanStorage.PathState b7leistung$pruefen(
            Path datei, Path speicher) {
        throw new AssertionError();
    }

    @Invoker("readBounded")
    static Optional<CapitalSettlementPlan> b7leistung$lesen(Path datei, Path speicher) {
        throw new AssertionError();
    }
}
