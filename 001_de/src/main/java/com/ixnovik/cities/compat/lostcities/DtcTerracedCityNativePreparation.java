/*
 * Builds, in one checked pass, everything a compiled terraced city needs before Lost Cities runs
 * it. The inputs and plans are first matched to each other by root hash. The native parts named by
 * the calls are then captured once, and each native chunk's floors are resolved into write
 * expectations. The supplemental plan folds those floors into one execution directory. Prepared
 * carries the result: requireSource is re-run before each use, and closing it releases the arena,
 * which Prepared alone owns.
 */
package com.ixnovik.cities.compat.lostcities;

import com.ixnovik.cities.city.materialization.TerracedFunctionalBlockPlan;
import com.ixnovik.cities.city.terrace.execution.TerracedCityCompilation;
import com.ixnovik.cities.city.terrace.execution.TerracedCityExecutionPlanV5;
import com.ixnovik.cities.city.terrace.execution.TerracedNativePartCallPlanV2;
import com.ixnovik.cities.city.terrace.execution.TerracedNativePayloadPlan;
import com.ixnovik.cities.city.terrace.execution.persistence.AtomicTerracedRuntimeBindingV7Store;
import com.ixnovik.cities.city.terrace.runtime.publication.DtcTerracedCityWorldInputs;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;

import mcjty.lostcities.config.LostCityProfile;
import mcjty.lostcities.config.ProfileSetup;
import mcjty.lostcities.setup.Config;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

/**
 * Prepares one compiled terraced city for Lost Cities on the server thread: the native
 * environment of its parts and palettes, the floor arena of its native payload, the prepared floors of
 * every native chunk, the supplemental slices of its functional block plan and the execution
 * directory over all of them. The result stays bound to the world inputs it was prepared from and
 * refuses use once those inputs, or its arena, are gone.
 */
final class DtcTerracedCityNativePreparation {
    private DtcTerracedCityNativePreparation() {
    }

    /**
     * Prepares a compilation made against exactly the given inputs. A failure closes whatever was
     * already prepared.
     */
    static Prepared prepare(MinecraftServer server, DtcTerracedCityWorldInputs inputs,
            TerracedCityCompilation compilation, TerracedFunctionalBlockPlan functionalBlocks) {
        Objects.requireNonNull(server, "terraced server");
        Objects.requireNonNull(inputs, "terraced world inputs");
        Objects.requireNonNull(compilation, "terraced compilation");
        Objects.requireNonNull(functionalBlocks, "functional block plan");
        // The order matters: the inputs are first shown to belong to this server, and only then
        // are the compilation and the functional block plan tied to those inputs by world pin,
        // registry root and palette root.
        inputs.requireSource(server);
        require(compilation.worldPinIdentity().equals(inputs.worldPinIdentity()),
                "Terraced compilation was compiled against other world inputs");
        require(functionalBlocks.materials().activeRegistryRootSha256().equals(inputs.registry().rootSha256())
                        && functionalBlocks.materials().paletteRootSha256().equals(inputs.palette().rootSha256()),
                "Functional block plan was resolved against another registry or palette");
        ServerLevel overworld = Objects.requireNonNull(server.m_129783_(), "terraced Overworld");
        // The native environment is captured under the Overworld's active Lost Cities profile,
        // which the Lost Cities binding has made the private DTC profile.
        String profileName = Config.getProfileForDimension(overworld, Level.f_46428_);
        LostCityProfile profile = ProfileSetup.STANDARD_PROFILES.get(profileName);
        // A missing profile fails the same way as a public one, and the message names the active
        // profile that was found.
        require(profile != null && !profile.isPublic(),
                "Terraced preparation requires the private native Lost Cities profile; active=" + profileName);
        // The set is sorted and deduplicated, so a part used on many floors or chunks is captured
        // only once in the environment.
        Set<String> partIds = new TreeSet<>();
        for (TerracedNativePartCallPlanV2.ChunkCalls calls : compilation.calls().chunks().values()) {
            for (TerracedNativePartCallPlanV2.PartCallDescriptor call : calls.calls()) {
                partIds.add(call.partId());
            }
        }
        // This runs before the try block: if capture or arena preparation throws, nothing has been
        // allocated yet that needs closing here.
        DtcPreparedNativeEnvironment environment = DtcPreparedNativeEnvironment.capture(overworld, profile, partIds);
        DtcNativePreparedFloorArena arena = DtcNativePreparedFloorArena.prepare(compilation.calls(), environment);
        // From here on the arena exists, so every failure path below must close it before
        // rethrowing.
        try {
            require(arena.payloadPlanRootSha256().equals(compilation.payloads().rootSha256()),
                    "Native floor arena belongs to another payload plan");
            Map<TerracedCityExecutionPlanV5.ChunkPosition, List<DtcNativePartWriteVerifier.PreparedExpectation>> floors =
                    new LinkedHashMap<>();
            for (TerracedNativePartCallPlanV2.ChunkCalls calls : compilation.calls().chunks().values()) {
                // Floor k of a chunk is the payload's k-th part call there; each is resolved
                // against the palette the environment captured for its part.
                List<TerracedNativePayloadPlan.PartCall> payloadCalls =
                        compilation.payloads().partCallsAt(calls.position().x(), calls.position().z());
                // Floors pair up by index, so both plans must agree on each chunk's floor count; a
                // chunk with 3 payload calls against 2 descriptors fails the preparation.
                require(payloadCalls.size() == calls.calls().size(),
                        "Native payload and V6 calls differ in floor count at " + calls.position());
                List<DtcNativePartWriteVerifier.PreparedExpectation> expectations = new ArrayList<>();
                for (int floor = 0; floor < payloadCalls.size(); floor++) {
                    TerracedNativePayloadPlan.PartCall call = payloadCalls.get(floor);
                    DtcNativePaletteResolver.ResolvedFloor resolved =
                            DtcNativePaletteResolver.resolve(call, environment.paletteOf(call.partId()));
                    // Floor k's expectation joins the payload's resolved floor with the k-th
                    // persisted descriptor, which relies on both lists sharing the same floor
                    // order.
                    expectations.add(DtcNativePartWriteVerifier.prepare(resolved, calls.calls().get(floor), environment));
                }
                // Stored immutable and keyed by chunk position in V6 chunk order; the directory
                // later checks these keys against the V5 plan.
                floors.put(calls.position(), List.copyOf(expectations));
            }
            DtcTerracedPreparedSupplementalPlan supplemental =
                    DtcTerracedPreparedSupplementalPlan.prepare(compilation, functionalBlocks, environment);
            DtcTerracedPreparedSupplementalPlan.ExecutionDirectory directory = supplemental.directory(floors);
            // Keeps the directory from dropping or inventing chunks: its total must equal the V5
            // chunk count, and its native part must equal the V6 chunk count.
            require(directory.chunkCount() == compilation.plan().chunks().size()
                            && directory.nativeChunks().size() == compilation.calls().chunks().size(),
                    "Terraced execution directory differs from its compilation");
            Prepared prepared = new Prepared(server, inputs, compilation, arena, directory,
                    AtomicTerracedRuntimeBindingV7Store.ExactRuntimeRoots.of(compilation.plan(), compilation.calls()));
            // Checked once more on the finished object, so a server, input or arena that went
            // stale during preparation is caught before the caller receives it, and the catch
            // below then closes the arena.
            prepared.requireSource(server);
            return prepared;
        } catch (RuntimeException | Error failure) {
            try {
                arena.close();
            } catch (RuntimeException | Error cleanup) {
                // Throwable.addSuppressed rejects self-suppression. Without this guard, a close
                // that rethrows the same failure would replace it with an
                // IllegalArgumentException.
                if (cleanup != failure) {
                    failure.addSuppressed(cleanup);
                }
            }
            throw failure;
        }
    }

