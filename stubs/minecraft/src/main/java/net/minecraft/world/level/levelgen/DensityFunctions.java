// Stand-in for net.minecraft.world.level.levelgen.DensityFunctions (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.levelgen;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import net.minecraft.core.Holder;
import net.minecraft.util.KeyDispatchDataCodec;

/** The kinds of density functions, and the functions that build them. */
public final class DensityFunctions {
    private static final Map<String, KeyDispatchDataCodec<? extends DensityFunction>> TYPES = new LinkedHashMap<>();
    private static final Map<KeyDispatchDataCodec<? extends DensityFunction>, String> NAMES = new LinkedHashMap<>();

    private DensityFunctions() {
    }

    private static <T extends DensityFunction> KeyDispatchDataCodec<T> register(String name, MapCodec<T> codec) {
        KeyDispatchDataCodec<T> dispatch = KeyDispatchDataCodec.m_216238_(codec);
        TYPES.put(name, dispatch);
        NAMES.put(dispatch, name);
        return dispatch;
    }

    /** The codec of a function written as {"type": name, ...fields}. */
    static Codec<DensityFunction> directCodec() {
        loadTypes();
        Codec<String> typeCodec = Codec.STRING.comapFlatMap(
                name -> {
                    String plain = name.startsWith("minecraft:") ? name.substring(10) : name;
                    return TYPES.containsKey(plain) ? DataResult.success(plain)
                            : DataResult.error(() -> "Unknown density function type: " + name);
                },
                Function.identity());
        // A bare number is not read here as a constant, and a constant is written as {"type":
        // "minecraft:constant", "argument": x}. Minecraft's direct density function codec accepts
        // a bare number as a constant and writes constants back as bare numbers.
        return typeCodec.dispatch(function -> {
            String name = NAMES.get(function.m_214023_());
            if (name == null) {
                throw new IllegalStateException("Density function type not registered: " + function);
            }
            return "minecraft:" + name;
        }, DensityFunctions::codecOf);
    }

    /** Initializes every kind, so each has registered its codec. */
    private static void loadTypes() {
        Object[] kinds = {BeardifierOrMarker.f_208524_, Marker.Type.values(), Constant.CODEC,
                TwoArgumentSimpleFunction.Type.values(), BlendAlpha.CODEC, BlendOffset.CODEC, TerrainDensity.CODEC,
                ClimateNoise.CODEC};
        if (kinds.length == 0) {
            throw new IllegalStateException();
        }
    }

    @SuppressWarnings("unchecked")
    private static Codec<? extends DensityFunction> codecOf(String name) {
        String plain = name.startsWith("minecraft:") ? name.substring(10) : name;
        return (Codec<? extends DensityFunction>) TYPES.get(plain).f_216232_();
    }

    private static MapCodec<DensityFunction> argument(String name) {
        // Fields here take only an inline function object. Minecraft reads them through its holder
        // codec, which also accepts the id of a registered density function.
        return DensityFunction.f_208218_.fieldOf(name);
    }

    // ---- beardifier ----

    /** The beardifier or the marker standing for it until structures are known. */
    public interface BeardifierOrMarker extends DensityFunction.SimpleFunction {
        KeyDispatchDataCodec<BeardifierOrMarker> f_208524_ = register("beardifier",
                MapCodec.<BeardifierOrMarker>unit(() -> BeardifierMarker.INSTANCE));

        @Override
        default KeyDispatchDataCodec<? extends DensityFunction> m_214023_() {
            return f_208524_;
        }
    }

    /** The marker: adds nothing. */
    enum BeardifierMarker implements BeardifierOrMarker {
        INSTANCE;

        @Override
        public double m_207386_(FunctionContext context) {
            return 0.0;
        }

        @Override
        public void m_207362_(double[] values, ContextProvider provider) {
            java.util.Arrays.fill(values, 0.0);
        }

        @Override
        public double m_207402_() {
            return 0.0;
        }

