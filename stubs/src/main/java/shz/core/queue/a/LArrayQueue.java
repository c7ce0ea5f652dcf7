// Small stand-in for the shz.core library of this project's maker: only the members this project calls.
package shz.core.queue.a;

import java.util.ArrayDeque;

/**
 * A first-in first-out queue; poll gives null when it is empty.
 */
public final class LArrayQueue<T> {
    private final ArrayDeque<T> deque;

    private LArrayQueue(int capacity) {
        deque = new ArrayDeque<>(Math.max(capacity, 1));
    }

    public static <T> LArrayQueue<T> of(int capacity) {
        return new LArrayQueue<>(capacity);
    }

    public void offer(T e) {
        deque.offerLast(e);
    }

    public T poll() {
        return deque.pollFirst();
    }
}
