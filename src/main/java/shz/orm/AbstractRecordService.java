/*
 * Runs insert and query operations for one entity type across every store the entity maps to. An
 * entity's forInsert() gives one RecordInfo (service plus Tnp), and forSelect() gives a list,
 * which selectMap groups into a map from OrmService to a set of Tnp. Each operation fans out in
 * two levels: across services on insertExecutor() or selectExecutor(), then across the Tnp of one
 * service on that service's executor. A level with a single entry is called directly on the
 * current thread. Results are then merged: the first non-empty value for single lookups,
 * concatenated or merge-sorted lists, summed counts, or row streams.
 */
package shz.orm;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.IntSupplier;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.function.ToIntBiFunction;
import java.util.stream.Collectors;

import shz.core.AccessibleHelp;
import shz.core.NullHelp;
import shz.core.Runner;
import shz.core.ToList;
import shz.core.ToMap;
import shz.core.TypeHelp;
import shz.core.model.PageInfo;
import shz.core.model.tag.ixx.ILTag;
import shz.core.queue.a.LArrayQueue;
import shz.core.st.bst.LWBST;
import shz.core.structure.limiter.LongLimiter;
import shz.orm.entity.RecordEntity;

public abstract class AbstractRecordService<T extends RecordEntity> {

    /**
     * Resolved from the concrete subclass's binding of T, so a subclass must bind T to a real
     * class for the queries and ClassInfo lookups below to work.
     */
    @SuppressWarnings("all")
    protected final Class<T> cls =
            (Class<T>) TypeHelp.getParameterizedType(getClass(), AbstractRecordService.class, "T");

    //--------------------------------------------------------------------------------------------------------insert

    public final int insert(T entity, List<String> fieldNames) {
        // With no ClassInfo for the class, nothing is written and 0 is returned.
        ClassInfo classInfo = OrmService.getClassInfo(cls);
        if (classInfo == null) return 0;
        // initEntity runs before forInsert, so an id produced here is already on the entity when
        // the insert info is built and when the row is written.
        initEntity(entity, classInfo);
        RecordInfo info = entity.forInsert();
        return info.service.insert(info.tnp, entity, fieldNames);
    }

    protected void initEntity(T entity, ClassInfo classInfo) {
        if (entity.getId() == null && !classInfo.auto)
            entity.setId(classInfo.idProducer.next());
    }

    public final int insert(T entity) {
        return insert(entity, null);
    }

    /**
     * Entities are grouped by service, then by Tnp; each group is a LinkedList, so entities keep
     * their input order within a group. commit is passed unchanged to every group's batch call.
     */
    @SuppressWarnings("all")
    public final void batchInsert(List<T> entities, List<String> fieldNames, boolean commit) {
        if (NullHelp.isEmpty(entities)) return;
        ClassInfo classInfo = OrmService.getClassInfo(cls);
        if (classInfo == null) return;
        Map<OrmService, Map<Tnp, List<T>>> map = new HashMap<>();
        for (T entity : entities) {
            initEntity(entity, classInfo);
            RecordInfo info = entity.forInsert();
            map.computeIfAbsent(info.service, k -> new HashMap<>())
                    .computeIfAbsent(info.tnp, k -> new LinkedList<>())
                    .add(entity);
        }
        // Example: five entities, three routed to service A with Tnp t1 and two to service B with
        // Tnp t2, give two outer tasks, each calling the consumer once with its own list.
        batchInsert0(map, (s, tnp, values) ->
                s.batchInsert(tnp, values, fieldNames, s.batchSize, commit));
    }

    private void batchInsert0(Map<OrmService, Map<Tnp, List<T>>> map,
                              BatchInsertConsumer consumer) {
        // One service means no outer tasks: the work runs on the calling thread.
        if (map.size() == 1) {
            OrmService service = map.keySet().iterator().next();
            batchInsert0(service, map.get(service), consumer);
        } else {
            List<java.lang.Runnable> sources = new ArrayList<>(map.size());
            map.forEach((service, childMap) -> sources.add(() -> batchInsert0(service, childMap, consumer)));
            Runner.run(sources, insertExecutor());
        }
    }

    private void batchInsert0(OrmService service, Map<Tnp, List<T>> childMap,
                              BatchInsertConsumer consumer) {
        // Same shortcut one level down: a single Tnp is inserted directly, several become tasks on
        // the service's own executor.
        if (childMap.size() == 1) {
            Tnp tnp = childMap.keySet().iterator().next();
            consumer.execute(service, tnp, childMap.get(tnp));
        } else {
            List<java.lang.Runnable> sources = new ArrayList<>(childMap.size());
            childMap.forEach((tnp, values) -> sources.add(() -> consumer.execute(service, tnp, values)));
            Runner.run(sources, service.executor);
        }
    }

