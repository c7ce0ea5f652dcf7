// Small stand-in for the shz.core library of this project's maker: only the members this project calls.
package shz.core;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.ToIntBiFunction;

import shz.core.model.tag.ixx.ILTag;

public final class ToMap<K, V> {
    private final Map<K, V> map;

    private ToMap(int size) {
        map = new HashMap<>(Math.max(size, 16));
    }

    public static <K, V> ToMap<K, V> get(int size) {
        return new ToMap<>(size);
    }

    public ToMap<K, V> put(K k, V v) {
        map.put(k, v);
        return this;
    }

    public Map<K, V> build() {
        return map;
    }

    /**
     * Pushes the rows that pass filter to consumer, one at a time under lock when concurrent.
     */
    static <T> void accept(Consumer<Consumer<T>> source, Predicate<T> filter, boolean concurrent, Object lock, Consumer<T> consumer) {
        Consumer<T> filtered = t -> {
            if (filter == null || filter.test(t)) consumer.accept(t);
        };
        source.accept(concurrent ? t -> {
            synchronized (lock) {
                filtered.accept(t);
            }
        } : filtered);
    }

    /**
     * Per group key, the first tag rows by comparator (source order without one).
     */
    public static <T, K> Map<K, List<T>> topN(Consumer<Consumer<T>> source, Function<T, ILTag<K>> group, Predicate<T> filter, ToIntBiFunction<T, T> comparator, boolean concurrent) {
        Map<K, ToList.Top<T>> tops = new HashMap<>();
        accept(source, filter, concurrent, tops, t -> {
            ILTag<K> tag = group.apply(t);
            tops.computeIfAbsent(tag.getData(), k -> new ToList.Top<>(tag.getTag(), comparator)).offer(t);
        });
        Map<K, List<T>> result = new HashMap<>(Math.max(tops.size(), 16));
        tops.forEach((k, top) -> result.put(k, top.rows));
        return result;
    }

    /**
     * Per group key, the first row by comparator (the first pushed without one).
     */
    public static <T, K> Map<K, T> topOne(Consumer<Consumer<T>> source, Function<T, K> group, Predicate<T> filter, ToIntBiFunction<T, T> comparator, boolean concurrent) {
        Map<K, T> result = new HashMap<>();
        accept(source, filter, concurrent, result, t -> result.merge(group.apply(t), t,
                (a, b) -> comparator != null && comparator.applyAsInt(b, a) < 0 ? b : a));
        return result;
    }

    /**
     * Per group key, the rows merged by merger; mapper, when given, gets the row count and the
     * merged row.
     */
    public static <T, K> Map<K, T> merge(Consumer<Consumer<T>> source, Function<T, K> group, Predicate<T> filter, BiFunction<T, T, T> merger, Function<ILTag<T>, T> mapper, boolean concurrent) {
        Map<K, T> merged = new HashMap<>();
        Map<K, Integer> counts = new HashMap<>();
        accept(source, filter, concurrent, merged, t -> {
            K k = group.apply(t);
            merged.merge(k, t, merger);
            counts.merge(k, 1, Integer::sum);
        });
        if (mapper != null) merged.replaceAll((k, t) -> mapper.apply(ILTag.of(counts.get(k), t)));
        return merged;
    }
}
