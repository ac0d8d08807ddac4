// Stand-in for com.mojang.brigadier.arguments.FloatArgumentType (outside code that cannot be had here): a float argument within bounds.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.Collection;
import java.util.List;

public class FloatArgumentType implements ArgumentType<Float> {
    private final float minimum;
    private final float maximum;

    private FloatArgumentType(float minimum, float maximum) {
        this.minimum = minimum;
        this.maximum = maximum;
    }

    public static FloatArgumentType floatArg() {
        return floatArg(-Float.MAX_VALUE);
    }

    public static FloatArgumentType floatArg(float min) {
        return floatArg(min, Float.MAX_VALUE);
    }

    public static FloatArgumentType floatArg(float min, float max) {
        return new FloatArgumentType(min, max);
    }

    public static float getFloat(CommandContext<?> context, String name) {
        return context.getArgument(name, float.class);
    }

    public float getMinimum() {
        return minimum;
    }

    public float getMaximum() {
        return maximum;
    }

    @Override
    public Float parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        float result = reader.readFloat();
        if (result < minimum) {
            reader.setCursor(start);
            throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.floatTooLow().createWithContext(reader, result, minimum);
        }
        if (result > maximum) {
            reader.setCursor(start);
            throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.floatTooHigh().createWithContext(reader, result, maximum);
        }
        return result;
    }

    @Override
    public Collection<String> getExamples() {
        // This stub gives four examples, unlike Brigadier, which also lists "-.5" and "-1234.56".
        return List.of("0", "1.2", ".5", "-1");
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof FloatArgumentType other && minimum == other.minimum && maximum == other.maximum;
    }

    @Override
    public int hashCode() {
        return 31 * Float.hashCode(minimum) + Float.hashCode(maximum);
    }

    @Override
    public String toString() {
        // This stub always prints both bounds, unlike Brigadier, which leaves out a bound that is
        // at its default.
        return "floatArg(" + minimum + ", " + maximum + ")";
    }
}
