// Stand-in for com.mojang.serialization.DataResult (outside code that cannot be had here): a value, or an error message with an optional partial value.
package com.mojang.serialization;

import com.mojang.datafixers.util.Either;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

public final class DataResult<R> {
    private final Either<R, PartialResult<R>> result;
    private final Lifecycle lifecycle;

    private DataResult(Either<R, PartialResult<R>> result, Lifecycle lifecycle) {
        this.result = result;
        this.lifecycle = lifecycle;
    }

    public static <R> DataResult<R> success(R result) {
        return success(result, Lifecycle.experimental());
    }

    public static <R> DataResult<R> success(R result, Lifecycle lifecycle) {
        return new DataResult<>(Either.left(result), lifecycle);
    }

    public static <R> DataResult<R> error(Supplier<String> message) {
        return error(message, Lifecycle.experimental());
    }

    public static <R> DataResult<R> error(Supplier<String> message, Lifecycle lifecycle) {
        return new DataResult<>(Either.right(new PartialResult<>(message, Optional.empty())), lifecycle);
    }

    public static <R> DataResult<R> error(Supplier<String> message, R partialResult) {
        return error(message, partialResult, Lifecycle.experimental());
    }

    public static <R> DataResult<R> error(Supplier<String> message, R partialResult, Lifecycle lifecycle) {
        // Optional.ofNullable turns a null partial value into an error with no partial.
        // DataFixerUpper wraps it with Optional.of, so a null there throws NullPointerException.
        return new DataResult<>(Either.right(new PartialResult<>(message, Optional.ofNullable(partialResult))), lifecycle);
    }

    public static <R> DataResult<R> error(String message) {
        return error(() -> message);
    }

    public static <R> DataResult<R> error(String message, R partialResult) {
        return error(() -> message, partialResult);
    }

    public static <K, V> Function<K, DataResult<V>> partialGet(Function<K, V> partialGet, Supplier<String> errorPrefix) {
        return name -> Optional.ofNullable(partialGet.apply(name)).map(DataResult::success)
                .orElseGet(() -> error(() -> errorPrefix.get() + name));
    }

    public Either<R, PartialResult<R>> get() {
        return result;
    }

    public Optional<R> result() {
        return result.left();
    }

    public Optional<PartialResult<R>> error() {
        return result.right();
    }

    public Lifecycle lifecycle() {
        return lifecycle;
    }

    public boolean isSuccess() {
        return result.left().isPresent();
    }

    public boolean isError() {
        return result.right().isPresent();
    }

    public Optional<R> resultOrPartial(Consumer<String> onError) {
        return result.map(Optional::of, r -> {
            onError.accept(r.message());
            return r.partialResult;
        });
    }

    public Optional<R> resultOrPartial() {
        return result.map(Optional::of, r -> r.partialResult);
    }

    public R getOrThrow(boolean allowPartial, Consumer<String> onError) {
        return result.map(l -> l, r -> {
            String message = r.message();
            onError.accept(message);
            if (allowPartial && r.partialResult.isPresent()) return r.partialResult.get();
            throw new RuntimeException(message);
        });
    }

    public R getOrThrow() {
        return getOrThrow(IllegalStateException::new);
    }

    public <E extends Throwable> R getOrThrow(Function<String, E> exceptionSupplier) throws E {
        Optional<PartialResult<R>> error = error();
        if (error.isPresent()) throw exceptionSupplier.apply(error.get().message());
        return result.left().orElseThrow();
    }

    public R getPartialOrThrow() {
        return resultOrPartial().orElseThrow(() -> new IllegalStateException(error().map(PartialResult::message).orElse("no value")));
    }

    public DataResult<R> ifSuccess(Consumer<? super R> consumer) {
        result.ifLeft(consumer);
        return this;
    }

    public DataResult<R> ifError(Consumer<? super PartialResult<R>> consumer) {
        result.ifRight(consumer);
        return this;
    }

    public <T> DataResult<T> map(Function<? super R, ? extends T> function) {
        return new DataResult<>(result.<T, PartialResult<T>>mapBoth(function, r -> new PartialResult<T>(r.message, r.partialResult.map(function))), lifecycle);
    }