    /**
     * Executor for the cross-service fan-out of batch inserts; the default returns null, and
     * subclasses override it to supply one.
     */
    @SuppressWarnings("unchecked")
    protected Executor insertExecutor() {
        return null;
    }

    public final void batchInsert(List<T> entities, List<String> fieldNames) {
        batchInsert(entities, fieldNames, false);
    }

    public final void batchInsert(List<T> entities) {
        batchInsert(entities, null);
    }

    //--------------------------------------------------------------------------------------------------------select

    public final T selectById(T entity) {
        // Every store of the entity is asked for the id; the first non-empty result found is
        // returned, or null if none.
        return selectOne0(selectMap(entity.forSelect()),
                (service, tnp) -> service.selectById(tnp, cls, entity.getId()));
    }

    /**
     * A null or empty list gives an empty map, which every caller treats as nothing to query.
     * Collecting Tnp into a set means a Tnp listed twice for one service is queried once.
     */
    protected final Map<OrmService, Set<Tnp>> selectMap(List<RecordInfo> infoList) {
        if (NullHelp.isEmpty(infoList)) return Collections.emptyMap();
        return infoList.stream().collect(Collectors.groupingBy(RecordInfo::getService,
                Collectors.mapping(RecordInfo::getTnp, Collectors.toSet())));
    }

    /**
     * Returns null for an empty map. With several services, the callback rejects empty results and
     * records a non-empty one in result; if every service returns empty, result stays null.
     */
    protected final <R> R selectOne0(Map<OrmService, Set<Tnp>> map,
                                     BiFunction<OrmService, Tnp, R> func) {
        if (map.isEmpty()) return null;
        if (map.size() == 1) {
            OrmService service = map.keySet().iterator().next();
            return selectOne0(service, map.get(service), func);
        }
        List<Supplier<R>> sources = new ArrayList<>(map.size());
        map.forEach((service, tnpSet) -> sources.add(() -> selectOne0(service, tnpSet, func)));
        AtomicReference<R> result = new AtomicReference<>();
        Runner.run(sources, e -> {
            if (NullHelp.isEmpty((Object) e)) return false;
            result.set(e);
            return true;
        }, selectExecutor());
        return result.get();
    }

    /**
     * Sets built by selectMap are never empty, so this is reached with at least one Tnp.
     */
    private <R> R selectOne0(OrmService service, Set<Tnp> tnpSet, BiFunction<OrmService, Tnp, R> func) {
        if (tnpSet.size() == 1) {
            Tnp tnp = tnpSet.iterator().next();
            return func.apply(service, tnp);
        }
        List<Supplier<R>> sources = new ArrayList<>(tnpSet.size());
        tnpSet.forEach(tnp -> sources.add(() -> func.apply(service, tnp)));
        AtomicReference<R> result = new AtomicReference<>();
        Runner.run(sources, e -> {
            if (NullHelp.isEmpty((Object) e)) return false;
            result.set(e);
            return true;
        }, service.executor);
        return result.get();
    }

    /**
     * Executor for the cross-service fan-out of queries; the default returns null, and subclasses
     * override it to supply one.
     */
    @SuppressWarnings("all")
    protected Executor selectExecutor() {
        return null;
    }

    /**
     * The same whereSql and fieldNames are sent to every store. A null comparator keeps the
     * stores' rows in the order they were collected.
     */
    public final List<T> selectList(T entity, WhereSql whereSql,
                                    List<String> fieldNames, ToIntBiFunction<T, T> comparator) {
        return selectList0(selectMap(entity.forSelect()),
                (service, tnp) -> service.selectList(tnp, cls, whereSql, fieldNames, null, Boolean.FALSE),
                comparator);
    }

    /**
     * With one service its list is sorted in place; with several, each service's list is collected
     * and multiSort merges them into one ordered result.
     */
    protected final List<T> selectList0(Map<OrmService, Set<Tnp>> map,
                                        BiFunction<OrmService, Tnp, List<T>> func,
                                        ToIntBiFunction<T, T> comparator) {
        if (map.isEmpty()) return Collections.emptyList();
        if (map.size() == 1) {
            OrmService service = map.keySet().iterator().next();
            List<T> ts = selectList0(service, map.get(service), func);
            return sort(ts, comparator);
        }
        List<Supplier<List<T>>> sources = new ArrayList<>(map.size());
        map.forEach((service, tnpSet) -> sources.add(() -> selectList0(service, tnpSet, func)));
        List<List<T>> result = ToList.collect(sources, selectExecutor());
        return multiSort(result, comparator);
    }