        @Override
        public double m_207401_() {
            return 0.0;
        }
    }

    // ---- holder and markers ----

    /** A function held by a registry holder; written as the function it holds. */
    public record HolderHolder(Holder<DensityFunction> f_208636_) implements DensityFunction {
        @Override
        public double m_207386_(FunctionContext context) {
            return f_208636_.m_203334_().m_207386_(context);
        }

        @Override
        public void m_207362_(double[] values, ContextProvider provider) {
            f_208636_.m_203334_().m_207362_(values, provider);
        }

        @Override
        public DensityFunction m_207456_(Visitor visitor) {
            return visitor.m_214017_(new HolderHolder(Holder.m_205709_(f_208636_.m_203334_().m_207456_(visitor))));
        }

        @Override
        public double m_207402_() {
            return f_208636_.m_203334_().m_207402_();
        }

        @Override
        public double m_207401_() {
            return f_208636_.m_203334_().m_207401_();
        }

        @Override
        public KeyDispatchDataCodec<? extends DensityFunction> m_214023_() {
            // Here this returns the codec of the held function, so a holder encodes as that
            // function. Minecraft's HolderHolder throws UnsupportedOperationException from this
            // method.
            return f_208636_.m_203334_().m_214023_();
        }
    }

    /** A function wrapped in a caching or interpolation marker. */
    public interface MarkerOrMarked extends DensityFunction {
        /** type. */
        Marker.Type m_207136_();

        /** wrapped. */
        DensityFunction m_207056_();

        @Override
        default double m_207386_(FunctionContext context) {
            return m_207056_().m_207386_(context);
        }

        @Override
        default void m_207362_(double[] values, ContextProvider provider) {
            m_207056_().m_207362_(values, provider);
        }

        @Override
        default DensityFunction m_207456_(Visitor visitor) {
            return visitor.m_214017_(new Marker(m_207136_(), m_207056_().m_207456_(visitor)));
        }

        @Override
        default double m_207402_() {
            return m_207056_().m_207402_();
        }

        @Override
        default double m_207401_() {
            return m_207056_().m_207401_();
        }

        @Override
        default KeyDispatchDataCodec<? extends DensityFunction> m_214023_() {
            return m_207136_().codec;
        }
    }

    public record Marker(Marker.Type type, DensityFunction wrapped) implements MarkerOrMarked {
        public enum Type {
            Interpolated("interpolated"),
            FlatCache("flat_cache"),
            Cache2D("cache_2d"),
            CacheOnce("cache_once"),
            CacheAllInCell("cache_all_in_cell");

            private final String name;
            final KeyDispatchDataCodec<DensityFunction> codec;

            Type(String name) {
                this.name = name;
                this.codec = register(name, argument("argument").xmap(
                        function -> (DensityFunction) new Marker(this, function),
                        marker -> ((MarkerOrMarked) marker).m_207056_()));
            }

            public String getSerializedName() {
                return name;
            }
        }

        @Override
        public Type m_207136_() {
            return type;
        }

        @Override
        public DensityFunction m_207056_() {
            return wrapped;
        }
    }

    // ---- constants and arithmetic ----

    record Constant(double value) implements DensityFunction.SimpleFunction {
        /**
         * The value is taken as any double. Minecraft's constant codec rejects values outside
         * -1000000 to 1000000.
         */
        static final KeyDispatchDataCodec<Constant> CODEC = register("constant",
                Codec.DOUBLE.fieldOf("argument").xmap(Constant::new, Constant::value));

        @Override
        public double m_207386_(FunctionContext context) {
            return value;
        }

        @Override
        public void m_207362_(double[] values, ContextProvider provider) {
            java.util.Arrays.fill(values, value);
        }

        @Override
        public double m_207402_() {
            return value;
        }

        @Override
        public double m_207401_() {
            return value;
        }

        @Override
        public KeyDispatchDataCodec<? extends DensityFunction> m_214023_() {
            return CODEC;
        }
    }

