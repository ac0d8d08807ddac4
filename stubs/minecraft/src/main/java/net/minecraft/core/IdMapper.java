// Stand-in for net.minecraft.core.IdMapper (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/** Numbers values in the order they were added. */
public class IdMapper<T> implements IdMap<T> {
    private int nextId;
    private final Map<T, Integer> tToId;
    private final List<T> idToT;

    public IdMapper() {
        this(512);
    }

    public IdMapper(int expected) {
        this.idToT = new ArrayList<>(expected);
        this.tToId = new IdentityHashMap<>(expected);
    }

    public void addMapping(T value, int id) {
        tToId.put(value, id);
        while (idToT.size() <= id) idToT.add(null);
        idToT.set(id, value);
        if (nextId <= id) nextId = id + 1;
    }
    public void m_122664_(T value, int id) { addMapping(value, id); }

    public void add(T value) { addMapping(value, nextId); }
    public void m_122667_(T value) { add(value); }

    @Override public int getId(T value) { Integer i = tToId.get(value); return i == null ? DEFAULT : i; }
    @Override public T byId(int id) { return id >= 0 && id < idToT.size() ? idToT.get(id) : null; }
    @Override public Iterator<T> iterator() { return idToT.stream().filter(v -> v != null).iterator(); }
    public boolean contains(int id) { return byId(id) != null; }
    @Override public int size() { return tToId.size(); }
}
