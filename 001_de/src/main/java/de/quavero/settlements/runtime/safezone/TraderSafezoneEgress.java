/*
 * Moves a released trader villager out of a bunker and on to its anchor, one small
 * collision-checked step per server tick, through the phases APPROACH, OPEN, CLIMB, STEP_OUT,
 * STEP_DOWN, WALK and CLOSE. Sessions are kept per server and per settlement UUID in a static map,
 * so every entry point must run on the server thread. start and recoverClose add sessions, and
 * tick advances active ones and reports those that just stopped. After a session stops, tick keeps
 * it for up to 200 more ticks to close the hatch. The hatch block entity is driven through
 * reflectively looked-up methods and guarded by loaded-chunk checks.
 */
package de.quavero.settlements.runtime.safezone;

import com.mojang.logging.LogUtils;

import de.quavero.settlements.runtime.api.TraderSafezoneGeometry;
import de.quavero.settlements.runtime.mission.TraderIdentity;

import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiPredicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;

/** Server-side controller that walks a released trader out through the bunker hatch to its canonical anchor. */
public final class TraderSafezoneEgress {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * A villager tag that marks that egress opened the hatch and still owes a close; recoverClose
     * also uses it to rebuild cleanup for a trader that carries it.
     */
    private static final String CLOSE_TAG = "b7_settlements.trader.egress_close";
    private static final String HATCH = "b7_furniture:bunker_hatch_classic";
    private static final String HATCH_ENTITY = "de.calsator.deko.bunker.BunkerDoorBlockEntity";
    /**
     * Largest move per tick in blocks: a 0.5 block gap takes three ticks (0.18, 0.18, then the
     * remaining 0.14).
     */
    private static final double STEP = 0.18D;
    /**
     * Extra height over the floor used while crossing the lip above the hatch, one sixteenth of a
     * block.
     */
    static final double CLASSIC_COAMING = 1D / 16D;
    /**
     * Wall-clock limit of 15 seconds, checked together with the 300-tick limit in expired.
     */
    private static final long TIMEOUT_NANOS = 15_000_000_000L;
    /** Upper bound on cells visited by the breadth-first path search. */
    private static final int MAX_PATH_CELLS = 128;
    /**
     * Keyed by server identity, so each server gets its own map of sessions. The inner
     * LinkedHashMap keeps insertion order, which makes tick visit sessions in the order they were
     * added.
     */
    private static final Map<MinecraftServer, Map<UUID, Session>> SESSIONS = new IdentityHashMap<>();
    /**
     * Caches the reflected hatch methods once per block entity class. Any class whose name is not
     * HATCH_ENTITY, or that lacks one of the methods, gets an all-null record, and hatch treats
     * that record as "no hatch".
     */
    private static final ClassValue<HatchMethods> HATCH_METHODS = new ClassValue<>() {
        @Override
        protected HatchMethods computeValue(Class<?> type) {
            if (!type.getName().equals(HATCH_ENTITY)) {
                return new HatchMethods(null, null, null);
            }
            try {
                return new HatchMethods(
                    type.getMethod("isOpen"),
                    type.getMethod("moving"),
                    type.getMethod("toggle", Player.class));
            } catch (ReflectiveOperationException ignored) {
                return new HatchMethods(null, null, null);
            }
        }
    };

    private TraderSafezoneEgress() {
    }

    /** Starts an egress session for a released trader that is still inside the bunker. */
    public static void start(ServerLevel level, TraderSafezoneSavedData.View state) {
        // Checked before SESSIONS is touched, because the shared maps are not synchronized.
        requireServerThread(level.m_7654_());
        // Only a SECURED state whose trader is released and whose dimension string matches this
        // level starts a session; any other state is ignored.
        if (state.phase() != TraderSafezonePhase.SECURED || !state.releasedTrader()
            || !state.dimension().equals(level.m_46472_().m_135782_().toString())) {
            return;
        }
        Map<UUID, Session> sessions = SESSIONS.computeIfAbsent(level.m_7654_(), ignored -> new LinkedHashMap<>());
        // The session is not created if one already exists for the settlement, if the UUID does
        // not resolve to an identified villager that is added to the world, if the second villager
        // check fails, or if the villager stands outside the bunker interior box. A second start
        // call for the same settlement therefore does nothing.
        if (sessions.containsKey(state.settlementUuid())
            || !(level.m_8791_(TraderIdentity.entityUuid(state.settlementUuid())) instanceof Villager villager)
            || !identified(villager, state.settlementUuid()) || !villager.isAddedToWorld()
            || !villager.m_21525_() || !state.geometry().bunkerInterior().m_82390_(villager.m_20182_())) {
            return;
        }
        // The entity id, level tick and nanoTime are recorded here; keepsPosition compares against
        // the id and expired measures from the tick and nanoTime.
        sessions.put(state.settlementUuid(), new Session(level.m_46472_(), state, villager.m_19879_(),
            level.m_46467_(), System.nanoTime()));
    }

