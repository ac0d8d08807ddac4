/*
 * Stores at most one delayed crash supplier for the whole process. The first report relayed
 * becomes it, and each later report's exception is added as suppressed to that first one.
 * throwDelayedException rethrows the stored report only when called with a MinecraftServer
 * executor.
 */
package com.ixnovik.cities.compat.lostcities;

import java.util.function.Supplier;

import net.minecraft.CrashReport;
import net.minecraft.ReportedException;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.thread.BlockableEventLoop;

/**
 * Holds the delayed crash report that the server loop rethrows; later reports are attached as
 * suppressed exceptions of the first one.
 */
public final class DtcV4DelayedCrash {
    private static volatile Supplier<CrashReport> delayedCrash;

    private DtcV4DelayedCrash() {
    }

    public static Supplier<CrashReport> delayedCrash() {
        return delayedCrash;
    }

    public static void relayDelayCrash(CrashReport report) {
        // Locks BlockableEventLoop.class, the monitor relayFatal also holds, so the first-report
        // test and the append cannot interleave with it.
        synchronized (BlockableEventLoop.class) {
            if (delayedCrash == null) {
                delayedCrash = () -> report;
            } else {
                delayedCrash.get().m_127524_().addSuppressed(report.m_127524_());
            }
        }
    }

    public static void throwDelayedException(BlockableEventLoop<?> executor) {
        if (executor instanceof MinecraftServer && delayedCrash != null) {
            throw new ReportedException(delayedCrash.get());
        }
    }
}