    /** A function of two arguments. */
    public interface TwoArgumentSimpleFunction extends DensityFunction {
        enum Type {
            ADD("add"),
            MUL("mul"),
            MIN("min"),
            MAX("max");

            private final String name;
            final KeyDispatchDataCodec<DensityFunction> codec;

            Type(String name) {
                this.name = name;
                this.codec = register(name, RecordCodecBuilder.<Ap2>mapCodec(instance -> instance.group(
                        DensityFunction.f_208218_.fieldOf("argument1").forGetter(Ap2::f_208398_),
                        DensityFunction.f_208218_.fieldOf("argument2").forGetter(Ap2::f_208399_))
                        .apply(instance, (a, b) -> create(this, a, b))).xmap(f -> (DensityFunction) f, f -> (Ap2) f));
            }

            public String getSerializedName() {
                return name;
            }

            double apply(double a, double b) {
                return switch (this) {
                    case ADD -> a + b;
                    case MUL -> a * b;
                    case MIN -> Math.min(a, b);
                    case MAX -> Math.max(a, b);
                };
            }
        }

        /**
         * This always builds a plain Ap2 and logs nothing. Minecraft turns an add or mul with a
         * constant side into its MulOrAdd form, and it warns when the two argument ranges of a min
         * or max do not overlap.
         */
        static Ap2 create(Type type, DensityFunction a, DensityFunction b) {
            double aMin = a.m_207402_();
            double aMax = a.m_207401_();
            double bMin = b.m_207402_();
            double bMax = b.m_207401_();
            double min;
            double max;
            switch (type) {
                case ADD -> {
                    min = aMin + bMin;
                    max = aMax + bMax;
                }
                case MUL -> {
                    double p1 = aMin * bMin;
                    double p2 = aMin * bMax;
                    double p3 = aMax * bMin;
                    double p4 = aMax * bMax;
                    min = Math.min(Math.min(p1, p2), Math.min(p3, p4));
                    max = Math.max(Math.max(p1, p2), Math.max(p3, p4));
                }
                case MIN -> {
                    min = Math.min(aMin, bMin);
                    max = Math.min(aMax, bMax);
                }
                default -> {
                    min = Math.max(aMin, bMin);
                    max = Math.max(aMax, bMax);
                }
            }
            return new Ap2(type, a, b, min, max);
        }
    }

    /** Two functions combined by add, mul, min or max. */
    record Ap2(TwoArgumentSimpleFunction.Type f_208397_, DensityFunction f_208398_, DensityFunction f_208399_,
            double f_208400_, double f_208401_) implements TwoArgumentSimpleFunction {
        @Override
        public double m_207386_(FunctionContext context) {
            // This and the array fill below always evaluate both arguments. Minecraft's Ap2 skips
            // the second argument when mul's first value is 0, or when the second argument's
            // bounds already decide a min or max. Results differ only where the skipped value
            // would be infinite or NaN, as in 0 times infinity.
            return f_208397_.apply(f_208398_.m_207386_(context), f_208399_.m_207386_(context));
        }

        @Override
        public void m_207362_(double[] values, ContextProvider provider) {
            f_208398_.m_207362_(values, provider);
            double[] second = new double[values.length];
            f_208399_.m_207362_(second, provider);
            for (int i = 0; i < values.length; ++i) {
                values[i] = f_208397_.apply(values[i], second[i]);
            }
        }

        @Override
        public DensityFunction m_207456_(Visitor visitor) {
            return visitor.m_214017_(TwoArgumentSimpleFunction.create(f_208397_,
                    f_208398_.m_207456_(visitor), f_208399_.m_207456_(visitor)));
        }

        @Override
        public double m_207402_() {
            return f_208400_;
        }

        @Override
        public double m_207401_() {
            return f_208401_;
        }

        @Override
        public KeyDispatchDataCodec<? extends DensityFunction> m_214023_() {
            return f_208397_.codec;
        }
    }

    // ---- blending ----