    /** Whether an egress session for the settlement is still moving its trader. */
    public static boolean isActive(MinecraftServer server, UUID settlementUuid) {
        Map<UUID, Session> sessions = SESSIONS.get(server);
        // A session that has finished but is still kept for hatch cleanup reports false here.
        return sessions != null && sessions.containsKey(settlementUuid)
            && sessions.get(settlementUuid).active;
    }

    /** Whether any egress session, active or still closing the hatch, exists for the settlement. */
    static boolean ownsHatch(MinecraftServer server, UUID settlementUuid) {
        Map<UUID, Session> sessions = SESSIONS.get(server);
        return sessions != null && sessions.containsKey(settlementUuid);
    }

    /** Whether the given villager is the live trader of an active egress session. */
    public static boolean keepsPosition(
        ServerLevel level,
        UUID settlementUuid,
        Villager villager
    ) {
        Map<UUID, Session> sessions = SESSIONS.get(level.m_7654_());
        Session session = sessions == null ? null : sessions.get(settlementUuid);
        // The villager must match on every check: session active, same dimension, same entity id,
        // identified, still the entity the level returns for its UUID, and added to the world. A
        // respawned or duplicated villager with the same UUID fails the id or lookup check.
        return session != null && session.active && session.dimension.equals(level.m_46472_())
            && session.entityId == villager.m_19879_() && identified(villager, settlementUuid)
            && level.m_8791_(villager.m_20148_()) == villager && villager.isAddedToWorld();
    }

    /** Stops the active session; hatch cleanup still runs on later ticks. */
    public static void abort(MinecraftServer server, UUID settlementUuid) {
        requireServerThread(server);
        Map<UUID, Session> sessions = SESSIONS.get(server);
        if (sessions != null && sessions.containsKey(settlementUuid)) {
            // finish only clears active, so the entry stays in the map with notified false; the
            // next tick reports this settlement as completed once and then runs hatch cleanup for
            // it.
            Session session = sessions.get(settlementUuid);
            finish(session);
        }
    }

    /** Registers hatch-closing cleanup for a trader that still carries the close tag at its canonical anchor. */
    public static void recoverClose(ServerLevel level, UUID settlementUuid, Villager villager) {
        requireServerThread(level.m_7654_());
        // Returns at once unless the villager is the settlement's trader and still carries the
        // close tag.
        if (!identified(villager, settlementUuid) || !villager.m_19880_().contains(CLOSE_TAG)) {
            return;
        }
        TraderSafezoneSavedData store = TraderSafezoneSavedData.find(level.m_7654_());
        TraderSafezoneSavedData.View state = store == null ? null : store.state(settlementUuid).orElse(null);
        if (state == null || state.phase() != TraderSafezonePhase.SECURED || !state.releasedTrader()
            || !state.dimension().equals(level.m_46472_().m_135782_().toString())
            || !villager.m_20183_().equals(state.canonicalTraderAnchor())) {
            return;
        }
        Map<UUID, Session> sessions = SESSIONS.computeIfAbsent(level.m_7654_(), ignored -> new LinkedHashMap<>());
        if (!sessions.containsKey(settlementUuid)) {
            Session session = new Session(level.m_46472_(), state, villager.m_19879_(),
                level.m_46467_(), System.nanoTime());
            // The session starts inactive and already notified, so tick skips movement and never
            // reports it as completed; it only runs the hatch-closing cleanup.
            session.active = false;
            session.notified = true;
            sessions.put(settlementUuid, session);
        }
    }

