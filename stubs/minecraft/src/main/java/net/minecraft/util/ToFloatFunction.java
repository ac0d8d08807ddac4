// Stand-in for net.minecraft.util.ToFloatFunction (outside code that cannot be had here): a float-valued function with known bounds.
package net.minecraft.util;

public interface ToFloatFunction<C> {
    float apply(C input);

    float minValue();

    float maxValue();
}