    /**
     * Lists from several Tnp are concatenated into a list presized to their total: lists of sizes
     * 2 and 3 give capacity 5.
     */
    private List<T> selectList0(OrmService service, Set<Tnp> tnpSet,
                                BiFunction<OrmService, Tnp, List<T>> func) {
        if (tnpSet.size() == 1) {
            Tnp tnp = tnpSet.iterator().next();
            return func.apply(service, tnp);
        }
        List<Supplier<List<T>>> sources = new ArrayList<>(tnpSet.size());
        tnpSet.forEach(tnp -> sources.add(() -> func.apply(service, tnp)));
        List<List<T>> result = ToList.collect(sources, service.executor);
        if (result.isEmpty()) return Collections.emptyList();
        if (result.size() == 1) return result.get(0);
        return ToList.explicitCollect(result.stream().flatMap(Collection::stream),
                result.stream().map(Collection::size).reduce(0, Integer::sum));
    }

    /**
     * An empty list is replaced by an immutable empty list. A non-empty list is sorted in place,
     * so with a comparator the query results must be mutable lists.
     */
    private List<T> sort(List<T> list, ToIntBiFunction<T, T> comparator) {
        if (list.isEmpty()) return Collections.emptyList();
        if (comparator != null) {
            list.sort(comparator::applyAsInt);
        }
        return list;
    }

    /**
     * Merges the per-service lists. With no comparator, they are simply concatenated. Otherwise
     * each list is sorted, loaded into a queue and exposed as a supplier; LWBST gets the
     * comparator and an array with one slot per list, and its output reaches result through
     * result::add. Example: [1,4] and [2,3] with ascending order give a list presized to 4.
     */
    @SuppressWarnings("unchecked")
    private List<T> multiSort(List<List<T>> list, ToIntBiFunction<T, T> comparator) {
        if (list.isEmpty()) return Collections.emptyList();
        if (list.size() == 1) return sort(list.get(0), comparator);
        if (comparator == null) {
            return ToList.explicitCollect(list.stream().flatMap(Collection::stream),
                    list.stream().map(Collection::size).reduce(0, Integer::sum));
        }
        // Presized to the total number of elements across all lists.
        List<T> result = new ArrayList<>(list.stream().map(Collection::size).reduce(0, Integer::sum));
        LWBST.of(comparator::applyAsInt, (T[]) Array.newInstance(cls, list.size()))
                .sort(list.stream().map(t -> {
                    LArrayQueue<T> queue = LArrayQueue.of(t.size());
                    // Each list is sorted and offered in order, so poll gives its least element first.
                    for (T e : sort(t, comparator)) queue.offer(e);
                    return (Supplier<T>) queue::poll;
                }).toArray(Supplier[]::new), result::add);
        return result;
    }

    /**
     * Each store counts with the same whereSql, filterMap, filter and fieldNames, and the counts
     * are added together.
     */
    public final int selectCount(T entity, WhereSql whereSql, Predicate<Map<String, Object>> filterMap,
                                 Predicate<T> filter, List<String> fieldNames) {
        return selectCount0(selectMap(entity.forSelect()),
                (service, tnp) -> service.selectCount(tnp, cls, whereSql, filterMap, filter,
                        fieldNames, Boolean.FALSE, service.fetchSize));
    }

    /**
     * An empty map counts as 0; several services are counted as tasks and combined by
     * Runner.countInt.
     */
    protected final int selectCount0(Map<OrmService, Set<Tnp>> map,
                                     ToIntBiFunction<OrmService, Tnp> func) {
        if (map.isEmpty()) return 0;
        if (map.size() == 1) {
            OrmService service = map.keySet().iterator().next();
            return selectCount0(service, map.get(service), func);
        }
        List<IntSupplier> sources = new ArrayList<>(map.size());
        map.forEach((service, tnpSet) -> sources.add(() -> selectCount0(service, tnpSet, func)));
        return Runner.countInt(sources, selectExecutor());
    }