    /** Advances all active egress controllers and returns newly completed or failed settlements. */
    public static List<UUID> tick(MinecraftServer server) {
        requireServerThread(server);
        Map<UUID, Session> sessions = SESSIONS.get(server);
        if (sessions == null) {
            return List.of();
        }
        List<UUID> completed = new ArrayList<>();
        Iterator<Map.Entry<UUID, Session>> outer = sessions.entrySet().iterator();
        while (outer.hasNext()) {
            Map.Entry<UUID, Session> entry = outer.next();
            Session session = entry.getValue();
            ServerLevel level = server.m_129880_(session.dimension);
            // Active sessions whose level is loaded are advanced. A missing level ends the
            // session, and an inactive session with a level goes straight to cleanup.
            if (level != null && session.active) {
                try {
                    advance(level, session);
                } catch (RuntimeException | ReflectiveOperationException exception) {
                    LOGGER.warn("Trader egress {} falls back to canonical anchor: {}",
                        entry.getKey(), exception.toString());
                    finish(session);
                }
            } else if (level == null) {
                finish(session);
            }
            // notified makes each settlement show up in the returned list at most once, on the
            // tick its session first becomes inactive.
            if (!session.active && !session.notified) {
                completed.add(entry.getKey());
                session.notified = true;
            }
            if (!session.active) {
                // Counts the cleanup ticks: the entry is dropped once the hatch is closed or after
                // 201 cleanup ticks, whichever comes first.
                session.cleanupTicks++;
                boolean closed = false;
                if (level != null) {
                    try {
                        closed = closeAfterArrival(level, session);
                    } catch (RuntimeException | ReflectiveOperationException exception) {
                        LOGGER.warn("Trader hatch cleanup {} deferred: {}", entry.getKey(), exception.toString());
                        // Setting the counter past 200 makes the check below drop the session on
                        // this same tick instead of retrying a failing hatch.
                        session.cleanupTicks = 201;
                    }
                }
                if (closed || session.cleanupTicks > 200) {
                    outer.remove();
                }
            }
        }
        // Removing the empty map lets isActive and ownsHatch report false without keeping an empty
        // entry per server.
        if (sessions.isEmpty()) {
            SESSIONS.remove(server);
        }
        return List.copyOf(completed);
    }

    /** Drops all egress state for the server. */
    public static void clear(MinecraftServer server) {
        SESSIONS.remove(server);
    }

