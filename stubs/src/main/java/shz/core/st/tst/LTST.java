// Small stand-in for the shz.core library of this project's maker: only the members this project calls.
package shz.core.st.tst;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/**
 * A ternary search tree keyed by char arrays. Its methods are synchronized, so one tree may be
 * shared by threads.
 */
public final class LTST<V> {
    private static final class Node<V> {
        final char c;
        Node<V> left, mid, right;
        V val;

        Node(char c) {
            this.c = c;
        }
    }

    private Node<V> root;

    public static <V> LTST<V> of() {
        return new LTST<>();
    }

    public synchronized V get(char[] key) {
        Node<V> x = root;
        for (int d = 0; x != null && key.length > 0; ) {
            if (key[d] < x.c) x = x.left;
            else if (key[d] > x.c) x = x.right;
            else if (d < key.length - 1) {
                x = x.mid;
                d++;
            } else return x.val;
        }
        return null;
    }

    public synchronized void put(char[] key, V val) {
        if (key.length > 0) root = put(root, key, val, 0);
    }

    private Node<V> put(Node<V> x, char[] key, V val, int d) {
        if (x == null) x = new Node<>(key[d]);
        if (key[d] < x.c) x.left = put(x.left, key, val, d);
        else if (key[d] > x.c) x.right = put(x.right, key, val, d);
        else if (d < key.length - 1) x.mid = put(x.mid, key, val, d + 1);
        else x.val = val;
        return x;
    }

    /**
     * Removes the key's value; its nodes stay for the keys that share them.
     */
    public synchronized void delete(char[] key) {
        if (get(key) != null) put(key, null);
    }

    /**
     * The keys whose value passes the predicate, at most limit of them (all when limit is 0 or
     * less).
     */
    public synchronized List<char[]> getChars(Predicate<V> predicate, int limit) {
        List<char[]> result = new ArrayList<>();
        collect(root, new StringBuilder(), predicate, limit, result);
        return result;
    }

    private void collect(Node<V> x, StringBuilder prefix, Predicate<V> predicate, int limit, List<char[]> result) {
        if (x == null || (limit > 0 && result.size() >= limit)) return;
        collect(x.left, prefix, predicate, limit, result);
        prefix.append(x.c);
        if (x.val != null && predicate.test(x.val) && (limit <= 0 || result.size() < limit)) result.add(prefix.toString().toCharArray());
        collect(x.mid, prefix, predicate, limit, result);
        prefix.setLength(prefix.length() - 1);
        collect(x.right, prefix, predicate, limit, result);
    }
}
