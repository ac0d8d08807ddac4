// Stand-in for net.minecraft.core.HolderSet (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Stream;
import net.minecraft.tags.TagKey;

/** An ordered set of holders: a plain list, or the members of a named tag. */
public interface HolderSet<T> extends Iterable<Holder<T>> {
    Stream<Holder<T>> stream();
    int size();
    Holder<T> get(int index);
    boolean contains(Holder<T> holder);
    boolean canSerializeIn(HolderOwner<T> owner);
    Optional<TagKey<T>> unwrapKey();

    default Stream<Holder<T>> m_203614_() { return stream(); }
    default int m_203632_() { return size(); }
    default Holder<T> m_203662_(int index) { return get(index); }
    default boolean m_203333_(Holder<T> holder) { return contains(holder); }
    default boolean m_207277_(HolderOwner<T> owner) { return canSerializeIn(owner); }
    default Optional<TagKey<T>> m_245234_() { return unwrapKey(); }

    @SafeVarargs
    static <T> Direct<T> direct(Holder<T>... holders) { return new Direct<>(List.of(holders)); }
    static <T> Direct<T> direct(List<? extends Holder<T>> holders) { return new Direct<>(List.copyOf(holders)); }
    @SafeVarargs
    static <E, T> Direct<T> direct(Function<E, Holder<T>> f, E... values) {
        List<Holder<T>> list = new ArrayList<>();
        for (E e : values) list.add(f.apply(e));
        return new Direct<>(list);
    }
    @SafeVarargs
    static <T> Direct<T> m_205809_(Holder<T>... holders) { return direct(holders); }
    static <T> Direct<T> m_205800_(List<? extends Holder<T>> holders) { return direct(holders); }
    static <T> Named<T> emptyNamed(HolderOwner<T> owner, TagKey<T> key) { return new Named<>(owner, key); }
    static <T> Named<T> m_255229_(HolderOwner<T> owner, TagKey<T> key) { return emptyNamed(owner, key); }

    /** A set backed by a list. */
    abstract class ListBacked<T> implements HolderSet<T> {
        protected abstract List<Holder<T>> contents();

        @Override public int size() { return contents().size(); }
        @Override public Iterator<Holder<T>> iterator() { return contents().iterator(); }
        @Override public Stream<Holder<T>> stream() { return contents().stream(); }
        @Override public Holder<T> get(int index) { return contents().get(index); }
        @Override public boolean canSerializeIn(HolderOwner<T> owner) { return true; }

        public Optional<Holder<T>> getRandomElement(net.minecraft.util.RandomSource random) {
            List<Holder<T>> c = contents();
            return c.isEmpty() ? Optional.empty() : Optional.of(c.get(random.m_188503_(c.size())));
        }
        public Optional<Holder<T>> m_213653_(net.minecraft.util.RandomSource random) { return getRandomElement(random); }
    }

    /** A fixed list of holders. */
    final class Direct<T> extends ListBacked<T> {
        private final List<Holder<T>> contents;
        private Set<Holder<T>> contentsSet;

        Direct(List<Holder<T>> contents) {
            this.contents = contents;
        }

        @Override protected List<Holder<T>> contents() { return contents; }
        @Override public Optional<TagKey<T>> unwrapKey() { return Optional.empty(); }
        @Override public boolean contains(Holder<T> holder) {
            if (contentsSet == null) contentsSet = Set.copyOf(contents);
            return contentsSet.contains(holder);
        }
        @Override public String toString() { return "DirectSet[" + contents + "]"; }
    }

    /** The members of a tag, bound when tags load. */
    class Named<T> extends ListBacked<T> {
        private final HolderOwner<T> owner;
        private final TagKey<T> key;
        private List<Holder<T>> contents = List.of();

        Named(HolderOwner<T> owner, TagKey<T> key) {
            this.owner = owner;
            this.key = key;
        }

        public void bind(List<Holder<T>> newContents) { this.contents = List.copyOf(newContents); }
        public void m_205835_(List<Holder<T>> newContents) { bind(newContents); }
        public TagKey<T> key() { return key; }
        public TagKey<T> m_205839_() { return key; }
        @Override protected List<Holder<T>> contents() { return contents; }
        @Override public Optional<TagKey<T>> unwrapKey() { return Optional.of(key); }
        @Override public boolean contains(Holder<T> holder) { return holder.is(key); }
        @Override public boolean canSerializeIn(HolderOwner<T> other) { return owner.canSerializeIn(other); }
        @Override public String toString() { return "NamedSet(" + key + ")[" + contents + "]"; }
    }

}
