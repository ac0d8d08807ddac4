/*
 * Inspects a safezone's world state: whether its chunks are ready, the gate is closed, every lamp
 * reports confirmed power and the yard holds no zombie. sample first runs areaReady and returns an
 * all-false Sample without reading blocks if any chunk is not ready; otherwise it checks each gate
 * cell, each lamp and the yard box. Lamp power is queried by reflection on a block-entity class
 * from another module, with the method cached per class. StableWindow turns successive readiness
 * results into a signal that holds only after 60 time units of uninterrupted readiness.
 */
package de.quavero.settlements.runtime.safezone;

import de.quavero.settlements.runtime.api.TraderSafezoneGeometry;

import java.lang.reflect.Method;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;

/** Defensive inspection of observed safezone state. */
public final class TraderSafezoneConditions {
    private static final String GATE = "b7_furniture:trader_gate";
    private static final String LAMP = "b7_zombies:uv_wall_floodlight";
    private static final String LAMP_ENTITY =
            "de.ixvenia.dtczombie.uv.UvLampBlockEntity";
    /**
     * Cached once per class. Only the class named exactly LAMP_ENTITY gets the method; any other
     * class, or a missing method, caches empty, which makes the lamp count as unpowered.
     */
    private static final ClassValue<Optional<Method>> POWER_QUERY =
            new ClassValue<>() {
                @Override
                protected Optional<Method> computeValue(Class<?> type) {
                    if (!type.getName().equals(LAMP_ENTITY)) return Optional.empty();
                    try {
                        return Optional.of(type.getMethod(
                                "hasConfirmedPower", long.class));
                    } catch (ReflectiveOperationException exception) {
                        return Optional.empty();
                    }
                }
            };

    private TraderSafezoneConditions() {
    }

    /**
     * When loaded is false the other three are false too, so ready() is false while chunks are not
     * ready.
     */
    public record Sample(boolean loaded, boolean gateClosed,
            boolean lampsPowered, boolean zombieFree) {
        public boolean ready() {
            return loaded && gateClosed && lampsPowered && zombieFree;
        }
    }

