// Small stand-in for the shz.core library of this project's maker: only the members this project calls.
package shz.core.st.bst;

import java.util.Comparator;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Merges sorted sources: each slot holds the head of one source, and the least head goes out
 * next.
 */
public final class LWBST<T> {
    private final Comparator<T> comparator;
    private final T[] slots;

    private LWBST(Comparator<T> comparator, T[] slots) {
        this.comparator = comparator;
        this.slots = slots;
    }

    public static <T> LWBST<T> of(Comparator<T> comparator, T[] slots) {
        return new LWBST<>(comparator, slots);
    }

    /**
     * Hands every element of every source to out in comparator order; a source is done once it
     * gives null.
     */
    public void sort(Supplier<T>[] sources, Consumer<T> out) {
        for (int i = 0; i < sources.length; i++) slots[i] = sources[i].get();
        while (true) {
            int min = -1;
            for (int i = 0; i < sources.length; i++) {
                if (slots[i] != null && (min < 0 || comparator.compare(slots[i], slots[min]) < 0)) min = i;
            }
            if (min < 0) return;
            out.accept(slots[min]);
            slots[min] = sources[min].get();
        }
    }
}
