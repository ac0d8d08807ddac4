// Stand-in for de.ixvenia.dtcfurniture.api.power.PowerNode (outside code that cannot be had here); members as the pack calls them.
package de.ixvenia.dtcfurniture.api.power;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

/**
 * A node of a level's power network (a lamp, a generator) and its cables. Nodes exist at the
 * positions registered for them; links are kept per level and are symmetric.
 */
public final class PowerNode {
    private static final Map<Level, Set<BlockPos>> NODES = Collections.synchronizedMap(new WeakHashMap<>());
    private static final Map<Level, Map<BlockPos, Set<PowerLink>>> LINKS = Collections.synchronizedMap(new WeakHashMap<>());

    private final Level level;
    private final BlockPos position;

    private PowerNode(Level level, BlockPos position) {
        this.level = level;
        this.position = position;
    }

    /** Makes the position a node of the level's network (its block placed). */
    public static void register(Level level, BlockPos pos) {
        synchronized (NODES) {
            NODES.computeIfAbsent(level, l -> new HashSet<>()).add(pos.m_7949_());
        }
    }

    /** Removes the node and its cables (its block was broken). */
    public static void unregister(Level level, BlockPos pos) {
        PowerNode node = at(level, pos);
        if (node == null) return;
        for (PowerLink link : node.links()) node.removeNodeConnection(link);
        synchronized (NODES) {
            Set<BlockPos> nodes = NODES.get(level);
            if (nodes != null) nodes.remove(pos);
        }
    }

    /** The node at the position, or null when there is none. */
    public static PowerNode at(Level level, BlockPos pos) {
        if (level == null || pos == null) return null;
        synchronized (NODES) {
            Set<BlockPos> nodes = NODES.get(level);
            return nodes != null && nodes.contains(pos) ? new PowerNode(level, pos.m_7949_()) : null;
        }
    }

    public BlockPos getNodePosition() {
        return position;
    }

    public Set<PowerLink> links() {
        synchronized (LINKS) {
            Map<BlockPos, Set<PowerLink>> links = LINKS.get(level);
            Set<PowerLink> own = links == null ? null : links.get(position);
            return own == null ? Set.of() : Set.copyOf(own);
        }
    }

    public boolean isConnectedToNode(PowerNode other) {
        return other != null && links().contains(PowerLink.of(position, other.position));
    }

    /** Connects the two nodes; false when already connected, the same node, or too far apart. */
    public boolean connectToNode(PowerNode other) {
        if (other == null || other.level != level || other.position.equals(position)) return false;
        double max = PowerConfig.maxLinkLength();
        if (position.m_123331_(other.position) > max * max) return false;
        PowerLink link = PowerLink.of(position, other.position);
        synchronized (LINKS) {
            Map<BlockPos, Set<PowerLink>> links = LINKS.computeIfAbsent(level, l -> new HashMap<>());
            boolean added = links.computeIfAbsent(position, p -> new HashSet<>()).add(link);
            links.computeIfAbsent(other.position, p -> new HashSet<>()).add(link);
            return added;
        }
    }

    /** Removes the cable from both of its ends; false when it did not exist. */
    public boolean removeNodeConnection(PowerLink link) {
        Objects.requireNonNull(link, "link");
        synchronized (LINKS) {
            Map<BlockPos, Set<PowerLink>> links = LINKS.get(level);
            if (links == null) return false;
            boolean removed = false;
            for (BlockPos end : new BlockPos[]{link.a(), link.b()}) {
                Set<PowerLink> own = links.get(end);
                if (own != null && own.remove(link)) removed = true;
            }
            return removed;
        }
    }
}