    /**
     * Runs one tick of the phase machine for an active session. The timeout, villager lookup or a
     * failed phase step ends the session, and a phase that cannot proceed yet simply waits for a
     * later tick. Phases that plan a route store it in session.path and clear it when they hand
     * over.
     */
    private static void advance(ServerLevel level, Session session)
        throws ReflectiveOperationException {
        if (expired(level.m_46467_() - session.startedTick, System.nanoTime() - session.startedNanos)) {
            finish(session);
            return;
        }
        // The trader is looked up again every tick and must still pass keepsPosition and both of
        // the villager's own checks, or the session ends.
        if (!(level.m_8791_(TraderIdentity.entityUuid(session.view.settlementUuid())) instanceof Villager villager)
            || !keepsPosition(level, session.view.settlementUuid(), villager) || !villager.m_6084_()
            || !villager.m_21525_()) {
            finish(session);
            return;
        }
        BlockPos hatch = session.view.geometry().bunkerHatch();
        // The point under the hatch, taking x and z from the hatch and y from the hide anchor;
        // APPROACH walks to it and CLIMB looks for the climbing block there.
        BlockPos center = new BlockPos(hatch.m_123341_(), session.view.geometry().bunkerHideAnchor().m_123342_(),
            hatch.m_123343_());
        switch (session.phase) {
            case APPROACH -> {
                if (followHorizontal(level, villager, session, center,
                    session.view.geometry().bunkerInterior(), false)) {
                    session.phase = Phase.OPEN;
                    session.path = null;
                }
            }
            case OPEN -> {
                Hatch hatchEntity = hatch(level, hatch);
                if (hatchEntity == null) {
                    finish(session);
                } else {
                    // The hatch is toggled only when it is closed and not moving. When the toggle
                    // reports success, the villager gets the close tag so the hatch is closed
                    // again after arrival.
                    if (!hatchEntity.open() && !hatchEntity.moving() && hatchEntity.toggle()) {
                        villager.m_20049_(CLOSE_TAG);
                    }
                    // CLIMB begins only once the reflected state says open and idle and the block
                    // state's "open" property agrees.
                    if (hatchEntity.open() && !hatchEntity.moving()
                        && TraderSafezoneConditions.propertyEquals(level.m_8055_(hatch), "open", true)) {
                        session.phase = Phase.CLIMB;
                    }
                }
            }
            case CLIMB -> {
                BlockPos feet = hatch.m_7494_();
                BlockPos current = villager.m_20183_();
                // While still below the hatch level, the trader's block must be loaded and carry
                // the block tag that ladderFacing also tests; otherwise the climb ends the
                // session.
                if (current.m_123342_() < hatch.m_123342_()
                    && (!loaded(level, current) || !level.m_8055_(current).m_204336_(BlockTags.f_13082_))) {
                    finish(session);
                    break;
                }
                Direction facing = ladderFacing(level, center);
                if (facing == null) {
                    finish(session);
                } else {
                    // The trader turns toward the side opposite the block's facing, then rises to
                    // the lip above the hatch plus the coaming height, with vertical movement
                    // allowed.
                    Direction behind = facing.m_122424_();
                    face(villager, behind.m_122429_(), behind.m_122431_());
                    if (move(level, villager, center(feet).m_82520_(0D, CLASSIC_COAMING, 0D),
                        session.view.geometry().area(), true)) {
                        session.phase = Phase.STEP_OUT;
                        session.path = null;
                    }
                }
            }
            case STEP_OUT -> {
                // The exit is planned once, on the first STEP_OUT tick. The move to the raised
                // exit point is horizontal only, since the lip target sits at the same raised
                // height.
                if (session.exit == null && !planExit(level, villager, session)) {
                    finish(session);
                } else if (move(level, villager,
                    center(session.exit).m_82520_(0D, CLASSIC_COAMING, 0D),
                    session.view.geometry().area(), false)) {
                    session.phase = Phase.STEP_DOWN;
                }
            }
            case STEP_DOWN -> {
                // Waits, without ending the session, while the exit floor has no support below it.
                if (!supported(level, session.exit, false)) {
                    break;
                }
                if (move(level, villager, center(session.exit), session.view.geometry().area(), true)) {
                    session.phase = Phase.WALK;
                }
            }
            case WALK -> {
                // A box from hatch x and z minus 8 to plus 9, and from the hatch y up 6 blocks,
                // combined with the geometry area; planExit builds the same box. The WALK path was
                // already planned by planExit, so followHorizontal reuses it.
                AABB room = new AABB(hatch.m_123341_() - 8, hatch.m_123342_(), hatch.m_123343_() - 8,
                    hatch.m_123341_() + 9, hatch.m_123342_() + 6, hatch.m_123343_() + 9)
                    .m_82323_(session.view.geometry().area());
                if (followHorizontal(level, villager, session, session.view.canonicalTraderAnchor(),
                    room, true)) {
                    session.phase = Phase.CLOSE;
                }
            }
            case CLOSE -> {
                // CLOSE runs the same cleanup that tick uses later, and the session ends only once
                // it succeeds.
                if (closeAfterArrival(level, session)) {
                    finish(session);
                }
            }
        }
    }

    /**
     * Walks the villager along session.path, planning a route to goal on the first call. It
     * returns true once every cell has been reached. The start and goal must share a y level, and
     * an empty route ends the session. When roomWalkable is set, the cell above the hatch counts
     * as supported even though the open hatch is under it.
     */
    private static boolean followHorizontal(
        ServerLevel level,
        Villager villager,
        Session session,
        BlockPos goal,
        AABB room,
        boolean roomWalkable
    ) {
        if (session.path == null) {
            BlockPos start = villager.m_20183_();
            if (start.m_123342_() != goal.m_123342_()) {
                finish(session);
                return false;
            }
            // Each step is allowed only if the box sweeping from one cell centre to the next stays
            // inside room and is clear, and the target cell is supported.
            session.path = horizontalPath(start, goal, room, (from, to) -> {
                AABB fromTarget = boxAt(villager, center(from));
                AABB toTarget = boxAt(villager, center(to));
                return safeSpace(level, villager, fromTarget.m_82367_(toTarget), room)
                    && supported(level, to, roomWalkable
                    && to.equals(session.view.geometry().bunkerHatch().m_7494_()));
            });
            session.next = 0;
            if (session.path.isEmpty()) {
                finish(session);
                return false;
            }
        }
        if (session.next >= session.path.size()) {
            return true;
        }
        BlockPos target = session.path.get(session.next);
        // A target that has lost its support stalls the walk for this tick instead of ending the
        // session.
        if (!supported(level, target,
            roomWalkable && target.equals(session.view.geometry().bunkerHatch().m_7494_()))) {
            return false;
        }
        // The index advances only when move reaches the cell centre; a blocked or partial step
        // retries the same cell on the next tick.
        if (move(level, villager, center(target), room, false)) {
            session.next++;
        }
        return session.next >= session.path.size();
    }

