// Small stand-in for the shz.core library of this project's maker: only the members this project calls.
package shz.core.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;

/**
 * Splits a new dataset against the stored sources: rows that match a source (by the classifiers'
 * values, or by id without classifiers) are updates and take its id, the other rows are inserts,
 * and the sources that nothing matched are deletes.
 */
public final class UnInfo<T> {
    private final List<T> delete = new ArrayList<>();
    private final List<T> update = new ArrayList<>();
    private final List<T> insert = new ArrayList<>();

    @SafeVarargs
    public static <T, ID> UnInfo<T> of(List<T> sources, List<T> dataset, Function<T, ID> idGetter, BiConsumer<T, ID> idSetter,
                                       Function<T, ?>... classifiers) {
        UnInfo<T> unInfo = new UnInfo<>();
        Function<T, Object> key = classifiers == null || classifiers.length == 0 ? idGetter::apply
                : t -> Arrays.asList(Arrays.stream(classifiers).map(c -> c.apply(t)).toArray());
        Map<Object, T> unmatched = new LinkedHashMap<>();
        if (sources != null) sources.forEach(s -> unmatched.put(key.apply(s), s));
        if (dataset != null) {
            for (T t : dataset) {
                Object k = key.apply(t);
                T source = k == null ? null : unmatched.remove(k);
                if (source == null) {
                    unInfo.insert.add(t);
                } else {
                    idSetter.accept(t, idGetter.apply(source));
                    unInfo.update.add(t);
                }
            }
        }
        unInfo.delete.addAll(unmatched.values());
        return unInfo;
    }

    public List<T> getDelete() {
        return delete;
    }

    public List<T> getUpdate() {
        return update;
    }

    public List<T> getInsert() {
        return insert;
    }
}
