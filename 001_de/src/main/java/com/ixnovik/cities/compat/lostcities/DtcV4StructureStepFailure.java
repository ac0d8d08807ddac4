package com.ixnovik.cities.compat.lostcities;

import com.mojang.datafixers.util.Either;

import de.quavero.dtc.biomes.worldgen.DtcV4ChunkGenerator;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.CrashReport;
import net.minecraft.ReportedException;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ChunkHolder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.thread.BlockableEventLoop;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkStatus;

/**
 * Exception plumbing for the V4 STRUCTURE_STARTS chunk step.
 *
 * <p>Failures are relayed to the server's delayed crash instead of being kept as a chunk result.
 * If either the generator or the level is not V4 Cities, the step is not handled here.
 */
public final class DtcV4StructureStepFailure {
    private DtcV4StructureStepFailure() {
    }

    public static boolean appliesTo(ServerLevel level, ChunkGenerator generator, ChunkStatus status) {
        if (status != ChunkStatus.f_62315_) {
            return false;
        }
        if (!(generator instanceof DtcV4ChunkGenerator dtcGenerator) || !dtcGenerator.requiresCityPlan()) {
            return false;
        }
        // The level must match the checked dimension key and must also be the very instance the
        // server returns. A second level with the same key is not handled.
        return Level.f_46428_.equals(level.m_46472_()) && level == level.m_7654_().m_129783_();
    }

    /**
     * Turns a synchronous throw of the upstream step into a failed future.
     */
    public static <T> CompletableFuture<T> invoke(Supplier<CompletableFuture<T>> upstream) {
        // Throwable is caught, including errors, so a synchronous failure takes the same
        // completion path as an asynchronous one.
        try {
            return upstream.get();
        } catch (Throwable throwable) {
            return CompletableFuture.failedFuture(throwable);
        }
    }

    public static Either<ChunkAccess, ChunkHolder.ChunkLoadingFailure> complete(
            Either<ChunkAccess, ChunkHolder.ChunkLoadingFailure> delegateResult,
            Throwable failure,
            MinecraftServer server
    ) {
        // A server that does not expose a drain still relays its report to the delayed crash, just
        // without drain accounting.
        FatalDrain drain = server instanceof FatalDrainAccess access
                ? access.dtcCities$v4FatalDrain() : null;
        return complete(
                delegateResult,
                failure,
                (Consumer<CrashReport>) report -> relayFatal(report, DtcV4DelayedCrash::delayedCrash, drain)
        );
    }

    /** Implemented by the server to expose its fatal drain. */
    public interface FatalDrainAccess {
        FatalDrain dtcCities$v4FatalDrain();
    }

    /** Binds the delayed-crash primary to the suppression records appended from this server. */
    public static final class FatalDrain {
        /**
         * boundReport is volatile because checkFatalForDrain reads it outside the lock. The other
         * fields are only touched under the BlockableEventLoop class lock.
         */
        private volatile CrashReport boundReport;
        private CrashReport propagatedReport;
        private int accountedSuppressed;
        private boolean unaccountedFailure;

        /**
         * Binds only once, and records the suppressed count at that moment so later appends can be
         * accounted for.
         */
        private void bind(CrashReport report) {
            if (boundReport == null) {
                boundReport = report;
                accountedSuppressed = report.m_127524_().getSuppressed().length;
            }
        }

        /**
         * A suppressed count that differs from the accounted one means something was appended
         * outside this drain. The flag never resets.
         */
        private void beforeScopedAppend(CrashReport candidate) {
            if (boundReport == candidate
                    && candidate.m_127524_().getSuppressed().length != accountedSuppressed) {
                unaccountedFailure = true;
            }
        }

        private void afterScopedAppend(CrashReport candidate) {
            if (boundReport == candidate) accountedSuppressed++;
        }

        private void propagated(CrashReport candidate) {
            if (boundReport == candidate) propagatedReport = candidate;
        }

        /**
         * The unaccounted check also runs here, so a foreign append is caught at check time and
         * not only on relay.
         */
        private boolean mayDrain(CrashReport current) {
            beforeScopedAppend(current);
            return current != null
                    && current == boundReport
                    && current == propagatedReport
                    && !unaccountedFailure;
        }
    }

