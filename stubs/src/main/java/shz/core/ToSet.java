// Small stand-in for the shz.core library of this project's maker: only the members this project calls.
package shz.core;

import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class ToSet {
    private ToSet() {
    }

    public static <T> Set<T> collect(Stream<T> stream) {
        return stream.collect(Collectors.toCollection(HashSet::new));
    }

    public static <T> Set<T> explicitCollect(Stream<T> stream, int size) {
        return stream.collect(Collectors.toCollection(() -> new HashSet<>(Math.max(size, 16))));
    }
}