    public <T> DataResult<T> flatMap(Function<? super R, ? extends DataResult<T>> function) {
        return result.map(
                l -> {
                    DataResult<T> second = function.apply(l);
                    return new DataResult<>(second.result, lifecycle.add(second.lifecycle));
                },
                r -> r.partialResult.map(value -> {
                    DataResult<T> second = function.apply(value);
                    Supplier<String> message = second.error()
                            .<Supplier<String>>map(e -> () -> r.message() + "; " + e.message())
                            .orElse(r.message);
                    return new DataResult<T>(Either.right(new PartialResult<>(message, second.resultOrPartial())),
                            lifecycle.add(second.lifecycle));
                }).orElseGet(() -> new DataResult<>(Either.right(new PartialResult<>(r.message, Optional.empty())), lifecycle)));
    }

    public DataResult<R> mapError(UnaryOperator<String> function) {
        return new DataResult<>(result.mapRight(r -> new PartialResult<>(() -> function.apply(r.message()), r.partialResult)), lifecycle);
    }

    public DataResult<R> promotePartial(Consumer<String> onError) {
        return result.map(l -> this, r -> {
            onError.accept(r.message());
            return r.partialResult.map(v -> success(v, lifecycle)).orElse(this);
        });
    }

    public DataResult<R> setPartial(Supplier<R> partial) {
        // A supplier that gives null leaves the error with no partial here. DataFixerUpper wraps
        // the supplied value with Optional.of and throws NullPointerException.
        return result.map(l -> this, r -> new DataResult<>(Either.right(new PartialResult<>(r.message, Optional.ofNullable(partial.get()))), lifecycle));
    }

    public DataResult<R> setPartial(R partial) {
        return setPartial(() -> partial);
    }

    public DataResult<R> setLifecycle(Lifecycle lifecycle) {
        return new DataResult<>(result, lifecycle);
    }

    public DataResult<R> addLifecycle(Lifecycle lifecycle) {
        return new DataResult<>(result, this.lifecycle.add(lifecycle));
    }

    public <R2> DataResult<R2> ap(DataResult<Function<R, R2>> functionResult) {
        return apply2((f, v) -> f.apply(v), functionResult, this);
    }

    public <R2, S> DataResult<S> apply2(BiFunction<R, R2, S> function, DataResult<R2> second) {
        return apply2((a, b) -> function.apply(a, b), this, second);
    }

    public <R2, S> DataResult<S> apply2stable(BiFunction<R, R2, S> function, DataResult<R2> second) {
        // This forces the result's lifecycle to stable whatever lifecycles the two inputs carry.
        // In DataFixerUpper only the function counts as stable, so an experimental or deprecated
        // lifecycle on either input still shows in the result.
        return apply2(function, second).setLifecycle(Lifecycle.stable());
    }

    private static <A, B, S> DataResult<S> apply2(BiFunction<A, B, S> function, DataResult<A> first, DataResult<B> second) {
        Lifecycle lifecycle = first.lifecycle.add(second.lifecycle);
        if (first.isSuccess() && second.isSuccess()) {
            return success(function.apply(first.result().get(), second.result().get()), lifecycle);
        }
        String message = first.error().map(PartialResult::message).orElse(null);
        String secondMessage = second.error().map(PartialResult::message).orElse(null);
        String joined = message == null ? secondMessage : secondMessage == null ? message : message + "; " + secondMessage;
        Optional<A> a = first.resultOrPartial();
        Optional<B> b = second.resultOrPartial();
        S partial = a.isPresent() && b.isPresent() ? function.apply(a.get(), b.get()) : null;
        return new DataResult<>(Either.right(new PartialResult<>(() -> joined, Optional.ofNullable(partial))), lifecycle);
    }

    @Override
    public String toString() {
        return "DataResult[" + result + "]";
    }

    public static final class PartialResult<R> {
        private final Supplier<String> message;
        private final Optional<R> partialResult;

        public PartialResult(Supplier<String> message, Optional<R> partialResult) {
            this.message = message;
            this.partialResult = partialResult;
        }

        public String message() {
            return message.get();
        }

        public Optional<R> partialResult() {
            return partialResult;
        }

        public <R2> PartialResult<R2> map(Function<? super R, ? extends R2> function) {
            return new PartialResult<>(message, partialResult.map(function));
        }

        @Override
        public String toString() {
            return "DataResult.Error['" + message() + "'" + partialResult.map(v -> ": " + v).orElse("") + "]";
        }
    }
}