    public static Sample sample(ServerLevel level, TraderSafezoneGeometry geometry) {
        if (!areaReady(level, geometry)) return new Sample(false, false, false, false);

        boolean closed = true;
        // Each gate cell must be the GATE block, with part equal to its index in gateCells, the
        // geometry's facing, and open false. Any mismatch marks the gate not closed, but the loop
        // still checks the remaining cells.
        for (int part = 0; part < geometry.gateCells().size(); part++) {
            final BlockState state = level.m_8055_(geometry.gateCells().get(part));
            if (!BuiltInRegistries.f_256975_.m_7981_(state.m_60734_())
                    .toString().equals(GATE)
                    || !propertyEquals(state, "part", part)
                    || !propertyEquals(state, "facing", geometry.gateFacing())
                    || !propertyEquals(state, "open", false)) {
                closed = false;
            }
        }

        boolean powered = true;
        for (BlockPos pos : geometry.lamps()) {
            // Chunk coordinates are block coordinates shifted right by 4; for example, x 37 gives
            // chunk 2.
            final LevelChunk chunk =
                    level.m_7726_().m_7131_(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
            final BlockState state = chunk.m_8055_(pos);
            final BlockEntity entity = chunk.m_62954_().get(pos);
            // A lamp counts only if the block is LAMP and its block entity is present, fails
            // m_58901_ and belongs to this level.
            if (BuiltInRegistries.f_256975_.m_7981_(state.m_60734_())
                    .toString().equals(LAMP)
                    && entity != null && !entity.m_58901_()
                    && entity.m_58904_() == level) {
                try {
                    final var query = POWER_QUERY.get(entity.getClass());
                    // Anything but Boolean.TRUE, including null or a missing method, counts as
                    // unpowered, and so does a thrown exception.
                    if (query.isEmpty() || !Boolean.TRUE.equals(
                            query.get().invoke(entity, level.m_46467_()))) {
                        powered = false;
                    }
                } catch (ReflectiveOperationException | RuntimeException exception) {
                    powered = false;
                }
            } else {
                // A lamp position without the LAMP block or a fitting block entity also fails the
                // whole lamp check.
                powered = false;
            }
        }

        final AABB yard = yard(geometry);
        // Zombies are first gathered by box, then filtered to those whose position point lies in
        // the half-open yard, because a box query also matches entities that only overlap the box.
        final boolean zombieFree = level.m_6443_(Zombie.class, yard,
                zombie -> zombie.m_6084_() && inYard(yard, zombie)).isEmpty();
        return new Sample(true, closed, powered, zombieFree);
    }

    static boolean propertyEquals(BlockState state, String name, Object expected) {
        final Property<?> property = state.m_60734_().m_49965_().m_61081_(name);
        // A missing property gives false. Otherwise equals decides, so the boxed type must match,
        // for example Integer 0 against an integer property.
        return property != null && expected.equals(state.m_61143_(property));
    }

    public static boolean areaReady(ServerLevel level,
            TraderSafezoneGeometry geometry) {
        final AABB area = geometry.area();
        // The cast truncates before >> 4 turns block coordinates into chunk indices. The max edges
        // subtract 1 because the box end is exclusive: minX 0 and maxX 32 cover chunks 0 and 1.
        final int minX = (int) area.f_82288_ >> 4;
        final int maxX = ((int) area.f_82291_ - 1) >> 4;
        final int minZ = (int) area.f_82290_ >> 4;
        final int maxZ = ((int) area.f_82293_ - 1) >> 4;

        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                // Each chunk must exist, its position must pass m_143319_, and the block at the
                // chunk corner at the gate master's height must pass m_143340_. Any failure makes
                // the whole area not ready.
                if (level.m_7726_().m_7131_(x, z) == null
                        || !level.m_143319_(new ChunkPos(x, z).m_45588_())
                        || !level.m_143340_(new BlockPos(x * 16,
                                geometry.gateMaster().m_123342_(), z * 16))) {
                    return false;
                }
            }
        }
        return true;
    }

    public static AABB yard(TraderSafezoneGeometry geometry) {
        final AABB area = geometry.area();
        // If the area is 2 or less across on X or Z, the full area is kept; otherwise it shrinks
        // by 1 on each horizontal side and the height is unchanged. For example, X 0..10 gives a
        // yard of 1..9.
        if (area.f_82291_ - area.f_82288_ <= 2D
                || area.f_82293_ - area.f_82290_ <= 2D) return area;
        return new AABB(area.f_82288_ + 1, area.f_82289_, area.f_82290_ + 1,
                area.f_82291_ - 1, area.f_82292_, area.f_82293_ - 1);
    }

    public static boolean inYard(AABB yard, Entity entity) {
        return inYard(yard, entity.m_20185_(), entity.m_20186_(), entity.m_20189_());
    }

    static boolean inYard(AABB yard, double x, double y, double z) {
        // Half-open on every axis: the minimum is inclusive and the maximum exclusive, so a point
        // on a max face is outside.
        return x >= yard.f_82288_ && x < yard.f_82291_
                && y >= yard.f_82289_ && y < yard.f_82292_
                && z >= yard.f_82290_ && z < yard.f_82293_;
    }

    /** Reports true once a condition has held over consecutive game ticks for 60 ticks. */
    static final class StableWindow {
        /**
         * Long.MIN_VALUE in both fields marks that no run is open.
         */
        private long since = Long.MIN_VALUE;
        private long last = Long.MIN_VALUE;

        boolean update(long gameTime, boolean ready) {
            // A false sample or a negative time ends the run.
            if (!ready || gameTime < 0) {
                reset();
                return false;
            }
            // A new run starts when none is open or time skips ahead or goes backwards; with last
            // at 100, an update at 102 restarts the run at 102. A repeated time keeps the run.
            if (this.since == Long.MIN_VALUE
                    || gameTime < last || gameTime > last + 1L) {
                this.since = gameTime;
            }
            this.last = gameTime;
            // Becomes true once 60 has passed since the run start. A run starting at 100 reports
            // false through 159 and true from 160, which is 61 consecutive ready updates.
            return gameTime - this.since >= 60L;
        }

        void reset() {
            this.since = Long.MIN_VALUE;
            this.last = Long.MIN_VALUE;
        }
    }
}