    private int selectCount0(OrmService service, Set<Tnp> tnpSet, ToIntBiFunction<OrmService, Tnp> func) {
        if (tnpSet.size() == 1) {
            Tnp tnp = tnpSet.iterator().next();
            return func.applyAsInt(service, tnp);
        }
        List<IntSupplier> sources = new ArrayList<>(tnpSet.size());
        tnpSet.forEach(tnp -> sources.add(() -> func.applyAsInt(service, tnp)));
        return Runner.countInt(sources, service.executor);
    }

    /**
     * Pages over every store at once: pageInfo.page gets a row streamer, the filter, a count
     * function, an id reader, an id loader and the comparator.
     */
    public final PageInfo<T> page(PageInfo<T> pageInfo, T entity, WhereSql whereSql,
                                  Predicate<Map<String, Object>> filterMap, Predicate<T> filter,
                                  List<String> fieldNames, ToIntBiFunction<T, T> comparator) {
        List<RecordInfo> infoList = entity.forSelect();
        // With no target store, the page is reset to zero total and empty data without any query.
        if (infoList.isEmpty()) {
            pageInfo.setTotal(0);
            pageInfo.reset();
            pageInfo.setData(Collections.emptyList());
            return pageInfo;
        }

        // Only the first service checks the entity class; its ClassInfo supplies the id field used
        // to read ids from rows of every store.
        ClassInfo classInfo = infoList.get(0).service.checkEntity(infoList.get(0).service.classInfo(cls), cls);

        Map<OrmService, Set<Tnp>> map = selectMap(infoList);
        // The count lambda ignores the predicate it receives and counts with the filter passed to
        // page.
        pageInfo.page(runnable(map, whereSql, filterMap, fieldNames),
                filter,
                predicate -> selectCount0(map,
                        (service, tnp) -> service.selectCount(tnp, cls, whereSql, filterMap, filter, fieldNames, Boolean.FALSE, service.fetchSize)),
                t -> AccessibleHelp.getField(classInfo.idField, t),
                id -> selectOne0(map,
                        (service, tnp) ->
                                service.selectById(tnp, cls, id,
                                        fieldNames, Boolean.FALSE)),
                comparator, true
        );
        return pageInfo;
    }

    /**
     * Nothing is queried when this is called. The returned consumer, once given a row consumer,
     * streams the rows of every store to it.
     */
    protected final Consumer<Consumer<T>> runnable(
            Map<OrmService, Set<Tnp>> map, WhereSql whereSql,
            Predicate<Map<String, Object>> filterMap, List<String> fieldNames) {
        if (map.size() == 1) {
            OrmService service = map.keySet().iterator().next();
            return service.runnable(map.get(service), cls, whereSql,
                    filterMap, fieldNames, service.fetchSize);
        } else {
            // With several services, the same row consumer is shared by the task created for each
            // service.
            return consumer -> {
                List<java.lang.Runnable> sources = new ArrayList<>(map.size());
                map.forEach((service, tnpSet) ->
                        sources.add(() -> service.runnable(map.get(service), cls, whereSql,
                                filterMap, fieldNames, service.fetchSize).accept(consumer)));
                Runner.run(sources, selectExecutor());
            };
        }
    }

    /**
     * All rows of every store are streamed through ToList.topN, which keeps n of them using filter
     * and comparator; no store gives an empty list.
     */
    public final List<T> selectTopN(T entity, int n, WhereSql whereSql,
                                    Predicate<Map<String, Object>> filterMap,
                                    Predicate<T> filter,
                                    List<String> fieldNames, ToIntBiFunction<T, T> comparator) {
        List<RecordInfo> infoList = entity.forSelect();
        if (NullHelp.isEmpty(infoList)) return Collections.emptyList();
        return ToList.topN(runnable(selectMap(infoList), whereSql, filterMap, fieldNames),
                n, filter, comparator, true);
    }

    /**
     * Like the list version, but rows are grouped by the ILTag key from group and each group keeps
     * its own top rows.
     */
    public final <K> Map<K, List<T>> selectTopN(T entity, Function<T, ILTag<K>> group,
                                                WhereSql whereSql, Predicate<Map<String, Object>> filterMap,
                                                Predicate<T> filter, List<String> fieldNames,
                                                ToIntBiFunction<T, T> comparator) {
        List<RecordInfo> infoList = entity.forSelect();
        if (NullHelp.isEmpty(infoList)) return Collections.emptyMap();
        return ToMap.topN(runnable(selectMap(infoList), whereSql, filterMap, fieldNames),
                group, filter, comparator, true);
    }

