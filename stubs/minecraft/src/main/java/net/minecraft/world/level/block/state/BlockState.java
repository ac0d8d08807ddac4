// Stand-in for net.minecraft.world.level.block.state.BlockState (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.block.state;

import com.google.common.collect.ImmutableMap;
import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapLike;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;

/** One state of a block. */
public class BlockState extends BlockBehaviour.BlockStateBase {
    /** {Name: "ns:id", Properties: {name: value, ...}}. */
    public static final Codec<BlockState> CODEC = Codec.of(BlockState::encode, BlockState::decode, "BlockState");
    public static final Codec<BlockState> f_61039_ = CODEC;

    /**
     * Takes only the block and its values, unlike Minecraft's BlockState, whose constructor also
     * receives the MapCodec that reads and writes its property map.
     */
    public BlockState(Block owner, ImmutableMap<Property<?>, Comparable<?>> values) {
        super(owner, values);
    }

    @Override
    protected BlockState asState() {
        return this;
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static <T> DataResult<T> encode(BlockState state, DynamicOps<T> ops, T prefix) {
        Map<T, T> map = new LinkedHashMap<>();
        map.put(ops.createString("Name"), ops.createString(BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString()));
        if (!state.getValues().isEmpty()) {
            Map<T, T> props = new LinkedHashMap<>();
            for (Map.Entry<Property<?>, Comparable<?>> e : state.getValues().entrySet()) {
                Property p = e.getKey();
                props.put(ops.createString(p.getName()), ops.createString(p.getName(e.getValue())));
            }
            map.put(ops.createString("Properties"), ops.createMap(props));
        }
        return ops.mergeToPrimitive(prefix, ops.createMap(map));
    }

    private static <T> DataResult<Pair<BlockState, T>> decode(DynamicOps<T> ops, T input) {
        return ops.getMap(input).flatMap(map -> {
            T name = map.get("Name");
            if (name == null) return DataResult.error(() -> "Missing Name in block state " + input);
            return ops.getStringValue(name).flatMap(id -> {
                ResourceLocation loc = ResourceLocation.tryParse(id);
                if (loc == null || !BuiltInRegistries.BLOCK.containsKey(loc)) return DataResult.error(() -> "Unknown block: " + id);
                BlockState state = BuiltInRegistries.BLOCK.get(loc).defaultBlockState();
                T propsInput = map.get("Properties");
                if (propsInput != null) {
                    Optional<MapLike<T>> props = ops.getMap(propsInput).result();
                    if (props.isPresent()) state = applyProperties(state, ops, props.get());
                }
                return DataResult.success(Pair.of(state, input));
            });
        });
    }

    private static <T> BlockState applyProperties(BlockState state, DynamicOps<T> ops, MapLike<T> props) {
        BlockState s = state;
        for (Property<?> p : state.getBlock().getStateDefinition().getProperties()) {
            T v = props.get(p.getName());
            if (v == null) continue;
            Optional<String> str = ops.getStringValue(v).result();
            if (str.isPresent()) s = withValue(s, p, str.get());
        }
        return s;
    }

    private static <V extends Comparable<V>> BlockState withValue(BlockState s, Property<V> p, String name) {
        return p.getValue(name).map(v -> s.setValue(p, v)).orElse(s);
    }
}
