// Small stand-in for the shz.core library of this project's maker: only the members this project calls.
package shz.core.alg.hash;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Predicate;

import shz.core.serializable.SerializableLongPredicate;

/**
 * A consistent-hash ring of node names with num virtual points a node. Adding or removing a node
 * calls the transfer hooks, so that a subclass can move the stored keys along.
 */
public abstract class StorageConsistentHash {
    private final int num;
    private final TreeMap<Long, String> ring = new TreeMap<>();

    protected StorageConsistentHash(int num) {
        this.num = num;
    }

    protected StorageConsistentHash() {
        this(128);
    }

    public long hash(String key) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8));
            long h = 0;
            for (int i = 0; i < 8; i++) h = (h << 8) | (digest[i] & 0xFF);
            return h;
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private String point(String node, int i) {
        return node + "#" + i;
    }

    private String nodeAt(long hash) {
        Entry<Long, String> entry = ring.ceilingEntry(hash);
        return (entry == null ? ring.firstEntry() : entry).getValue();
    }

    public synchronized String get(String key) {
        return ring.isEmpty() ? null : nodeAt(hash(key));
    }

    public synchronized Set<String> getNodes() {
        return new TreeSet<>(ring.values());
    }

    /**
     * Adds the node; each node that owned a range it takes hands over the keys that now hash to it.
     */
    public void add(String node) {
        Set<String> sources = new TreeSet<>();
        synchronized (this) {
            if (ring.containsValue(node)) return;
            for (int i = 0; i < num; i++) {
                long h = hash(point(node, i));
                if (!ring.isEmpty()) sources.add(nodeAt(h));
                ring.put(h, node);
            }
        }
        sources.remove(node);
        for (String src : sources) transferForAdd(src, key -> node.equals(get(key)), node);
    }

    /**
     * Removes the node; its keys go to the nodes that take its hash ranges, each with a predicate
     * on the hash that tells its share, and then the node is cleared.
     */
    public void remove(String node) {
        Map<String, List<long[]>> ranges = new HashMap<>();
        synchronized (this) {
            List<Long> points = new ArrayList<>();
            ring.forEach((h, n) -> {
                if (n.equals(node)) points.add(h);
            });
            if (points.isEmpty()) return;
            Map<Long, Long> lower = new HashMap<>();
            for (long h : points) {
                Long prev = ring.lowerKey(h);
                lower.put(h, prev == null ? ring.lastKey() : prev);
            }
            points.forEach(ring::remove);
            if (!ring.isEmpty()) {
                for (long h : points) ranges.computeIfAbsent(nodeAt(h), k -> new ArrayList<>()).add(new long[]{lower.get(h), h});
            }
        }
        Map<String, SerializableLongPredicate> dest = new HashMap<>();
        ranges.forEach((n, list) -> {
            long[][] share = list.toArray(new long[0][]);
            dest.put(n, hash -> {
                for (long[] range : share) {
                    // A range (lo, hi] that wraps past the largest hash covers both ends.
                    if (range[0] < range[1] ? hash > range[0] && hash <= range[1] : hash > range[0] || hash <= range[1]) return true;
                }
                return false;
            });
        });
        if (!dest.isEmpty()) transferForDelete(node, dest);
        clear(node);
    }

    protected void transferForAdd(String src, Predicate<String> keyFilter, String dest) {
    }

    protected void transferForDelete(String src, Map<String, SerializableLongPredicate> dest) {
    }

    protected void clear(String node) {
    }
}
