/*
 * Turns a captured snapshot of natural block states into live block states tied to one identity
 * root. bind checks its inputs and builds the instance, whose root digests the schema, the
 * snapshot root, the geometry root and the registry root. It then parses every palette pair up
 * front, so a bad entry throws before anything is placed, and re-captures the registry to confirm
 * it did not change meanwhile. After that, stateAt looks a position up in the snapshot and sends
 * its pair through the same memoizing resolve, which shares one concurrent cache across all
 * callers.
 */
package com.ixnovik.cities.city.materialization;

import com.ixnovik.cities.city.terrace.execution.TerraceRoots;
import com.ixnovik.cities.city.terrain.v2.CapturedExactBlockStates;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import de.calsator.world.port211.Port211;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

/**
 * The exact natural block states a terraced city was planned over: a captured state snapshot
 * bound to one functional geometry and resolved against one active block registry. Each captured
 * state is parsed once; its fluid must be the block state's own fluid, as captured.
 */
public final class TerracedNaturalBlockStates {
    public static final String SCHEMA = "dtc-cities:terraced-natural-block-states:v1";

    private final CapturedExactBlockStates captured;
    private final String functionalGeometryRoot;
    private final String registryRoot;
    private final String root;
    /**
     * One parsed state per distinct pair; bind fills it for the whole palette, so later stateAt
     * calls normally only read it, and the concurrent map lets them run from several threads.
     */
    private final Map<CapturedExactBlockStates.StatePair, BlockState> resolved = new ConcurrentHashMap<>();

    private TerracedNaturalBlockStates(CapturedExactBlockStates captured, String functionalGeometryRoot,
                                       String registryRoot) {
        this.captured = captured;
        this.functionalGeometryRoot = functionalGeometryRoot;
        this.registryRoot = registryRoot;
        // The root depends on the order schema, snapshot, geometry, registry; reordering these
        // calls changes every root derived from it.
        this.root = TerraceRoots.of(SCHEMA).text(captured.rootSha256()).text(functionalGeometryRoot)
                .text(registryRoot).finish();
    }

    /**
     * Binds the snapshot to the geometry root and to the registry as it is active now; every state
     * of the snapshot's palette must resolve, so a missing block fails here rather than later.
     */
    public static TerracedNaturalBlockStates bind(CapturedExactBlockStates captured,
                                                  String functionalGeometryRootSha256,
                                                  ActiveBlockRegistrySnapshot registry) {
        Objects.requireNonNull(captured, "captured natural states");
        TerraceRoots.requireRoot(functionalGeometryRootSha256, "functional geometry root");
        Objects.requireNonNull(registry, "active block registry");
        TerracedNaturalBlockStates states = new TerracedNaturalBlockStates(captured,
                functionalGeometryRootSha256, registry.rootSha256());
        // Resolving eagerly both proves the whole palette parses and warms the cache, so a missing
        // block surfaces at bind time.
        for (CapturedExactBlockStates.StatePair pair : captured.palette()) {
            states.resolve(pair);
        }
        // The registry must not have changed while the palette was being resolved.
        if (!registry.rootSha256().equals(ActiveBlockRegistrySnapshot.capture().rootSha256())) {
            throw new IllegalStateException("Active block registry changed while natural states were bound");
        }
        return states;
    }

    /** The natural state at a position, or empty where the snapshot does not cover it. */
    public Optional<BlockState> stateAt(int x, int y, int z) {
        // Positions the snapshot does not cover return empty without parsing or touching the
        // cache.
        return captured.query(x, y, z).map(this::resolve);
    }

    private BlockState resolve(CapturedExactBlockStates.StatePair pair) {
        // A parse failure propagates out of computeIfAbsent and stores nothing, so the same pair
        // fails again on the next lookup.
        return resolved.computeIfAbsent(pair, TerracedNaturalBlockStates::parse);
    }

    private static BlockState parse(CapturedExactBlockStates.StatePair pair) {
        BlockState state;
        try {
            state = BlockStateParser.m_245437_(BuiltInRegistries.f_256975_.m_255303_(), pair.blockState(), false)
                    .f_234748_();
        } catch (CommandSyntaxException malformed) {
            throw new IllegalArgumentException("Captured natural state is absent from the active registry: "
                    + pair.blockState(), malformed);
        }
        // Round trip: the parsed state written back as text must equal the captured text exactly,
        // so a spelling with other property order or omitted properties is rejected even if it
        // parses.
        if (!BlockStateParser.m_116769_(state).equals(pair.blockState())) {
            throw new IllegalArgumentException("Captured natural state is not canonical: " + pair.blockState());
        }
        // The captured fluid text must equal the fluid the parsed block state itself carries,
        // spelled by fluidName.
        if (!fluidName(state.m_60819_()).equals(pair.fluidState())) {
            throw new IllegalArgumentException("Captured natural fluid differs from its block state at "
                    + pair.blockState() + ": " + pair.fluidState());
        }
        return state;
    }

    /** The fluid in the captured spelling: registry id, then sorted properties in brackets. */
    private static String fluidName(FluidState fluid) {
        ResourceLocation id = BuiltInRegistries.f_257020_.m_7981_(fluid.m_76152_());
        // Sorting the property strings makes the spelling independent of property order;
        // properties p and q give id[p,q], none gives the bare id.
        var properties = Port211.values(fluid).stream().map(Object::toString).sorted().toList();
        return id + (properties.isEmpty() ? "" : "[" + String.join(",", properties) + "]");
    }

    public CapturedExactBlockStates captured() {
        return captured;
    }

    public String functionalGeometryRootSha256() {
        return functionalGeometryRoot;
    }

    public String activeRegistryRootSha256() {
        return registryRoot;
    }

    public String rootSha256() {
        return root;
    }
}