    /**
     * Tries the floor cells next to the lip above the hatch, starting with the gate side and then
     * three directions derived from it, and picks the first one that works. A cell must be
     * supported, the villager's box must be able to sweep from its place to the raised exit point
     * and then down to the floor, and a route must reach the canonical anchor. It stores the exit,
     * path and index on success.
     */
    private static boolean planExit(ServerLevel level, Villager villager, Session session) {
        BlockPos hatch = session.view.geometry().bunkerHatch();
        AABB room = new AABB(hatch.m_123341_() - 8, hatch.m_123342_(), hatch.m_123343_() - 8,
            hatch.m_123341_() + 9, hatch.m_123342_() + 6, hatch.m_123343_() + 9)
            .m_82323_(session.view.geometry().area());
        Direction gate = session.view.geometry().gateFacing();
        Direction[] order = {gate, gate.m_122427_(), gate.m_122428_(), gate.m_122424_()};
        for (Direction side : order) {
            BlockPos floor = hatch.m_7494_().m_121945_(side);
            if (!supported(level, floor, false)) {
                continue;
            }
            List<Vec3> waypoints = lipWaypoints(hatch, floor);
            // The first sweep runs from the villager's current box to waypoint 1, the raised exit
            // point; the second runs from there to waypoint 2, the exit floor centre.
            if (!safeSpace(level, villager, villager.m_20191_()
                .m_82367_(boxAt(villager, waypoints.get(1))), room)
                || !safeSpace(level, villager, boxAt(villager, waypoints.get(1))
                .m_82367_(boxAt(villager, waypoints.get(2))), room)) {
                continue;
            }
            List<BlockPos> path = horizontalPath(floor, session.view.canonicalTraderAnchor(), room, (from, to) -> {
                AABB fromTarget = boxAt(villager, center(from));
                AABB toTarget = boxAt(villager, center(to));
                return supported(level, to, false)
                    && safeSpace(level, villager, fromTarget.m_82367_(toTarget), room);
            });
            if (!path.isEmpty()) {
                session.exit = floor;
                session.path = path;
                session.next = 0;
                return true;
            }
        }
        return false;
    }

    /**
     * Gives the three points used to cross the lip: the lip centre raised by the coaming, the exit
     * centre raised, and the exit centre on the floor. For hatch (10,63,5) and exit (11,64,5) they
     * are (10.5,64.0625,5.5), (11.5,64.0625,5.5) and (11.5,64,5.5). The exit must be one cell from
     * the lip along a horizontal axis at the lip's height, or the method throws.
     */
    static List<Vec3> lipWaypoints(BlockPos hatch, BlockPos horizontalExit) {
        BlockPos lip = hatch.m_7494_();
        if (horizontalExit.m_123342_() != lip.m_123342_()
            || Math.abs(horizontalExit.m_123341_() - lip.m_123341_())
            + Math.abs(horizontalExit.m_123343_() - lip.m_123343_()) != 1) {
            throw new IllegalArgumentException("hatch exit requires an adjacent floor cell");
        }
        return List.of(center(lip).m_82520_(0D, CLASSIC_COAMING, 0D),
            center(horizontalExit).m_82520_(0D, CLASSIC_COAMING, 0D), center(horizontalExit));
    }

