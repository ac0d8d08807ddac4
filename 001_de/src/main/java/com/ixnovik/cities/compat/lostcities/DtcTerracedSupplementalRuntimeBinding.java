/*
 * Ties one prepared supplemental plan to the target binding, server, reload epoch and live V7
 * context it was published on, capturing each of them once when it is published. publish accepts
 * only the target the server currently reports as attached, and only in the server's current
 * reload epoch. requireLive then re-checks every captured identity by reference, plus the
 * persisted plan hashes the chunk session reads, each time it is called. close sets a shared
 * atomic flag that makes every later check fail, and other threads see it.
 */
package com.ixnovik.cities.compat.lostcities;

import com.ixnovik.cities.city.terrace.execution.persistence.AtomicTerracedRuntimeBindingV7Store;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.server.MinecraftServer;

/**
 * The published runtime lifetime of one terraced city's prepared supplemental plan: the plan is
 * live only while the typed runtime target binding it was published on is live, still hands out
 * this exact plan through its execution directory, and the chunk session reads the same persisted
 * V5 plan and native payload through that binding's own live context on the same server and
 * reload epoch. Revoking it ends every later supplemental chunk of the city.
 */
final class DtcTerracedSupplementalRuntimeBinding implements AutoCloseable {
    private final DtcTerracedRuntimeTargetBinding target;
    private final DtcTerracedPreparedSupplementalPlan plan;
    private final MinecraftServer server;
    private final Object reloadEpoch;
    private final AtomicTerracedRuntimeBindingV7Store.LiveContext context;
    /**
     * Starts false and, since only close writes it, never returns to false once set.
     */
    private final AtomicBoolean revoked = new AtomicBoolean();

    private DtcTerracedSupplementalRuntimeBinding(DtcTerracedRuntimeTargetBinding target, MinecraftServer server) {
        this.target = target;
        this.server = server;
        // The plan, epoch and context are snapshotted here, so later checks compare the target's
        // live state against these exact objects by reference.
        this.plan = target.directory().plan();
        this.reloadEpoch = target.reloadEpoch();
        this.context = target.context();
    }

    /** Publishes the plan of an attached, live target binding of the given server. */
    static DtcTerracedSupplementalRuntimeBinding publish(DtcTerracedRuntimeTargetBinding target,
            MinecraftServer server) {
        Objects.requireNonNull(target, "typed terraced target binding");
        Objects.requireNonNull(server, "terraced server");
        require(server.m_18695_(), "Supplemental runtime binding must be published on the server thread");
        // The target must be the very object current reports; an empty result becomes null, which
        // never equals the non-null target.
        require(DtcTerracedRuntimeTargetBinding.current(server).orElse(null) == target,
                "Supplemental runtime binding needs the server's attached target binding");
        DtcTerracedSupplementalRuntimeBinding binding = new DtcTerracedSupplementalRuntimeBinding(target, server);
        // The epoch was copied from the target in the constructor, so this checks that the target
        // and the server agree on the current epoch.
        require(binding.reloadEpoch == server.m_177941_(),
                "Supplemental runtime binding belongs to another reload epoch");
        return binding;
    }

    /**
     * Every supplemental chunk and every terraced native chunk with supplemental input checks
     * this before staging, before the flush and after it.
     */
    void requireLive(DtcTerracedPreparedSupplementalPlan expectedPlan,
            AtomicTerracedRuntimeBindingV7Store.RuntimeSession session,
            AtomicTerracedRuntimeBindingV7Store.LiveContext liveContext, MinecraftServer actualServer,
            Object epoch) {
        Objects.requireNonNull(session, "terraced chunk session");
        // Checked first so a revoked binding fails before any of the costlier checks below.
        require(!revoked.get(), "Supplemental runtime binding was revoked");
        require(expectedPlan == plan, "Supplemental runtime binding belongs to another prepared plan");
        // Both the caller's epoch and the server's current one must match the snapshot, so a
        // reload after publishing fails even when the caller still passes the old epoch.
        require(actualServer == server && epoch == reloadEpoch && server.m_177941_() == reloadEpoch,
                "Supplemental runtime binding belongs to another server or reload epoch");
        require(liveContext == context && context.isLiveFor(context.worldKey(), server, reloadEpoch),
                "Supplemental runtime binding lost its live V7 context");
        // The target still owns this plan; requireLive inside directory() checks the target's
        // inputs, context and attachment as well.
        require(target.directory().plan() == plan,
                "Supplemental runtime binding's target hands out another plan");
        // Resolved through the caller's context, which the check above has just proved is the
        // captured one.
        AtomicTerracedRuntimeBindingV7Store.Binding binding = session.binding(liveContext);
        // Compared by value, because the session's persisted binding is a different object from
        // the prepared plan.
        require(binding.v5ExecutionPlanRootSha256().equals(plan.v5PlanRootSha256())
                        && binding.nativePayloadPlanRootSha256().equals(plan.nativePayloadPlanRootSha256())
                        && binding.worldKey().equals(context.worldKey()),
                "Supplemental runtime session reads another persisted terraced plan");
        // The second flag check catches a close that arrives while the checks above run; a close
        // after this point shows only on the next call.
        require(!revoked.get(), "Supplemental runtime binding was revoked during its check");
    }

    boolean isRevoked() {
        return revoked.get();
    }

    /** Revokes the published lifetime; idempotent. */
    @Override
    public void close() {
        // Only sets the flag; a second call changes nothing, and no other state is released.
        revoked.set(true);
    }

    /**
     * Every failed check throws IllegalStateException with its message, and nothing is logged or
     * retried.
     */
    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new IllegalStateException(message);
        }
    }
}
