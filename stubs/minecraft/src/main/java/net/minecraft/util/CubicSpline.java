// Stand-in for net.minecraft.util.CubicSpline (outside code that cannot be had here): a piecewise cubic (Hermite) spline over one coordinate; points may hold nested splines.
package net.minecraft.util;

import java.util.ArrayList;
import java.util.List;

public interface CubicSpline<C, I extends ToFloatFunction<C>> extends ToFloatFunction<C> {
    static <C, I extends ToFloatFunction<C>> CubicSpline<C, I> constant(float value) {
        return new Constant<>(value);
    }

    static <C, I extends ToFloatFunction<C>> Builder<C, I> builder(I coordinate) {
        return new Builder<>(coordinate);
    }

    /** The same value everywhere. */
    record Constant<C, I extends ToFloatFunction<C>>(float value) implements CubicSpline<C, I> {
        @Override
        public float apply(C input) {
            return value;
        }

        @Override
        public float minValue() {
            return value;
        }

        @Override
        public float maxValue() {
            return value;
        }
    }

    /**
     * Points (location, value, derivative) in ascending order; between points a Hermite cubic,
     * outside them a straight line along the end derivative.
     */
    record Multipoint<C, I extends ToFloatFunction<C>>(I coordinate, float[] locations, List<CubicSpline<C, I>> values, float[] derivatives)
            implements CubicSpline<C, I> {
        /**
         * Nothing here checks that locations, values and derivatives have the same length or are
         * non-empty, unlike the game's Multipoint, which rejects such arrays when it is made; here
         * a mismatch only fails while indexing.
         */
        @Override
        public float apply(C input) {
            float x = coordinate.apply(input);
            int last = locations.length - 1;
            if (x <= locations[0]) return values.get(0).apply(input) + derivatives[0] * (x - locations[0]);
            if (x >= locations[last]) return values.get(last).apply(input) + derivatives[last] * (x - locations[last]);
            int i = 0;
            while (i + 1 < locations.length && locations[i + 1] <= x) i++;
            float x0 = locations[i];
            float x1 = locations[i + 1];
            float t = (x - x0) / (x1 - x0);
            float y0 = values.get(i).apply(input);
            float y1 = values.get(i + 1).apply(input);
            float a = derivatives[i] * (x1 - x0) - (y1 - y0);
            float b = -derivatives[i + 1] * (x1 - x0) + (y1 - y0);
            return lerp(t, y0, y1) + t * (1.0F - t) * lerp(t, a, b);
        }

        private static float lerp(float t, float a, float b) {
            return a + t * (b - a);
        }

        /**
         * Only the values at the points count here; the game's Multipoint also takes in the
         * straight ends out to the coordinate's range and the overshoot of each cubic between
         * points, so its bounds can be wider.
         */
        @Override
        public float minValue() {
            float min = Float.POSITIVE_INFINITY;
            for (CubicSpline<C, I> value : values) min = Math.min(min, value.minValue());
            return min;
        }

        @Override
        public float maxValue() {
            float max = Float.NEGATIVE_INFINITY;
            for (CubicSpline<C, I> value : values) max = Math.max(max, value.maxValue());
            return max;
        }
    }

    /** Collects points in ascending order of location. */
    final class Builder<C, I extends ToFloatFunction<C>> {
        private final I coordinate;
        private final List<Float> locations = new ArrayList<>();
        private final List<CubicSpline<C, I>> values = new ArrayList<>();
        private final List<Float> derivatives = new ArrayList<>();

        Builder(I coordinate) {
            this.coordinate = coordinate;
        }

        public Builder<C, I> addPoint(float location, float value) {
            return addPoint(location, new Constant<>(value), 0.0F);
        }

        public Builder<C, I> addPoint(float location, float value, float derivative) {
            return addPoint(location, new Constant<>(value), derivative);
        }

        public Builder<C, I> addPoint(float location, CubicSpline<C, I> value) {
            return addPoint(location, value, 0.0F);
        }

        private Builder<C, I> addPoint(float location, CubicSpline<C, I> value, float derivative) {
            if (!locations.isEmpty() && location <= locations.get(locations.size() - 1)) {
                throw new IllegalArgumentException("Please register points in ascending order");
            }
            locations.add(location);
            values.add(value);
            derivatives.add(derivative);
            return this;
        }

        public CubicSpline<C, I> build() {
            if (locations.isEmpty()) throw new IllegalStateException("No elements added");
            float[] l = new float[locations.size()];
            float[] d = new float[derivatives.size()];
            for (int i = 0; i < l.length; i++) {
                l[i] = locations.get(i);
                d[i] = derivatives.get(i);
            }
            return new Multipoint<>(coordinate, l, List.copyOf(values), d);
        }
    }
}
