// Stand-in for net.minecraft.core.NonNullList (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.core;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/** A list that refuses nulls; fixed-size lists reset to their default on clear(). */
public class NonNullList<E> extends AbstractList<E> {
    private final List<E> list;
    private final E defaultValue;

    protected NonNullList(List<E> list, E defaultValue) {
        this.list = list;
        this.defaultValue = defaultValue;
    }

    public static <E> NonNullList<E> create() { return new NonNullList<>(new ArrayList<>(), null); }
    public static <E> NonNullList<E> createWithCapacity(int capacity) { return new NonNullList<>(new ArrayList<>(capacity), null); }
    public static <E> NonNullList<E> withSize(int size, E defaultValue) {
        Objects.requireNonNull(defaultValue);
        Object[] arr = new Object[size];
        Arrays.fill(arr, defaultValue);
        @SuppressWarnings("unchecked")
        List<E> fixed = Arrays.asList((E[]) arr);
        return new NonNullList<>(fixed, defaultValue);
    }
    @SafeVarargs
    public static <E> NonNullList<E> of(E defaultValue, E... values) { return new NonNullList<>(Arrays.asList(values), defaultValue); }
    public static <E> NonNullList<E> m_122779_() { return create(); }
    public static <E> NonNullList<E> m_182647_(int capacity) { return createWithCapacity(capacity); }
    public static <E> NonNullList<E> m_122780_(int size, E defaultValue) { return withSize(size, defaultValue); }
    @SafeVarargs
    public static <E> NonNullList<E> m_122783_(E defaultValue, E... values) { return of(defaultValue, values); }

    @Override public E get(int i) { return list.get(i); }
    @Override public E set(int i, E value) { return list.set(i, Objects.requireNonNull(value)); }
    @Override public void add(int i, E value) { list.add(i, Objects.requireNonNull(value)); }
    @Override public E remove(int i) { return list.remove(i); }
    @Override public int size() { return list.size(); }

    @Override
    public void clear() {
        if (defaultValue == null) {
            super.clear();
        } else {
            for (int i = 0; i < size(); i++) set(i, defaultValue);
        }
    }
}