    /**
     * Breadth-first search over cells at one height inside room, trying north, east, south and
     * west in that order. It returns the cells after start up to and including goal, or an empty
     * list when there is no route. From (0,64,0) to (2,64,0) with every step allowed it returns
     * (1,64,0) then (2,64,0).
     */
    static List<BlockPos> horizontalPath(
        BlockPos start,
        BlockPos goal,
        AABB room,
        BiPredicate<BlockPos, BlockPos> transitionAllowed
    ) {
        if (start.m_123342_() != goal.m_123342_() || !TraderSafezoneGeometry.containsCell(room, start)
            || !TraderSafezoneGeometry.containsCell(room, goal)) {
            return List.of();
        }
        Map<BlockPos, BlockPos> parent = new HashMap<>();
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        // The start is its own parent, so the parent map doubles as the visited set and also ends
        // the walk back along the route.
        parent.put(start, start);
        queue.add(start);
        while (!queue.isEmpty()) {
            BlockPos cell = queue.removeFirst();
            if (cell.equals(goal)) {
                List<BlockPos> path = new ArrayList<>();
                BlockPos cursor = goal;
                while (!cursor.equals(start)) {
                    path.add(cursor);
                    cursor = parent.get(cursor);
                }
                Collections.reverse(path);
                // When start equals goal the walk back adds nothing, so the single goal cell is
                // returned and callers still get a non-empty path.
                if (path.isEmpty()) {
                    path.add(goal);
                }
                return List.copyOf(path);
            }
            for (Direction direction : new Direction[] {
                Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST }) {
                BlockPos next = cell.m_121945_(direction);
                if (parent.containsKey(next) || !TraderSafezoneGeometry.containsCell(room, next)) {
                    continue;
                }
                // The cap counts every recorded cell, start included. Once 128 cells are recorded,
                // the next new in-room neighbour ends the search with no path, even if that
                // neighbour would have been rejected anyway.
                if (parent.size() >= MAX_PATH_CELLS) {
                    return List.of();
                }
                if (transitionAllowed.test(cell, next)) {
                    parent.put(next, cell);
                    queue.addLast(next);
                }
            }
        }
        return List.of();
    }

    /**
     * A negative elapsed value, for example from a tick counter reset, counts as expired, as does
     * anything over 300 ticks or over 15 seconds.
     */
    static boolean expired(long elapsedTicks, long elapsedNanos) {
        return elapsedTicks < 0 || elapsedNanos < 0
            || elapsedTicks > 300L
            || elapsedNanos > TIMEOUT_NANOS;
    }

    /**
     * Moves the villager at most STEP toward target and returns true once it is within 1e-4
     * blocks. Without allowVertical, any step with a y component is refused outright, so
     * horizontal targets must share the villager's height. The navigation is stopped and motion is
     * zeroed before and after the move so that only this step displaces the villager.
     */
    private static boolean move(ServerLevel level, Villager villager, Vec3 target, AABB room, boolean allowVertical) {
        Vec3 delta = target.m_82546_(villager.m_20182_());
        if (delta.m_82556_() < 1.0e-8D) {
            return true;
        }
        // A gap of 0.1 is taken in one step; a gap of 1.0 is scaled to a 0.18 step along the same
        // direction.
        Vec3 step = delta.m_82553_() <= STEP ? delta : delta.m_82541_().m_82490_(STEP);
        if (!allowVertical && Math.abs(step.f_82480_) > 1.0e-6D) {
            return false;
        }
        AABB next = villager.m_20191_().m_82369_(step);
        if (!safeSpace(level, villager, next, room)) {
            return false;
        }
        if (!allowVertical) {
            face(villager, step.f_82479_, step.f_82481_);
        }
        villager.m_21573_().m_26573_();
        villager.m_20256_(Vec3.f_82478_);
        villager.m_6478_(MoverType.SELF, step);
        villager.m_20256_(Vec3.f_82478_);
        villager.m_183634_();
        // The result is checked after the move, so a move cut short by collision returns false and
        // is tried again on the next tick.
        return villager.m_20182_().m_82557_(target) < 1.0e-8D;
    }

