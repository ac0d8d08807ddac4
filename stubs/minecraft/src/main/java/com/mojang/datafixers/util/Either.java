// Stand-in for com.mojang.datafixers.util.Either (outside code that cannot be had here): one of two values, left or right.
package com.mojang.datafixers.util;

import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;

public abstract class Either<L, R> {
    private Either() {
    }

    public static <L, R> Either<L, R> left(L value) {
        return new Left<>(value);
    }

    public static <L, R> Either<L, R> right(R value) {
        return new Right<>(value);
    }

    public abstract Optional<L> left();

    public abstract Optional<R> right();

    public abstract <C, D> Either<C, D> mapBoth(Function<? super L, ? extends C> f1, Function<? super R, ? extends D> f2);

    public abstract <T> T map(Function<? super L, ? extends T> l, Function<? super R, ? extends T> r);

    public abstract Either<L, R> ifLeft(Consumer<? super L> consumer);

    public abstract Either<L, R> ifRight(Consumer<? super R> consumer);

    public <T> Either<T, R> mapLeft(Function<? super L, ? extends T> l) {
        return map(v -> left(l.apply(v)), Either::right);
    }

    public <T> Either<L, T> mapRight(Function<? super R, ? extends T> r) {
        return map(Either::left, v -> right(r.apply(v)));
    }

    public <L2> Either<L2, R> flatMap(Function<L, Either<L2, R>> function) {
        return map(function, Either::right);
    }

    public Either<R, L> swap() {
        return map(Either::right, Either::left);
    }

    public L orThrow() {
        return map(l -> l, r -> {
            if (r instanceof Throwable t) throw new RuntimeException(t);
            // String.valueOf makes a null right value give the message "null". DataFixerUpper
            // calls toString on the value instead and so throws NullPointerException.
            throw new RuntimeException(String.valueOf(r));
        });
    }

    private static final class Left<L, R> extends Either<L, R> {
        private final L value;

        Left(L value) {
            this.value = value;
        }

        @Override public Optional<L> left() { return Optional.of(value); }
        @Override public Optional<R> right() { return Optional.empty(); }
        @Override public <C, D> Either<C, D> mapBoth(Function<? super L, ? extends C> f1, Function<? super R, ? extends D> f2) { return new Left<>(f1.apply(value)); }
        @Override public <T> T map(Function<? super L, ? extends T> l, Function<? super R, ? extends T> r) { return l.apply(value); }
        @Override public Either<L, R> ifLeft(Consumer<? super L> consumer) { consumer.accept(value); return this; }
        @Override public Either<L, R> ifRight(Consumer<? super R> consumer) { return this; }
        @Override public boolean equals(Object o) { return o instanceof Left<?, ?> l && Objects.equals(value, l.value); }
        @Override public int hashCode() { return Objects.hashCode(value); }
        @Override public String toString() { return "Left[" + value + "]"; }
    }

    private static final class Right<L, R> extends Either<L, R> {
        private final R value;

        Right(R value) {
            this.value = value;
        }

        @Override public Optional<L> left() { return Optional.empty(); }
        @Override public Optional<R> right() { return Optional.of(value); }
        @Override public <C, D> Either<C, D> mapBoth(Function<? super L, ? extends C> f1, Function<? super R, ? extends D> f2) { return new Right<>(f2.apply(value)); }
        @Override public <T> T map(Function<? super L, ? extends T> l, Function<? super R, ? extends T> r) { return r.apply(value); }
        @Override public Either<L, R> ifLeft(Consumer<? super L> consumer) { return this; }
        @Override public Either<L, R> ifRight(Consumer<? super R> consumer) { consumer.accept(value); return this; }
        @Override public boolean equals(Object o) { return o instanceof Right<?, ?> r && Objects.equals(value, r.value); }
        @Override public int hashCode() { return Objects.hashCode(value); }
        @Override public String toString() { return "Right[" + value + "]"; }
    }
}
