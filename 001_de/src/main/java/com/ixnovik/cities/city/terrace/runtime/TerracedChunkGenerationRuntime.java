package com.ixnovik.cities.city.terrace.runtime;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.ChunkAccess;

/**
 * Connects chunk generation to the terraced readiness gates: one gate per chunk map (that is, per
 * level). The FEATURES step asks {@link #beforeFeatureLayer} whether to wait, runs its work inside
 * {@link #enterFeatureSchedule}, and needs {@link #beforeGenerationFeature} admission first.
 */
public final class TerracedChunkGenerationRuntime {
    public static final TerracedChunkGenerationRuntime INSTANCE = new TerracedChunkGenerationRuntime();

    private final Map<ChunkMap, Binding> bindings = new IdentityHashMap<>();
    private final ThreadLocal<Deque<FeatureSchedule>> schedules = ThreadLocal.withInitial(ArrayDeque::new);
    private int generations;

    private TerracedChunkGenerationRuntime() {
    }

    /** Puts a gate in front of one level's chunk map; a map holds at most one gate. */
    public synchronized TaskEpoch bind(ServerLevel level, ChunkMap chunkMap, TerracedPlanReadinessGate gate) {
        Objects.requireNonNull(level, "terraced level");
        Objects.requireNonNull(chunkMap, "terraced chunk map");
        Objects.requireNonNull(gate, "terraced readiness gate");
        if (bindings.containsKey(chunkMap)) {
            throw new IllegalStateException("A terraced readiness gate is already bound to this chunk map");
        }
        TaskEpoch epoch = new TaskEpoch(gate, ++generations);
        bindings.put(chunkMap, new Binding(level, gate, epoch));
        return epoch;
    }

    /** Removes a gate; a gate that is not the bound one is left in place. Waiting chunks are released. */
    public synchronized boolean unbind(ChunkMap chunkMap, TerracedPlanReadinessGate gate) {
        Binding binding = bindings.get(chunkMap);
        if (binding == null || binding.gate() != gate) {
            return false;
        }
        bindings.remove(chunkMap);
        if (gate.state() == TerracedPlanReadinessGate.State.PREPARING) {
            gate.fail(new IllegalStateException("Terraced readiness gate was unbound before its plan was ready"));
        }
        return true;
    }

    /** Drops every gate of a stopped server. */
    public synchronized void serverStopped(MinecraftServer server) {
        bindings.entrySet().removeIf(entry -> {
            if (entry.getValue().level().m_7654_() != server) {
                return false;
            }
            TerracedPlanReadinessGate gate = entry.getValue().gate();
            if (gate.state() == TerracedPlanReadinessGate.State.PREPARING) {
                gate.fail(new IllegalStateException("Terraced server stopped before its plan was ready"));
            }
            return true;
        });
    }

    public synchronized Optional<TerracedPlanReadinessGate> gate(ChunkMap chunkMap) {
        Binding binding = bindings.get(chunkMap);
        return binding == null ? Optional.empty() : Optional.of(binding.gate());
    }

    /**
     * Decides one chunk's feature layer. Without a gate the layer proceeds and carries no epoch.
     * A retry carrying the epoch of a gate that was replaced meanwhile is decided against the
     * current gate.
     */
    public Layer beforeFeatureLayer(ChunkAccess chunk, ChunkMap chunkMap, TaskEpoch epoch, int chunkX, int chunkZ,
            int layer) {
        Objects.requireNonNull(chunk, "feature chunk");
        if (layer < 0) {
            throw new IllegalArgumentException("Feature layer is negative");
        }
        if (chunk.m_7697_().f_45578_ != chunkX || chunk.m_7697_().f_45579_ != chunkZ) {
            throw new IllegalArgumentException("Feature layer position differs from its chunk");
        }
        Binding binding;
        synchronized (this) {
            binding = bindings.get(chunkMap);
        }
        if (binding == null) {
            return new Layer(TerracedPlanReadinessGate.LayerDecision.PROCEED, Optional.empty());
        }
        return new Layer(binding.gate().decide(chunkX, chunkZ), Optional.of(binding.epoch()));
    }

    /** Marks the synchronous part of a chunk's FEATURES step on this thread. */
    public FeatureSchedule enterFeatureSchedule(ChunkAccess chunk, ChunkMap chunkMap, TaskEpoch epoch) {
        FeatureSchedule schedule = new FeatureSchedule(Objects.requireNonNull(chunk, "feature chunk"), chunkMap, epoch);
        schedules.get().push(schedule);
        return schedule;
    }

    /** The innermost feature schedule open on this thread. */
    public Optional<FeatureSchedule> currentSchedule() {
        return Optional.ofNullable(schedules.get().peek());
    }

    /**
     * Admits a chunk's FEATURES work: chunks outside a gate's footprint always; inside, only while
     * the plan is READY. A failed plan refuses with its cause.
     */
    public Admission beforeGenerationFeature(MinecraftServer server, ServerLevel level, ChunkMap chunkMap, int chunkX,
            int chunkZ) {
        Binding binding;
        synchronized (this) {
            binding = bindings.get(chunkMap);
        }
        if (binding == null || !binding.gate().covers(chunkX, chunkZ)) {
            return Admission.PERMITTED;
        }
        if (binding.level() != level || level.m_7654_() != server) {
            return new Admission(false, Optional.of(new IllegalStateException(
                    "Terraced readiness gate belongs to another level or server")));
        }
        return switch (binding.gate().state()) {
            case READY -> Admission.PERMITTED;
            case FAILED -> new Admission(false, binding.gate().failure());
            case PREPARING -> new Admission(false, Optional.of(new IllegalStateException(
                    "Terraced plan is not ready for chunk " + chunkX + "," + chunkZ)));
        };
    }

    private record Binding(ServerLevel level, TerracedPlanReadinessGate gate, TaskEpoch epoch) {
    }

    /** The gate generation a chunk task was decided under. */
    public record TaskEpoch(TerracedPlanReadinessGate gate, int generation) {
    }

    /** A layer decision and the epoch it was made under. */
    public record Layer(TerracedPlanReadinessGate.LayerDecision decision, Optional<TaskEpoch> taskEpoch) {
    }

    /** Admission of a FEATURES step; a refusal may carry its cause. */
    public record Admission(boolean permitted, Optional<Throwable> rejection) {
        public static final Admission PERMITTED = new Admission(true, Optional.empty());
    }

    /** One open feature schedule; closing it must happen on the thread and in the order it was opened. */
    public final class FeatureSchedule implements AutoCloseable {
        private final ChunkAccess chunk;
        private final ChunkMap chunkMap;
        private final TaskEpoch epoch;

        private FeatureSchedule(ChunkAccess chunk, ChunkMap chunkMap, TaskEpoch epoch) {
            this.chunk = chunk;
            this.chunkMap = chunkMap;
            this.epoch = epoch;
        }

        public ChunkAccess chunk() {
            return chunk;
        }

        public ChunkMap chunkMap() {
            return chunkMap;
        }

        public Optional<TaskEpoch> epoch() {
            return Optional.ofNullable(epoch);
        }

        @Override
        public void close() {
            Deque<FeatureSchedule> open = schedules.get();
            if (open.peek() != this) {
                throw new IllegalStateException("Terraced feature schedules closed out of order");
            }
            open.pop();
            if (open.isEmpty()) {
                schedules.remove();
            }
        }
    }
}