    /** A prepared city: owns its floor arena, borrows its world inputs. */
    static final class Prepared implements AutoCloseable {
        private final MinecraftServer server;
        private final DtcTerracedCityWorldInputs inputs;
        private final TerracedCityCompilation compilation;
        private final DtcNativePreparedFloorArena arena;
        private final DtcTerracedPreparedSupplementalPlan.ExecutionDirectory directory;
        private final AtomicTerracedRuntimeBindingV7Store.ExactRuntimeRoots exactRuntimeRoots;
        /**
         * Set only by close; the arena can also be closed on its own, which requireSource checks
         * separately.
         */
        private final AtomicBoolean closed = new AtomicBoolean();

        private Prepared(MinecraftServer server, DtcTerracedCityWorldInputs inputs,
                TerracedCityCompilation compilation, DtcNativePreparedFloorArena arena,
                DtcTerracedPreparedSupplementalPlan.ExecutionDirectory directory,
                AtomicTerracedRuntimeBindingV7Store.ExactRuntimeRoots exactRuntimeRoots) {
            this.server = server;
            this.inputs = inputs;
            this.compilation = compilation;
            this.arena = arena;
            this.directory = directory;
            this.exactRuntimeRoots = exactRuntimeRoots;
        }

        /** The preparation still belongs to this live server, its inputs and its arena. */
        void requireSource(MinecraftServer actualServer) {
            // The closed state is checked first, so a closed preparation reports that rather than
            // a server mismatch.
            require(!closed.get() && !arena.isClosed(), "Prepared terraced city was closed");
            // This is an identity check: any server object other than the one prepared against is
            // rejected.
            require(server == Objects.requireNonNull(actualServer, "actual terraced server"),
                    "Prepared terraced city belongs to another server");
            inputs.requireSource(actualServer);
            // Repeats the preparation-time world pin check, this time against whatever pin the
            // inputs report at the moment of use.
            require(compilation.worldPinIdentity().equals(inputs.worldPinIdentity()),
                    "Prepared terraced city lost its compiler world pin");
        }

        TerracedCityCompilation compilation() {
            return compilation;
        }

        DtcNativePreparedFloorArena arena() {
            return arena;
        }

        DtcTerracedPreparedSupplementalPlan.ExecutionDirectory directory() {
            return directory;
        }

        AtomicTerracedRuntimeBindingV7Store.ExactRuntimeRoots exactRuntimeRoots() {
            return exactRuntimeRoots;
        }

        /**
         * Reports only this object's own flag; an arena closed from elsewhere shows up through
         * requireSource, not here.
         */
        boolean isClosed() {
            return closed.get();
        }

        /** Closes the floor arena once; the inputs stay with their owner. */
        @Override
        public void close() {
            // compareAndSet lets only the first of repeated or concurrent calls reach
            // arena.close().
            if (closed.compareAndSet(false, true)) {
                arena.close();
            }
        }
    }

    /**
     * Every failed check in this file surfaces as an IllegalStateException with the given message.
     */
    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new IllegalStateException(message);
        }
    }
}