    /**
     * Keeps one row per group key, chosen by comparator, across all stores.
     */
    public final <K> Map<K, T> selectTopOne(T entity, Function<T, K> group,
                                            WhereSql whereSql, Predicate<Map<String, Object>> filterMap,
                                            Predicate<T> filter, List<String> fieldNames,
                                            ToIntBiFunction<T, T> comparator) {
        List<RecordInfo> infoList = entity.forSelect();
        if (NullHelp.isEmpty(infoList)) return Collections.emptyMap();
        return ToMap.topOne(runnable(selectMap(infoList), whereSql, filterMap, fieldNames),
                group, filter, comparator, true);
    }

    /**
     * Rows sharing a group key are combined by merger, and mapper builds a value from an ILTag; no
     * store gives an empty map.
     */
    public final <K> Map<K, T> selectMerge(T entity, Function<T, K> group,
                                           WhereSql whereSql, Predicate<Map<String, Object>> filterMap,
                                           Predicate<T> filter,
                                           BiFunction<T, T, T> merger, Function<ILTag<T>, T> mapper,
                                           List<String> fieldNames) {
        List<RecordInfo> infoList = entity.forSelect();
        if (NullHelp.isEmpty(infoList)) return Collections.emptyMap();
        return ToMap.merge(runnable(selectMap(infoList), whereSql, filterMap, fieldNames),
                group, filter, merger, mapper, true);
    }

    /**
     * The same LongLimiter instance is passed to every store's call, and the filtered rows are
     * merged and sorted as in selectList.
     */
    public final List<T> filter(T entity, LongLimiter limiter, WhereSql whereSql,
                                Predicate<Map<String, Object>> filterMap,
                                Predicate<T> filter, List<String> fieldNames,
                                ToIntBiFunction<T, T> comparator) {
        return selectList0(selectMap(entity.forSelect()),
                (service, tnp) -> service.filter(tnp, cls, limiter, whereSql, filterMap, filter,
                        fieldNames, null, Boolean.FALSE, service.fetchSize), comparator);
    }

    /**
     * Each matching row is handed to consumer by the store's own call; rows from different stores
     * may arrive from different tasks.
     */
    public final void consumer(T entity, LongLimiter limiter, WhereSql whereSql,
                               Predicate<Map<String, Object>> filterMap, Consumer<T> consumer,
                               List<String> fieldNames) {
        consumer0(selectMap(entity.forSelect()),
                (service, tnp) -> service.consumer(tnp, cls, limiter, whereSql, filterMap, consumer, fieldNames,
                        null, Boolean.FALSE, service.fetchSize));
    }

    /**
     * An empty map does nothing; otherwise the fan-out matches the other two-level helpers, with
     * no result to merge.
     */
    protected final void consumer0(Map<OrmService, Set<Tnp>> map, BiConsumer<OrmService, Tnp> consumer) {
        if (map.isEmpty()) return;
        if (map.size() == 1) {
            OrmService service = map.keySet().iterator().next();
            consumer0(service, map.get(service), consumer);
        } else {
            List<java.lang.Runnable> sources = new ArrayList<>(map.size());
            map.forEach((service, tnpSet) -> sources.add(() -> consumer0(service, tnpSet, consumer)));
            Runner.run(sources, selectExecutor());
        }
    }

    private void consumer0(OrmService service, Set<Tnp> tnpSet, BiConsumer<OrmService, Tnp> consumer) {
        if (tnpSet.size() == 1) {
            Tnp tnp = tnpSet.iterator().next();
            consumer.accept(service, tnp);
        } else {
            List<java.lang.Runnable> sources = new ArrayList<>(tnpSet.size());
            tnpSet.forEach(tnp -> sources.add(() -> consumer.accept(service, tnp)));
            Runner.run(sources, service.executor);
        }
    }

    /**
     * Rows reach consumer as lists instead of one at a time, and no limiter is passed.
     */
    public final void consumer(T entity, WhereSql whereSql, Predicate<Map<String, Object>> filterMap,
                               Predicate<T> filter, Consumer<List<T>> consumer, List<String> fieldNames) {
        consumer0(selectMap(entity.forSelect()),
                (service, tnp) -> service.consumer(tnp, cls, null, whereSql, filterMap, filter, consumer, fieldNames,
                        null, Boolean.FALSE, service.fetchSize));
    }

    /**
     * Callback for one service and Tnp group in a batch insert; List<?> lets the batchInsert
     * lambda pass the typed group lists.
     */
    @FunctionalInterface
    interface BatchInsertConsumer {
        void execute(OrmService service, Tnp tnp, List<?> values);
    }

}
