/*
 * Wraps the outcome of a successful registry probe: the schedule and limits probed, the receipt,
 * the per-key selections, and the level, server, registry access and thread the probe ran on.
 * issue cross-checks the receipt against the other parts, so an instance exists only for an
 * accepted receipt that matches its schedule, limits and selections. Callers should check current
 * before relying on an instance; current compares the stored objects and thread with the live ones
 * and returns false instead of throwing. The instance's root is the receipt's root.
 */
package com.ixnovik.roadnetwork.viewpoint.physical.blockstate.registry;

import com.ixnovik.roadnetwork.util.CanonicalSha256;
import com.ixnovik.roadnetwork.viewpoint.physical.blockstate.ViewpointBlockStatePalette;
import com.ixnovik.roadnetwork.viewpoint.physical.blockstate.schedule.PreparedViewpointBlockStateProbeSchedule;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.core.RegistryAccess;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

/**
 * Proof that every palette key of a probe schedule has a candidate the live block registry
 * supports, with the chosen candidate per key. It holds only while the level, server and registry
 * it was probed against are still current, on the thread that probed it. Only the probe issues it.
 */
public final class PreparedViewpointNativeRegistryCapability {
    /** Held only by the probe; required to issue a capability. */
    interface IssueProof {
    }

    private final PreparedViewpointBlockStateProbeSchedule schedule;
    private final ViewpointNativeRegistryCapabilityLimits limits;
    private final ViewpointNativeRegistryCapabilityReceipt receipt;
    private final List<ViewpointNativeRegistryCandidateSelection> selections;
    private final ServerLevel level;
    private final MinecraftServer server;
    private final RegistryAccess registryAccess;
    private final Thread ownerThread;

    private PreparedViewpointNativeRegistryCapability(PreparedViewpointBlockStateProbeSchedule schedule,
            ViewpointNativeRegistryCapabilityLimits limits, ViewpointNativeRegistryCapabilityReceipt receipt,
            List<ViewpointNativeRegistryCandidateSelection> selections, ServerLevel level, MinecraftServer server,
            RegistryAccess registryAccess, Thread ownerThread) {
        this.schedule = schedule;
        this.limits = limits;
        this.receipt = receipt;
        this.selections = selections;
        this.level = level;
        this.server = server;
        this.registryAccess = registryAccess;
        this.ownerThread = ownerThread;
    }

    /**
     * Package-private and gated by IssueProof, so only code in this package that holds a proof can
     * call it. Proof and receipt are null-checked first; the schedule and limits must be non-null
     * when their roots are read.
     */
    static PreparedViewpointNativeRegistryCapability issue(IssueProof proof,
            PreparedViewpointBlockStateProbeSchedule schedule, ViewpointNativeRegistryCapabilityLimits limits,
            ViewpointNativeRegistryCapabilityReceipt receipt, List<ViewpointNativeRegistryCandidateSelection> selections,
            ServerLevel level, MinecraftServer server, RegistryAccess registryAccess, Thread ownerThread) {
        Objects.requireNonNull(proof, "proof");
        // Copying first means the receipt is checked against exactly the list that is stored.
        List<ViewpointNativeRegistryCandidateSelection> copied = List.copyOf(selections);
        // Every condition must hold: the receipt is accepted, its group count equals the number of
        // selections, and the index root recomputed from the copy matches, as do the schedule and
        // limits roots. Example: a receipt counting 3 groups with 2 selections fails.
        if (!Objects.requireNonNull(receipt, "receipt").accepted()
                || receipt.selectedGroups() != copied.size()
                || !receipt.selectionIndexRootSha256().equals(selectionIndexRoot(copied))
                || !receipt.scheduleRootSha256().equals(schedule.rootSha256())
                || !receipt.limitsRootSha256().equals(limits.rootSha256())) {
            throw new IllegalArgumentException("INCONSISTENT_VIEWPOINT_NATIVE_REGISTRY_CAPABILITY");
        }
        return new PreparedViewpointNativeRegistryCapability(schedule, limits, receipt, copied,
                Objects.requireNonNull(level, "level"), Objects.requireNonNull(server, "server"),
                Objects.requireNonNull(registryAccess, "registryAccess"), Objects.requireNonNull(ownerThread, "ownerThread"));
    }

    /** Root over the selections in order; an empty list has a root of its own. */
    static String selectionIndexRoot(List<ViewpointNativeRegistryCandidateSelection> selections) {
        // The count goes in first; an empty list hashes only the domain and 0.
        CanonicalSha256 root = new CanonicalSha256("dtc-road-network:viewpoint-native-registry-selection-index:v1")
                .put(selections.size());
        for (ViewpointNativeRegistryCandidateSelection selection : selections) {
            root.put(selection.rootSha256());
        }
        return root.finish();
    }

    /** Whether the probed level, server and registry are still current, on the probing thread. */
    public boolean current() {
        try {
            // The thread check comes first and short-circuits, so the server and level calls run
            // only on the probing thread. The rest compare results with the stored server, level
            // and registry access by reference, so an equivalent but rebuilt object still makes
            // the capability stale; the two server calls must return true and false respectively.
            return ownerThread == Thread.currentThread() && server.m_18695_() && !server.m_129918_()
                    && level.m_7654_() == server && server.m_129880_(level.m_46472_()) == level
                    && level.m_9598_() == registryAccess;
        } catch (RuntimeException exception) {
            // Any runtime exception from those calls counts as not current, rather than reaching
            // the caller.
            return false;
        }
    }

    public PreparedViewpointBlockStateProbeSchedule schedule() {
        return schedule;
    }

    public ViewpointNativeRegistryCapabilityLimits limits() {
        return limits;
    }

    public ViewpointNativeRegistryCapabilityReceipt receipt() {
        return receipt;
    }

    public List<ViewpointNativeRegistryCandidateSelection> selections() {
        return selections;
    }

    /** The chosen selection of a palette key. */
    public Optional<ViewpointNativeRegistryCandidateSelection> selection(ViewpointBlockStatePalette.Key key) {
        // The first match wins; a key without a selection gives an empty result.
        return selections.stream().filter(selection -> selection.paletteKey().equals(key)).findFirst();
    }

    public String rootSha256() {
        return receipt.rootSha256();
    }
}