    /**
     * Skips the delegate check once the server has stopped and the delayed fatal is this drain's
     * own, already propagated report with no unaccounted failures.
     */
    public static void checkFatalForDrain(
            BlockableEventLoop<?> executor,
            FatalDrain drain,
            Runnable delegateCheck
    ) {
        checkFatalForDrain(
                executor,
                drain,
                delegateCheck,
                DtcV4DelayedCrash::delayedCrash
        );
    }

    static void checkFatalForDrain(
            BlockableEventLoop<?> executor,
            FatalDrain drain,
            Runnable delegateCheck,
            Supplier<Supplier<CrashReport>> fatalReader
    ) {
        if (executor instanceof MinecraftServer server) {
            boolean handle;
            // The fast skip applies only once the server has stopped and after a report is bound.
            // The read and the check share the lock that relayFatal uses.
            if (server.m_129918_() && drain.boundReport != null) {
                synchronized (BlockableEventLoop.class) {
                    Supplier<CrashReport> current = fatalReader.get();
                    handle = current != null && drain.mayDrain(current.get());
                }
                if (handle) return;
            }
            try {
                delegateCheck.run();
            } catch (ReportedException fatal) {
                // Propagation is only recorded while the server has not stopped yet.
                if (!server.m_129918_()) {
                    // Record that the bound fatal has reached the server loop before its stop.
                    synchronized (BlockableEventLoop.class) {
                        drain.propagated(fatal.m_134761_());
                    }
                }
                throw fatal;
            }
        } else {
            delegateCheck.run();
        }
    }

    static Either<ChunkAccess, ChunkHolder.ChunkLoadingFailure> complete(
            Either<ChunkAccess, ChunkHolder.ChunkLoadingFailure> delegateResult,
            Throwable failure,
            Consumer<CrashReport> failFast
    ) {
        // A null failure passes the delegate result through unchanged.
        if (failure == null) return delegateResult;
        // Only one CompletionException layer is unwrapped. A CompletionException without a cause
        // is reported as itself.
        Throwable root = failure instanceof CompletionException && failure.getCause() != null
                ? failure.getCause()
                : failure;
        // An existing crash report is reused, so the relayed report keeps the identity used for
        // primary and drain matching.
        CrashReport report = root instanceof ReportedException reported
                ? reported.m_134761_()
                : CrashReport.m_127521_(root, "Exception chunk generation/loading");
        failFast.accept(report);
        // The chunk result is a fixed failure value, and the actual error travels through the
        // delayed crash.
        return ChunkHolder.f_139995_;
    }

    private static void relayFatal(CrashReport report) {
        relayFatal(report, DtcV4DelayedCrash::delayedCrash);
    }

    static void relayFatal(
            CrashReport report,
            Supplier<Supplier<CrashReport>> fatalReader
    ) {
        relayFatal(report, fatalReader, null);
    }

    static void relayFatal(
            CrashReport report,
            Supplier<Supplier<CrashReport>> fatalReader,
            FatalDrain drain
    ) {
        // Uses the same class lock as DtcV4DelayedCrash.relayDelayCrash and checkFatalForDrain.
        synchronized (BlockableEventLoop.class) {
            Supplier<CrashReport> current = fatalReader.get();
            if (current == null) {
                // The first fatal becomes the delayed-crash primary and binds the drain.
                if (drain != null) drain.bind(report);
                DtcV4DelayedCrash.relayDelayCrash(report);
            } else {
                CrashReport primary = current.get();
                // The primary's own exception is never appended again, because
                // Throwable.addSuppressed rejects self-suppression.
                if (primary.m_127524_() != report.m_127524_()) {
                    // Bracketing the append lets the drain count only its own appends. Any other
                    // change to the suppressed list is flagged.
                    if (drain != null) drain.beforeScopedAppend(primary);
                    DtcV4DelayedCrash.relayDelayCrash(report);
                    if (drain != null) drain.afterScopedAppend(primary);
                }
            }
        }
    }

    private record FailureReason(CrashReport report) implements Supplier<String> {
        @Override
        public String get() {
            return "DTC V4 STRUCTURE_STARTS failed: " + report.m_127524_();
        }
    }
}