    /**
     * The box must lie entirely inside room before any block is examined. The final check is the
     * level's own test for this villager and box.
     */
    private static boolean safeSpace(ServerLevel level, Villager villager, AABB space, AABB room) {
        if (space.f_82288_ < room.f_82288_ || space.f_82291_ > room.f_82291_ || space.f_82289_ < room.f_82289_
            || space.f_82292_ > room.f_82292_ || space.f_82290_ < room.f_82290_ || space.f_82293_ > room.f_82293_) {
            return false;
        }
        // Every block the box touches must be loaded and free of fluid.
        for (BlockPos pos : BlockPos.m_121940_(
            BlockPos.m_274561_(space.f_82288_, space.f_82289_, space.f_82290_),
            BlockPos.m_274561_(Math.nextDown(space.f_82291_),
                Math.nextDown(space.f_82292_), Math.nextDown(space.f_82293_)))) {
            if (!loaded(level, pos) || !level.m_6425_(pos).m_76178_()) {
                return false;
            }
        }
        return level.m_45756_(villager, space);
    }

    /**
     * Looks at the block under floor. It must be loaded, and unless trapdoorOpen skips the test,
     * its upward face must pass the block state's face test.
     */
    private static boolean supported(ServerLevel level, BlockPos floor, boolean trapdoorOpen) {
        BlockPos below = floor.m_7495_();
        return loaded(level, below)
            && (trapdoorOpen || level.m_8055_(below).m_60783_(level, below, Direction.UP));
    }

    private static boolean loaded(ServerLevel level, BlockPos pos) {
        // Block coordinates shift right by 4 to give chunk coordinates, so x = 17 lies in chunk 1
        // and x = -1 in chunk -1.
        return level.m_46739_(pos)
            && level.m_7726_().m_7131_(pos.m_123341_() >> 4, pos.m_123343_() >> 4) != null
            && level.m_143319_(new ChunkPos(pos).m_45588_()) && level.m_143340_(pos);
    }

    /**
     * Returns the block's "facing" value only when the block is loaded, carries the tag that CLIMB
     * checks, and has a facing property whose value is a Direction; otherwise null.
     */
    private static Direction ladderFacing(ServerLevel level, BlockPos pos) {
        if (!loaded(level, pos)) {
            return null;
        }
        BlockState state = level.m_8055_(pos);
        if (!state.m_204336_(BlockTags.f_13082_)) {
            return null;
        }
        Property<?> facing = state.m_60734_().m_49965_().m_61081_("facing");
        return facing != null && state.m_61143_(facing) instanceof Direction direction ? direction : null;
    }

    /**
     * Returns true when nothing is left to close. It returns false while the trader is not on its
     * anchor, while any entity or the trader touches the doorway, or while the hatch is still open
     * or moving, so tick retries it.
     */
    private static boolean closeAfterArrival(ServerLevel level, Session session)
        throws ReflectiveOperationException {
        if (!(level.m_8791_(TraderIdentity.entityUuid(session.view.settlementUuid())) instanceof Villager villager)
            || !identified(villager, session.view.settlementUuid())
            || !villager.m_20183_().equals(session.view.canonicalTraderAnchor())) {
            return false;
        }
        // Without the close tag this session never opened the hatch, so leaving it as it is counts
        // as done.
        if (!villager.m_19880_().contains(CLOSE_TAG)) {
            return true;
        }
        BlockPos pos = session.view.geometry().bunkerHatch();
        // The hatch block grown by 0.05 on each horizontal side and a full block up and down, so
        // anything standing on or under the hatch blocks the close.
        AABB doorway = new AABB(pos).m_82377_(0.05D, 1D, 0.05D);
        if (!loaded(level, pos) || !level.m_45933_(villager, doorway).isEmpty()
            || villager.m_20191_().m_82381_(doorway)) {
            return false;
        }
        Hatch hatch = hatch(level, pos);
        if (hatch == null) {
            return false;
        }
        // The toggle starts closing, but the hatch may still report moving, so success usually
        // comes on a later tick, when it reads closed and idle and the tag is cleared.
        if (hatch.open() && !hatch.moving()) {
            hatch.toggle();
        }
        if (!hatch.open() && !hatch.moving()) {
            villager.m_20137_(CLOSE_TAG);
            return true;
        }
        return false;
    }

