/*
 * Invoker interface that lets outside code construct a V4CapitalPrecompute through its non-public
 * constructor and pass an instance to its static launch method.
 */
package de.calsator.leistung.mixin.start;

import com.ixnovik.cities.city.runtime.V4CapitalPrecompute;

import java.util.function.Function;
import java.util.function.Supplier;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Zugriff auf Konstruktor und Start des Vorausrechners.
 */
@Mixin(V4CapitalPrecompute.class)
public interface V4CapitalPrecomputeZugriff {

    /**
     * Constructs the object from the inputs, a capital supplier, a function from capital to towns,
     * and the world seed. Mixin replaces the throwing body.
     */
    @Invoker("<init>")
    static V4CapitalPrecompute b7leistung$neu(
            V4CapitalPrecompute.Inputs inputs,
            Supplier<V4CapitalPrecompute.Capital> capital,
            Function<V4CapitalPrecompute.Capital,
                    V4CapitalPrecompute.Towns> towns, long worldSeed) {
        throw new AssertionError();
    }

    /**
     * Calls the static launch with the given instance and returns the V4CapitalPrecompute it
     * yields.
     */
    @Invoker("launch")
    static V4CapitalPrecompute b7leistung$starten(V4CapitalPrecompute self) {
        throw new AssertionError();
    }
}
