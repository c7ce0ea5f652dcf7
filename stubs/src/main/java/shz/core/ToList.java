// Small stand-in for the shz.core library of this project's maker: only the members this project calls.
package shz.core;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.function.ToIntBiFunction;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class ToList {
    private ToList() {
    }

    /**
     * A mutable list of the stream's elements, sized for the given count.
     */
    public static <T> List<T> explicitCollect(Stream<T> stream, int size) {
        return stream.collect(Collectors.toCollection(() -> new ArrayList<>(Math.max(size, 0))));
    }

    /**
     * The suppliers' results, in their order, got on the executor.
     */
    public static <R> List<R> collect(List<Supplier<R>> sources, Executor executor) {
        List<R> result = new ArrayList<>(sources.size());
        for (CompletableFuture<R> future : Runner.submit(sources, executor)) result.add(Runner.join(future));
        return result;
    }

    /**
     * The first n of the rows that source pushes and filter passes, by comparator, or in the
     * source's order without one.
     */
    public static <T> List<T> topN(Consumer<Consumer<T>> source, int n, Predicate<T> filter, ToIntBiFunction<T, T> comparator, boolean concurrent) {
        Top<T> top = new Top<>(n, comparator);
        ToMap.accept(source, filter, concurrent, top, top::offer);
        return top.rows;
    }

    /**
     * Keeps the first n rows in order, inserting each new one in its place.
     */
    static final class Top<T> {
        final int n;
        final ToIntBiFunction<T, T> comparator;
        final List<T> rows = new ArrayList<>();

        Top(int n, ToIntBiFunction<T, T> comparator) {
            this.n = n;
            this.comparator = comparator;
        }

        void offer(T t) {
            if (n <= 0) return;
            if (comparator == null) {
                if (rows.size() < n) rows.add(t);
                return;
            }
            if (rows.size() == n && comparator.applyAsInt(t, rows.get(n - 1)) >= 0) return;
            int lo = 0, hi = rows.size();
            while (lo < hi) {
                int mid = (lo + hi) >>> 1;
                if (comparator.applyAsInt(t, rows.get(mid)) < 0) hi = mid;
                else lo = mid + 1;
            }
            rows.add(lo, t);
            if (rows.size() > n) rows.remove(n);
        }
    }
}