    private static Hatch hatch(ServerLevel level, BlockPos pos) {
        if (!loaded(level, pos)) {
            return null;
        }
        // The chunk is read directly after the loaded check; the block id must match HATCH, and
        // the block entity must exist, not be removed and belong to this level.
        LevelChunk chunk = level.m_7726_().m_7131_(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
        if (!BuiltInRegistries.f_256975_.m_7981_(chunk.m_8055_(pos).m_60734_()).toString().equals(HATCH)) {
            return null;
        }
        BlockEntity entity = chunk.m_62954_().get(pos);
        if (entity == null || entity.m_58901_() || entity.m_58904_() != level) {
            return null;
        }
        HatchMethods methods = HATCH_METHODS.get(entity.getClass());
        return methods.open == null ? null : new Hatch(entity, methods);
    }

    private static AABB boxAt(Villager villager, Vec3 target) {
        // The villager's current box shifted so that its position lands on target.
        return villager.m_20191_().m_82383_(target.m_82546_(villager.m_20182_()));
    }

    private static Vec3 center(BlockPos pos) {
        // Centres a cell horizontally but keeps its floor height: (3,64,-2) gives (3.5,64,-1.5).
        return new Vec3(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D);
    }

    private static void face(Villager villager, double dx, double dz) {
        if (dx * dx + dz * dz < 1.0e-8D) {
            return;
        }
        // Turns a direction into a yaw: dx 0, dz 1 gives 0 degrees; dx 1, dz 0 gives -90 degrees.
        // The same angle goes to all three yaw setters below.
        float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
        villager.m_146922_(yaw);
        villager.m_5618_(yaw);
        villager.m_5616_(yaw);
    }

    private static boolean identified(Villager villager, UUID settlementUuid) {
        // The villager's UUID must be the one derived from the settlement, its tags must pass
        // TraderIdentity's expected check, and the settlement read back from its tags must be this
        // one.
        return TraderIdentity.entityUuid(settlementUuid).equals(villager.m_20148_())
            && TraderIdentity.isExpected(villager.m_20148_(), villager.m_19880_())
            && TraderIdentity.settlementUuid(villager.m_19880_()).filter(settlementUuid::equals).isPresent();
    }

    private static void requireServerThread(MinecraftServer server) {
        if (!server.m_18695_()) {
            throw new IllegalStateException("Trader egress requires the server thread");
        }
    }

    /**
     * Only marks the session inactive; the entry itself stays in the map until tick removes it
     * after cleanup.
     */
    private static void finish(Session session) {
        session.active = false;
    }

    private enum Phase { APPROACH, OPEN, CLIMB, STEP_OUT, STEP_DOWN, WALK, CLOSE }
    private record HatchMethods(Method open, Method moving, Method toggle) { }

    private record Hatch(BlockEntity entity, HatchMethods methods) {
        boolean open() throws ReflectiveOperationException {
            return Boolean.TRUE.equals(methods.open.invoke(entity));
        }

        boolean moving() throws ReflectiveOperationException {
            return Boolean.TRUE.equals(methods.moving.invoke(entity));
        }

        boolean toggle() throws ReflectiveOperationException {
            // The toggle runs through TraderSafezoneHatchAccess with a null player, and returns
            // false if the block entity's level is not a server level.
            return entity.m_58904_() instanceof ServerLevel serverLevel
                && TraderSafezoneHatchAccess.egressToggle(serverLevel, entity.m_58899_(),
                () -> Boolean.TRUE.equals(methods.toggle.invoke(entity, (Player) null)));
        }
    }

    /**
     * Mutable per-settlement progress. path and next hold the current route and the index of the
     * cell being approached, and exit is set once STEP_OUT has planned it. active turns false when
     * movement ends, notified records that tick has reported it, and cleanupTicks counts the ticks
     * spent trying to close the hatch.
     */
    private static final class Session {
        final ResourceKey<Level> dimension;
        final TraderSafezoneSavedData.View view;
        final int entityId;
        final long startedTick;
        final long startedNanos;
        Phase phase = Phase.APPROACH;
        List<BlockPos> path;
        BlockPos exit;
        int next;
        boolean active = true;
        boolean notified;
        int cleanupTicks;

        Session(
            ResourceKey<Level> dimension,
            TraderSafezoneSavedData.View view,
            int entityId,
            long startedTick,
            long startedNanos
        ) {
            this.dimension = dimension;
            this.view = view;
            this.entityId = entityId;
            this.startedTick = startedTick;
            this.startedNanos = startedNanos;
        }
    }
}
