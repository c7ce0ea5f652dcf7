/*
 * Moves stored records between node-specific tables when consistent-hash nodes are removed or
 * added. A subclass supplies the OrmService for each node name, and each node's table is the
 * entity's base table suffixed with that node. Records are read from the source in fetch-sized
 * batches and written to the destination with insert-or-update. They are deleted from the source
 * only when batchFail reports that the write did not fail.
 */
package shz.orm.record;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;

import shz.core.AccessibleHelp;
import shz.core.TypeHelp;
import shz.core.alg.hash.StorageConsistentHash;
import shz.core.serializable.SerializableLongPredicate;
import shz.orm.ClassInfo;
import shz.orm.OrmService;
import shz.orm.Tnp;

public abstract class OrmConsistentHash<S extends OrmService, T extends OrmConsistentHashRecordEntity<S, T>>
        extends StorageConsistentHash {
    /**
     * Entity class taken from the subclass's binding of T; it is used to create a throwaway
     * instance for table names and to look up field metadata.
     */
    protected final Class<T> cls = TypeHelp.getParameterizedType(getClass(), OrmConsistentHash.class, "T");

    protected OrmConsistentHash(int num) {
        super(num);
    }

    protected OrmConsistentHash() {
    }

    /**
     * Returns the service holding a node's table, or null; each transfer returns early, or skips
     * that node, when this is null.
     */
    public abstract S service(final String node);

    /**
     * Redistributes a removed node's records, where dest maps each receiving node to a predicate
     * over the key hash. Destinations without a service are dropped before reading, and if none
     * remain nothing is read.
     */
    protected void transferForDelete(final String src, final Map<String, SerializableLongPredicate> dest) {
        final S srcService = service(src);
        if (srcService == null) return;
        final ClassInfo classInfo = Objects.requireNonNull(srcService.classInfo(cls));
        final T entity = AccessibleHelp.newInstance(cls);
        final Tnp srcTnp = entity.tnp(src);
        final List<S> destServices = new ArrayList<>(dest.size());
        final List<Tnp> destTnpList = new ArrayList<>(dest.size());
        final List<SerializableLongPredicate> destPredicates = new ArrayList<>(dest.size());
        dest.forEach((node, predicate) -> {
            final S destService = service(node);
            if (destService == null) return;
            destServices.add(destService);
            destTnpList.add(entity.tnp(node));
            destPredicates.add(predicate);
        });
        final int size = destServices.size();
        if (size == 0) return;
        // One pending bucket per remaining destination, kept in the same index order as
        // destServices, destTnpList and destPredicates.
        final List<List<T>> queue = new ArrayList<>(size);
        for (int i = 0; i < size; i++) queue.add(new LinkedList<>());
        srcService.consumer(srcTnp, cls, null, null, null, null, entities -> {
            entities.forEach(t -> {
                final String key = t.key();
                // A record with a null key cannot be hashed, so it stays in the source table.
                if (key == null) return;
                final long hash = hash(key);
                for (int i = 0; i < size; i++) {
                    // The hash is tested against the destinations in list order.
                    if (!destPredicates.get(i).test(hash)) continue;
                    final List<T> bucket = queue.get(i);
                    bucket.add(t);
                    // A bucket flushes once it reaches the source's batch size, and it is cleared
                    // even when the write failed, so those records remain only in the source.
                    if (bucket.size() >= srcService.getBatchSize()) {
                        final int[] result = destServices.get(i).batchInsertOrUpdate(destTnpList.get(i), bucket,
                                classInfo.fieldNames);
                        if (!srcService.batchFail(result)) srcService.batchDeleteById(srcTnp, bucket);
                        bucket.clear();
                    }
                    // A record goes to the first destination whose predicate accepts its hash; a
                    // record that no predicate accepts is left in the source.
                    break;
                }
            });
        }, classInfo.fieldNames, null, null, srcService.getFetchSize());
        // Flushes the partial buckets left after the scan, with the same rule of deleting from the
        // source only on success.
        for (int i = 0; i < size; i++) {
            final List<T> ts = queue.get(i);
            if (ts.isEmpty()) continue;
            final int[] result = destServices.get(i).batchInsertOrUpdate(destTnpList.get(i), ts, classInfo.fieldNames);
            if (!srcService.batchFail(result)) srcService.batchDeleteById(srcTnp, ts);
        }
    }

    protected void clear(final String node) {
    }

    /**
     * Moves into dest the src records whose non-null key passes keyFilter, batch by batch as the
     * consumer delivers them; nothing is moved if either node has no service.
     */
    protected void transferForAdd(final String src, final Predicate<String> keyFilter, final String dest) {
        final S srcService = service(src);
        if (srcService == null) return;
        final ClassInfo classInfo = Objects.requireNonNull(srcService.classInfo(cls));
        final T entity = AccessibleHelp.newInstance(cls);
        final Tnp srcTnp = entity.tnp(src);
        final S destService = service(dest);
        if (destService == null) return;
        final Tnp destTnp = entity.tnp(dest);
        srcService.consumer(srcTnp, cls, null, null, null, t -> {
            final String key = t.key();
            return key != null && keyFilter.test(key);
        }, entities -> {
            final int[] result = destService.batchInsertOrUpdate(destTnp, entities, classInfo.fieldNames);
            if (!srcService.batchFail(result)) srcService.batchDeleteById(srcTnp, entities);
        }, classInfo.fieldNames, null, null, srcService.getFetchSize());
    }
}