    /** Blend alpha: 1 everywhere while no blending data is present. */
    enum BlendAlpha implements DensityFunction.SimpleFunction {
        INSTANCE;

        static final KeyDispatchDataCodec<DensityFunction> CODEC = register("blend_alpha", MapCodec.unit(() -> INSTANCE));

        @Override
        public double m_207386_(FunctionContext context) {
            return 1.0;
        }

        @Override
        public double m_207402_() {
            return 1.0;
        }

        @Override
        public double m_207401_() {
            return 1.0;
        }

        @Override
        public KeyDispatchDataCodec<? extends DensityFunction> m_214023_() {
            return CODEC;
        }
    }

    /** Blend offset: 0 everywhere while no blending data is present. */
    enum BlendOffset implements DensityFunction.SimpleFunction {
        INSTANCE;

        static final KeyDispatchDataCodec<DensityFunction> CODEC = register("blend_offset", MapCodec.unit(() -> INSTANCE));

        @Override
        public double m_207386_(FunctionContext context) {
            return 0.0;
        }

        @Override
        public double m_207402_() {
            return 0.0;
        }

        @Override
        public double m_207401_() {
            return 0.0;
        }

        @Override
        public KeyDispatchDataCodec<? extends DensityFunction> m_214023_() {
            return CODEC;
        }
    }

    // ---- the simple terrain of the stand-in ----

    /**
     * The stand-in terrain: (surfaceHeight(x, z) - y) / scale, so positive below the height field
     * of the seed's RandomState and negative above it.
     */
    record TerrainDensity(RandomState randomState, double scale) implements DensityFunction.SimpleFunction {
        static final KeyDispatchDataCodec<DensityFunction> CODEC = register("stand_in_terrain",
                Codec.DOUBLE.fieldOf("scale").xmap(scale -> new TerrainDensity(null, scale),
                        function -> ((TerrainDensity) function).scale()));

        @Override
        public double m_207386_(FunctionContext context) {
            if (randomState == null) {
                return 0.0;
            }
            return (randomState.surfaceHeight(context.m_207115_(), context.m_207113_()) - context.m_207114_()) / scale;
        }

        @Override
        public double m_207402_() {
            return -4096.0 / scale;
        }

        @Override
        public double m_207401_() {
            return 4096.0 / scale;
        }

        @Override
        public KeyDispatchDataCodec<? extends DensityFunction> m_214023_() {
            return CODEC;
        }
    }

    /** One of the seed's climate noises at (x, z), in [-1, 1]. */
    record ClimateNoise(RandomState randomState, int channel) implements DensityFunction.SimpleFunction {
        static final KeyDispatchDataCodec<DensityFunction> CODEC = register("stand_in_climate",
                Codec.INT.fieldOf("channel").xmap(channel -> new ClimateNoise(null, channel),
                        function -> ((ClimateNoise) function).channel()));

        @Override
        public double m_207386_(FunctionContext context) {
            return randomState == null ? 0.0 : randomState.climate(channel, context.m_207115_(), context.m_207113_());
        }

        @Override
        public double m_207402_() {
            return -1.0;
        }

        @Override
        public double m_207401_() {
            return 1.0;
        }

        @Override
        public KeyDispatchDataCodec<? extends DensityFunction> m_214023_() {
            return CODEC;
        }
    }

    static DensityFunction terrain(RandomState randomState, double scale) {
        return new TerrainDensity(randomState, scale);
    }

    static DensityFunction climate(RandomState randomState, int channel) {
        return new ClimateNoise(randomState, channel);
    }

    // ---- builders ----

    /** zero. */
    public static DensityFunction m_208263_() {
        return constant(0.0);
    }

    static DensityFunction constant(double value) {
        return new Constant(value);
    }

    /** blendAlpha. */
    public static DensityFunction m_208360_() {
        return BlendAlpha.INSTANCE;
    }

    /** blendOffset. */
    public static DensityFunction m_208372_() {
        return BlendOffset.INSTANCE;
    }
}
