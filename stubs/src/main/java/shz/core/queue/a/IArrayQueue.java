// Small stand-in for the shz.core library of this project's maker: only the members this project calls.
package shz.core.queue.a;

import java.util.Arrays;

/**
 * A growing queue of ints.
 */
public final class IArrayQueue {
    private int[] items = new int[8];
    private int size;

    public static IArrayQueue of() {
        return new IArrayQueue();
    }

    public void offer(int e) {
        if (size == items.length) items = Arrays.copyOf(items, size * 2);
        items[size++] = e;
    }

    public int[] toArray() {
        return Arrays.copyOf(items, size);
    }
}
